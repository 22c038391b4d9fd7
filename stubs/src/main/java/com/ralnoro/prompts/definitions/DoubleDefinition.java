/* Stand-in for the vendor platform's numeric prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.math.BigDecimal;

import org.w3c.dom.Element;

/** A prompt for numbers between a minimum and a maximum, with at most so many decimal places. */
public class DoubleDefinition extends PromptDefinition {
	private double _min = -Double.MAX_VALUE;
	private double _max = Double.MAX_VALUE;
	private int _minDecimals;
	private int _maxDecimals = -1;

	public DataTypeInterface getPromptDataType() {
		return DoubleType.DEFAULT_INSTANCE;
	}

	public double getMinimum() {
		return _min;
	}

	public void setMinimum(double min) {
		_min = min;
	}

	public double getMaximum() {
		return _max;
	}

	public void setMaximum(double max) {
		_max = max;
	}

	public int getMinimumDecimalPlaces() {
		return _minDecimals;
	}

	public void setMinimumDecimalPlaces(int places) {
		_minDecimals = places;
	}

	/** The most decimal places a value may have; negative for no limit. */
	public int getMaximumDecimalPlaces() {
		return _maxDecimals;
	}

	public void setMaximumDecimalPlaces(int places) {
		_maxDecimals = places;
	}

	protected void checkOne(Object value) throws InvalidPromptValueException {
		if (!(value instanceof Number))
			throw invalid(value, "is not a number");
		double v = ((Number) value).doubleValue();
		if (v < _min || v > _max)
			throw invalid(value, "is outside " + _min + ".." + _max);
		if (_maxDecimals >= 0 && !Double.isInfinite(v) && !Double.isNaN(v)
				&& BigDecimal.valueOf(v).stripTrailingZeros().scale() > _maxDecimals)
			throw invalid(value, "has more than " + _maxDecimals + " decimal places");
	}

	protected void writeMore(Element e, PromptsWritingContext context) {
		e.setAttribute("minimum", Double.toString(_min));
		e.setAttribute("maximum", Double.toString(_max));
		e.setAttribute("minDecimals", Integer.toString(_minDecimals));
		e.setAttribute("maxDecimals", Integer.toString(_maxDecimals));
	}

	protected void readMore(Element e, PromptsReadingContext context) {
		_min = Double.parseDouble(e.getAttribute("minimum"));
		_max = Double.parseDouble(e.getAttribute("maximum"));
		_minDecimals = Integer.parseInt(e.getAttribute("minDecimals"));
		_maxDecimals = Integer.parseInt(e.getAttribute("maxDecimals"));
	}
}
