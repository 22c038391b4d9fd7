package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionParser;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The default implementation of StringExpression.  An expression is
 * composed of a list of ExpressionIdentifier (supporting reference
 * to a BusinessModelResource, BusinessItem).  This avoids the trickiness of
 * parsing a String searching for references.
 */

@SASScope("ALL")
@SubjectToChange
public class ResourceAwareStringExpression extends StringExpression implements DataItemContainerExpression {	

	/**
     * List of string identifiers.
     */
    private ExpressionIdentifierList _exprList;
    
    /**
     * Scope of the resources in the expression indicated by {@link ResourceScope}
     */
    private ResourceScope _scope;
    
    /**
     * Business Model
     */
    @SASScope 
    public BusinessModel _businessModel;

	
	/**
	 * No-arg constructor would be used by any persistance mechanism.
	 */
    @SASScope
    public ResourceAwareStringExpression() {
        super();
    }
    
    /**
     * String constructor.
     * <p>
     * Sets the BusinessModel object.
     * @param businessModel The {@link BusinessModel} that the expression will be attached to, and where resources can be looked up.
     * @param expression String of text for expression. Valid resource values should already be encapsulated in the expression.
     * @param expressionType The {@link ExpressionLevelType}.
     * @param scope The {@link ResourceScope} for the resources defined in this string expression
     * @throws MetadataException 
     */
    @SASScope 
    public ResourceAwareStringExpression(
    		BusinessModel businessModel
    		,String expression
    		,int expressionType
    		,ResourceScope scope) throws MetadataException
    {
    	// The argument model is used for parsing because _businessModel is not set until after the
    	// parse.
    	_exprList = StringExpressionParser.parseExpression(businessModel,expression, scope);
    	_scope = scope;
    	setExpressionType(expressionType);
    	_businessModel = businessModel;
    }
    
    /**
     * String constructor.
     * <p>
     * Sets the BusinessModel object.
     * @param businessModel The {@link BusinessModel} that the expression will be attached to, and where resources can be looked up.
     * @param expression String of text for expression. Valid resource values should already be encapsulated in the expression.
     * @param expressionType The {@link ExpressionLevelType}.
     * @throws MetadataException 
     */
    @SASScope 
    public ResourceAwareStringExpression(BusinessModel businessModel, String expression, int expressionType) throws MetadataException
    {
    	this(businessModel, expression, expressionType, ResourceScope.BUSINESS_SCOPE);
    }
    
    /**
     * String constructor.
     * <p>
     * Sets the expression type to 0.
     * @param businessModel The {@link BusinessModel} that the expression will be attached to, and where resources can be looked up.
     * @param expression String of text for expression. Valid resource values should already be encapsulated in the expression.
     * @throws MetadataException 
     */
    @SASScope 
    public ResourceAwareStringExpression(BusinessModel businessModel, String expression) throws MetadataException
    {
    	this(businessModel, expression, 0, ResourceScope.BUSINESS_SCOPE);
    }
    
    /**
     * Constructor that passes in the identifier list directly.
     * <p>
     * The business model of the expression is left unset.
     * @param exprList
     * @param expressionType The {@link ExpressionLevelType}
     */
    @SASScope 
    public ResourceAwareStringExpression(ExpressionIdentifierList exprList, int expressionType)
    {
    	this(exprList, expressionType, ResourceScope.BUSINESS_SCOPE);
    }
    
    /**
     * Constructor that passes in the identifier list and scope directly.
     * <p>
     * The business model of the expression is left unset.
     * @param exprList
     * @param expressionType The {@link ExpressionLevelType}
     * @param scope
     */
    @SASScope
    public ResourceAwareStringExpression(
    		ExpressionIdentifierList exprList
    		,int expressionType
    		,ResourceScope scope)
    {
    	// The business model stays null here, so anything that needs it (such as
    	// containsUserTypedAggregation) cannot be used until a model is set.
    	this(null, exprList, expressionType, scope);
    }
    
    /**
     * Constructor that passes in the business model, identifier list and scope directly.
     * @param businessModel Parent business model
     * @param exprList
     * @param expressionType The {@link ExpressionLevelType}
     * @param scope
     */
    @SASScope
    public ResourceAwareStringExpression(
    		BusinessModel businessModel
    		,ExpressionIdentifierList exprList
    		,int expressionType
    		,ResourceScope scope)
    {
    	_businessModel = businessModel;
    	_exprList = exprList;
    	_scope = scope;
    	setExpressionType(expressionType);
    }
	

    @Override
    @SASScope("ALL")
    @SubjectToChange
    public String getText() throws MetadataException {
    	// This always renders with business and physical scope and no parent model, whatever
    	// _scope this expression was built with.
    	return StringExpressionUtil.getInstance().getText(this, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, null);
    }
    
    /**
     * Returns the text representation of the expression.
     * @param scope The {@link ResourceScope} used to render the resources.
     * @param businessModel Parent model of the returned expression.
     * @return The text of the expression.
     * @throws MetadataException
     */
    @SASScope("ALL")
    @SubjectToChange
	public String getText(ResourceScope scope, BusinessModel businessModel) throws MetadataException {
		return StringExpressionUtil.getInstance().getText(this, scope, businessModel);
	}
    
    
    /**
     * Retrieves model it is attached to.
     * 
     * @return BusinessModel instance.
     */
    @SASScope
    public BusinessModel getBusinessModel()
    {
        return _businessModel;
    }
    
    @SASScope("ALL")
    @SubjectToChange
    public String getText(Map<BusinessModelResource, String> resourceMap) throws MetadataException {
    	return StringExpressionUtil.getInstance().getText(this, resourceMap);
    }

    @Override
    @SASScope("ALL")
    @SubjectToChange
    public void setText(String textExpr) {
    	// Text is fixed at construction or when read, and cannot be set afterwards.
    	throw new UnsupportedOperationException();
    }    
    
    @Override
    @SASScope
    public void replaceResource(
    		BusinessModelResource oldResource
            ,BusinessModelResource newResource
            ,BusinessModel parentModel) throws MetadataException
    {
    	// This overload always replaces recursively, and the parent model argument is not used.
    	_exprList.replaceResource(oldResource, newResource, true);
    }
    
    @Override 
    @SASScope
    public void replaceResource(
    		BusinessModelResource oldResource
            ,BusinessModelResource newResource
            ,BusinessModel parentModel, boolean doRecursiveReplace) throws MetadataException
    {
    	_exprList.replaceResource(oldResource, newResource, doRecursiveReplace);
    }
    
    /**
     * Replace the old resource with the new. 
     * @param oldResource - not null.
     * @param newResource - may be null.
     */
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource) throws MetadataException
    {
       	_exprList.replaceResource(oldResource, newResource);
    }
    
    @SASScope
    public List<ExpressionIdentifier> getExpressionIdentifiers()
    {
    	return _exprList.getIdentifiers();
    }


    @SASScope("ALL")
    @SubjectToChange
    public ResourceScope getResourceScope()
    {
    	return _scope;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    @SASScope
    public boolean equals(Object obj)
    {
    	boolean rval = false;
    	
    	if (obj == this)
    	{
    		rval = true;
    	}
    	else
    	{
    		// Scope and business model are compared by identity, so an equal expression attached
    		// to another model instance is not equal.
    		rval = (
    				obj instanceof ResourceAwareStringExpression &&
    				super.equals(obj) &&
                    getResourceScope() == ((ResourceAwareStringExpression) obj).getResourceScope() &&
                    _businessModel == ((ResourceAwareStringExpression)obj)._businessModel
    				);
    	}
    	
    	return rval;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    @SASScope
    public int hashCode()
    {
    	// Equal objects share the same scope, so adding the scope type keeps hashCode consistent
    	// with equals.
    	return super.hashCode() + _scope.getType();
    }
    
	/**
	 * Returns the string representation of the expression in a readable format.
	 * If the readable text cannot be built, the error message is returned instead.
	 * @return The readable text.
	 */
    @Override
    @SASScope
	public String toString()
	{
    	String visualText = null;
    	StringExpressionUtil util = StringExpressionUtil.getInstance();
    	try {
		
			// toString never throws; when the readable text cannot be built, the exception message
			// is shown instead.
			visualText = util.getReadableText(this);
			
		} catch (MetadataException e) {
			visualText = e.getMessage();
		}
		return visualText;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.DataSelection#containsAggregateFunction(com.ralnoro.iquery.metadata.serverprop.ServerProperties)
	 */
    @Override
    @SASScope("ALL")
    @SubjectToChange
	public boolean containsAggregateFunction(ServerProperties serverProperties) throws MetadataException{
		// Without server properties, no aggregate function can be recognised, so the answer is
		// false.
		if (serverProperties == null)
			return false;
		return serverProperties.containsAggregateFunction(getText());
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.expr.StringExpression#isCalculatedItem()
	 */
    @Override
    @SASScope("ALL")
    @SubjectToChange
	public boolean isCalculatedItem() {
		return _exprList.isCalculatedItem();
	}


	 @Override
	 @SASScope("ALL")
	 @SubjectToChange
	public boolean containsUserTypedAggregation() throws MetadataException {
		 
		// Check if an aggregation function is used in the expression text.
		ServerProperties sp = _businessModel.getServerProperties();
		boolean rval = false;
		
		// The expression's own text is checked first, and referenced data items are checked only
		// if the text has no aggregate. The loop stops at the first data item that reports one.
		if (sp.containsAggregateFunction(this.getText())){
			rval = true;
		} else {
			//Check if any of the underlying data items use a aggregation function.
	 		List<DataItem> dataItems = getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
	 		for (DataItem di: dataItems){
	 			rval = di.containsUserTypedAggregation();
	 			if (rval)
	 				break;
	 		}
		}
		return rval;
	}
	 
	 /**
	 * Gets all leaf data items of the data items referenced by this expression.
	 */
	 @Override
	 @SASScope("ALL")
	 @SubjectToChange
	public List<DataItem> getLeafDataItems() 
	 {
		 // The set drops leaf items reached through more than one data item, while keeping the
		 // order in which they were first seen.
		 LinkedHashSet<DataItem> leafItems =
	            new LinkedHashSet<DataItem>();
		 
		
		 List<DataItem> dataItems = getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);		
	     for (DataItem di: dataItems) {
	            leafItems.addAll(di.getLeafDataItems());
	     }
	     return new ArrayList<DataItem>(leafItems);
	}

	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		ResourceAwareStringExpression clone = (ResourceAwareStringExpression) super.clone();
    	// super.clone() would leave the clone pointing at this expression's identifier list, so
    	// the list is cloned as well.
    	clone._exprList = (ExpressionIdentifierList) _exprList.clone();
    	return clone;
	}
    
	/* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.ModelObjectImpl#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
     */
    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
            List<? super ModelItem> intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        
        // The no-arg constructor leaves _exprList null until the definition is read.
        if (_exprList != null)
        {
        	List<ModelItem> list = _exprList.getDirectlyReferencedItems();
        	intoList.addAll(list); 
        }
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.ModelObjectImpl#accumulateReasonsItemItselfIsUnusable(java.util.List)
     */
    @SASScope
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        
        // An expression with no identifiers at all is reported as unusable.
        if (_exprList == null || _exprList.size() == 0)
        {
        	Reason reason =
        			new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_NOT_SET
        					,"ResourceAwareStringExpression.InvalidExpr.txt");
            reasons.add(reason);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.ModelObjectImpl#replaceDirectReferences(java.lang.Object, java.lang.Object)
	 */
	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) 
	{		
	   super.replaceDirectReferences(oldObject, newObject);
	   
	   // Replacement here is non-recursive. Both objects are cast to BusinessModelResource, so
	   // other types would raise a ClassCastException.
	   if (_exprList != null)
	   {
		   // Follow items being replaced in the expression (non-recursive)
		   _exprList.replaceResource((BusinessModelResource)oldObject, (BusinessModelResource)newObject, false);
	   }
	}
	
	/**
	 * Text identifiers are persisted as attributes cmp1, cmp2, and so on, and consumeAttributes
	 * collects them by this prefix.
	 */
	private static final String runningAttrPrefix = "cmp";	
        
    /**
     * Gets the writable name of this business object.
     * <br>This must be the XML element name as it exists in the businessmodel.xml file.
     * @return name of the xml element for this object.
     */
	@Override
	@SASScope
	protected String getDefinitionElementName() 
	{		
		return "ResourceAwareStringExpr";
	}
	
	/**
     * Set extra attributes into the XML element tag.  Writes the scope and the expression identifiers.
     * Each non-resource identifier is written as an attribute named cmp<position>, starting
     * at position 1, where position is the identifier's place in the list. Resources are
     * written as related objects.
     */
    @Override
    @SASScope
    protected void writeDefinition(Element thisElement,WritingContext writingContext) throws MetadataException 
    {
        // first write the normal stuff
        super.writeDefinition(thisElement,writingContext);

        // now write our stuff
		ArrayList<BusinessModelResource> resourcesToWrite = new ArrayList();
		// The index counts every identifier, including resources, which get no attribute. The gaps
		// in the numbering are how reading puts the resources back in place. For example, [Text
		// "a", resource R, Text "b"] writes cmp1="Text:a" and cmp3="Text:b", with R under
		// Resources.
		int 							 attrIndex = 1;
		
		// Write the scope
		IQModelImplUtilities.setEnumAttr(thisElement,"scope",_scope);
		
        // Now write attributes for each bit of text
		Iterator<ExpressionIdentifier> identifierIter = getExpressionIdentifiers().iterator();
		while(identifierIter.hasNext()) 
		{
			String 			  attrName = runningAttrPrefix + attrIndex;
			ExpressionIdentifier identifier;			
			
			// This is incremented before the kind is checked, so a resource still uses up its
			// position number.
			attrIndex++;
			identifier = identifierIter.next();
			
			if (identifier.isResource())
			{
				BusinessModelResource resource = identifier.getBusinessModelResource(); 
			
				if (resource != null)
				{
					resourcesToWrite.add(resource);
				}
			}
			else if (identifier.isString()) 
			{	
				// Each prefix marks the identifier kind, and newExpressionIdentifier relies on it
				// when reading back.
				IQModelImplUtilities.setAttr(thisElement,attrName,PERSISTED_PREFIX_STRING_IDENTIFIER + identifier.getStringValue());
			} 
			else if (identifier.isEscape())
			{
				// Escapes are persisted as-is so they are not decoded again when read back
				IQModelImplUtilities.setAttr(thisElement,attrName,PERSISTED_PREFIX_ESCAPE_IDENTIFIER + identifier.getStringValue());
			} 
			else if (identifier.isOlapMember())
			{
				IQModelImplUtilities.setAttr(thisElement,attrName,PERSISTED_PREFIX_MEMBER_IDENTIFIER + identifier.getStringValue());
			}
		}                        

		// Write resources as children
		writeRelatedObjects(resourcesToWrite,thisElement,writingContext,"Resources");
    }

	// Consume all attributes at once, then check the suffixes to know the order we should place them at when that info comes back in.    
    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		

		// Scope
		_scope = ResourceScope.consumeValue(attrsProvider,"scope",ResourceScope.BUSINESS_SCOPE);

        // Keys are the numeric suffixes of the cmp attributes in ascending order, and values are
        // the attribute names. The map must survive until consumeRelatedObjects.
        _cIndexToAttrName = attrsProvider.getOrderedPrefixNAttrNames(runningAttrPrefix);
        _cAttrNameToAttrValue = new LinkedHashMap();
        
    	// This list holds only the text identifiers. It is rebuilt in consumeRelatedObjects once
    	// the resources are known, but an unknown prefix already fails here.
    	_exprList = new ExpressionIdentifierList();
    	ExpressionIdentifier identifier;
    	
        Iterator it = _cIndexToAttrName.values().iterator();
        while(it.hasNext()) {
        	String cAttrName = (String) it.next();
        	String cAttrValue = attrsProvider.consumeAttr(cAttrName);         
        	_cAttrNameToAttrValue.put(cAttrName, cAttrValue);
        	
        	identifier = newExpressionIdentifier(cAttrValue);
        	_exprList.add(identifier);
        }

       	_businessModel = (BusinessModel)attrsProvider.getModelBeingRead();

	}

    // These hold the mapping info from consumeAttributes (and consume attribute info only).  
    // Once consumeRelatedObjects is called, they are used to merge the attributes and resources in their original order
    private SortedMap _cIndexToAttrName = null; // key is a Integer, value is just the attribute name, sorted by key
    private LinkedHashMap _cAttrNameToAttrValue = null; // key is attr name, val is attr value
    
	private static final String PERSISTED_PREFIX_STRING_IDENTIFIER = "Text:";
	private static final String PERSISTED_PREFIX_ESCAPE_IDENTIFIER = "Esc:";
	private static final String PERSISTED_PREFIX_MEMBER_IDENTIFIER = "Member:";
	
    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
    	super.consumeRelatedObjects(riHolder);
    	
        // Consume values for keys...
        // first list of objects
        List resources = riHolder.consumeObjects("Resources",Object.class);     
    	List combinedOrder = new ArrayList();
        // The suffixes come out ascending because the map is sorted.
        Integer[] orderedSuffixValues = (Integer[]) _cIndexToAttrName.keySet().toArray(new Integer[_cIndexToAttrName.size()]);

    	// now we need to put things in the right order based on the suffix
    	for (int i = 0; i < orderedSuffixValues.length; i++)
    	{
    		Integer suffixIndexObj = orderedSuffixValues[i];    		
    		
    		int suffixIndex = suffixIndexObj.intValue();
    		suffixIndex--; // these are 1-based
    		
    		// Resources have no attribute, so the gap between the current size and the
    		// suffix is filled with the next resources (as many as are available).
    		int span = suffixIndex - combinedOrder.size();
    		
    		// If there are fewer resources than gaps, only the remaining resources are used.
    		int resourceCountToUse = Math.min(span, resources.size());
    		for (int j=0; j < resourceCountToUse; j++)
    		{
    			// Resources are taken in the order they were stored.
    			Object resource = resources.remove(0);
	    		combinedOrder.add(resource);
    		}
   			
    		
    		// Add the string
    		String cAttrName = (String) _cIndexToAttrName.get(suffixIndexObj);
			String cAttrValue =  (String) _cAttrNameToAttrValue.get(cAttrName);
			
    		combinedOrder.add(cAttrValue);			
    	}
    	
    	// and if there are remaining resources, add them to the end
    	if (resources.size() > 0)
    	{
    		// Resources that follow the last text attribute, such as an expression ending in a
    		// resource, have no later suffix, so they go at the end.
    		combinedOrder.addAll(resources);
    	}
    	
        // OK, turn the combined list into a list of ExpressionIdentifiers        
    	ExpressionIdentifierList exprIdentifierList = new ExpressionIdentifierList();
    	Object obj;
    	ExpressionIdentifier identifier;
    	String attrValue;
    	
    	int combinedSize = combinedOrder.size();
    	for (int i = 0; i < combinedSize; i++)                                                         
    	{
    		obj = combinedOrder.get(i);
    		
    		identifier = null;

    		if (obj instanceof String)
    		{
    			// persisted attribute value, create the identifier from its prefix
    			attrValue = (String) obj; 
    			identifier = newExpressionIdentifier(attrValue);
    		}
    		else
    		{
    			// resource, create a resource identifier
    			try 
    			{
    				// Prompts are checked first because they need a prompt identifier, not the
    				// generic resource identifier.
    				if (obj instanceof Prompt)
    				{
    					identifier = ExpressionIdentifier.getPromptResourceIdentifier((Prompt) obj);
    				}
    				else
    				{
    					identifier = ExpressionIdentifier.getResourceIdentifier((BusinessModelResource) obj);
    				}
    			}
    			catch(MetadataException e)
    			{
    				// Only SAXException may leave this method, so the metadata error is wrapped
    				// and kept as the cause.
    				SAXException se = new SAXException(e.getMessage());
    				se.initCause(e);
    				throw se;
    			}
        	}
    		
    		if (identifier != null)
    			exprIdentifierList.add(identifier);
    		}
        	
        _exprList = exprIdentifierList;

        // Model
        _businessModel = (BusinessModel)riHolder.getReadingContext().getModelBeingRead();
        
        // Clear cached attribute values, as they're no longer needed
        _cIndexToAttrName = null;
        _cAttrNameToAttrValue = null;
    }
    
    private ExpressionIdentifier newExpressionIdentifier(String attrValue) 
    	throws SAXException
    {
    	ExpressionIdentifier identifier = null;
    	
		// The value must begin with one of the three persisted prefixes, and whatever follows the
		// prefix, even nothing, becomes the identifier value. Any other value fails the read.
		if (attrValue.startsWith(PERSISTED_PREFIX_STRING_IDENTIFIER))
		{
			identifier = ExpressionIdentifier.getStringIdentifier(attrValue.substring(PERSISTED_PREFIX_STRING_IDENTIFIER.length()));
		}
		else if (attrValue.startsWith(PERSISTED_PREFIX_ESCAPE_IDENTIFIER))
		{
			identifier = ExpressionIdentifier.getEscapeIdentifier(attrValue.substring(PERSISTED_PREFIX_ESCAPE_IDENTIFIER.length()));
		} 
		else if (attrValue.startsWith(PERSISTED_PREFIX_MEMBER_IDENTIFIER))
		{
			identifier = ExpressionIdentifier.getOlapMemberIdentifier(attrValue.substring(PERSISTED_PREFIX_MEMBER_IDENTIFIER.length()));
		}
		else 
		{
			String msg = IQMetadataResourceBundle.getMessageString("InvalidAttributeValueFail.fmt.txt", attrValue);
			throw new SAXException(msg);
		}
		
		return identifier;

    }
    
	
	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement,ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		
        // Build the identifier list from the child elements
    	ExpressionIdentifierList exprIdentifierList = new ExpressionIdentifierList();
    	
    	// The version 1 format stores the scope as an int, with 0 used when the attribute is
    	// absent.
    	int scopeInt = IQModelImplUtilities.getIntAttr(thisElement, "scope", 0);
    	ResourceScope scope = ResourceScope.getScope(scopeInt);

    	
    	// The children of this element are String, Escape or OlapMember elements,
    	// or model elements for the referenced resources.
    	NodeList childElements = thisElement.getChildNodes();
    	if (childElements != null)
    	{
    		for (int i = 0; i < childElements.getLength(); i++)
    		{
    			Node cur = childElements.item(i);
    			// Text and whitespace nodes between child elements are skipped.
    			if (cur.getNodeType() == Node.ELEMENT_NODE)
    			{
    				Element child = (Element) cur;
    				String tagName = child.getTagName();
    				
    				ExpressionIdentifier identifier = null;
    				if ("String".equals(tagName))
    				{
    					String value = IQModelImplUtilities.getAttr(child, "strValue");
    					identifier = ExpressionIdentifier.getStringIdentifier(value);
    				}
    				else if ("Escape".equals(tagName))
    				{
    					String value = IQModelImplUtilities.getAttr(child, "escValue");
    					identifier = ExpressionIdentifier.getEscapeIdentifier(value);
    				}
    				else if ("OlapMember".equals(tagName))
    				{
    					String value = IQModelImplUtilities.getAttr(child, "OlapMemValue");
    					identifier = ExpressionIdentifier.getOlapMemberIdentifier(value);
    				}
    				else
    				{
    					Object object = readingContext.readModelElement(child);

    					// Any child that is not a String, Escape or OlapMember element must read
    					// as a model resource. Otherwise an unchecked exception is thrown, not a
    					// MetadataException.
    					if (!(object instanceof BusinessModelResource)) {
    						throw new IQueryServicesRuntimeException(IQMetadataResourceBundle.getMessageFormatter("ResourceAwareStringExpression.InvalidResource.txt"));
    					}
    					
    					BusinessModelResource tmp = (BusinessModelResource)object;
    					if(tmp instanceof Prompt) {
    						identifier = ExpressionIdentifier.getPromptResourceIdentifier((Prompt)tmp);
    					} else {
    						identifier = ExpressionIdentifier.getResourceIdentifier(tmp);
    					}
    					
    				}
    				if (identifier != null)
    				{
    					exprIdentifierList.add(identifier);
    				}
    			}
    		}
    	}
        
        // Model
        _businessModel = (BusinessModel)readingContext.getModelBeingRead();

        // These fields are assigned only after every child has been read, so a failure partway
        // through leaves the previous list and scope in place.
        _exprList = exprIdentifierList;
		_scope = scope;
	}
}
