package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.AttributeDescriptor;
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
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/********************************************************************************************
 *
 * A collection of utilities for metadata model operations.
 *
 * <p>
 * <STRONG>!WARNING!</STRONG> All public methods in this class are <code>static</code> methods.
 * Do not construct a <code>Utils</code> Object.
 * </p>
 *
 */

public class Utils  {

	//**************************************************************************
	//
	// Private Static Final Fields
	//
	//**************************************************************************

	private static final Logger _logger = Logger.getLogger(Utils.class);


	//**************************************************************************
	//
	// Public Static Methods
	//
	//**************************************************************************

	/*********************************************************************************************
	 *
	 * Load an XML file from an InputStream.
	 *
	 * @param dataStream InputStream containing xml input to parse.
	 *
	 * @throws IOException An exception has occurred loading the XML file.
	 *
	 */
	public static Document loadXmlFile(InputStream dataStream) throws IOException {
		// Returns the parsed DOM tree; no result is returned on failure, since every failure ends
		// in an IOException.
		Document xmlDocument = null;

		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs.
			try {
				// Each feature is set in turn. If the parser rejects one, the features after it in
				// this block are not set either, and parsing goes on with the parser's defaults
				// for them.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException pce) {
				// The parser does not support these features; keep its defaults.
			}
			// Entity references are kept as reference nodes instead of being replaced by their
			// text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder    	   builder = factory.newDocumentBuilder();

			// A null stream makes parse throw IllegalArgumentException, which the handler below
			// reports as an IOException.
			xmlDocument = builder.parse (dataStream);
  		}
		catch (IOException e) {
			// IOExceptions from reading the stream pass through unwrapped, so callers see the
			// original exception.
			throw e;
		}
  		catch (Exception e) {
			// Parser configuration errors, SAX parse errors and runtime exceptions all become one
			// IOException that keeps the original as its cause, so callers handle a single checked
			// type.
			IOException io = new IOException(e.toString()); //$NON-NLS-1$
			io.initCause(e);
			throw io;
		}
		return xmlDocument;
	}

	/*********************************************************************************************
	 *
	 * Adds the elements of one list to another list, skipping elements already present.
	 *
	 * @param retObjects The list to add to.
	 * @param ignoreTheseObjects The objects to add to retObjects when not already contained in it.
	 */
	public static void addButNoDuplicates (List retObjects, List ignoreTheseObjects)
	{
		// A null target or source list makes this a no-op. Equality is by equals. Duplicates
		// within the source list are also added only once, because each add is seen by the next
		// contains check.
		if ( retObjects != null && ignoreTheseObjects != null )
		{
			Iterator iter = ignoreTheseObjects.iterator ();
			while ( iter.hasNext () )
			{
				Object anElement = iter.next ();
				if (retObjects.contains(anElement) == false)
				{
					retObjects.add (anElement);
				}
			}
		}
	};
	/**
	 * Returns the index of o in l: either its existing first position, or the new last index after
	 * appending. For l = [a, b], adding b returns 1 and leaves l unchanged, while adding c returns
	 * 2. l must not be null.
	 */
	public static int addButNoDuplicates (List l, Object o)
	{
		int pos = l.indexOf (o);
		if ( pos == -1 )
		{
			pos = l.size ();
			l.add (o);
		}
		return pos;
	};

	/*********************************************************************************************
	 *
	 * Filter an incoming list of objects looking for Objects whose types are instances of a certain
	 * class.  The returned <code>List</code> will be safe to modify as this routine will create an
	 * <code>ArrayList</code> filled with references to the desired objects.
	 *
	 * @param lookInThisList The <code>List</code> of the objects to search within for particular
	 *                       objects.
	 *
	 * @param returnOnlyOfThisType Return-only objects of this type.
	 *
	 * @return A new <code>ArrayList</code> filled with references to the objects found.
	 *
	 */
	public static List filterList(List lookInThisList, 	Class returnOnlyOfThisType)
	{
		List returnMatchingList = new ArrayList()   ;
		// A null input list throws NullPointerException. Null elements never match, because
		// isInstance(null) is false. Subclasses and implementors of the type do match.
		Iterator iter = lookInThisList.iterator ();
		Class aClass = returnOnlyOfThisType;

		while ( iter.hasNext () )
		{
			Object nextObj = iter.next ();
			if ( aClass.isInstance (nextObj) )
			{
				returnMatchingList.add (nextObj);
			}
		}
		return returnMatchingList;
	}

	/**
	 * Renders a BusinessModelResource by its identity string rather than toString, and null as
	 * "null".
	 */
	public static String toString (Object object)
	{
		String returnStr = null;

		if ( object == null )
		{
			returnStr = "null";
		}
		else if ( object instanceof BusinessModelResource)
		{
			BusinessModelResource mvr = (BusinessModelResource)object;
			returnStr = mvr.getIdentityString ();
		}
		else
		{
			returnStr = object.toString ();
		}

		return returnStr;
	}

	/**
	 * Elements are separated by ";" with no spaces, so a list of x and null gives "[x;null]". An
	 * empty list gives "[]" and a null list gives "null".
	 */
	public static String toString (List objects)
	{
		String returnStr = null;
		if ( objects != null )
		{
			StringBuffer listStringBuffer = new StringBuffer ();
			listStringBuffer.append ("[");

			Iterator iter = objects.iterator ();
			while ( iter.hasNext () )
			{
				Object anObject = iter.next ();

				// A length of 1 means only the opening bracket has been written, so no separator
				// goes before the first element.
				if ( listStringBuffer.length () > 1 )
				{
					listStringBuffer.append (";");
				}

				listStringBuffer.append (toString (anObject) );

			}

			listStringBuffer.append ("]");

			returnStr = listStringBuffer.toString ();
		}
		else
		{
			returnStr = "null";
		}

		return returnStr;
	}

	/*********************************************************************************************
	 *
	 * Get kid Element nodes of a parent Element.
	 * @param anE A <code>Element</code> whose child Element nodes should be retrieved.
	 * @return A <code>List</code> full of the child Elements of anE.  The <code>List</code> will be empty if no
	 *         Elements can be found.  For efficiency this method will return the results
	 *         in an ArrayList.
	 */
	public static List<Element> getKidElements (Element anE) {
		ArrayList<Element> al = new ArrayList<Element>();

		NodeList kidsNL = anE.getChildNodes();

		if ( kidsNL != null)
		{
			for ( int childIndex = 0; childIndex < kidsNL.getLength(); childIndex++ )
			{
				Node aNode = kidsNL.item(childIndex);

				// Only Element children are kept; text, comment and processing-instruction nodes
				// between them are skipped. Grandchildren are never included.
				if ( aNode instanceof Element )
				{
						al.add( (Element) aNode );
				}
			}
		}

		return al;
	}
	

	/*********************************************************************************************
	 *
	 * Get a specific kid Element node of a parent Element.
	 * @param anE A <code>Element</code> whose child Element node looking for.
	 * @param tag the kid Element tag name to look for
	 * @return the kid element or null if not found.
	 */
	public static Element getSpecificKidElement (Element anE, String tag) {
		Element e = null;
		List<Element> kids = getKidElements(anE);
		// The loop stops at the first child whose tag name equals tag, so when tags repeat the
		// earliest one wins. The comparison is exact and includes any prefix.
		for ( int childIndex = 0; childIndex < kids.size ()  && e == null; childIndex++ ){
			Element aNode = kids.get (childIndex);
			if (aNode.getTagName ().equals (tag ) )
			{
				e = aNode;
			}
		}
		return e;
	}


	/**
	 * A string made only of blanks is not empty here.
	 */
	public static boolean isEmpty (String s)
	{
		return s == null || s.length () == 0;
	}

	/*********************************************************************************************
	 *
	 * Return a list to iterate through.
	 *
	 * <p>
	 * The service is specifically a convenience service for converting a <code>null</code>
	 * list reference to an empty list.  Otherwise a new list holding the same items is returned.
	 * </p>
	 *
	 * @param aList The list to copy.  May be <code>null</code>.
	 *
	 */
	public static final List getGoodInputList (List aList)
	{
		List rst = null;
		if ( aList == null )
		{
			rst = new ArrayList();
		}
		else {
			// Shallow copy: the new list holds the same element references, and changes to the
			// list itself never reach aList.
			rst = new ArrayList(aList);
		}
		return rst;
	}

	/**
	 * Keeps the order and the duplicates of list1. Membership in list2 is by equals. Neither list
	 * may be null.
	 */
	public static final List inList1ButNotInList2 (List list1, List list2)
	{
		List rst = new ArrayList();

		Iterator iter = list1.iterator();

		while ( iter.hasNext() )
		{
			Object listVal = iter.next();

			if ( !list2.contains(listVal))
			{
				rst.add(listVal);
			}
		}

		return rst;
	};

	/**
	 * Elements that are not PropertyChangeListenee are skipped silently.
	 */
	public static final void removeListenerOnTheseObjects (PropertyChangeListener listener, List listenToThese)
	{
		Iterator iter = listenToThese.iterator();

		while ( iter.hasNext() )
		{
			Object listentTo = iter.next ();
			if ( listentTo instanceof PropertyChangeListenee ) {
				PropertyChangeListenee listenTo = (PropertyChangeListenee)listentTo;
				listenTo.removeListener (listener);
			}
		}
	};

	/**
	 * Elements that cannot take listeners are skipped, so the list may hold objects of any type.
	 */
	public static final void addListenerOnTheseObjects (PropertyChangeListener listener, List listenToThese)
	{
		Iterator iter = listenToThese.iterator();
		Object l = null;
		while ( iter.hasNext() )
		{
			l = iter.next ();
			if ( l instanceof PropertyChangeListenee ) {
				PropertyChangeListenee listenTo = (PropertyChangeListenee)l;
				listenTo.addListener (listener);
			}
		}
	};

	//**************************************************************************
	//
	// Public Static Methods for Property Change Listeners
	//
	//**************************************************************************

	/*********************************************************************************************
	 *
	 * Add listeners to a list in a thread safe manner.
	 *
	 * @param toThisList List to add a listener to.
	 *
	 * @param toThisListener Listener to add to the <code>List</code>.
	 *
	 */
	public static void addListener (List toThisList, PropertyChangeListener toThisListener)
	{
		if ( toThisList != null && toThisListener != null )
		{
			// Locking on the list only guards against code that synchronizes on this same list
			// object, as removeListener and fireChangeEvent do.
			synchronized ( toThisList )
			{
				// A listener already in the list is not added again, so it is notified only once
				// per event.
				if ( toThisList.contains (toThisListener) == false )
				{
					toThisList.add (toThisListener);
				}
			}
		}
		return;
	}

	/*********************************************************************************************
	 *
	 * Remove listeners from a list in a thread safe manner.
	 *
	 * @param fromThisList List to remove a listener from.
	 *
	 * @param thisListener Listener to remove from the <code>List</code>.
	 *
	 */
	public static void removeListener (List fromThisList,
								   PropertyChangeListener thisListener)
	{
		if ( fromThisList != null && thisListener != null )
		{
			synchronized ( fromThisList )
			{
				// Removes the first equal entry; addListener never adds a second one.
				fromThisList.remove (thisListener);
			}
		}
		return;
	}

	/*********************************************************************************************
	 *
	 * Notifies the <code>PropertyChangeListener</code>s in a list of a property change.
	 * An exception thrown by one listener is logged and does not stop the notification
	 * of the remaining listeners.
	 *
	 */
	public static void fireChangeEvent (List listeners, Object objectThatChanged,
										String name, Object newObject, Object oldObject)
	{
		// No event is built when the source is null, because PropertyChangeEvent rejects a null
		// source.
		if ( listeners != null &&
			 listeners.size () > 0 &&
			 objectThatChanged != null )
		{
			PropertyChangeEvent rst = new PropertyChangeEvent (objectThatChanged, name, oldObject, newObject);

				// The lock is held for the whole notification, so addListener and removeListener
				// on other threads wait until every listener has been called.
				synchronized (listeners) {
					for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext(); ) {
						Object next = it.next();
						// Entries that are not PropertyChangeListeners are skipped.
						if (next instanceof PropertyChangeListener) {
							PropertyChangeListener pcl = (PropertyChangeListener) next;
							try {
								pcl.propertyChange (rst);
							}
							catch(Exception e){
								if (_logger.isEnabledFor(Level.ERROR)) {
									_logger.error(IQMetadataResourceBundle.getStringResource("Utils.ExceptionDuringListenerNotif.txt"), e); //$NON-NLS-1$
								}
								// Continue here to give the other listeners a chance.
							}
						} // if (instanceof PropertyChangeListener)
					} // for it over listeners
				} // synchronized
		}

		return;
	} // fireChangeEvent()

	/*********************************************************************************************
	 *
	 * Verifies that a class is or extends <code>BusinessModelResource</code>.
	 *
	 * @param c Class to test.  If this test <code>Class</code> is <code>null</code> or is not
	 *          or extends <code>BusinessModelResource</code>, an
	 *          <code>IllegalArgumentException</code> will be thrown.
	 *
	 * @return The input <code>Class</code> as is.
	 *
	 * @exception IllegalArgumentException It is illegal to pass a <code>null</code> or a
	 *                                     <code>Class</code> that is not or extends
	 *                                     <code>BusinessModelResource</code>.
	 *                                     <code>IllegalArgumentException</code> is thrown
	 *                                     in this case.
	 */
	public static Class verifyResourceClass (Class c)
	{
		if (c == null)
		{
			throw new IllegalArgumentException ("");
		}

		// Classes implementing BusinessModelResource and interfaces extending it both pass. The
		// class itself is returned so the call can be used inline.
		if (BusinessModelResource.class.isAssignableFrom (c))
		{
			return c;
		}
		else
		{
			throw new IllegalArgumentException (IQMetadataResourceBundle.getStringResource("Utils.MustSpecifyClassOrInterf.txt")); //$NON-NLS-1$
		}
	}

    /*********************************************************************************************
     *
     * Adds to a list all objects of a given class found within an <code>Object</code>,
     * including the object itself, following the items directly referenced in the
     * downward definition of <code>AbstractModelItem</code>s.
     *
     * @param resources The <code>List</code> of resources to accumulate into.
     *
     * @param object The object to traverse through looking for resources.
     *
     * @param resourceClass The <code>Class</code> of the objects that are desired.
     *
     * @param searchBitFlags A <code>int</code> with bits set to define the scope of the traversal.
     *                 A zero value checks only the passed-in object.  For non-zero values,
     *                 bit 1 allows traversal into <code>FilterItem</code>s and bit 2 allows
     *                 traversal into <code>DataItem</code>s.
     *
     */
    public static void addResource (List resources,
                                  Object object,
                                  Class resourceClass                             ,
                                  int searchBitFlags            ) {
        if ( object != null )
        {
            // The trace list holds the chain of items currently being descended through and is
            // used to detect circular references. It starts empty for each top-level call.
            List traceList = new ArrayList();
            addResource (resources, object, resourceClass, searchBitFlags, traceList);
        }
    }

    /**
     * The object itself is checked against resourceClass before the flags are looked at, so flags
     * 0 can only add the object itself. Items that are neither FilterItem nor DataItem are always
     * descended into when the flags are non-zero.
     */
    private static void addResource (List resources,
                                        Object object,
                                        Class resourceClass,
                                        int searchFlags,
                                        List parentResources)
    {
        if ( object != null )
        {
            if ( resourceClass.isInstance (object) )
            {
                // An object that is the BusinessModelResource being looked for.
                Utils.addButNoDuplicates (resources, object);
            }

            // Should we go further?
            if (searchFlags != 0)
            {
                boolean okToGoDeeper = true;
                if (object instanceof FilterItem) {
                    // For example, flags 1 descends into FilterItems but not DataItems, 2 does the
                    // reverse, and 3 does both. A DataItem that is not descended into can still be
                    // added itself by the check above.
                    okToGoDeeper = (searchFlags & 1) != 0;
                }
                else if (object instanceof DataItem) {
                    okToGoDeeper = (searchFlags & 2) != 0;
                }

                // Further.
                if (okToGoDeeper && object instanceof AbstractModelItem)
                {
                    AbstractModelItem ami = (AbstractModelItem) object;
                    List directDependents = ami.getDirectlyReferencedItemsInDownwardDefinition();

                    // Pushed before the dependents are visited, so that a dependent pointing back
                    // along the current path is seen as a cycle.
                    parentResources.add (object);

                    for (Iterator it = directDependents.iterator(); it.hasNext();) {
                        Object directResource = it.next();

                        // Dependents that are already collected are not visited again, which also
                        // stops repeated traversal of shared items.
                        if ( !resources.contains(directResource) )
                        {
                            if (parentResources.contains(directResource))
                            {
                                // A circular reference is logged and not followed.

                                if (_logger.isEnabledFor(Level.WARN)) {
                                    _logger.warn("A circular reference is found within the resource " + directResource.toString()); //$NON-NLS-1$
                                }

                                if ( resourceClass.isInstance (object) )
                                {
                                    // Be sure the last object is added before passing on.
                                    Utils.addButNoDuplicates (resources, object);
                                }
                            }
                            else {
                                addResource (resources,
                                             directResource,
                                             resourceClass,
                                             searchFlags,
                                             parentResources);
                            }
                        }
                    } // for directResource

                    // Popped after all dependents, so the trace list again holds only the
                    // ancestors of the caller's item. Siblings that reference this item are then
                    // not mistaken for cycles.
                    parentResources.remove (object);
                }
            }
        }

        return;
    }

    /*********************************************************************************************
     *
     * Adds an object to a list unless it is <code>null</code> or already contained in it.
     *
     * @param addToThisList List to add found resource(s) to.
	 *
     * @param accumulateThis The <code>Object</code> to add to the list.
     *
	 */
    public static void accumulate (List addToThisList, Object accumulateThis)
    {
    	// Null elements and a null target list are ignored. Equality is by equals.
    	if (accumulateThis != null && addToThisList != null && (!addToThisList.contains(accumulateThis)))
        {
        	addToThisList.add(accumulateThis);
        }
        return;
    }

    /*********************************************************************************************
     *
     * Adds each object of a list to another list unless it is <code>null</code> or already
     * contained in it.
     *
     * @param addToThisList List to add found resource(s) to.
	 *
     * @param accumulateThese The Objects to add to the list.
     *
	 */
    public static void accumulate (List addToThisList, List accumulateThese)
    {
    	if (accumulateThese != null)
    	{
    		// The size is read once, so accumulateThese must not change while this runs. Null and
    		// already present elements are skipped one at a time by the single-object form.
    		for (int idx = 0, maxIdx = accumulateThese.size(); idx < maxIdx; ++idx) {

    			Object nextAccumulate = accumulateThese.get(idx);

    			accumulate(addToThisList, nextAccumulate);
    		}
    	}
        return;
    }

    /*********************************************************************************************
     *
     * Replaces <code>oldResource</code> with <code>newResource</code> within <code>object</code>,
     * following referenced resources.
     *
     * @param object The object to replace or to replace resources within.
     *
     * @param oldResource The resource to replace.
     *
     * @param newResource The resource to use as a replacement.
     *
     * @param referencerBusinessModel The <code>BusinessModel</code> the change is made in.
     *
	 * @return <code>newResource</code> if <code>object</code> is <code>oldResource</code>,
	 *         otherwise <code>object</code>.
     *
     */
    public static Object replaceResource(Object object,
	   		                	  	   BusinessModelResource oldResource,
	   		                	  	   BusinessModelResource newResource,
	   		                	  	   BusinessModel referencerBusinessModel) throws MetadataException
	{
    	// Referenced resources are followed by default.
    	return replaceResource(object,
    			               oldResource,
    			               newResource,
    			               referencerBusinessModel,
    			               true);
    }

    
    /*********************************************************************************************
     *
     * Replaces <code>oldResource</code> with <code>newResource</code> within <code>referencee</code>.
     * Nothing is replaced if any of the arguments is <code>null</code>.
     *
     * <p>
     * A <code>BusinessModelObject</code> is only changed when it belongs to
     * <code>referencerBusinessModel</code>.
     * </p>
     *
     * @param referencee The object to replace or to replace resources within.
     *
     * @param oldResource The resource to replace.
     *
     * @param newResource The resource to use as a replacement.
     *
     * @param referencerBusinessModel The <code>BusinessModel</code> the change is made in.
     *
     * @param followReferencedResources Follow the definitions of referenced resources when determining
     *                                  whether a particular resource needs replacement at deeper levels.
     *                                  When <code>false</code>, a <code>referencee</code> that is itself a
     *                                  <code>BusinessModelResource</code> is left unchanged.
     *
	 * @return <code>newResource</code> if <code>referencee</code> is <code>oldResource</code>,
	 *         otherwise <code>referencee</code>.
     *
     */
    public static Object replaceResource (Object referencee,
    									  BusinessModelResource oldResource,
    									  BusinessModelResource newResource,
    									  BusinessModel referencerBusinessModel,
    									  boolean followReferencedResources) throws MetadataException
    {
    	// The caller must use the returned object. When referencee is oldResource it is not
    	// changed in place; newResource is returned in its place instead.
    	Object rst = referencee;

    	if (referencerBusinessModel != null && referencee != null && oldResource != null && newResource != null) {

    		// This is an identity comparison, so an equal but distinct object is not treated as
    		// oldResource.
    		if (referencee == oldResource) {
    			// The object itself is replaced.
    			rst = newResource;
    		}
    		else {

    			// A BusinessModelResource is only descended into when followReferencedResources is
    			// true. Other referencers are always descended into.
    			if ((followReferencedResources || (referencee instanceof BusinessModelResource) == false) &&
    					referencee instanceof BusinessModelResourceReferencer) {

    				if (referencee instanceof BusinessModelObject) {
    					// Only replace within objects of the referencer's business model.
    					BusinessModelObject bmo = (BusinessModelObject)referencee;
    					// Models are compared by identity; objects of a base model or any other
    					// model are left unchanged.
    					if (referencerBusinessModel == bmo.getBusinessModel()) {
    						bmo.replaceResource(oldResource, newResource, referencerBusinessModel, followReferencedResources);
    					}
    				}
    				else {

    					BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer) referencee;

    					bmrr.replaceResource(oldResource, newResource, referencerBusinessModel, followReferencedResources);

    				}
    			}
    		} // End else of referencee == oldResource
    	} // End if non-null

    	return rst;
    }


    /**
     * An empty list is accepted. Checking stops at the first object that matches none of the
     * classes.
     */
    public static boolean checkObjectTypes (List iqObjects, Class[] validClasses)
    {
    	boolean isOK = true;
    	Iterator iter = iqObjects.iterator ();
    	while ( iter.hasNext () && isOK )
    	{
    		Object nextObject = iter.next ();
    		isOK = checkObjectType (nextObject, validClasses);
    	}
    	return isOK;
    }

    /**
     * A null object or an empty class array gives false.
     */
    public static boolean checkObjectType (Object iqObject, Class[] validClasses)
    {
    	boolean isOK = false;
    	for ( int idx = 0; idx < validClasses.length && !isOK; idx++ )
    	{
    		isOK = validClasses[idx].isInstance (iqObject);
    	}
    	return isOK;
    }

    /**********************************************************************************************
     *
     * Checks that this object is non-null and an instance of one of the given classes.  Any
     * violation throws an IllegalArgumentException.
     *
     * @exception IllegalArgumentException The object is <code>null</code> or not of one of the
     *                                     given types.
     *
     */

    public static void ensureProperArgumentType (Object class2Test, Class[] validClasses)
    {
    	// Null is rejected first, so the message below can safely read the object's class.
    	ensureNonNullArgument (class2Test);
    	boolean goodType = checkObjectType (class2Test, validClasses);

    	if ( goodType == false )
    	{
    		StringBuffer buffer = new StringBuffer ();
    		for ( int idx = 0; idx < validClasses.length; idx++ )
    		{
    			// Builds a comma-separated list of the accepted class names for the message, for
    			// example "java.lang.String,java.util.List".
    			if ( buffer.length () != 0 ) buffer.append (",");

    			buffer.append (validClasses[idx].getName ());

    		}

    		String[] bundleArgs = { class2Test.getClass ().getName (), buffer.toString ()  };

    		throw new IllegalArgumentException(
    			IQMetadataResourceBundle.getMessageString ("IQModelImplUtilities.ImproperObjTypeSpecified.fmt.txt", bundleArgs));
    	}
    }

    /**
     * Stops at the first offending element. Elements are only checked, never changed.
     */
    public static void ensureProperArgumentTypes (List class2TestList, Class[] validClasses)
    {
    	ensureNonNullArgument (class2TestList);
    	Iterator iter = class2TestList.iterator ();
    	while ( iter.hasNext () )
    	{
    		Object class2Test = iter.next ();
    		ensureProperArgumentType (class2Test, validClasses);
    	}
    }

    /**********************************************************************************************
     *
     * Checks that this object is non-null and throws an IllegalArgumentException if it is <code>null</code>.
     *
     * @exception IllegalArgumentException The object is <code>null</code>.
     *
     */

    public static void ensureNonNullArgument (Object object)
    {
    	if ( object == null )
    	{
    		throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(
    		"Utils.NullObj.txt"));
    	}
    }

    /**
     * Keeps the first occurrence of each element and the original order, so [a, b, a, c, b]
     * becomes [a, b, c]. Equality is by equals, and the cost grows with the square of the size.
     */
    public static void removeDuplicates (List l)
    {
    	for ( int idx = 0; idx < l.size (); idx++ )
    	{
    		Object obj = l.get (idx);
    		int lastIdx = l.lastIndexOf (obj);
    		
    		// Removals are always made after idx, so they never shift idx or the elements before
    		// it, and the outer loop can go on at idx + 1.
    		while ( lastIdx != idx )
    		{
    			l.remove (lastIdx);
    			lastIdx = l.lastIndexOf (obj);
    		}
    	}
    }

    /**
     *
     * Given a BusinessModel it returns all of the objects whose type is specified by objectType.
     *
     * <p>
     * When objects from base models are included, a base model <code>DataItem</code> that is the
     * base data item of a <code>DataItemReference</code> of <code>businessModel</code> is left out
     * of the returned list.
     * </p>
     *
     * @param businessModel The <code>BusinessModel</code> to query for the desired objects.
     *
     * @param includeObjectsFromBaseModels When set to <code>true</code> also returns objects
     *                                     of the base models.
     *
     * @param objectType The <code>BusinessModelObject</code> object type.
     *
     * @exception IllegalArgumentException The <code>BusinessModel</code> to query for information is <code>null</code>.
     *
     */
    public static List filterObjects (BusinessModel businessModel, boolean includeObjectsFromBaseModels,
    		Class objectType) 
    {
    	if (businessModel == null) {
    		throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.FilterObjectsNullBusinessModel.txt"));
    	}
    	 
    	List returnList = businessModel.getObjects(includeObjectsFromBaseModels, objectType);
    	
        if (includeObjectsFromBaseModels && returnList.size() > 0) {
        	
        	// Remove the base model data items that are referenced by data item references of this model
        	Iterator objectIter = returnList.iterator();
        	// Removals are collected first and made after the loop, because removing through the
        	// list while iterating over it would break the iterator.
        	List removeList = new ArrayList();
        	
        	while(objectIter.hasNext()) {
        		BusinessModelObject cur = (BusinessModelObject) objectIter.next();
        		// Only references defined in businessModel itself hide their base item. References
        		// that belong to base models leave their base items in the list.
        		if (cur instanceof DataItemReference && cur.getBusinessModel() == businessModel) {
        		    DataItem parentItem = ((DataItemReference) cur).getBaseDataItem();
        		    if (parentItem.getBusinessModel() != businessModel) {
        		        removeList.add(parentItem);
        		    }
        		}
        	}
        	
        	Iterator removeIter = removeList.iterator();
        	while(removeIter.hasNext()) {
        		Object cur = removeIter.next();
        		// Each collected entry removes one occurrence.
        		returnList.remove(cur);
        	}
        }
        
        return returnList;
    		
    }

	/*********************************************************************************************
	 *
	 * Provides a copy service for an Entity object.
	 *
	 * <p>
	 * The attributes are copied through their XML form; the new Entity keeps its own
	 * Entity key.  An Entity with no attributes other than the Entity key is not copied,
	 * and a new empty Entity is returned.
	 * </p>
	 *
	 */
	public static EntityInterface copy (EntityInterface e) throws MetadataException
	{
		boolean entityContents    = false;
		EntityInterface newEntity = null;

		// A null e returns null.
		if ( e != null )
		{
			newEntity = new Entity();
			Object[] eads = null;

			try {
				eads = e.getAttributeDescriptors();
			}
			catch (Exception ex) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					String[] args = { e.toString() };
					String msg = IQMetadataResourceBundle.getMessageString ("Utils.CouldNotReadAttributeDescriptor.fmt.txt", args); //$NON-NLS-1$
					_logger.error(msg, ex);
				}
				throw new MetadataException (null, ex) ;
			}
			// More than one attribute always counts as content. A single attribute counts only
			// when its name is not entityKey, compared without regard to case.
			if ( eads.length > 1 )
			{
				entityContents = true;
			}
			else if ( eads.length == 1 )
			{
				AttributeDescriptor ead = (AttributeDescriptor)eads[0];
				if ( ead.getName().equalsIgnoreCase("entityKey") == false )
				{
					entityContents = true;
				}
			}

			if (entityContents) {
				// The copy goes through the XML form, so only what EntityPersistenceUtility writes
				// is copied.
				String entityXml = EntityPersistenceUtility.writeXMLToString (e);

				// Null or empty XML leaves the new empty Entity as the result.
				if ( entityXml != null && entityXml.length () > 0 ) {
					try {
						// The key of the freshly constructed Entity is read before newEntity is
						// replaced and set back afterwards, so the copy does not carry the key of
						// e.
						String key = newEntity.getEntityKey();
						newEntity = EntityPersistenceUtility.createEntityFromXML (entityXml);
						newEntity.setEntityKey (key);
					}
					catch (Exception ex) {
						MessageFormatter amf = getMessageFormatter("Utils.CouldNotReadEntityXml.fmt.txt", new Object[]{entityXml}); //$NON-NLS-1$
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(amf.toString(), ex);
						}
						throw new MetadataException (amf, ex);
					}
				}
			}
		}

		return newEntity;

	}

	/***********************************************************************************************
	 * Clones the expressions of a list.  Objects that are <code>BusinessModelResource</code>s or are
	 * not expressions are put in the new list as is.
	 * Mandatory to pass in a non-<code>null</code> list.
	 * @param xprs List of Objects.
	 *
	 * @param noCloneDataItems Put the expression of each <code>DataItem</code> in the new list instead of the
	 *                         <code>DataItem</code>; the expression is cloned unless it is a
	 *                         <code>BusinessModelResource</code>.
	 * @return <code>List</code> of <code>Objects</code>.
	 * @throws CloneNotSupportedException An expression in the passed-in list can not be cloned.
	 */
	public static List cloneExpressionList (List xprs, boolean noCloneDataItems) throws CloneNotSupportedException
	{
		List newXprs = new ArrayList();
		Iterator iter = xprs.iterator();
		while ( iter.hasNext() )
		{
			Object xpr = iter.next();
			// With noCloneDataItems set, the DataItem itself never goes into the new list; only
			// its expression does.
			if (  noCloneDataItems && xpr instanceof DataItem )
			{
				DataItem da = (DataItem)xpr;
				ExpressionInterface daExpr = da.getExpression();
				if (daExpr instanceof BusinessModelResource) {
					newXprs.add(daExpr);
				}
				else {
					newXprs.add(daExpr.clone());
				}
			}
			else if ( xpr instanceof ExpressionInterface )
			{
				ExpressionInterface aXpr = (ExpressionInterface)xpr;

				// BusinessModelResources are shared rather than cloned, so the new list refers to
				// the same resources as the old one.
				if ( !(aXpr instanceof BusinessModelResource) )
				{
					newXprs.add (aXpr.clone());
				}
				else
				{
					newXprs.add(xpr);
				}
			}
			else
			{
				// Other objects, including null, are added by reference.
				newXprs.add(xpr);
			}
		}
		return newXprs;
	}
	
	/**
	 * Utility to aid in replacing resources for the use case where this a true copy of a resource from
	 * one model to another.
	 *
	 * @param model Model to replace resources within.
	 *
	 * @param oldItem Old Item. May be a specified resource.
	 *
	 * @param newItem New Item. May be a specified resource.
	 *
	 * @param relinkRules Any other chaining of any resource in the model.  This is modified on the return.
	 *                    The key is the old, the value is the new.
	 *                    This does not have to contain <code>oldItem</code> and <code>newItem</code>.
	 */
	public static void ruleBasedResourceReplacement(BusinessModel model,
													NamedObjectInterface oldItem,
													NamedObjectInterface newItem,
													Map relinkRules,
													boolean dontFollowDataItems) throws MetadataException
	{
		// relinkRules must not be null, because its values are read below even when newItem is not
		// a referencer.
		if (newItem instanceof BusinessModelResourceReferencer) {
			BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer)newItem;

			// First, every earlier rule mapping old to new is applied inside newItem, so the copy
			// points at replacements already made.
			Set keySet = relinkRules.keySet();

			Iterator iter = keySet.iterator();

			while (iter.hasNext()) {
				Object key = iter.next();
				if (key instanceof BusinessModelResource) {
					BusinessModelResource oldResource = (BusinessModelResource)key;
					Object rv = relinkRules.get(oldResource);
					if (rv instanceof BusinessModelResource) {
						bmrr.replaceResource(oldResource, (BusinessModelResource)rv, model, dontFollowDataItems);
					}
				}
			}
		}

		// Now pass through all the "values" giving the old object for this new object in place

		Collection values = relinkRules.values();

		// Then every earlier replacement is relinked from oldItem to newItem. This pass runs
		// before the new pair is recorded.
		Iterator iter = values.iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof BusinessModelResourceReferencer && oldItem instanceof BusinessModelResource && newItem instanceof BusinessModelResource) {
				BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer)obj;
				bmrr.replaceResource((BusinessModelResource) oldItem, (BusinessModelResource) newItem, model, dontFollowDataItems);
			}
		}

		// Recorded last, so later calls apply this pair as a rule too. A rule already keyed by
		// oldItem is overwritten.
		relinkRules.put(oldItem, newItem);

	}

	protected static String getMessage(String key, Object[] args) {

		return IQMetadataResourceBundle.getMessageString(key, args);
	}


	/*********************************************************************************************
	 *
	 * @return a <code>MessageFormatter</code> for the corresponding parameters.
	 *
	 */
	protected static MessageFormatter getMessageFormatter (String key)
	{
		return IQMetadataResourceBundle.getMessageFormatter (key);
	}

	/*********************************************************************************************
	 *
	 * @return a <code>MessageFormatter</code> for the corresponding parameters.
	 *
	 * @param key Message key to look up.
	 *
	 * @param args Arguments to apply to the message.  May be <code>null</code> for no arguments.
	 *
	 */
	protected static MessageFormatter getMessageFormatter (String key, Object[] args)
	{
		return IQMetadataResourceBundle.getMessageFormatter (key, args);
	}
}
