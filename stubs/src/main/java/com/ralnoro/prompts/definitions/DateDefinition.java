/* Stand-in for the vendor platform's date prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.MonthType;
import com.ralnoro.datatypes.QuarterType;
import com.ralnoro.datatypes.WeekType;
import com.ralnoro.datatypes.YearType;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** A prompt for dates (or weeks, months, quarters, years, times) between a minimum and a maximum. */
public class DateDefinition extends PromptDefinition {
	private DateTypes _dateType = DateTypes.DATE;
	private DatePeriod _min;
	private DatePeriod _max;

	public DataTypeInterface getPromptDataType() {
		return _dateType == DateTypes.WEEK ? new WeekType() : _dateType == DateTypes.MONTH ? new MonthType()
				: _dateType == DateTypes.QUARTER ? new QuarterType() : _dateType == DateTypes.YEAR ? new YearType()
				: new DateType();
	}

	public DateTypes getDateType() {
		return _dateType;
	}

	public void setDateType(DateTypes type) {
		_dateType = type == null ? DateTypes.DATE : type;
	}

	/** The first instant allowed (the start of the minimum period), or null. */
	public Date getMinimum() {
		return _min == null ? null : _min.getStartOfPeriod();
	}

	public void setMinimum(DatePeriod min) {
		_min = min;
	}

	/** The last instant allowed (the end of the maximum period), or null. */
	public Date getMaximum() {
		return _max == null ? null : _max.getEndOfPeriod();
	}

	public void setMaximum(DatePeriod max) {
		_max = max;
	}

	protected void checkOne(Object value) throws InvalidPromptValueException {
		DatePeriod p = value instanceof DatePeriod ? (DatePeriod) value
				: value instanceof Date ? new DatePeriod((Date) value, _dateType, TimeZone.getDefault(), Locale.getDefault())
				: null;
		if (p == null)
			throw invalid(value, "is not a date");
		if (p.after(getMaximum()))
			throw invalid(value, "is after " + _max);
		if (p.before(getMinimum()))
			throw invalid(value, "is before " + _min);
	}

	protected void writeMore(Element e, PromptsWritingContext context) throws BackingStoreException {
		e.setAttribute("dateType", _dateType.toString());
		if (_min != null)
			PersistHelper.writeValue(e, "Minimum", _min, context);
		if (_max != null)
			PersistHelper.writeValue(e, "Maximum", _max, context);
	}

	protected void readMore(Element e, PromptsReadingContext context) throws SAXException {
		for (DateTypes t : new DateTypes[] { DateTypes.DATE, DateTypes.TIME, DateTypes.TIMESTAMP, DateTypes.WEEK,
				DateTypes.MONTH, DateTypes.QUARTER, DateTypes.YEAR })
			if (t.toString().equals(e.getAttribute("dateType")))
				_dateType = t;
		Element min = PersistHelper.child(e, "Minimum"), max = PersistHelper.child(e, "Maximum");
		_min = min == null ? null : (DatePeriod) PersistHelper.readValue(min, context);
		_max = max == null ? null : (DatePeriod) PersistHelper.readValue(max, context);
	}
}
