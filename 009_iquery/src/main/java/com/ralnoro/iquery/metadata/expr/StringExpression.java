/*
 * Holds a free-text expression as one text string, an integer type code and a list of referenced
 * model resources, and keeps that state consistent through editing, cloning, comparison and
 * persistence. The visual and value accessors all read and write the same _text field, so setting
 * either one changes both. The resource list is the only collection state: setResources refills it
 * in place, replaceResource rewrites it slot by slot, clone copies it shallowly, and it is written
 * to and read from the "ExprResources" relationship. Equality and hash code depend on the text
 * (equality also on the type), never on the resources.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 ****************************************************************************
 * Encapsulates a String-based ExpressionInterface. This has the following minimum information:
 * - a display string for use in user interfaces.
 * - a database string for use in SQL query syntax.
 *
 */
public class StringExpression extends AbstractExpression
							  implements ExpressionInterface, BusinessModelResourceReferencer {

    /**
     * Type code written as the "type" attribute and compared in equals; the V1 reader sets it to 0
     * when the attribute is absent.
     */
    private int _expressionType;

    /**
     * Raw list of referenced resources, created once in the constructor and replaced by a new list
     * only in clone.
     */
    private List resources;

    /**
     * Single text behind both the visual and the value forms; it stays null until set, or when a
     * read finds no "text" attribute.
     */
    private String _text;


    /**
     * Constructor for StringExpression.
     */
    public StringExpression() {
        // Created up front so setResources, replaceResource and writeDefinition can use the list
        // without null checks.
        resources = new ArrayList();
    }

/**
 * Declares MetadataException but only returns the field here, so callers' catch blocks never run
 * for this class.
 */
public String getText() throws MetadataException {
    return _text;
}

    public String getVisualText() {
	    String ret = "";

		// The declared exception is swallowed with an empty-string fallback, but a null _text is
		// still returned as null.
		try {
	    	ret = getText();
		} catch(MetadataException me) {
		}
	    return ret;
    }

    /**
     * Writes the shared text, so getValueText returns the same string afterwards.
     */
    public void setVisualText(String text) {
		_text = text;
    }

    public String getValueText() {
	    String ret = "";

		try {
	    	ret = getText();
		} catch(MetadataException me) {
		}
	    return ret;
    }

    /**
     * Same field as setVisualText; the two setters are interchangeable.
     */
    public void setValueText(String text) {
		_text = text;
    }


    public void setText(String text) {
		_text = text;
	}

	public int getExpressionType() {
	    return _expressionType;
	}

	public void setExpressionType(int expressionType) {
	    _expressionType = expressionType;
	}


	/**
	 * Clears and refills the existing list rather than replacing it, so anything holding this list
	 * sees the new items; a null argument leaves it empty.
	 */
	public void setResources(List resources) {
	    this.resources.clear();
	    if (resources != null) this.resources.addAll(resources);
	}
	
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
	    Utils.accumulate(intoList, resources);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
	    replaceInList(resources, oldObject, newObject);
	}
	public void replaceResource(BusinessModelResource existingResource,
							    BusinessModelResource newResource,
							    BusinessModel model)
									throws MetadataException
	{
	    replaceResource(existingResource, newResource, model, true);
	}
	
	/**
	 * Walks by index and stores back whatever Utils.replaceResource returns for each entry, so the
	 * list keeps its size and order.
	 */
	public void replaceResource(BusinessModelResource existingResource,
							    BusinessModelResource newResource,
							    BusinessModel model,
							    boolean inverses)
									throws MetadataException
	{
	    BusinessModelResource afterItem = null;
	    for (int i = 0; i < resources.size(); i++) {
		afterItem = (BusinessModelResource)resources.get(i);
		afterItem = (BusinessModelResource)Utils.replaceResource(afterItem, existingResource,
																 newResource, model, inverses);
		resources.set(i, afterItem);
	    }
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//     Part of ExpressionInterface
	//
	////////////////////////////////////////////////////////////////////////////
	
    ////////////////////////////////////////////////////////////////////////////
	//
	//     Part of Object
	//
	////////////////////////////////////////////////////////////////////////////
	
    public Object clone() throws CloneNotSupportedException {
	    // super.clone copies the list reference, so without the fresh list below the clone and the
	    // original would share one list and a setResources on either would change both.
	    StringExpression clone = (StringExpression)super.clone();
	
	    // make new resources list with same references as old list
	    clone.resources = new ArrayList(resources);
	    return clone;
	}
	
	/**
	 * Text is printed twice, as visual and value text, because both come from _text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
	    sb.append("StringExpression:  visualText=")
		    .append(_text)
		    .append(", valueText=")
		    .append(_text)
		    .append(", expressionType=")
		    .append(_expressionType)
		    .append(", resourceList=")
		    .append(Utils.toString(resources));
	
		return sb.toString();
	}

		/**
		 * Objects.equals makes two null texts match; resources are ignored, so two expressions
		 * with the same type and text but different resource lists are equal.
		 */
		public boolean equals(Object obj) 
		{
			// equal when the expression type and the text are equal

			if (obj == this) 
			{
				return true;
			} else if (obj instanceof StringExpression)
			{
				try
				{
					if (((StringExpression)obj).getExpressionType() == getExpressionType() &&
						 Objects.equals(((StringExpression)obj).getText(), getText()))
					{
						return true;
						
					} else 
					{
						return false;
					}
				} catch(MetadataException me)
				{
					return false;
				}
				
			} else
			{
				return false;
			}
			
		}
  
		/**
		 * Hashes only the text, which fits equals because equal objects have equal text; a null
		 * text hashes to 0.
		 */
		public int hashCode() 
		{
			int hashCode = 0;

				try
				{
					hashCode = Objects.hashCode(getText()); 
				} catch(MetadataException me)
				{
					hashCode = super.hashCode();
				}
				
			return hashCode;
		}
	
	/**
	 * Returns true if the expression contains an aggregate function; 
	 * returns false otherwise.
	 * 
	 * @param props a server properties object
	 * @return boolean 
	 */
	 
	public boolean containsAggregateFunction(ServerProperties props) throws MetadataException {
		// Without server properties there is nothing to check against, so the answer is false
		// rather than an exception.
		if (props == null) {
			return false;
		}
		String valueText = getValueText();
		return props.containsAggregateFunction(valueText);
 	}	


	/**
	 * Always true, whatever the text or type.
	 */
	public boolean isCalculatedItem() {
		return true;
	}
	

	// persistence: element "StringExpr", attributes "type" (expression type code) and "text",
	// relationship "ExprResources" (written when the expression has resources)

	@Override
	protected String getDefinitionElementName() {
	    return "StringExpr"; //$NON-NLS-1$
	}

	/**
	 * Superclass attributes go first, then type and text; the relationship is written only when
	 * the list has entries, so an empty list leaves no ExprResources child.
	 */
	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
	    super.writeDefinition(thisElement, writingContext);
	    IQModelImplUtilities.setAttr(thisElement, "type", Integer.toString(_expressionType)); //$NON-NLS-1$
	    IQModelImplUtilities.setAttr(thisElement, "text", _text); //$NON-NLS-1$
	    if (!resources.isEmpty()) {
	        writeRelatedObjects(resources, thisElement, writingContext, "ExprResources"); //$NON-NLS-1$
	    }
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
	    super.consumeAttributes(attrsProvider);
	    // Type goes through consumeExpressionTypeAttr, unlike the V1 reader, which parses the
	    // string itself.
	    _expressionType = attrsProvider.consumeExpressionTypeAttr("type"); //$NON-NLS-1$
	    _text = attrsProvider.consumeAttr("text"); //$NON-NLS-1$
	}

	/**
	 * Resources are loaded into the existing list before listenTo runs, so listening covers the
	 * items just read.
	 */
	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {
	    super.consumeRelatedObjects(rilsHolder);
	    setResources(rilsHolder.consumeObjects("ExprResources", BusinessModelResource.class)); //$NON-NLS-1$
	    listenTo(resources);
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
	    String type = IQModelImplUtilities.getAttr(thisElement, "type"); //$NON-NLS-1$
	    // A missing attribute gives 0; a non-numeric value makes Integer.parseInt throw
	    // NumberFormatException.
	    _expressionType = type == null ? 0 : Integer.parseInt(type);
	    _text = IQModelImplUtilities.getAttr(thisElement, "text"); //$NON-NLS-1$
	    setResources(v1_readItemListUnderSubelement(thisElement, readingContext, "ExprResources", //$NON-NLS-1$
	            new Class<?>[] { BusinessModelResource.class }));
	    listenTo(resources);
	}
}
