/* Stand-in for the vendor platform's text prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** A prompt for text values of a minimum and maximum length (0 = no limit). */
public class TextDefinition extends PromptDefinition implements TextDefinitionInterface {
	private int _minLength;
	private int _maxLength;
	private List<String> _transforms = new ArrayList<String>();

	public DataTypeInterface getPromptDataType() {
		return StringType.DEFAULT_INSTANCE;
	}

	public int getMinimumLength() {
		return _minLength;
	}

	public void setMinimumLength(int length) {
		_minLength = length;
	}

	public int getMaximumLength() {
		return _maxLength;
	}

	public void setMaximumLength(int length) {
		_maxLength = length;
	}

	public List<String> getValueTransforms() {
		return _transforms;
	}

	protected void checkOne(Object value) throws InvalidPromptValueException {
		String s = value.toString();
		if (s.length() < _minLength)
			throw invalid(value, "is shorter than " + _minLength);
		if (_maxLength > 0 && s.length() > _maxLength)
			throw invalid(value, "is longer than " + _maxLength);
	}

	public Object clone() {
		TextDefinition c = (TextDefinition) super.clone();
		c._transforms = new ArrayList<String>(_transforms);
		return c;
	}

	protected void writeMore(Element e, PromptsWritingContext context) {
		e.setAttribute("minLength", Integer.toString(_minLength));
		e.setAttribute("maxLength", Integer.toString(_maxLength));
		e.setAttribute("transforms", String.join(" ", _transforms));
	}

	protected void readMore(Element e, PromptsReadingContext context) {
		_minLength = Integer.parseInt(e.getAttribute("minLength"));
		_maxLength = Integer.parseInt(e.getAttribute("maxLength"));
		_transforms = new ArrayList<String>();
		for (String t : e.getAttribute("transforms").split(" "))
			if (!t.isEmpty())
				_transforms.add(t);
	}
}
