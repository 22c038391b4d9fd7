/* Stand-in for the vendor platform's prompt definition contract (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.prompts.UserInfo;
import com.ralnoro.prompts.ValidationEntry;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** What a prompt asks for: name, id, labels, data type, default value and constraints. */
public interface PromptDefinitionInterface extends PersistenceInterface, Cloneable {
	String getPromptName();

	/** The identifier of the definition; kept by copies, unique among definitions. */
	String getPromptID();

	DataTypeInterface getPromptDataType();

	LocalizableString getPromptLabels();

	LocalizableString getPromptDescriptions();

	String getPromptLabel(Locale locale);

	String getPromptDescription(Locale locale);

	boolean isHidden();

	boolean isFixed();

	Object getDefaultValue();

	UserInfo getUserInfo();

	/** The problems of the definition, empty when it is valid. */
	Collection<ValidationEntry> validateDefinition(Locale locale);

	/** The objects of the given type that the definition refers to (e.g. data items of its value provider). */
	<T> List<T> getReferencedResources(Class<T> type, boolean recursive);

	Object clone();
}
