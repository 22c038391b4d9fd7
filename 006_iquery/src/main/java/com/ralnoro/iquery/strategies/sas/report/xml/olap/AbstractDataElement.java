/*
 * Base class for objects that map OLAP result-set metadata to and from elements in a DOM tree.
 * Reading goes down the tree: a subclass's read takes its attributes through readNodeAttributes
 * and builds children through readSubElement, readSubElements or readNestedSubElements, each of
 * which creates the child class by reflection and calls its read. Writing follows the same shape
 * from an OLAP source object: writeSubElement creates a child element, hands the new child the
 * shared state through populate, calls its write, and attaches the element only if the child
 * stayed writable. The collections and maps given to populate pass by reference from parent to
 * child, so every element in one write pass shares the same used-dimension set and level map.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class
AbstractDataElement
{

	/**
	 * Attribute names that subclasses use when reading and writing their elements; in these
	 * classes Axis uses type, and Dimension uses name and label.
	 */
	public static final String
	ATTRIBUTE_NAME_DEPTH	= "depth";

	public static final String
	ATTRIBUTE_NAME_LABEL	= "label";

	public static final String
	ATTRIBUTE_NAME_NAME	= "name";

	public static final String
	ATTRIBUTE_NAME_TYPE	= "type";
	
	public static final String
	ATTRIBUTE_NAME_DIMENSION 	= "dimension";
	
	public static final String 
	ATTRIBUTE_NAME_DATAITEM 	= "dataitem";
	
	public static final String 
	ATTRIBUTE_NAME_LEVEL 		= "level";
	
	public static final String 
	ATTRIBUTE_NAME_VALUESCOUNT	= "valuesCount";
	
	public static final String 
	ATTRIBUTE_NAME_PARENTMEMBER	= "parentMember";
	
	public static final String 
	ATTRIBUTE_NAME_SASFORMAT	= "SASFormat";

	

	/**
	 * Source of result-set metadata for write; it is set by populate, and the read helpers never
	 * call populate, so on instances built by reading it stays null.
	 */
	protected OLAPDataSetInterface
	_olapDataSetInterface;

	/**
	 * Dimensions the write pass should emit; Dimensions.write sorts a copy of this collection and
	 * writes one Dimension child for each entry.
	 */
	protected Collection<DimensionInterface>
	_usedDimensionsSet;

	/**
	 * This field and the two below are handed on unchanged from parent to child by
	 * writeSubElement; the subclasses here only pass them along.
	 */
	protected Collection<String>
	_usedLevelsSet;

	protected Collection<String>
	_usedMembersSet;


	protected Collection<Element>
	_measureDocElements;

	protected Map<String, DimensionInterface>
	_membersMap; // member name -> dimension interface

	protected Map<String, LevelMembersList<Element>>
	_levelsMap; // level unique name -> members of that level

	/**
	 * The OLAP object that a subclass's write describes, supplied by the parent through
	 * writeSubElement; Axis casts it to AxisInterface and Dimension casts it to
	 * DimensionInterface, so a mismatched object fails with ClassCastException.
	 */
	protected Object
	_callingElement;

	protected boolean
	_doWrite = true; // subclasses may clear this to keep their element out of the document

	private static final Logger
	_logger = LogManager.getLogger(AbstractDataElement.class);

	/**
	 * Read the XML element represented by the Node.
	 * @param	domNode	 a part of a document, in this case an element node
	 * @throws	ExecutionException from below
	 */
	public abstract void
	read(final Node domNode) throws ExecutionException;

	/**
	 * Write the element to the provided DOM Element.
	 * @throws	ExecutionException 
	 */
	public abstract void
	write(final Element element) throws ExecutionException;

	/**
	 * writeSubElement checks this after write returns, so a subclass that clears _doWrite during
	 * write keeps its element out of the parent.
	 */
	protected boolean
	isWritable()
	{ return(_doWrite); }

	/**
	 * Must run before write, because the subclass write methods read these fields; the collections
	 * and maps are stored by reference, so entries a child adds are visible to its parent and to
	 * its siblings.
	 */
	protected void
	populate(final OLAPDataSetInterface olapDataSetInterface_,
		final Object callingElement_,
		final Collection<DimensionInterface> usedDimensionsSet_,
		final Collection<String> usedLevelsSet_,
		final Collection<String> usedMembersSet_,
		final Collection<Element> measureDocElements_,
		final Map<String, DimensionInterface> membersMap_,
		final Map<String, LevelMembersList<Element>> levelsMap_)
	{
		_olapDataSetInterface = olapDataSetInterface_;
		_callingElement = callingElement_;
		_usedDimensionsSet = usedDimensionsSet_;
		_usedLevelsSet = usedLevelsSet_;
		_usedMembersSet = usedMembersSet_;
		_measureDocElements = measureDocElements_;
		_membersMap = membersMap_;
		_levelsMap = levelsMap_;
	}

	/**
	 * Reads only the first element named elementName_ anywhere below element_, because
	 * getElementsByTagName searches all descendants in document order and not only direct
	 * children; when no element matches, the result is null rather than an exception.
	 */
	public static <T extends AbstractDataElement> T
	readSubElement(final Element element_,
			final String elementName_,
			final Class<T> elementClass_) throws ExecutionException
	{
		T t = null;

		NodeList nodeList = element_.getElementsByTagName(elementName_);
		if (nodeList.getLength() > 0)
		{ // i.e. list isn't empty, so we ingest the first element
			try
			{
				// Class.newInstance needs a concrete class with an accessible no-argument
				// constructor; otherwise the two exceptions below are wrapped in an
				// ExecutionException that names the element.
				t = elementClass_.newInstance();
			}
			catch	(	InstantiationException instantiationException)
			{
				throw(new ExecutionException(
						IQDataServicesResourceBundle.
						getMessageFormatter(
						"AbstractDataElement.readSubElement.InstantiationException.fmt.txt",
						elementName_),
						instantiationException));
			}
			catch (	IllegalAccessException illegalAccessException)
			{
				throw(new ExecutionException(
						IQDataServicesResourceBundle.
						getMessageFormatter(
						"AbstractDataElement.readSubElement.IllegalAccessException.fmt.txt",
						elementName_),
						illegalAccessException));
			}

			t.read(nodeList.item(0));
		}

		return(t);
	}

	/**
	 * Unlike readSubElement, this always creates both an instance and an element; the element
	 * comes from element_'s owner document so that it can be appended to element_.
	 */
	public static <T extends AbstractDataElement> T
	writeSubElement(final Element element_,
			final String elementName_,
			final Class<T> elementClass_,
			final Object callingElement_,
			final OLAPDataSetInterface olapDataSetInterface_,
			final Collection<DimensionInterface> usedDimensionsSet_,
			final Collection<String> usedLevelsSet_,
			final Collection<String> usedMembersSet_,
			final Collection<Element> measureDocElements_,
			final Map<String, DimensionInterface> membersMap_,
			final Map<String, LevelMembersList<Element>> levelsMap_)
				throws ExecutionException
	{
		T t = null;

		Document doc = element_.getOwnerDocument();
		Element romElement = doc.createElement(elementName_);

		try
		{
			t = elementClass_.newInstance();
		}
		catch	(	InstantiationException instantiationException)
		{
			throw(new ExecutionException(
					IQDataServicesResourceBundle.
					getMessageFormatter(
					"AbstractDataElement.writeSubElement.InstantiationException.fmt.txt",
					elementName_),
					instantiationException));
		}
		catch (	IllegalAccessException illegalAccessException)
		{
			throw(new ExecutionException(
					IQDataServicesResourceBundle.
					getMessageFormatter(
					"AbstractDataElement.writeSubElement.IllegalAccessException.fmt.txt",
					elementName_),
					illegalAccessException));
		}

		// Populate has to come first because the subclass write reads the shared state and
		// _callingElement.
		t.populate(
			olapDataSetInterface_,
			callingElement_,
			usedDimensionsSet_,
			usedLevelsSet_,
			usedMembersSet_,
			measureDocElements_,
			membersMap_,
			levelsMap_);

		t.write(romElement);

		// When the child has cleared _doWrite, romElement is left detached and dropped, but the
		// instance is still returned.
		if (t.isWritable())
			{ element_.appendChild(romElement); }

		return(t);
	}

	/**
	 * Builds one instance for each matching descendant, in document order, and returns an empty
	 * list rather than null when nothing matches; because the tag search is recursive, same-named
	 * elements nested at deeper levels are included too.
	 */
	public static <T extends AbstractDataElement> List<T>
	readSubElements(
		final Element element_, 
		final String elementName_,
		final Class<? extends T> elementClass_) throws ExecutionException
	{
		List<T> list = new ArrayList<T>();
		NodeList nodeList = element_.getElementsByTagName(elementName_);

		for (int i = 0; i < nodeList.getLength(); i++)
		{
			T t = null;

			try
			{
				t = elementClass_.newInstance();
			}
			catch	(	InstantiationException instantiationException)
			{
				throw(new ExecutionException(
						IQDataServicesResourceBundle.
						getMessageFormatter(
						"AbstractDataElement.readSubElements.InstantiationException.fmt.txt",
						elementName_),
						instantiationException));
			}
			catch (	IllegalAccessException illegalAccessException)
			{
				throw(new ExecutionException(
						IQDataServicesResourceBundle.
						getMessageFormatter(
						"AbstractDataElement.readSubElements.IllegalAccessException.fmt.txt",
						elementName_),
						illegalAccessException));
			}

			t.read(nodeList.item(i));

			list.add(t);
		}

		return(list);
	}

	/**
	 * Copies every attribute of node_ into a name-to-value map, so an absent attribute later reads
	 * as null from the map; node_ must be an element, since DOM returns null attributes for other
	 * node types.
	 */
	public static Map<String, String>
	readNodeAttributes(final Node node_)
	{
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attributes = node_.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attr = attributes.item(i);
			map.put(attr.getNodeName(), attr.getNodeValue());
		}

		return(map);
	}

	/**
	 * Returns the value only when the first child is a text node; an element with no children, or
	 * whose first child is an element or a comment, yields null and an error log, and text split
	 * across several nodes returns only the first piece.
	 */
	public static String
	readNodeText(final Node node_)
	{
		String nodeText = null;
		Node n = node_.getFirstChild();

		if (n != null && n.getNodeType() == Node.TEXT_NODE)
		{ nodeText = n.getNodeValue(); }
		else
		{ _logger.error("First child node wasn't a text node?"); }

		return(nodeText);
	}

	/**
	 * Unlike readSubElements, this looks only at the direct children of domElement_, so same-named
	 * elements nested deeper are left for their own parent to read; matching uses the node name,
	 * which for an element is its full tag name.
	 */
	public static List<AbstractDataElement>
	readNestedSubElements(final Element domElement_,
		final String subElementName_,
		final Class<? extends AbstractDataElement> subElementClass_) throws ExecutionException
	{
		NodeList nodeList = domElement_.getChildNodes();
		ArrayList<AbstractDataElement> nestedList = new ArrayList<AbstractDataElement>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(subElementName_))
			{
				AbstractDataElement element = null;
				try
				{
					element = subElementClass_.newInstance();
				}
				catch	(	InstantiationException instantiationException)
				{
					throw(new ExecutionException(
							IQDataServicesResourceBundle.
							getMessageFormatter(
							"AbstractDataElement.readNestedSubElements.InstantiationException.fmt.txt",
							subElementName_),
							instantiationException));
				}
				catch 	(	IllegalAccessException illegalAccessException)
				{
					throw(new ExecutionException(
							IQDataServicesResourceBundle.
							getMessageFormatter(
							"AbstractDataElement.readNestedSubElements.IllegalAccessException.fmt.txt",
							subElementName_),
							illegalAccessException));
				}
				element.read(nodeList.item(i));

				nestedList.add(element);
			}
		}

		return(nestedList);
	}

}
