/* Stand-in for the vendor platform's OLAP member prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions.remote;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import org.w3c.dom.Element;

/** A prompt for members of an OLAP dimension, given by unique name. */
public class OLAPMemberNameDefinition extends PromptDefinition {

	/** The data item (of the caller's model) whose members the prompt offers. */
	private Object _dataItem;

	public void setDataItem(Object dataItem) {
		_dataItem = dataItem;
	}

	public DataTypeInterface getPromptDataType() {
		return StringType.DEFAULT_INSTANCE;
	}

	protected void checkOne(Object value) throws InvalidPromptValueException {
		if (!(value instanceof OLAPMemberName) && !(value instanceof String))
			throw invalid(value, "is not an OLAP member name");
	}

	protected void writeMore(Element e, PromptsWritingContext context) {
	}

	protected void readMore(Element e, PromptsReadingContext context) {
	}
}
