/*
 * Gives subclasses short, unqualified names for static helpers: DOM attribute and element access,
 * list set operations, property-change listener handling, object checks and localized messages.
 * Every method forwards its arguments unchanged to a same-named or closely named static method in
 * DOMUtilities, ListUtilities, ListenerUtilities, ObjectUtilities or IQMetadataResourceBundle, and
 * returns that method's result. The class keeps no state of its own beyond one constant.
 * InformationMapPersistor, for example, extends it and calls getMessage directly.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.ModelVersion;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Abstract, so it is used only as a base class; all members are static and need no instance.
 */
public abstract class IQObjectConvenience {
	/**
	 * Shared empty-string constant that subclasses can reference instead of repeating the literal.
	 */
	protected static final String EMPTY_STRING = "";
   //DOM access
   public static String getAttr(Element el, String key) { return DOMUtilities.getAttr(el, key); }
   /**
    * Getters come in pairs: the boxed form takes no default, while the primitive form takes a
    * default value from the caller. Both are resolved by DOMUtilities.
    */
   protected static Byte getByteAttr(Element el, String key) { return DOMUtilities.getByteAttr(el, key); }
   protected static byte getByteAttr(Element el, String key, byte defaultValue){ return DOMUtilities.getByteAttr(el, key, defaultValue); }
   public static Integer getIntAttr(Element el, String key) { return DOMUtilities.getIntAttr(el,key); }
   public static int getIntAttr(Element el, String key, int defaultValue) { return DOMUtilities.getIntAttr(el,key, defaultValue); }
   protected static Short getShortAttr(Element el, String key) { return DOMUtilities.getShortAttr(el, key); }
   protected static short getShortAttr(Element el, String key, short defaultValue) { return DOMUtilities.getShortAttr(el,key, defaultValue); }
   public static Long getLongAttr(Element el, String key) { return DOMUtilities.getLongAttr(el, key); }
   public static long getLongAttr(Element el, String key, long defaultValue){ return DOMUtilities.getLongAttr(el, key, defaultValue); }
   protected static Float getFloatAttr(Element el, String key) { return DOMUtilities.getFloatAttr(el, key); }
   protected static float getFloatAttr(Element el, String key, float defaultValue) { return DOMUtilities.getFloatAttr(el,key, defaultValue); }
   public static Double getDoubleAttr(Element el, String key) { return DOMUtilities.getDoubleAttr(el, key); }
   public static double getDoubleAttr(Element el, String key, double defaultValue) { return DOMUtilities.getDoubleAttr(el,key, defaultValue); }
   public static Boolean getBooleanAttr(Element el, String key) { return DOMUtilities.getBooleanAttr(el, key); }
   public static boolean getBooleanAttr(Element el, String key, boolean defaultValue) { return DOMUtilities.getBooleanAttr(el,key, defaultValue); }
   protected static Date getTimestampAttr(Element el, String key) { return DOMUtilities.getTimestampAttr(el, key); }
   public static EntityInterface getEntityAttr(Element el, String key) { return DOMUtilities.getEntityAttr(el, key); }
   protected static ModelVersion getModelVersionAttr(Element el, String key) { return DOMUtilities.getModelVersionAttr(el, key); }
   protected static ModelVersion getModelVersionAttr(Element el, String key, ModelVersion defaultValue) { return DOMUtilities.getModelVersionAttr(el,key, defaultValue); }
   /**
    * Setters mirror the getters, with primitive and boxed overloads for each numeric and boolean
    * type, so callers can pass either form without conversion.
    */
   public static void setAttr(Element el, String key, String value) { DOMUtilities.setAttr(el, key, value); }
   protected static void setByteAttr(Element el, String key, byte value) { DOMUtilities.setByteAttr(el, key, value); }
   protected static void setByteAttr(Element el, String key, Byte value) { DOMUtilities.setByteAttr(el, key, value); }
   protected static void setShortAttr(Element el, String key, short value) { DOMUtilities.setShortAttr(el, key, value); }
   protected static void setShortAttr(Element el, String key, Short value) { DOMUtilities.setShortAttr(el, key, value); }
   public static void setIntAttr(Element el, String key, int value) { DOMUtilities.setIntAttr(el, key, value); }
   public static void setIntAttr(Element el, String key, Integer value) { DOMUtilities.setIntAttr(el, key, value); }
   public static void setLongAttr(Element el, String key, long value) { DOMUtilities.setLongAttr(el, key, value); }
   public static void setLongAttr(Element el, String key, Long value) { DOMUtilities.setLongAttr(el, key, value); }
   protected static void setFloatAttr(Element el, String key, float value) { DOMUtilities.setFloatAttr(el, key, value); }
   protected static void setFloatAttr(Element el, String key, Float value) { DOMUtilities.setFloatAttr(el, key, value); }
   public static void setDoubleAttr(Element el, String key, double value) { DOMUtilities.setDoubleAttr(el, key, value); }
   public static void setDoubleAttr(Element el, String key, Double value) { DOMUtilities.setDoubleAttr(el, key, value); }
   public static void setBooleanAttr(Element el, String key, boolean value) { DOMUtilities.setBooleanAttr(el, key, value); }
   public static void setBooleanAttr(Element el, String key, Boolean value) { DOMUtilities.setBooleanAttr(el, key, value); }
   protected static void setTimestampAttr(Element el, String key, Date value) { DOMUtilities.setTimestampAttr(el, key, value); }
   public static void setEntityAttr(Element el, String key, EntityInterface value) { DOMUtilities.setEntityAttr(el, key, value); }
   public static void setModelVersionAttr(Element el, String key, ModelVersion value) { DOMUtilities.setModelVersionAttr(el, key, value); }
   /**
    * The multi-value pair stores and reads a whole List under a single attribute key; how it is
    * encoded is decided by DOMUtilities.
    */
   public static void setMultiValueAttr(Element el, String key, List value) { DOMUtilities.setMultiValueAttr(el, key, value); }
   public static List getMultiValueAttr(Element el, String key) { return DOMUtilities.getMultiValueAttr(el, key); }
   /**
    * Unlike newDocument, this returns an Element rather than the Document.
    */
   public static Element newDocumentWithElementName(String name) throws ParserConfigurationException { return DOMUtilities.newDocumentWithElementName(name); }
   protected static Document newDocument() throws ParserConfigurationException { return DOMUtilities.newDocument(); }
   /**
    * Delegates to the one-argument DOMUtilities.newDocument, the same overload getMapDocument uses
    * to parse stored map text; all three parser exceptions pass through unchanged.
    */
   protected static Document parseStringAsDocument(String xmlNoBoundsOrEmptyStrings) throws ParserConfigurationException, IOException, SAXException { return DOMUtilities.newDocument(xmlNoBoundsOrEmptyStrings); }
   public static Element newSubelement(Element el, String name) { return DOMUtilities.newSubelement(el, name); }
   protected static void removeAttr(Element el, String key) { DOMUtilities.removeAttr(el, key);}
   protected static void removeSubelement(Element el, String name) { DOMUtilities.removeSubelement(el, name); }
   public static List getSubelements(Element el) { return DOMUtilities.getSubelements(el); }
   public static Element getFirstSubelementNamed(Element el, String name) { return DOMUtilities.getFirstSubelementNamed(el, name); }
   /**
    * These toString overloads are static and take a parameter, so they sit beside
    * Object.toString() without overriding it.
    */
   protected static String toString(Document doc) { return DOMUtilities.toString(doc); }
   protected static String toPrettyString(Document doc) { return DOMUtilities.toPrettyString(doc); }
   protected static String toPrettyString(Document doc, int maxLineWidth) { return DOMUtilities.toPrettyString(doc, maxLineWidth); }
   protected static String toString(Element el) { return DOMUtilities.toString(el); }
   protected static String toPrettyString(Element el) { return DOMUtilities.toPrettyString(el); }
   protected static String toPrettyString(Element el, int maxLineWidth) { return DOMUtilities.toPrettyString(el, maxLineWidth); }
   
   //List utils
   public static List newList() { return ListUtilities.newList(); }
   /**
    * The List argument binds to ListUtilities.newList(Collection).
    */
   public static List newList(List old) { return ListUtilities.newList(old); }
   /**
    * A null input gives ListFactory.newList() instead of null; any other list goes to
    * ListFactory.newList(orig).
    */
   protected static List getGoodInputList(List orig) { return ListUtilities.getGoodInputList(orig); }
   /**
    * origList grows as elements are added and contains is checked each time, so duplicates inside
    * listOfElems collapse too: origList [a] with elems [b,b,a] becomes [a,b].
    */
   protected static void addButNoDuplicates(List origList, List listOfElems) { ListUtilities.addButNoDuplicates(origList, listOfElems); }
   /**
    * Returns void, so the index that ListUtilities reports is dropped: adding b to [a,b] leaves
    * the list unchanged, and adding c gives [a,b,c].
    */
   protected static void addButNoDuplicates(List origList, Object elem) { ListUtilities.addButNoDuplicates(origList, elem); }
   /**
    * Keeps setA's order, and passes each element of setA that is also in setB to
    * Utils.addButNoDuplicates on the result.
    */
   protected static List intersect(List setA, List setB) { return ListUtilities.intersect(setA, setB); }
   /**
    * Keeps setA's order and its repeats: [x,x,y] minus [y] gives [x,x].
    */
   protected static List subtract(List setA, List setB) { return ListUtilities.subtract(setA, setB); }
   /**
    * Uses List.removeAll, which removes every occurrence, not just the first one.
    */
   protected static void subtractInPlace(List reducableList, List elementsToRemove) { ListUtilities.subtractInPlace(reducableList, elementsToRemove); }
   /**
    * Starts from a copy of setA, keeping any repeats it has, then appends each element of setB not
    * yet present: [x,x,y] and [y,z,z] give [x,x,y,z].
    */
   protected static List union(List setA, List setB) { return ListUtilities.union(setA, setB); }
   /**
    * Returns a new list and leaves the input alone; isInstance is false for null, so null elements
    * are dropped.
    */
   protected static List filterList(List in, Class classToIncludeInList) { return ListUtilities.filterList(in, classToIncludeInList); }
   /**
    * Uses equals, and copies the list once per element, so the cost is roughly quadratic in its
    * size.
    */
   protected static boolean hasDuplicates(List list) { return ListUtilities.hasDuplicates(list); }
   /**
    * Keeps the first occurrence of each element and the order: [a,b,a,c,b] becomes [a,b,c].
    */
   protected static void removeDuplicatesInPlace(List reducableList) { ListUtilities.removeDuplicatesInPlace(reducableList); }
   
   //Listener Utils
   protected static void addListenerOnTheseObjects(PropertyChangeListener l, List objects) { ListenerUtilities.addListenerOnTheseObjects(l, objects); }
   protected static void removeListenerOnTheseObjects(PropertyChangeListener l, List objects) { ListenerUtilities.removeListenerOnTheseObjects(l, objects); }
   /**
    * The caller owns listenerList; add, remove and fire all lock on that same list object.
    */
   public static void addListener(List listenerList, PropertyChangeListener l) { ListenerUtilities.addListener(listenerList, l); }
   public static void removeListener(List listenerList, PropertyChangeListener l) { ListenerUtilities.removeListener(listenerList, l); }
   public static void fireChangeEvent(List listenerList, Object source, String property, Object oldValue, Object newValue) { ListenerUtilities.fireChangeEvent(listenerList, source, property, oldValue, newValue); }
   
   //Object Utils
   protected static boolean same(Object a, Object b) { return ObjectUtilities.same(a, b); }
   protected static String replaceFirst(String source, String old, String replacement) { return ObjectUtilities.replaceFirst(source, old, replacement); } 
   public static boolean different(Object a, Object b) { return ObjectUtilities.different(a, b); }
   protected static boolean checkObjectTypes(List listToBeChecked, Class[] typeArray) { return ObjectUtilities.checkObjectTypes(listToBeChecked, typeArray); }
   protected static boolean checkObjectType(Object objToBeChecked, Class[] typeArray) { return ObjectUtilities.checkObjectType(objToBeChecked, typeArray); }
   protected static void ensureProperArgumentType(Object argument, Class[] allowableTypes) { ObjectUtilities.ensureProperArgumentType(argument, allowableTypes); }
   protected static void ensureProperArgumentTypes(List argumentList, Class[] allowableTypes) { ObjectUtilities.ensureProperArgumentTypes(argumentList, allowableTypes); }
   protected static void ensureNonNullArgument(Object argument) { ObjectUtilities.ensureNonNullArgument(argument); }
   
   //ResourceBundle access
   public static String getMessage(String key) {  return IQMetadataResourceBundle.getStringResource(key);}
   /**
    * Passes the key and args to getMessageString; used with keys ending in .fmt.txt, such as the
    * persistor's error messages.
    */
   public static String getMessage(String key, Object args[]) { return IQMetadataResourceBundle.getMessageString(key, args);}
}
