package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.CommaSeparatedString;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.StringMessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CredentialResolver;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The public static helpers of the model implementation, in one place: the model helpers of
 * {@link Utils}, the DOM, object, list and listener helpers that {@link IQObjectConvenience} offers
 * its subclasses ({@link DOMUtilities}, {@link ObjectUtilities}, {@link ListUtilities},
 * {@link ListenerUtilities}), the metadata server helpers of {@link OMRUtilities}, and the messages
 * of the metadata bundle.
 */
public class IQModelImplUtilities extends Utils {

    protected IQModelImplUtilities() {
    }

    // ----------------------------------------------------------------- messages

    /** @return the message of the key in the metadata bundle, "" if there is none. */
    public static String getMessage(String key) {
        return IQMetadataResourceBundle.getStringResource(key);
    }

    /** @return the message of the key in the metadata bundle, filled with the arguments. */
    public static String getMessage(String key, Object... args) {
        return IQMetadataResourceBundle.getMessageString(key, args);
    }

    /** @return a formatter of the message of the key in the metadata bundle. */
    public static MessageFormatter getMessageFormatter(String key) {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }

    /** @return a formatter of the message of the key in the metadata bundle, with the arguments. */
    public static MessageFormatter getMessageFormatter(String key, Object... args) {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }

    /**
     * @return a formatter of the message of an exception: its own formatter for a query services
     *         exception, else its localized message.
     */
    public static MessageFormatter getMessageFormatter(Throwable t) {
        if (t instanceof IQueryServicesException && ((IQueryServicesException) t).getMessageFormatter() != null) {
            return ((IQueryServicesException) t).getMessageFormatter();
        }
        if (t instanceof IQueryServicesRuntimeException && ((IQueryServicesRuntimeException) t).getMessageFormatter() != null) {
            return ((IQueryServicesRuntimeException) t).getMessageFormatter();
        }
        String message = t == null ? null : t.getLocalizedMessage();
        return new StringMessageFormatter(message != null ? message : String.valueOf(t), (Object[]) null);
    }

    // ----------------------------------------------------------------- objects

    public static boolean same(Object a, Object b) {
        return ObjectUtilities.same(a, b);
    }

    public static boolean sameIgnoreCase(String a, String b) {
        return ObjectUtilities.sameIgnoreCase(a, b);
    }

    /**
     * A hash code consistent with sameIgnoreCase: each code point is folded as equalsIgnoreCase
     * folds it (upper case, then lower case). A null string hashes to 0.
     */
    public static int hashIgnoreCase(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
                i += Character.charCount(cp);
            }
        }
        return h;
    }

    public static boolean different(Object a, Object b) {
        return ObjectUtilities.different(a, b);
    }

    /**
     * The search step that selects a resource by name, "/*[@Name='CLASS']" (see namePredicate).
     */
    public static String nameSearchStep(String name) {
        return "/*" + namePredicate(name); //$NON-NLS-1$
    }

    /**
     * The predicate that selects a resource by name, "[@Name='CLASS']"; a name that holds an
     * apostrophe is put in double quotes instead.
     */
    public static String namePredicate(String name) {
        String quote = name != null && name.indexOf('\'') >= 0 ? "\"" : "'"; //$NON-NLS-1$ //$NON-NLS-2$
        return "[@Name=" + quote + name + quote + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String replaceFirst(String source, String old, String replacement) {
        return ObjectUtilities.replaceFirst(source, old, replacement);
    }

    /**
     * @return whether every object of the list is an instance of one of the types (true for an
     *         empty or null list).
     */
    public static boolean objectsAreOfTypes(List<?> objects, Class<?>[] types) {
        return objects == null || ObjectUtilities.checkObjectTypes(objects, types);
    }

    /** @return the index of the first element that is the object itself (==), or -1. */
    public static int firstIndexOfUsingEqualsEquals(List<?> list, Object object) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == object) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** @return the part of the identity before the first dot, or null if it has no dot. */
    public static String leftOfDot(String identity) {
        int dot = identity == null ? -1 : identity.indexOf('.');
        return dot < 0 ? null : identity.substring(0, dot);
    }

    /** @return the part of the identity after the first dot, or null if it has no dot. */
    public static String rightOfDot(String identity) {
        int dot = identity == null ? -1 : identity.indexOf('.');
        return dot < 0 ? null : identity.substring(dot + 1);
    }

    /** Removes from the list, in place, every element that is not an instance of the type. */
    public static void filterListInPlace(List<?> list, Class<?> type) {
        if (list == null) {
            return;
        }
        for (Iterator<?> it = list.iterator(); it.hasNext();) {
            if (!type.isInstance(it.next())) {
                it.remove();
            }
        }
    }

    /** @return a persistable copy of the localized text (null for null). */
    public static LocalizablePersistableString copyToLocalizablePersistableString(LocalizableString source) {
        if (source == null) {
            return null;
        }
        LocalizablePersistableString copy = new LocalizablePersistableString();
        for (Locale locale : source.getLocales()) {
            copy.setText(source.getText(locale), locale);
        }
        copy.setDefaultLocale(source.getDefaultLocale());
        return copy;
    }

    /**
     * @return whether the entity has at least one attribute with a value that is not empty.
     * @throws MetadataException if the entity cannot be read.
     */
    public static boolean hasMeaningfulContent(EntityInterface entity) throws MetadataException {
        try {
            if (entity == null || entity.getAttributeDescriptors() == null) {
                return false;
            }
            for (AttributeDescriptorInterface descriptor : entity.getAttributeDescriptors()) {
                Object value = entity.getAttribute(descriptor.getName());
                if (value != null && !"".equals(value.toString())) {
                    return true;
                }
            }
            return false;
        } catch (RemoteException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }

    // ----------------------------------------------------------------- lists and listeners

    public static List intersect(List setA, List setB) {
        return ListUtilities.intersect(setA, setB);
    }

    public static List subtract(List setA, List setB) {
        return ListUtilities.subtract(setA, setB);
    }

    public static List union(List setA, List setB) {
        return ListUtilities.union(setA, setB);
    }

    public static void addListener(List listeners, PropertyChangeListener listener) {
        ListenerUtilities.addListener(listeners, listener);
    }

    public static void removeListener(List listeners, PropertyChangeListener listener) {
        ListenerUtilities.removeListener(listeners, listener);
    }

    public static void fireChangeEvent(List listeners, Object source, String property, Object oldValue, Object newValue) {
        ListenerUtilities.fireChangeEvent(listeners, source, property, oldValue, newValue);
    }

    // ----------------------------------------------------------------- DOM

    public static String getAttr(Element el, String key) {
        return DOMUtilities.getAttr(el, key);
    }

    /** @return the attribute value as an interned string (equal values share one instance). */
    public static String getAttrAndInternResult(Element el, String key) {
        String value = DOMUtilities.getAttr(el, key);
        return value == null ? null : value.intern();
    }

    public static void setAttr(Element el, String key, String value) {
        DOMUtilities.setAttr(el, key, value);
    }

    /**
     * Sets the attribute with "" as its default: an empty value writes no attribute and a null
     * value writes "" (the inverse of AttributesProvider.consumeAttrEmptyDefault).
     */
    public static void setAttrWithEmptyDefault(Element el, String key, String value) {
        if (value == null || value.length() != 0)
            DOMUtilities.setAttr(el, key, value == null ? "" : value);
    }

    public static Integer getIntAttr(Element el, String key) {
        return DOMUtilities.getIntAttr(el, key);
    }

    public static int getIntAttr(Element el, String key, int defaultValue) {
        return DOMUtilities.getIntAttr(el, key, defaultValue);
    }

    public static void setIntAttr(Element el, String key, int value) {
        DOMUtilities.setIntAttr(el, key, value);
    }

    /** Sets the attribute, or removes it when the value is the default (which readers assume). */
    public static void setIntAttr(Element el, String key, int value, int defaultValue) {
        if (value == defaultValue) {
            DOMUtilities.removeAttr(el, key);
        } else {
            DOMUtilities.setIntAttr(el, key, value);
        }
    }

    public static void setIntAttr(Element el, String key, Integer value) {
        DOMUtilities.setIntAttr(el, key, value);
    }

    public static Boolean getBooleanAttr(Element el, String key) {
        return DOMUtilities.getBooleanAttr(el, key);
    }

    public static boolean getBooleanAttr(Element el, String key, boolean defaultValue) {
        return DOMUtilities.getBooleanAttr(el, key, defaultValue);
    }

    public static void setBooleanAttr(Element el, String key, boolean value) {
        DOMUtilities.setBooleanAttr(el, key, value);
    }

    public static void setBooleanAttr(Element el, String key, Boolean value) {
        DOMUtilities.setBooleanAttr(el, key, value);
    }

    /** Sets the attribute, or removes it when the value is the default (which readers assume). */
    public static void setBooleanAttr(Element el, String key, boolean value, boolean defaultValue) {
        if (value == defaultValue) {
            DOMUtilities.removeAttr(el, key);
        } else {
            DOMUtilities.setBooleanAttr(el, key, value);
        }
    }

    public static Date getTimestampAttr(Element el, String key) {
        return DOMUtilities.getTimestampAttr(el, key);
    }

    public static EntityInterface getEntityAttr(Element el, String key) {
        return DOMUtilities.getEntityAttr(el, key);
    }

    public static ModelVersion getModelVersionAttr(Element el, String key) {
        return DOMUtilities.getModelVersionAttr(el, key);
    }

    public static ModelVersion getModelVersionAttr(Element el, String key, ModelVersion defaultValue) {
        return DOMUtilities.getModelVersionAttr(el, key, defaultValue);
    }

    public static void setModelVersionAttr(Element el, String key, ModelVersion value) {
        DOMUtilities.setModelVersionAttr(el, key, value);
    }

    public static List getMultiValueAttr(Element el, String key) {
        return DOMUtilities.getMultiValueAttr(el, key);
    }

    /**
     * Writes an enumeration value in its persistent form, which its <code>consumeValue</code> reads
     * back; a null value removes the attribute.
     */
    public static void setEnumAttr(Element el, String key, AbstractEnumerationObject value) {
        if (value == null) {
            DOMUtilities.removeAttr(el, key);
        } else {
            DOMUtilities.setAttr(el, key, value.getV2PersistentForm());
        }
    }

    /** Writes an enumeration value, or removes the attribute when it is the default (which readers assume). */
    public static void setEnumAttr(Element el, String key, AbstractEnumerationObject value,
            AbstractEnumerationObject defaultValue) {
        if (value == null ? defaultValue == null : value.equals(defaultValue)) {
            DOMUtilities.removeAttr(el, key);
        } else {
            setEnumAttr(el, key, value);
        }
    }

    /**
     * Writes enumeration values as a comma separated list of their persistent forms, which
     * <code>AbstractEnumerationObject.consumeCommaList</code> reads back.
     */
    public static void setEnumListAttr(Element el, String key, List<? extends AbstractEnumerationObject> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (AbstractEnumerationObject value : values) {
                if (value != null) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(value.getV2PersistentForm());
                }
            }
        }
        DOMUtilities.setAttr(el, key, sb.toString());
    }

    /**
     * Writes strings as one comma separated string, which
     * <code>AttributesProvider.consumeCommaSeparatedStringAsList</code> reads back. No strings
     * write no attribute (an empty one would be read back as one empty string).
     */
    public static void setCommaSeparatedStringAttr(Element el, String key, List<String> values) {
        if (values != null && !values.isEmpty()) {
            DOMUtilities.setAttr(el, key, CommaSeparatedString.combine(values));
        }
    }

    /** Writes strings as one comma separated string. */
    public static void setCommaSeparatedStringAttr(Element el, String key, String[] values) {
        DOMUtilities.setAttr(el, key, CommaSeparatedString.combine(values == null ? new String[0] : values));
    }

    public static void removeAttr(Element el, String key) {
        DOMUtilities.removeAttr(el, key);
    }

    /**
     * @return a new empty document.
     * @throws MetadataException if no document builder can be configured.
     */
    public static Document newDocument() throws MetadataException {
        try {
            return DOMUtilities.newDocument();
        } catch (ParserConfigurationException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }

    /**
     * @return the document parsed from the XML text.
     * @throws MetadataException if the text is not well-formed XML.
     */
    public static Document newDocument(String xml) throws MetadataException {
        try {
            return DOMUtilities.newDocument(xml);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }

    /**
     * @return the document element of a new document with the name.
     * @throws MetadataException if no document builder can be configured.
     */
    public static Element newDocumentWithElementName(String name) throws MetadataException {
        try {
            return DOMUtilities.newDocumentWithElementName(name);
        } catch (ParserConfigurationException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }

    public static Element newSubelement(Element parent, String name) {
        return DOMUtilities.newSubelement(parent, name);
    }

    /** Appends a new element to a node (an element or a document). */
    public static Element newSubelement(Node parent, String name) {
        if (parent instanceof Element) {
            return DOMUtilities.newSubelement((Element) parent, name);
        }
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element child = doc.createElement(name);
        parent.appendChild(child);
        return child;
    }

    public static void removeSubelement(Element el, String name) {
        DOMUtilities.removeSubelement(el, name);
    }

    public static List getSubelements(Element el) {
        return DOMUtilities.getSubelements(el);
    }

    /** @return the child elements with the name, in document order. */
    public static List<Element> getSubelementsNamed(Element el, String name) {
        List<Element> out = new ArrayList<Element>();
        for (Object child : DOMUtilities.getSubelements(el)) {
            if (child instanceof Element && name.equals(((Element) child).getTagName())) {
                out.add((Element) child);
            }
        }
        return out;
    }

    /** @return the first child element, or null if there is none. */
    public static Element getOnlySubelement(Element el) {
        List<?> children = DOMUtilities.getSubelements(el);
        return children.isEmpty() ? null : (Element) children.get(0);
    }

    public static Element getFirstSubelementNamed(Element el, String name) {
        return DOMUtilities.getFirstSubelementNamed(el, name);
    }

    /** @return the first child element of the node (an element or a document) with the name, or null. */
    public static Element getFirstSubelementNamed(Node node, String name) {
        if (node instanceof Element) {
            return DOMUtilities.getFirstSubelementNamed((Element) node, name);
        }
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(((Element) child).getTagName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Moves the child elements with the given names to the front, in the given order; the other
     * children follow in their order.
     */
    public static void reorderMainSubelements(Element el, String[] order) {
        if (el == null || order == null) {
            return;
        }
        Node first = el.getFirstChild();
        for (String name : order) {
            for (Element child : getSubelementsNamed(el, name)) {
                if (child != first) {
                    el.insertBefore(child, first);
                } else {
                    first = child.getNextSibling();
                }
            }
        }
    }

    public static String toString(Document doc) {
        return DOMUtilities.toString(doc);
    }

    public static String toString(Element el) {
        return DOMUtilities.toString(el);
    }

    public static String toPrettyString(Document doc) {
        return DOMUtilities.toPrettyString(doc);
    }

    public static String toPrettyString(Element el) {
        return DOMUtilities.toPrettyString(el);
    }

    /** @param spacesPerLevel the indentation of each level; a negative value for the default. */
    public static String toPrettyString(Document doc, int spacesPerLevel) {
        return spacesPerLevel < 0 ? DOMUtilities.toPrettyString(doc) : DOMUtilities.toPrettyString(doc, spacesPerLevel);
    }

    /** @param spacesPerLevel the indentation of each level; a negative value for the default. */
    public static String toPrettyString(Element el, int spacesPerLevel) {
        return spacesPerLevel < 0 ? DOMUtilities.toPrettyString(el) : DOMUtilities.toPrettyString(el, spacesPerLevel);
    }

    /** @return a new namespace aware DOM parser. */
    public static DocumentBuilder getDOMParser() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /** @return a new namespace aware SAX parser. */
    public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    // ----------------------------------------------------------------- expressions and formats

    /**
     * @return the type of the value of an item: the return type of its aggregation when the item
     *         is aggregated, else the type of its expression.
     */
    public static int getExpressionTypeFactoringInAggregation(ExpressionInterface expression,
            DataItemActionType usage, Function aggregation) {
        int type = expression.getExpressionType();
        if (aggregation != null && DataItemActionType.USAGE_AGGREGATE.equals(usage)) {
            FunctionSignature signature = aggregation.getCompatibleSignature(Collections.singletonList(expression));
            if (signature != null && signature.getReturnType() != null) {
                type = signature.getReturnType().toExpressionType();
            }
        }
        return type;
    }

    /** @return whether the expression of the data item aggregates (for example SUM(...)). */
    public static boolean isAggregationDefinedInExpression(DataItem dataItem) {
        return ObjectUtilities.isAggregationDefinedInExpression(dataItem);
    }

    /**
     * @return the format used for an item that has none, from the type of its value: BEST12. for
     *         numbers, $CHAR. for characters, DATE9., TIME8. and DATETIME20. for dates and times.
     */
    public static String generateDefaultFormat(DataItem dataItem) {
        switch (dataItem.getExpressionType()) {
        case 3:
            return "$CHAR.";
        case 4:
            return "DATE9.";
        case 5:
            return "TIME8.";
        case 6:
            return "DATETIME20.";
        case 1:
            return "$HEX16.";
        default:
            return "BEST12.";
        }
    }

    /**
     * Parses a condition and resolves the names in it against the model.
     *
     * @throws MetadataException if the text is not a valid condition.
     */
    public static ExpressionInterface newPredicate(BusinessModel model, String condition, ResourceScope scope)
            throws MetadataException {
        ParsedNode node;
        try {
            node = ParserUtil.parsePredicate(condition, false, false, false, false);
        } catch (ParseError e) {
            throw new MetadataException(e, e.getMessage());
        }
        return ParserUtil.newExpressionInterface(node, model, scope);
    }

    /**
     * @return the resolver of the credentials that code generated for the data selection runs with.
     */
    public static CredentialResolver getResolver(Object dataSelection) {
        return new SessionCredentialResolver(dataSelection);
    }

    /** Resolves credentials for the code of one data selection. */
    private static final class SessionCredentialResolver implements CredentialResolver {
        private final Object _owner;

        SessionCredentialResolver(Object owner) {
            _owner = owner;
        }

        @Override
        public String toString() {
            return "CredentialResolver[" + _owner + "]";
        }
    }

    // ----------------------------------------------------------------- metadata server

    public static RepositoryInterface connectToRepos(SessionContextInterface session, String reposName)
            throws ServiceException, RemoteException {
        return OMRUtilities.connectToRepos(session, reposName);
    }

    public static RepositoryInterface getRepositoryFromObject(CMetadata object, SessionContextInterface session)
            throws MetadataException {
        return OMRUtilities.getRepositoryFromObject(object, session);
    }

    /** @return the repository of the object, or null if none of the user's repositories holds it. */
    public static RepositoryInterface getRepos(CMetadata object, SessionContextInterface session)
            throws ServiceException, RemoteException {
        try {
            return OMRUtilities.getRepositoryFromObject(object, session);
        } catch (MetadataException e) {
            throw new ServiceException(e.getLocalizedMessage(), e);
        }
    }

    public static List reGetObjectsWithTemplate(RepositoryInterface repos, String objectType, String template,
            int omrFlags, FilterComponent filterComponent) throws ServiceException, RemoteException {
        return OMRUtilities.reGetObjectsWithTemplate(repos, objectType, template, omrFlags, filterComponent);
    }

    public static Root reGetObjectWithTemplate(RepositoryInterface repos, Root object, String template, int omrFlags)
            throws ServiceException, RemoteException {
        return OMRUtilities.reGetObjectWithTemplate(repos, object, template, omrFlags);
    }

    public static List searchRepositoryForObjectsOfTypeWithTemplate(RepositoryInterface repos, String objectType,
            String template, int omrFlags) throws ServiceException, RemoteException {
        return OMRUtilities.searchRepositoryForObjectsOfTypeWithTemplate(repos, objectType, template, omrFlags);
    }

    public static Root unwrapOMRSmartObject(MetadataInterface smartObject) throws ServiceException, RemoteException {
        return OMRUtilities.unwrapOMRSmartObject(smartObject);
    }

    public static List unwrapOMRSmartObjects(List smartObjects) throws ServiceException, RemoteException {
        return OMRUtilities.unwrapOMRSmartObjects(smartObjects);
    }

    /**
     * @param computeLocation a logical server (or other compute server) of the metadata.
     * @return the stored processes among the compute tasks of the server (empty for null).
     */
    public static List<StoredProcessInterface> getAvailableStoredProcesses(
            com.ralnoro.services.information.metadata.ServerInterface computeLocation)
            throws ServiceException, RemoteException {
        List<StoredProcessInterface> out = new ArrayList<StoredProcessInterface>();
        if (computeLocation != null) {
            List<?> tasks = computeLocation.getComputeTasks(false);
            if (tasks != null) {
                for (Object task : tasks) {
                    if (task instanceof StoredProcessInterface) {
                        out.add((StoredProcessInterface) task);
                    }
                }
            }
        }
        return out;
    }

    /**
     * @return the metadata server the session's user signed in on.
     * @throws MetadataException if the session has no user or the user no server.
     */
    public static MetadataServerInterface getMetadataServerAuthenticatedWith(SessionContextInterface session)
            throws MetadataException, ServiceException, RemoteException {
        UserContextInterface user = session == null ? null : session.getUserContext();
        ServerInterface server = user == null ? null : user.getAuthServer();
        if (!(server instanceof MetadataServerInterface)) {
            throw new MetadataException(getMessage("OMRUtilities.FailedToGetUserFromSession.txt"));
        }
        return (MetadataServerInterface) server;
    }

    /**
     * Searches the server's repositories for the smart objects of a type.
     *
     * @param flags search flags, added to the standard ones.
     * @param template the template of the associations to read with the objects, or null.
     * @param filterComponent a condition the objects meet, or null.
     */
    public static List generalSearch(ServerInterface server, int flags, String template, String objectType,
            FilterComponent filterComponent) throws ServiceException, RemoteException {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        Filter filter = new Filter();
        filter.setOMRFlags(flags | 4 | 0x80 | 0x100 | 8);
        filter.setOMRTemplate(template);
        filter.setType(objectType);
        filter.setFilterComponent(filterComponent);
        List found = server.search(filter);
        return found == null ? new ArrayList() : found;
    }

    /**
     * @return the absolute path ("/repository/folder/.../name(type)") of a full path
     *         ("SBIP://server/repository/folder/.../name(type)"); any other text is returned as it is.
     */
    public static String fullPathToAbsolutePath(String fullPath) {
        if (fullPath == null || !fullPath.regionMatches(true, 0, "SBIP://", 0, 7)) {
            return fullPath;
        }
        try {
            return new PathUrl(fullPath).getAbsolutePath();
        } catch (IllegalArgumentException e) {
            return fullPath;
        }
    }

    /**
     * @return the object at the path URL, or null if there is none.
     * @throws MetadataException with the reason "not readable" when the service can't read the path
     *         (a folder that is not there).
     */
    public static MetadataInterface pathUrlToMetadataInterface(SessionContextInterface session, PathUrl path)
            throws MetadataException {
        try {
            UserContextInterface user = session.getUserContext();
            return OMIRepository.getInformationService().getObjectByPath(user, path);
        } catch (ServiceException e) {
            MetadataException notReadable = new MetadataException(e, e.getLocalizedMessage());
            notReadable.setReason(new Reason(path, Reason.REASON_NOT_READABLE, Reason.SUBREASON_NOT_SPECIFIED, e));
            throw notReadable;
        } catch (RemoteException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }

    /**
     * @param server the server of the path; null for the one the session's user signed in on.
     * @param browse whether a light (browse) form of the object is enough; the whole object is
     *        read either way.
     * @return the object at the absolute path, or null if there is none.
     */
    public static MetadataInterface absolutePathToMetadataInterface(SessionContextInterface session,
            String absolutePath, ServerInterface server, boolean browse) throws MetadataException {
        if (absolutePath == null) {
            return null;
        }
        try {
            ServerInterface onServer = server != null ? server : getMetadataServerAuthenticatedWith(session);
            return pathUrlToMetadataInterface(session, PathUrl.newPathUrlFromAbsolutePath(onServer, absolutePath));
        } catch (ServiceException | RemoteException e) {
            throw new MetadataException(e, e.getLocalizedMessage());
        }
    }
}
