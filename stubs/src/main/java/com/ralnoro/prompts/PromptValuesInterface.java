/* Stand-in for the vendor platform's prompt values contract (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The values chosen for the definitions of a prompt group, plus delegate prompt values whose
 * definitions are looked up when this object's group does not hold a definition.
 */
public interface PromptValuesInterface extends PersistenceInterface {
	PromptGroupInterface getPromptGroup();

	/** The value of the definition (its default when none was set). */
	Object getPromptValue(PromptDefinitionInterface definition) throws PromptValueNotFoundException;

	/** The value as a list: empty for null, the elements of a list or array, else one element. */
	List<Object> getPromptValueAsList(PromptDefinitionInterface definition) throws PromptValueNotFoundException;

	/** True when the definition is known here and has a value or a default value. */
	boolean isPromptValueAvailable(PromptDefinitionInterface definition);

	void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException;

	/** The values by prompt name, of this object and its delegates (this object's win). */
	Map<Object, Object> getPromptValues();

	/** Sets the values of the definitions named in the map; other names are ignored. */
	void setPromptValues(Map values, Locale locale) throws InvalidPromptValueException;

	/** The definition with the given name, searched in the delegates too when recursive; or null. */
	PromptDefinitionInterface getPromptDefinition(String name, boolean recursive);

	/** This object or the delegate whose group holds the definition, or null. */
	PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface definition);

	void addPromptValuesDelegate(PromptValuesInterface delegate);

	/** Visits this object, then its delegates (each with their own delegates), in order. */
	void acceptPromptValuesVisitor(PromptValuesVisitorInterface visitor);

	/** The listeners told of each value set here (property name: the prompt name). */
	PropertyChangeListener[] getPropertyChangeListeners();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void removePromptValuesDelegate(PromptValuesInterface delegate);

	List<PromptValuesInterface> getPromptValuesDelegates();

	UserInfo getMutableUserInfo();

	/** Sets a run-time parameter (e.g. the metadata server, "SERVER") for value providers. */
	void setInitParameter(String name, Object value);

	Object getInitParameter(String name);
}
