/* Stand-in for the vendor platform's utilities that keep prompt definitions in the metadata (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** A prompt definition is kept as its XML in a TextStore with TextRole "Prompt". */
public final class PromptsPersistUtil {
	private PromptsPersistUtil() {
	}

	/**
	 * A new prompt object holding the definition's XML, in the repository; written with the object
	 * that refers to it (or its update).
	 */
	public static OMRPromptDefinitionInterface newDefinitionSmartObject(PromptDefinitionInterface definition, UserContextInterface user,
		OMIRepositoryInterface repository, String name, PromptsWritingContext context) throws ServiceException, RemoteException {
		String xml;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Prompts");
			doc.appendChild(root);
			definition.write(root, context);
			Element written = (Element) root.getFirstChild();
			if (written == null) {
				throw new ServiceException("The prompt " + definition.getPromptName() + " wrote no XML");
			}
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(written), new StreamResult(text));
			xml = text.toString();
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e, "Cannot write the prompt " + definition.getPromptName());
		}
		Root store = repository.createMetadata(name == null || name.isEmpty() ? definition.getPromptName() : name, "TextStore");
		store.attribute("TextRole", "Prompt");
		((TextStore) store).setStoredText(xml);
		return (OMRPromptDefinitionInterface) repository.factoryProcess(store);
	}

	/** The prompt definition read back from the prompt object's XML. */
	public static PromptDefinitionInterface getPromptDefinitionFromSmartObject(OMRPromptDefinitionInterface prompt,
		PromptsReadingContext context, SessionContextInterface session) throws ServiceException, RemoteException {
		String xml = ((TextStore) prompt.getRepositoryEntity()).getStoredText();
		if (xml == null || xml.isEmpty()) {
			throw new ServiceException("The prompt object " + prompt.getName() + " holds no definition");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return (PromptDefinitionInterface) AbstractPersistence.readObject(doc.getDocumentElement(), context);
		} catch (Exception e) {
			throw new ServiceException(e, "Cannot read the prompt " + prompt.getName());
		}
	}
}
