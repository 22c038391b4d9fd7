/* Stand-in for the vendor platform's prompt group (see README, "Stand-ins"). */
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** An ordered set of prompt definitions; a definition is held once. */
public class PromptGroup extends AbstractPersistence implements PromptGroupInterface {
	private final List<PromptDefinitionInterface> _definitions = new ArrayList<PromptDefinitionInterface>();
	private LocalizablePersistableString _labels = new LocalizablePersistableString();
	private LocalizablePersistableString _descriptions = new LocalizablePersistableString();
	private boolean _hidden;

	public List<PromptDefinitionInterface> getPromptDefinitions(boolean recursive) {
		return new ArrayList<PromptDefinitionInterface>(_definitions);
	}

	public void addPromptDefinition(PromptDefinitionInterface definition) {
		if (definition != null && !_definitions.contains(definition))
			_definitions.add(definition);
	}

	/** Puts replacement in the place of old; false when old is not in the group. */
	public boolean replacePromptDefinition(PromptDefinitionInterface old, PromptDefinitionInterface replacement) {
		int i = _definitions.indexOf(old);
		if (i < 0)
			return false;
		_definitions.set(i, replacement);
		return true;
	}

	public boolean removePromptDefinition(PromptDefinitionInterface definition) {
		return _definitions.remove(definition);
	}

	public boolean hasPromptDefinition(PromptDefinitionInterface definition) {
		return _definitions.contains(definition);
	}

	public boolean isPromptGroupHidden() {
		return _hidden;
	}

	public void setPromptGroupHidden(boolean hidden) {
		_hidden = hidden;
	}

	public String getPromptGroupLabel(Locale locale) {
		return _labels.getText(locale);
	}

	public void setPromptGroupLabel(String label, Locale locale) {
		_labels.setText(label, locale);
	}

	public String getPromptGroupDescription(Locale locale) {
		return _descriptions.getText(locale);
	}

	protected void writeContent(Element e, PromptsWritingContext context) throws BackingStoreException {
		e.setAttribute("hidden", Boolean.toString(_hidden));
		Element labels = e.getOwnerDocument().createElement("Labels");
		_labels.write(labels, context);
		e.appendChild(labels);
		Element descs = e.getOwnerDocument().createElement("Descriptions");
		_descriptions.write(descs, context);
		e.appendChild(descs);
		Element defs = e.getOwnerDocument().createElement("Definitions");
		e.appendChild(defs);
		for (PromptDefinitionInterface d : _definitions)
			if (d instanceof PersistenceInterface)
				d.write(defs, context);
	}

	protected void readContent(Element e, PromptsReadingContext context) throws SAXException {
		_hidden = Boolean.parseBoolean(e.getAttribute("hidden"));
		Element labels = PersistHelper.child(e, "Labels"), descs = PersistHelper.child(e, "Descriptions");
		if (labels != null && PersistHelper.child(labels, null) != null)
			_labels = LocalizablePersistableString.read(PersistHelper.child(labels, null));
		if (descs != null && PersistHelper.child(descs, null) != null)
			_descriptions = LocalizablePersistableString.read(PersistHelper.child(descs, null));
		Element defs = PersistHelper.child(e, "Definitions");
		if (defs != null)
			for (Element d : PersistHelper.children(defs, null))
				_definitions.add((PromptDefinitionInterface) readObject(d, context));
	}
}
