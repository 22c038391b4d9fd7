/* Stand-in for the vendor platform's integer prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.IntegerType;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import org.w3c.dom.Element;

/** A prompt for whole numbers between a minimum and a maximum. */
public class IntegerDefinition extends PromptDefinition {
	private int _min = Integer.MIN_VALUE;
	private int _max = Integer.MAX_VALUE;

	public DataTypeInterface getPromptDataType() {
		return IntegerType.DEFAULT_INSTANCE;
	}

	public int getMinimum() {
		return _min;
	}

	public void setMinimum(int min) {
		_min = min;
	}

	public int getMaximum() {
		return _max;
	}

	public void setMaximum(int max) {
		_max = max;
	}

	protected void checkOne(Object value) throws InvalidPromptValueException {
		if (!(value instanceof Number) || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue()))
			throw invalid(value, "is not a whole number");
		long v = ((Number) value).longValue();
		if (v < _min || v > _max)
			throw invalid(value, "is outside " + _min + ".." + _max);
	}

	protected void writeMore(Element e, PromptsWritingContext context) {
		e.setAttribute("minimum", Integer.toString(_min));
		e.setAttribute("maximum", Integer.toString(_max));
	}

	protected void readMore(Element e, PromptsReadingContext context) {
		_min = Integer.parseInt(e.getAttribute("minimum"));
		_max = Integer.parseInt(e.getAttribute("maximum"));
	}
}
