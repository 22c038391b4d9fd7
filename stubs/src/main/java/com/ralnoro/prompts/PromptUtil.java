/* Stand-in for the vendor platform's prompt helpers: group merging and reading prompt XML (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Prompt helpers. */
public final class PromptUtil {
	private PromptUtil() {
	}

	/**
	 * Makes the own group of values match group: definitions of group whose prompt id is not in
	 * it are added, and own definitions whose prompt id group lacks are removed with their values.
	 */
	public static void applyPromptGroupToPromptValues(PromptValuesInterface values, PromptGroupInterface group) {
		if (!(values instanceof PromptValues) || group == null)
			return;
		PromptValues pv = (PromptValues) values;
		List<PromptDefinitionInterface> wanted = group.getPromptDefinitions(true);
		Set<String> wantedIds = new HashSet<String>();
		for (PromptDefinitionInterface d : wanted)
			wantedIds.add(d.getPromptID());
		Set<String> haveIds = new HashSet<String>();
		for (PromptDefinitionInterface d : pv.getPromptGroup().getPromptDefinitions(true)) {
			if (wantedIds.contains(d.getPromptID()))
				haveIds.add(d.getPromptID());
			else
				pv.removeDefinition(d);
		}
		for (PromptDefinitionInterface d : wanted)
			if (!haveIds.contains(d.getPromptID()))
				pv.getPromptGroup().addPromptDefinition(d);
	}

	/** Reads a prompt object (definition, group, values) from XML written by its write method. */
	public static Object newObjectFromXML(Reader xml, Object owner, PromptsReadingContext context)
			throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(xml));
		return AbstractPersistence.readObject(doc.getDocumentElement(), context);
	}
}
