package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionParser;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A resource-aware string expression.
 * Unlike StringExpression, this will handle resources referenced in the 
 * expression.
 */
public class ResourceAwareStringExpression extends StringExpression implements DataItemContainerExpression {
    
    /**
     * _businessModel stays null when the instance is built from an identifier list without a
     * model.
     */
    private ExpressionIdentifierList _exprList;
    private ResourceScope _scope;
    private BusinessModel _businessModel;
    /**
     * The string is parsed at once, so a parse failure surfaces as a MetadataException from this
     * constructor.
     */
    public ResourceAwareStringExpression(BusinessModel businessModel, String expression, int type, ResourceScope scope) throws MetadataException {
        _exprList = StringExpressionParser.parseExpression(businessModel, expression, scope);
        _scope = scope;
        this.setExpressionType(type);
        _businessModel = businessModel;
    }
    /**
     * Constructs a ResourceAwareStringExpression from the given string using the context in the businessModel.
     * The expression type is initialized from the given type.
     * @param businessModel, the business model containing the resources in "expression".
     * @param expression, an expresion string to convert into a ResourceAwareStringExpression.
     * @param type, the expression type.
     * @throws MetadataException
     */
    public ResourceAwareStringExpression(BusinessModel businessModel, String expression, int type) throws MetadataException {
        this(businessModel, expression, type, ResourceScope.BUSINESS_SCOPE);
    }
    /**
     * @param businessModel, the business model containing the resources in "expression".
     * @param expression,  an expresion string to convert into a ResourceAwareStringExpression.
     * @throws MetadataException
     */
    public ResourceAwareStringExpression(BusinessModel businessModel, String expression) throws MetadataException {
        // Uses expression type 0 and business scope.
        this(businessModel, expression, 0, ResourceScope.BUSINESS_SCOPE);
    }
    public ResourceAwareStringExpression(ExpressionIdentifierList list, int type) {
        this(list, type, ResourceScope.BUSINESS_SCOPE);
    }
    public ResourceAwareStringExpression(ExpressionIdentifierList list, int type, ResourceScope scope) {
        // No business model is attached. Methods that read _businessModel see null, and equals
        // only matches instances that also lack one.
        this(null, list, type, scope);
    }
    
    public ResourceAwareStringExpression(BusinessModel businessModel, ExpressionIdentifierList list, int type, ResourceScope scope)  {
        _businessModel = businessModel;
        _exprList = list;
        _scope = scope;
        setExpressionType(type);
    }
    

   /**
     * Returns the resources of the expression in a certain scope.
     * @param resourceClass class of the business resource object
     * @param resourceScopeFlag int as defined in BusinessModelResource.resourceScopeFlag
     * @return ArrayList containing BusinessModelResources
     */
    public List getResources(Class resourceClass, int resourceScopeFlag) {
    	    	
       Class cls = Utils.verifyResourceClass(resourceClass);
        
       return _exprList.getResources(cls, resourceScopeFlag);
        
    }

    /**
     * Returns the business model items this resource aware expression
     * references directly.
     */
    public List getDirectlyReferencedItems() {
        ArrayList array = new ArrayList();
        // Returns a new list on each call, so callers can modify it without changing this
        // expression.
        Utils.accumulate(array, _exprList.getDirectlyReferencedItems());
        return array;
    }

   /**
    * Get anticipated display expression that corresponds
    * to this MRAware expression.
    *
    * @return the String
    * @throws MetadataException 
    */
    public String getText() throws MetadataException {
         StringExpressionUtil util = StringExpressionUtil.getInstance();
         // Renders in business and physical scope, with no business model passed.
         return util.getText(this, 
                             ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, 
                             null);
    }
    
    public String getText(ResourceScope scope, BusinessModel businessModel) throws MetadataException {
         StringExpressionUtil util = StringExpressionUtil.getInstance();
         return util.getText(this, 
                             scope, 
                             businessModel);
    }

    /**
     * Retrieves a representation of this string expression given a special
     * map of business model resources to values.  Intended to be used
     * by the user expression editor which will want to build a string
     * representation of the RASE containing special tokens.
     * <P>
     * @param map The map of business model resources to individual
     * string expressions (or strings).  They object/value pairs 
     * provide context for how a given resource should be rendered in the string
     * representing the MRAwareExpression.
     * @return The string representation of this RASE.
     * @throws MetadataException
     */
    public String getText(Map map) throws MetadataException {
        StringExpressionUtil util = StringExpressionUtil.getInstance();
        return util.getText(this, map);
    }

    /**
     * Not supported since BusinessModelResources may be present in
     * the underlying expression.
     */
    public void setText(String text) {
        // Always throws. The text changes only through replaceResource or by constructing a new
        // instance.
        throw new UnsupportedOperationException(
                           IQMetadataResourceBundle.getMessageString("ResourceAwareStringExpression.MethodNotSupported.fmt.txt", //$NON-NLS-1$
                                              new Object[]{"setText()"})); //$NON-NLS-1$
    } //setText()
    
    /**
     * Whether or not the string expression contains valid references
     * to BusinessModelResources and operators.
     */
    public boolean isUsableInQuery() {
        List list = this.getReasonsUnusable();
        // The expression is usable exactly when no reasons are reported.
        return (list.size() == 0);
    } //isUsableInQuery()
    
    /**
     * Returns the reasons for why this expression cannot be included in a query.
     * @return The reasons why this expression is unusable or an empty list
     * if the expression is usable.
     */
    public List getReasonsUnusable() {
        List list = new ArrayList();
        //Can only be usable if the expression list is valid.
        if ( (_exprList == null) || (_exprList.size() == 0) ) {
            Reason reason = new Reason(null, 
                                       2, 
                                       16,
                                       "ResourceAwareExpression.InvalidExpr.txt", //$NON-NLS-1$
                                       null);
            list.add(reason);
        } else {
            // In this branch, the returned list is the one supplied by the identifier list, not
            // the new list created above.
            list = _exprList.getReasonsUnusable();
        } //else
        return list;
    } //getReasonsUnusable()

    /**
     * Finds all instances of currentItem in this expression and replaces
     * them with newResource.
     * <p>
     * The newResource parameter should be of the same type as the currentItem
     * parameter.  That is, a measure for a measure, the physical item for the 
     * physical item, etc.
     *
     * @param currentItem The BusinessModelResource (DataItem or Reference) being replaced
     * @param newResource The BusinessModelResource replacing currentItem
     * @param businessModel Not used.
     * @throws MetadataException
     */
    public void replaceResource(BusinessModelResource currentItem,
               BusinessModelResource newResource,
               BusinessModel businessModel) throws MetadataException {
        // The businessModel argument is ignored, and deep search is always on.
        _exprList.replaceResource(currentItem, newResource, true);
    }

    public void replaceResource (BusinessModelResource currentItem,
               BusinessModelResource newResource,
               BusinessModel bizModel,
               boolean deepSearch) throws MetadataException {
        _exprList.replaceResource(currentItem, newResource, deepSearch);
    }

    /**
     * Finds all instances of currentItem in this expression and replaces
     * them with newResource.
     * <p>
     * The newResource parameter should be of the same type as the currentItem
     * parameter.  That is, a measure for a measure, the physical item for the 
     * physical item, etc.
     *
     * @param currentItem The BusinessModelResource (DataItem or Reference) being replaced
     * @param newResource The BusinessModelResource replacing currentItem
     * @throws MetadataException
     */
    public void replaceResource(BusinessModelResource currentItem,
               BusinessModelResource newResource) throws MetadataException {
        _exprList.replaceResource(currentItem, newResource);
    }
    

    /**
     * @return list of expression identifiers
     */
    public List getExpressionIdentifiers() {
        return _exprList.getIdentifiers();
    } //getExpressionIdentifiers()

    /**
     * Gets the scope to which business model resources in this
     * expression are intended to bind.
     */
    public ResourceScope getResourceScope() {
        return _scope;
    }

    /**
     * Determines whether or not this resource aware string expression
     * equals another string expression.
     */
    public boolean equals(Object object) {


        boolean isEqual = false;

        if (object == this) {

            isEqual = true;

        } else if (object instanceof ResourceAwareStringExpression) {

            // Equal only when the superclass comparison holds, the scopes are the same instance,
            // and the business models are the same instance.
            isEqual = ((super.equals(object)) &&                     
                       (this.getResourceScope() == ((ResourceAwareStringExpression)object).getResourceScope()) && (_businessModel == ((ResourceAwareStringExpression)object)._businessModel) ); 

        } //else

        return isEqual;
    }

    public int hashCode() {


                                    
         // This stays consistent with equals because equal objects share the same scope. A null
         // scope makes this throw NullPointerException.
         return super.hashCode() + _scope.getType();
    }

    public String toString() {
        StringExpressionUtil util = StringExpressionUtil.getInstance();
        try {
            return util.getReadableText(this);
        } catch (MetadataException e) {
            // The checked exception is rethrown unchecked, so printing or logging an expression
            // whose text cannot be built throws.
            throw new RuntimeException(e);
        }

    }

    /**
     * Convenience call to determine if this expression contains
     * an aggregate function supported by the server.
     *
     * @return boolean
     */
    public boolean containsAggregateFunction(ServerProperties serverProperties) throws MetadataException {

        // Without server properties, no aggregate function can be recognized.
        if (serverProperties == null) {
            return false;
        }
    
        String text = StringExpressionUtil.getInstance().getText(this, 
                                                   _scope, 
                                                   _businessModel);

        // The check runs on the text rendered with this expression's scope and business model.
        return serverProperties.containsAggregateFunction(text);
    }

    public boolean isCalculatedItem() {
        return _exprList.isCalculatedItem();
    }
    
    /**
     * Determines whether or not this expression contains a user-typed
     * aggregation.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        ServerProperties sProps = _businessModel.getServerProperties();
        // The expression's own text is checked first. Referenced data items are only consulted
        // when that finds nothing, and the search stops at the first item that reports an
        // aggregation.
        boolean contains = sProps.containsAggregateFunction(this.getText());

        if (contains) {
            return true;
        } else {

            //Now check the dataItems in this expression
            List dataItems = this.getResources(DataItem.class, 0);
            Iterator it = dataItems.iterator();
            while (it.hasNext()) {
                DataItem item = (DataItem)it.next();
                contains = item.containsUserTypedAggregation();
                if (contains) {
                    break;
                }
            } //while
        } //if

        return contains;

    }

    public List getLeafDataItems() {
         List leafDataItems = new ArrayList();

         List allDataItems = this.getResources(DataItem.class, 0);

         Iterator it = allDataItems.iterator();
         while (it.hasNext()) {
             DataItem dataItem = (DataItem)it.next();
             List list = dataItem.getLeafDataItems();
             // Leaf items from every referenced data item are merged into one list without
             // duplicates.
             Utils.addButNoDuplicates(leafDataItems, list);
         } //while

         return leafDataItems;
    }
    
    public Object clone() throws CloneNotSupportedException {
    	ResourceAwareStringExpression obj = (ResourceAwareStringExpression) super.clone(); 
    	// The identifier list is cloned, so replacing resources in the clone leaves the original
    	// unchanged. Scope and business model are shared between the two.
    	obj._exprList = (ExpressionIdentifierList) _exprList.clone();
    	return obj;    	
    }

}
