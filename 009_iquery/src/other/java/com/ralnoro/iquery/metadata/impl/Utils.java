package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {
	public static Document loadXmlFile( File xmlFileName ) throws IOException {
	
		Document doc = null;
		
		try{
			
			// The canonical path is resolved before the existence check, so the not-found message
			// names the resolved path, and a path that cannot be resolved throws here.
			String xmlPath = xmlFileName.getCanonicalPath();
		
			if( xmlFileName.exists() ){
				
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    // external entities are not resolved
			    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    DocumentBuilder parser = factory.newDocumentBuilder();
			    String url = "file:////"+ xmlPath.replace('\\', '/');
			    doc = parser.parse( url );
				
			}
			else {
			    // file doesn't exists.
			    throw new IOException( xmlPath + " could not be found." );
			}

		}
		catch (IOException e){
			// I/O failures pass through unchanged; the catch below wraps only parser setup and
			// parse errors, keeping the original as the cause.
			throw e;
		}
		catch (Exception e) {
		    IOException e2 = new IOException(e.toString());
		    e2.initCause(e);
		    throw e2;
		}
		
	    // Never null on return, since every failure path throws.
	    return doc;
	}

	public static Document loadXmlFile(InputStream xmlData) throws IOException {
		
		Document doc = null;
		
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			doc = parser.parse( xmlData );
			
		}
		catch (IOException e){
			// I/O failures pass through unchanged; the catch below wraps only parser setup and
			// parse errors, keeping the original as the cause.
			throw e;
		}
		catch (Exception e) {
		    IOException e2 = new IOException(e.toString());
		    e2.initCause(e);
		    throw e2;
		}
		
	    return doc;
	}
	
	/**
	 * Adds the contents of the second list onto the first list.  Any item in the second list that is
	 * already in the first list will not be added to the first list.
	 * @param list1
	 * @param list2
	 */
	public static void addButNoDuplicates(List list1, List list2)
	{
		for( Iterator itr = list2.iterator(); itr.hasNext(); )
		{
			Object o = itr.next();
			if( !list1.contains(o) )
			  list1.add(o);
		}
	}
	
	public static List intersect(List list1, List list2)
	{
		// The result keeps the order of list1 and holds each common element once, even if list1
		// repeats it.
		List newList = new ArrayList();
		
		for( Iterator itr = list1.iterator(); itr.hasNext(); )
		{
			Object o = itr.next();
			if( list2.contains(o) )
			  addButNoDuplicates(newList, o);
		}
		
		return newList;
	}
	
	/**
	 * Adds an object to the list unless that object is already in the list, in which case index of
	 * object is given.
	 * @param list
	 * @param o
	 * @return index of object in list
	 */
	public static int addButNoDuplicates(List list, Object o)
	{
		int index = list.indexOf(o);
		if( index == -1 )
		{
			// The new element's index is the size before the add.
			index = list.size();
			list.add(o);
		}
		
		return index;
	}
	
	/**
	 * Returns a new list holding only those objects of the list that are instances of cls.
	 * @param list
	 * @param cls
	 * @return the filtered list
	 */
	public static List filterList(List list, Class cls)
	{
		List newList = new ArrayList();
		
		for( Iterator itr = list.iterator(); itr.hasNext(); )
		{
		    Object obj = itr.next();
		    if( cls.isInstance(obj) )
		      newList.add(obj);
		}
		
		return newList;
	}
	
	public static String toString(Object o)
	{
		if( o == null )
		  return "null";
		  
		if( o instanceof BusinessModelResource )
		  return ((BusinessModelResource)o).getIdentityString();
		  
		return o.toString();
	}
	
	public static String toString(List list)
	{
		String s = "";
		
		if( list != null )
		{
			s = "[";
			for( Iterator itr = list.iterator(); itr.hasNext(); )
			{
				Object o = itr.next();
				// "[" has length 1, so the separator goes in only after the first element. For
				// example [a,b] gives "[a;b]".
				if( s.length() > 1 )
				  s += ";";

				s += toString(o);
			}
				  
			s += "]";
		}
		else
		  s = "null";
		
		return s;
	}
	
	public static boolean equalsIncludingNulls(Object a, Object b)
	{
		boolean equals = false;
		
		if( a == null && b == null )
		  equals = true;
		else if( a != null && b != null )
		  equals = a.equals(b);
			
		return equals;
	}
	
	/**
	 * Translates the text from the hex binary format version
	 * @param hexEncodedText
	 * @return the decoded version of the text
	 * @throws MetadataException if the text length is not a multiple of 2.
	 */
	public static String hexDecodeText(String hexEncodedText) 
	  throws MetadataException
	{
		try {
			
		  int textLength = hexEncodedText.length();
	      // Each byte takes two hex digits, so an odd length cannot be decoded. A null argument
	      // throws NullPointerException and a non-hex pair throws NumberFormatException.
	      if( (textLength%2) != 0 )
			throw new MetadataException("Bad stored text, length not a multiple of 2: " + textLength);
          	  
          byte[] bytes = new byte[textLength/2];
          for (int i = 0; i < bytes.length; i++) {
               String str = hexEncodedText.substring(i*2, (i*2)+2);
               // Values above 7f wrap through the cast. For example "ff" parses to 255 and is
               // stored as -1, which UTF-8 decoding then reads.
               bytes[i] = (byte)Integer.parseInt(str, 16 /*hex*/);
          }
	          
          return new String(bytes, "UTF-8");
	
		} catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by the platform, so this cannot be reached in practice.
			throw new RuntimeException(IQMetadataResourceBundle.getStringResource("Utils.ShouldNeverHappen.txt"),e); //should never happen
		}

	}
	
	public static List getKidElements(Element parent)
	{
		List kidElementsList = new ArrayList();
		
		NodeList nodeList = parent.getChildNodes(); 
		if( nodeList != null )
		{
			
		  int numNodes = nodeList.getLength();		
		  for(int i = 0; i < numNodes; i++){
			
		    Node kid= nodeList.item(i);
			
		    if( kid instanceof Element )
		      kidElementsList.add( kid );
		  } 
		}
		
		return kidElementsList;
	}
	
	public static Element getSpecificKidElement(Element parent, String tagName)
	{
		Element e = null;
		List kids = getKidElements(parent);
		// Only direct children are searched. The first match wins, and null is returned when none
		// matches.
		for( int i = 0; i < kids.size() && e == null; i++ )
		{
			Element kid = (Element)kids.get(i);
			if( kid.getTagName().equals(tagName) )
			  e = kid;
		}
		
		return e;
	}
	
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
	
	public final static List getGoodInputList(List inList)
	{
		// A new list is always returned, so callers may modify it without touching the input.
		List returnList = null;
		
		if( inList == null )
		  returnList = ListFactory.newList();
		else
		  returnList = ListFactory.newList(inList);
		
		return returnList;
	}

	public final static List inList1ButNotInList2(List list1, List list2)
	{
		List list = new ArrayList();
		for( Iterator itr = list1.iterator(); itr.hasNext(); )
		{
			Object o = itr.next();
			if( !list2.contains(o) )
			  list.add(o);
		}
		
		return list;
	}
	
	public final static void removeListenerOnTheseObjects(PropertyChangeListener pcl, List objects)
	{
		Iterator iter = objects.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if( obj instanceof PropertyChangeListenee )
			{
				((PropertyChangeListenee)obj).removeListener(pcl);
			}
		}
	}
	
	public final static void addListenerOnTheseObjects(PropertyChangeListener pcl, List objects)
	{
		Iterator iter = objects.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if( obj instanceof PropertyChangeListenee )
			{
				((PropertyChangeListenee)obj).addListener(pcl);
			}
		}
	}
	
	/**
	 * Utility method for adding a <code>PropertyChangeListener</code> to a 
	 * list of listeners unless it is already there, synchronized on that list.
	 * 
	 * @param listeners List of PropertyChangeListeners
	 * @param pcl Listener to add
	 */
	public static void addListener(List listeners, PropertyChangeListener pcl)
	{
		if (listeners != null && pcl != null)
		{
			synchronized (listeners)
			{
				if (!listeners.contains(pcl))
					listeners.add(pcl);
			}
		}
	}
	
	public static void removeListener(List listeners, PropertyChangeListener pcl)
	{
		if (listeners != null && pcl != null)
		{
			synchronized (listeners)
			{
				listeners.remove(pcl);				
			}
		}
	}
	
	/**
	 * Utility method for firing a <code>PropertyChangeEvent</code> on behalf of a 
     * <code>PropertyChangeListenee</code>, given the name of a property, its oldValue, and 
     * its newValue, on the specified list of listeners.  The general contract is to notify each listener 
     * in a synchronized block, and not to notify any listener on the list that is not a PropertyChangeListener
     * 
     *
     * @param listeners a synchronized list of listeners
	 * @param source The generator of the event.
	 * @param propertyID a string that identifies the property that changed in some way.
	 * @param oldValue - the old value of the property
	 * @param newValue - the new value of the property
	 * 
	 */	 			
	 public static void fireChangeEvent(List listeners, Object source, String propertyID, Object oldValue, Object newValue)
	 {
	 	// Nothing is fired for a null source, because PropertyChangeEvent rejects one; an empty
	 	// list skips creating the event.
	 	if (listeners != null && listeners.size() > 0 && source != null)
		{
			PropertyChangeEvent event = new PropertyChangeEvent(source, propertyID, oldValue, newValue);
			// This lock is the one addListener and removeListener take, so list changes from other
			// threads wait until every listener has been notified. A listener may change this list
			// from inside its own callback, because a copy of it is iterated.
			synchronized (listeners)
			{
				Iterator iterator = new ArrayList(listeners).iterator();
		
				while (iterator.hasNext())
				{
					Object obj = iterator.next();
					if( obj instanceof PropertyChangeListener )
					{
						PropertyChangeListener l = (PropertyChangeListener)obj;
					  try
					  {
						l.propertyChange(event);
					  }
					  catch(Exception ex)
					  {				
						// A failing listener is logged and skipped so that the ones after it are
						// still notified.
						Logger.error(IQMetadataResourceBundle.getStringResource("Utils.ExceptionDuringListenerNotif.txt"),Utils.class, ex);
					  }
					}
				}
			}
		}	
	 }
   
	 public static Class verifyResourceClass(Class cls)
	 {
	 	Class verifiedClass = cls;
	 	if( cls == null )
		  throw new IllegalArgumentException("");
			
		// Both subclasses and subinterfaces of BusinessModelResource pass this check.
		if( !BusinessModelResource.class.isAssignableFrom(cls) )
		  throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.MustSpecifyClassOrInterf.txt"));
		
		return verifiedClass;
	 }
	 
	/**
	 * Add the object to the list and all subitems depending on the value of relatedRelationshipFlag
	 * @param accumulationList List that object and its desendents are placed into
	 * @param object Object to add
	 * @param resourceClass class or interface that we are looking for
	 * @param relatedRelationshipFlag bit flags: 1 follows filter items, 2 follows data items; other items are always followed when nonzero
	 */
	public static void addResource(List accumulationList, Object object, Class resourceClass, int relatedRelationshipFlag)
	{
		if( object == null )
		  return;
		  
		if( resourceClass.isInstance(object) )
		  Utils.addButNoDuplicates(accumulationList, object);
					
		boolean found = false;
					
		// With a flag of 0 the object itself may be added but no children are followed. With a
		// flag of 3, filter items, data items and all other items are all followed.
		if( relatedRelationshipFlag != 0 )
		{
			found = true;
			if( object instanceof FilterItem )
			{
			    found = (relatedRelationshipFlag & 1) != 0;
			}
			else if( object instanceof DataItem )
			{
				found = (relatedRelationshipFlag & 2) != 0;
			}
		}
		
		if( found && object instanceof AbstractBusinessModelItem )
		{
		  Object[] childObjects = ((AbstractBusinessModelItem)object).getDirectlyReferencedItems();
		  for( int i = 0; i < childObjects.length; i++ )
		  {
		  	// Children already accumulated are not visited again, which keeps shared subtrees from
		  	// being walked twice.
		  	if( !accumulationList.contains(childObjects[i]) )
		  	  addResource(accumulationList,childObjects[i],resourceClass,relatedRelationshipFlag);
		  }
		}
	}
	 
	 public static void accumulate(List list, Object o)
	 {
	 	// Null objects are silently dropped, as are objects already in the list.
	 	if (o != null && list != null)
	 	{
	 		if (!list.contains(o))
	 			list.add(o);
	 		
	 	}
	 }
	 
	 public static void accumulate(List accumulateList, List list)
	 {
	 	int size;
		if (list != null)
		{
			size = list.size();
			for (int i = 0; i < size; i++)
				accumulate(accumulateList, list.get(i));
		}
	 }
	 
	/**
	  * Returns replaceWith if the passed in object is lookFor; otherwise asks the passed in object
	  * to replace its own references to lookFor and returns the passed in object itself.
	  */
	 public static Object replaceResource(Object thisObj, BusinessModelResource lookFor, BusinessModelResource replaceWith, BusinessModel businessModel) 
	   throws MetadataException
	 {
	 	return replaceResource(thisObj, lookFor, replaceWith, businessModel, true);
	 }
	 
	  public static Object replaceResource(Object thisObj, BusinessModelResource lookFor, BusinessModelResource replaceWith, BusinessModel businessModel, boolean recursive) 
	   throws MetadataException
	  {
	  	if( businessModel != null && thisObj != null && lookFor != null && replaceWith != null )
	  	{
	  		Object objectToReturn = thisObj;
	  		
		    // The match is by identity, not equals.
		    if( thisObj == lookFor )
			  objectToReturn = replaceWith;
		    else if( recursive || !(thisObj instanceof BusinessModelResource) )
		    {
				if( thisObj instanceof BusinessModelResourceReferencer )
				{
					if( thisObj instanceof BusinessModelObject )
					{
						BusinessModelObject bizMO = (BusinessModelObject)thisObj;
						// Objects from another business model are never modified.
						if( businessModel == bizMO.getBusinessModel() )
						  ((BusinessModelObject)thisObj).replaceResource(lookFor, replaceWith, businessModel, recursive);
					}
					else
					  ((BusinessModelResourceReferencer)thisObj).replaceResource(lookFor, replaceWith, businessModel, recursive);
				}
		    }
		
		    return objectToReturn;
	  	}
	  	else
	  	  return thisObj;   // nothing to replace, so we just return what was passed in.
	  }
	  
	  public static boolean checkObjectTypes(List objects, Class[] typesAllowed)
	  {
	  	boolean isAllowed = true;
	  	
	  	Iterator itr = objects.iterator();
	  	// Stops at the first element that fails. An empty list is allowed.
	  	while( itr.hasNext() && isAllowed )
	  	{
	  	  Object o = itr.next();
	  	  isAllowed = checkObjectType(o, typesAllowed);
	  	}
	  	
	  	return isAllowed;
	  }
	  
	  public static boolean checkObjectType(Object object, Class[] typesAllowed)
	  {
	  	boolean isAllowed = false;
	  	
		// An empty type array allows nothing, and a null object never matches.
		for( int i = 0; i < typesAllowed.length && !isAllowed; i++ )
		  isAllowed = typesAllowed[i].isInstance(object);
		  
		return isAllowed;
	  }
	  
	  public static void ensureProperArgumentType(Object arg, Class[] typesAllowed)
	  {
        // A null argument is rejected before the type check.
        ensureNonNullArgument(arg);
		
		if( !Utils.checkObjectType(arg, typesAllowed) )
		{
			String typeString = "";
			
			for( int i = 0; i < typesAllowed.length; i++ )
			{
				if( typeString.length() != 0 )
				  typeString += ",";
				typeString += typesAllowed[i].getName();
			}
			
			String strArgs[] = new String[2];
			strArgs[0] = arg.getClass().getName();
			strArgs[1] = typeString;
			
			throw new IllegalArgumentException( IQMetadataResourceBundle.getMessageString("Utils.ImproperObjTypeSpecified.txt", strArgs) );
		}
	  }
	  
	  public static void ensureProperArgumentTypes(List args, Class[] typesAllowed)
	  {
	  	ensureNonNullArgument(args);
	  	
	  	Iterator itr = args.iterator();
	  	while( itr.hasNext() )
	  	{
	  	  Object arg = itr.next();
	  	  ensureProperArgumentType(arg, typesAllowed);
	  	}
	  }
	  
	  /**
	   * Throws an IllegalArgumentExcepton if the indicated object is null.
	   * @param arg
	   * @throws IllegalArgumentException
	   */
	  public static void ensureNonNullArgument(Object arg)
	  { 	
		if( arg == null )
		  throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.NullObj.txt"));
	  }
	  
	  /**
	   * Removes any duplicates from the indicated list, keeping the first occurrence and
	   * not actually copying any objects.
	   * @param list contains the list to take duplicated entries out of.
	   */
	  public static void removeDuplicates(List list)
	  {
	  	  int index = 0;
	  	
		  // Keeps the first occurrence. For [a,b,a,c,b] it gives [a,b,c]. The list size shrinks
		  // inside the loop, so it is re-read on every pass; the cost is quadratic in the list
		  // length.
		  while( index < list.size() )
		  {
		  	  Object o = list.get(index);
			  int lastIndexOfO = list.lastIndexOf(o);
			  while( lastIndexOfO != index )
			  {
				list.remove(lastIndexOfO);
				lastIndexOfO = list.lastIndexOf(o);
			  }

			  index++;
		  }
	  }
	  
	  /**
	   * Sorts a list of items (in place) according to their <code>toString</code> values,
	   * compared with the default locale's <code>Collator</code>.
	   * @param list items to sort on the basis of their names.
	   */
	  public static void sortListUsingToString(List list)
	  {
	  	Collections.sort(list, new Comparator()
	  	  {
	  	  	public int compare(Object o1, Object o2)
	  	  	{
	  	  		// A Collator is fetched for every comparison. A null element throws
	  	  		// NullPointerException.
	  	  		return Collator.getInstance().compare(o1.toString(),o2.toString());
	  	  	}
	  	  });
	  }
	  
	  /**
	   * Returns the objects of the business model of the given class.
	   * @param businessModel must not be null
	   * @param includeInherited
	   * @param objectClass
	   * @return List of filtered business model objects
	   */
	  public static List filterObjects(BusinessModel businessModel, boolean includeInherited, Class objectClass)
	  {
	  	List list = null;
	  	if( businessModel == null )
		  throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.FilterObjectsNullBusinessModel.txt"));
	  	list = businessModel.getObjects(includeInherited, objectClass );
		
		// Filter out any obects that are referred to by both data item references and their corresponding base data items.
		// We do this by removing the base data items.
		if( includeInherited && list.size() > 0 )
		{
			Iterator itr = list.iterator();
			List itemsToRemove = new ArrayList();
			while( itr.hasNext() )
			{
			  BusinessModelObject mo = (BusinessModelObject)itr.next();
			  if( mo instanceof DataItemReference && mo.getBusinessModel() == businessModel )
			  {
				DataItem dataItem = ((DataItemReference)mo).getBaseDataItem();
				// Only base items from another model are removed; a reference to a local base item
				// keeps both.
				if( dataItem.getBusinessModel() != businessModel )
				  itemsToRemove.add(dataItem);
			  }
			}
			
			itr = itemsToRemove.iterator();
			while( itr.hasNext() )
			{
			  list.remove(itr.next());
			}  
		}
		return list;
	  }
	  
	  public static EntityInterface copy( EntityInterface entity ) 
	    throws MetadataException
	  {
	  	// 1 means the entity is copied through XML; 0 means the result is a fresh Entity with no
	  	// attributes.
	  	int callType = 0;
	  	EntityInterface newEntity = null;
	  	
		if( entity != null )
		{
			// The entity is only copied through XML when it has attributes other than its key.
			newEntity = new Entity();
			AttributeDescriptorInterface attributeDescrips[] = null;

			
		    try {
		    	attributeDescrips = entity.getAttributeDescriptors();
		    }
		    catch (Exception e) {
		    	Logger.error( IQMetadataResourceBundle.getMessageString("Utils.CouldNotReadAttributeDescriptor.fmt.txt", new String[] {entity.toString()}), Utils.class, e );
		    	throw new MetadataException(e,null);
		    }
		    if( attributeDescrips.length > 1 )
		    {
		    	callType = 1;
		    }
		    else
		    {
		    	if( attributeDescrips.length == 1 )
		    	{
		    		// A single attribute named entityKey, in any case, counts as no content, and
		    		// nothing is copied.
		    		if( !((AttributeDescriptor)attributeDescrips[0]).getName().equalsIgnoreCase("entityKey") )
		    		  callType = 1;
		    	}
		    }

			if( callType == 1 )
			{
				  String xml = EntityPersistenceUtility.writeXMLToString(entity);
				  // With empty or null XML the fresh Entity comes back without the source's
				  // attributes.
				  if( xml != null && xml.length() > 0 )
				  {
				  	  try {
				  	  	  // The key of the fresh Entity is taken before it is replaced, so the
				  	  	  // copy gets that key instead of the source's key.
				  	  	  String key = newEntity.getEntityKey();
					  	  newEntity = EntityPersistenceUtility.createEntityFromXML(xml);
					  	  newEntity.setEntityKey(key);
				  	  }
				  	  catch (Exception e) {
				  	  	Logger.error( IQMetadataResourceBundle.getMessageString("Utils.CouldNotReadEntityXml.fmt.txt", new String[] {xml.toString()}), Utils.class, e );
				  	  	throw new MetadataException(e,null);
				  	  }
				  }
			}			
		}
		
		
		return newEntity;
	  }
	  
	  /**
	   * If the original list is a list of data items and the flag is true, this function
	   * clones the expressions of the data items except for those that are business model
	   * resources, which it just accumulates into the newly created list.
	   * In all other cases, if the object is an expression that is not a business model
	   * resource, it is cloned.
	   * @param originalList
	   * @param cloningDataItemsPreservesDataSourceItems
	   * @return the new list
	   * @throws CloneNotSupportedException
	   */
	  public static List cloneExpressionList(List originalList, 
		                     		         boolean cloningDataItemsPreservesDataSourceItems)
		throws CloneNotSupportedException
	  {
		List newList = new ArrayList();
		
		Iterator itr = originalList.iterator();
		while( itr.hasNext() )
		{
			Object o = itr.next();
			// Data items are replaced by their expressions. Resources are shared, not cloned, so
			// the result still references the same model objects.
			if( cloningDataItemsPreservesDataSourceItems && o instanceof DataItem )
			{
				 ExpressionInterface expr = ((DataItem)o).getExpression();
				 
				 if( !(expr instanceof BusinessModelResource) )
				   expr = (ExpressionInterface)(expr.clone());
				 newList.add(expr);
			}
			else
			{
			    if( o instanceof ExpressionInterface )
			    {
				    ExpressionInterface expr = (ExpressionInterface)o;
				 	// Business model resources are kept by reference; every other expression is
				 	// cloned.
				 	if( !(o instanceof BusinessModelResource) )
				      expr = (ExpressionInterface)(expr.clone());
				    newList.add(expr);
			    }
			    else
					newList.add(o); 
			}
		}
		
		return newList;
	  }
	  
	  /**
	   * Performs a rule-based replacement of oldObject with newObject.
	   * <p>
	   * First every replacement rule in the map (a BusinessModelResource key replaced by a
	   * BusinessModelResource value) is applied to newObject, if it is a
	   * <code>BusinessModelResourceReferencer</code>.  Then, if both objects are
	   * BusinessModelResources, oldObject is replaced by newObject in every value of the map
	   * that is a <code>BusinessModelResourceReferencer</code>.  Finally the rule that oldObject
	   * is replaced by newObject is added to the map.
	   * @param businessModel
	   * @param oldObject
	   * @param newObject
	   * @param replacementListMap
	   * @param recursive true if this replacement is to be recursive
	   * @throws MetadataException
	   */
	  public static void ruleBasedResourceReplacement(BusinessModel businessModel,
	    					                          NamedObjectInterface oldObject,
	    					                          NamedObjectInterface newObject,
	    					                          Map replacementListMap,
	    					                          boolean recursive) 
	    throws MetadataException
	  {
		// Existing rules are applied to newObject before old -> new is added, so newObject is
		// never rewritten by its own rule.
		if( newObject instanceof BusinessModelResourceReferencer )
		{
		  BusinessModelResourceReferencer referencerObj = (BusinessModelResourceReferencer)newObject;
			
		  for( Iterator itr = replacementListMap.keySet().iterator(); itr.hasNext(); )
		  {
		  	Object o = itr.next();
		  	if( o instanceof BusinessModelResource )
		  	{
				Object replacementObj = replacementListMap.get(o);
				if( replacementObj instanceof BusinessModelResource )
				  referencerObj.replaceResource((BusinessModelResource)o,(BusinessModelResource)replacementObj, businessModel, recursive);
		  	}
		  }
		}
			
		// Now that that is done, for any replacement objects in the existing list
		// that are of type BusinessModelResourceReferencer, we now need to make the same
		// replacement.
		
		Iterator itr = replacementListMap.values().iterator();
		while( itr.hasNext() )
		{
		  Object replacementObj = (Object)(itr.next());
			 
		  // Already recorded replacements are updated as well, so a chain a -> b then b -> c
		  // leaves no value still pointing at b.
		  if( replacementObj instanceof BusinessModelResourceReferencer &&
		  	  oldObject instanceof BusinessModelResource &&
		  	  newObject instanceof BusinessModelResource )
		  {
			((BusinessModelResourceReferencer)replacementObj).replaceResource((BusinessModelResource)oldObject, (BusinessModelResource)newObject, businessModel, recursive);
		  }
		
		}
			
		// Add the new replacement to the map.
			
		replacementListMap.put(oldObject,newObject);
				
	  }
}
