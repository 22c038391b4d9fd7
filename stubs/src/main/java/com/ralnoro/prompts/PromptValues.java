/* Stand-in for the vendor platform's prompt values (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Values for the definitions of a prompt group. A definition without a set value has its
 * default value. Definitions the group does not hold are looked up in the delegates.
 */
public class PromptValues extends AbstractPersistence implements PromptValuesInterface {
	private PromptGroupInterface _group;
	private final Map<PromptDefinitionInterface, Object> _values = new IdentityHashMap<PromptDefinitionInterface, Object>();
	private final List<PromptValuesInterface> _delegates = new ArrayList<PromptValuesInterface>();
	private final UserInfo _userInfo = new UserInfo();
	private final Map<String, Object> _initParameters = new HashMap<String, Object>();
	private final PropertyChangeSupport _listeners = new PropertyChangeSupport(this);

	/** Values for an empty group (used when reading). */
	public PromptValues() {
		this(new PromptGroup());
	}

	public PromptValues(PromptGroupInterface group) {
		_group = group == null ? new PromptGroup() : group;
	}

	public PromptGroupInterface getPromptGroup() {
		return _group;
	}

	private boolean holds(PromptDefinitionInterface definition) {
		for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
			if (d == definition)
				return true;
		return false;
	}

	public PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface definition) {
		if (definition == null)
			return null;
		if (holds(definition))
			return this;
		for (PromptValuesInterface d : _delegates) {
			PromptValuesInterface found = d.findPromptValuesForPromptDefinition(definition);
			if (found != null)
				return found;
		}
		return null;
	}

	public Object getPromptValue(PromptDefinitionInterface definition) throws PromptValueNotFoundException {
		PromptValuesInterface holder = findPromptValuesForPromptDefinition(definition);
		if (holder == null)
			throw new PromptValueNotFoundException("No value for prompt "
					+ (definition == null ? null : definition.getPromptName()));
		if (holder != this)
			return holder.getPromptValue(definition);
		return _values.containsKey(definition) ? _values.get(definition) : definition.getDefaultValue();
	}

	public List<Object> getPromptValueAsList(PromptDefinitionInterface definition) throws PromptValueNotFoundException {
		Object v = getPromptValue(definition);
		if (v == null)
			return new ArrayList<Object>();
		if (v instanceof Collection)
			return new ArrayList<Object>((Collection<?>) v);
		if (v instanceof Object[])
			return new ArrayList<Object>(Arrays.asList((Object[]) v));
		return new ArrayList<Object>(Collections.singletonList(v));
	}

	public boolean isPromptValueAvailable(PromptDefinitionInterface definition) {
		try {
			PromptValuesInterface holder = findPromptValuesForPromptDefinition(definition);
			if (holder == this)
				return _values.containsKey(definition) || definition.getDefaultValue() != null;
			return holder != null && holder.isPromptValueAvailable(definition);
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException {
		PromptValuesInterface holder = findPromptValuesForPromptDefinition(definition);
		if (holder == null)
			throw new InvalidPromptValueException("Prompt " + (definition == null ? null : definition.getPromptName())
					+ " is not part of these prompt values.");
		if (holder != this) {
			holder.setPromptValue(definition, value);
			return;
		}
		if (definition instanceof PromptDefinition)
			((PromptDefinition) definition).validateValue(value);
		Object old = _values.put(definition, value);
		_listeners.firePropertyChange(definition.getPromptName(), old, value);
	}

	public Map<Object, Object> getPromptValues() {
		Map<Object, Object> out = new LinkedHashMap<Object, Object>();
		for (int i = _delegates.size() - 1; i >= 0; i--)
			out.putAll(_delegates.get(i).getPromptValues());
		for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
			out.put(d.getPromptName(), _values.containsKey(d) ? _values.get(d) : d.getDefaultValue());
		return out;
	}

	public void setPromptValues(Map values, Locale locale) throws InvalidPromptValueException {
		if (values == null)
			return;
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			PromptDefinitionInterface d = getPromptDefinition(String.valueOf(e.getKey()), true);
			if (d != null)
				setPromptValue(d, e.getValue());
		}
	}

	public PromptDefinitionInterface getPromptDefinition(String name, boolean recursive) {
		for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
			if (d.getPromptName() != null && d.getPromptName().equals(name))
				return d;
		if (recursive)
			for (PromptValuesInterface pv : _delegates) {
				PromptDefinitionInterface d = pv.getPromptDefinition(name, true);
				if (d != null)
					return d;
			}
		return null;
	}

	/** The definition with the given prompt id, here or in the delegates, or null. */
	PromptDefinitionInterface findByPromptID(String id) {
		for (PromptDefinitionInterface d : _group.getPromptDefinitions(true))
			if (id != null && id.equals(d.getPromptID()))
				return d;
		for (PromptValuesInterface pv : _delegates)
			if (pv instanceof PromptValues) {
				PromptDefinitionInterface d = ((PromptValues) pv).findByPromptID(id);
				if (d != null)
					return d;
			}
		return null;
	}

	/** Puts replacement in place of old in this object's group, moving old's value over. */
	void replaceDefinition(PromptDefinitionInterface old, PromptDefinitionInterface replacement) {
		if (_group instanceof PromptGroup && ((PromptGroup) _group).replacePromptDefinition(old, replacement)) {
			if (_values.containsKey(old))
				_values.put(replacement, _values.remove(old));
		}
	}

	/** Removes a definition and its value from this object's group. */
	void removeDefinition(PromptDefinitionInterface definition) {
		if (_group instanceof PromptGroup)
			((PromptGroup) _group).removePromptDefinition(definition);
		_values.remove(definition);
	}

	public void addPromptValuesDelegate(PromptValuesInterface delegate) {
		if (delegate != null && delegate != this && !_delegates.contains(delegate))
			_delegates.add(delegate);
	}

	public void acceptPromptValuesVisitor(PromptValuesVisitorInterface visitor) {
		visitor.visit(this);
		for (PromptValuesInterface d : _delegates)
			d.acceptPromptValuesVisitor(visitor);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return _listeners.getPropertyChangeListeners();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		_listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		_listeners.removePropertyChangeListener(listener);
	}

	public void removePromptValuesDelegate(PromptValuesInterface delegate) {
		_delegates.remove(delegate);
	}

	public List<PromptValuesInterface> getPromptValuesDelegates() {
		return new ArrayList<PromptValuesInterface>(_delegates);
	}

	public UserInfo getMutableUserInfo() {
		return _userInfo;
	}

	public void setInitParameter(String name, Object value) {
		_initParameters.put(name, value);
		for (PromptValuesInterface d : _delegates)
			d.setInitParameter(name, value);
	}

	public Object getInitParameter(String name) {
		return _initParameters.get(name);
	}

	protected void writeContent(Element e, PromptsWritingContext context) throws BackingStoreException {
		Element g = e.getOwnerDocument().createElement("Group");
		e.appendChild(g);
		_group.write(g, context);
		for (Map.Entry<PromptDefinitionInterface, Object> v : _values.entrySet()) {
			Element ve = e.getOwnerDocument().createElement("Value");
			ve.setAttribute("ref", context.getPersistenceID(v.getKey()));
			e.appendChild(ve);
			PersistHelper.writeValue(ve, "Data", v.getValue(), context);
		}
		for (Map.Entry<String, String> u : _userInfo.asMap().entrySet()) {
			Element ue = e.getOwnerDocument().createElement("UserInfo");
			ue.setAttribute("key", u.getKey());
			ue.setTextContent(u.getValue());
			e.appendChild(ue);
		}
		Element ds = e.getOwnerDocument().createElement("Delegates");
		e.appendChild(ds);
		for (PromptValuesInterface d : _delegates)
			d.write(ds, context);
	}

	protected void readContent(Element e, PromptsReadingContext context) throws SAXException {
		Element g = PersistHelper.child(e, "Group");
		if (g != null && PersistHelper.child(g, null) != null)
			_group = (PromptGroupInterface) readObject(PersistHelper.child(g, null), context);
		for (Element ue : PersistHelper.children(e, "UserInfo"))
			_userInfo.put(ue.getAttribute("key"), ue.getTextContent());
		Element ds = PersistHelper.child(e, "Delegates");
		if (ds != null)
			for (Element d : PersistHelper.children(ds, null))
				_delegates.add((PromptValuesInterface) readObject(d, context));
		for (Element ve : PersistHelper.children(e, "Value")) {
			Object d = context.getObject(ve.getAttribute("ref"));
			if (d instanceof PromptDefinitionInterface)
				_values.put((PromptDefinitionInterface) d, PersistHelper.readValue(PersistHelper.child(ve, "Data"), context));
		}
	}
}
