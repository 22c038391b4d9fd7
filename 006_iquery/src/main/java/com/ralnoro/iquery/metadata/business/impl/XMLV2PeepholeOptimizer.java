package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Makes a written V2 model document smaller: a relationship element that holds only use
 * elements (references to objects written elsewhere) is replaced by a refN attribute of its
 * object element, whose value is the relationship name, {@link #POST_RELATIONSHIP_CHAR}, and the
 * references as "Type:id,id;OtherType:id". {@link XMLV2ModelHandler} reads both forms.
 */
final class XMLV2PeepholeOptimizer {

    /** Ends the relationship name in the value of a refN attribute. */
    static final char POST_RELATIONSHIP_CHAR = '|';

    private static final String USE_SUFFIX = "Use";

    private final Element _modelElement;
    @SuppressWarnings("unused")
    private final Map _internalIDsReferenced;

    /**
     * @param modelElement the element of the outermost model written.
     * @param internalIDsReferenced the internal persistence IDs that use elements refer to.
     */
    XMLV2PeepholeOptimizer(Element modelElement, Map internalIDsReferenced) {
        _modelElement = modelElement;
        _internalIDsReferenced = internalIDsReferenced;
    }

    void optimize() {
        optimizeObjectElement(_modelElement);
    }

    private void optimizeObjectElement(Element objElement) {
        if ("Entity".equals(objElement.getTagName())) {
            return; // foreign content
        }
        int nextRefNumber = 1;
        while (objElement.hasAttribute("ref" + nextRefNumber)) {
            nextRefNumber++;
        }
        for (Element relElement : childElements(objElement)) {
            String relName = relElement.getTagName();
            String refValue = isSpecialRelationship(relName) ? null : compactReferences(relElement);
            if (refValue != null) {
                objElement.setAttribute("ref" + nextRefNumber++, relName + POST_RELATIONSHIP_CHAR + refValue);
                objElement.removeChild(relElement);
            } else {
                for (Element child : childElements(relElement)) {
                    optimizeObjectElement(child);
                }
            }
        }
    }

    private static boolean isSpecialRelationship(String relName) {
        return "ExternalResources".equals(relName) || "ExternalAssociatedPrompts".equals(relName);
    }

    /** @return the compact form of the references, or null if the relationship holds anything else. */
    private static String compactReferences(Element relElement) {
        List<Element> uses = childElements(relElement);
        if (uses.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String runningType = null;
        for (Element use : uses) {
            String name = use.getTagName();
            NamedNodeMap attrs = use.getAttributes();
            if (!name.endsWith(USE_SUFFIX) || name.length() == USE_SUFFIX.length() || use.hasChildNodes()
                || attrs.getLength() != 1 || !use.hasAttribute("ref")) {
                return null;
            }
            String type = name.substring(0, name.length() - USE_SUFFIX.length());
            String id = use.getAttribute("ref");
            if (id.length() == 0 || id.indexOf(',') >= 0 || id.indexOf(';') >= 0 || id.indexOf(':') >= 0
                || type.indexOf(':') >= 0) {
                return null;
            }
            if (sb.length() > 0) {
                sb.append(type.equals(runningType) ? ',' : ';');
            }
            if (!type.equals(runningType)) {
                sb.append(type).append(':');
                runningType = type;
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private static List<Element> childElements(Element parent) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
