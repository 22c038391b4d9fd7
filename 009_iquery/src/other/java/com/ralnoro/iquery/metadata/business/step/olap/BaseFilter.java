package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.List;

import org.w3c.dom.Element;

/**
          * Base class for step filters.  
          * A filter can hold the <code>CompoundStep</code> it belongs to.
          */
abstract public class BaseFilter extends AbstractBusinessModelItem implements StepFilterInterface {
    /**
     * Action type of this filter changed
     */
    public static final String EVENT_ACTION_TYPE_CHANGED = "Action type changed";

    /**
     *The compoundStep def. of the query actions
     */
    protected CompoundStep compoundStep;
    
    /**
     * Data member to carry action type
     */
    protected int actionType;

    /**
     * Initial - carrier for actionType 
     */
    private static final String INITIAL_STR = "INITIAL";
    
    /**
     * Append - carrier for actionType 
     */
    private static final String APPEND_STR = "APPEND";

    /**
     * Prepend - carrier for actionType 
     */
    private static final String PREPEND_STR = "PREPEND";
   
    /**
     * Insert - carrier for actionType
     */
    private static final String INSERT_STR = "INSERT";
    
    /**
     * Difference - carrier for actionType
     */
    private static final String DIFFERENCE_STR = "DIFFERENCE";
 
    /**
     * Intersect - carrier for actionType
     */
    private static final String INTERSECT_STR = "INTERSECT";
   
    /**
     * Union - carrier for actionType 
     */
    private static final String UNION_STR = "UNION";
    
    /**
     * SPECIAL: Carrier for actionType
     */
    private static final String SPECIAL_STR = "SPECIAL";
    
    /**
     * This filter's own listener list, used by fireChangeEvent and propertyChange.
     */
    private List listeners = new java.util.ArrayList();

    static final private String ATTR_ACTION_TYPE = "actionType";

//
// PUBLIC METHODS
//

    /**
    * Returns compoundStep of this model item.
    *
    * @return com.ralnoro.iquery.metadata.business.step.CompoundStep
    */
    public CompoundStep getCompoundStep() {
      return this.compoundStep;
    }
    
    /**
    * Sets compoundStep of this model item.
    *
    * @param compoundStep step
    */
    public void setCompoundStep(CompoundStep compoundStep) {
      // Only stores the reference. The filter is not registered as a listener of the compound
      // step, and no change event fires.
      this.compoundStep = compoundStep;
    }
    
    /**
     * Set the action type. Unknown values are logged and replaced by 0 (initial).
     * 
     * @param actionType the action type, 0 to 7
     */
    public void setActionType(int actionType){
    
        // Only 0 to 7 are kept. Any other value is logged and stored as 0 instead of throwing, and
        // the change event fires either way. For example, setActionType(9) leaves getActionType()
        // returning 0.
        switch (actionType) {
            case 0:
                this.actionType = actionType;
                break;
            case 1:
                this.actionType = actionType;
                break;
            case 2:
                this.actionType = actionType;
                break;
            case 3:
                this.actionType = actionType;
                break;
            case 4:
                this.actionType = actionType;
                break;
            case 5:
                this.actionType = actionType;
                break;
            case 6:
                this.actionType = actionType;
                break;
            case 7:
                this.actionType = actionType;
                break;

            default:
                Logger.error(IQMetadataResourceBundle.getStringResource("BaseFilterBadDataAction.txt"), this);
                this.actionType = 0;
        }
        fireChangeEvent(EVENT_ACTION_TYPE_CHANGED);
    
    }
    
    /**
     * Get the action type
     * 
     * @return the action type
     */
    public int getActionType(){
        return actionType;
    }
    
    /**
     * Return the element type/name for writing/reading
     *
     * @return the element name
     */
    abstract protected String getWriteElementName();

    /**
     * Creates the element named by the subclass and writes the action type. Subclasses call this
     * first and add their own attributes and children to the returned element.
     */
    public org.w3c.dom.Element write(org.w3c.dom.Element container,
                                     BusinessModelResourceList persistenceState)
            throws com.ralnoro.iquery.metadata.MetadataException {

        Element actionTypeElement = 
            IQObjectConvenience.newSubelement(container, getWriteElementName());

        // Mapping of codes to stored strings: 0 INITIAL, 1 APPEND, 2 PREPEND, 3 INSERT, 4
        // DIFFERENCE, 5 INTERSECT, 6 SPECIAL, 7 UNION. readIt must use the same pairs for a
        // written filter to read back with the same code.
        switch (actionType) {
            case 0:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                INITIAL_STR);
                break;
            case 1:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                APPEND_STR);
                break;
            case 2:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                PREPEND_STR);
                break;
            case 3:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                INSERT_STR);
                break;
            case 4:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                DIFFERENCE_STR);
                break;
            case 5:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                INTERSECT_STR);
               break;
            // Case 7 comes before case 6 here; the order of the cases has no effect on the result.
            case 7:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                UNION_STR);
                break;
            case 6:
                IQObjectConvenience.setAttr(
                actionTypeElement,
                ATTR_ACTION_TYPE,
                SPECIAL_STR);
                break;
         // Reachable only if the protected field was assigned outside 0 to 7 without going through
         // setActionType. The new sub-element has already been added to container when this
         // throws.
         default:
                Logger.error(IQMetadataResourceBundle.getStringResource("BaseFilterBadDataItemWrite.txt"),this);
                throw new com.ralnoro.iquery.metadata.MetadataException(
                    IQMetadataResourceBundle.getStringResource("BaseFilterBadDataItemWrite.txt"));
        }
        return actionTypeElement;
    }

    protected void readIt(org.w3c.dom.Element container,
                          java.util.Map persistenceState)
            throws com.ralnoro.iquery.metadata.MetadataException {

        // Stored strings are compared case-sensitively. An unknown value throws MetadataException
        // here, whereas setActionType falls back to 0. The field is assigned directly, so no
        // change event fires during read.
        String tempVal = IQObjectConvenience.getAttr(container, ATTR_ACTION_TYPE);

        if (tempVal.equals(APPEND_STR)){
            actionType = 1;
        } else if (tempVal.equals(DIFFERENCE_STR)) {
            actionType = 4; 
        } else if (tempVal.equals(INITIAL_STR)){
            actionType = 0;
        } else if (tempVal.equals(INSERT_STR)){
            actionType = 3;
        } else if (tempVal.equals(INTERSECT_STR)){
            actionType = 5;
        } else if (tempVal.equals(UNION_STR)){
            actionType = 7;
        } else if (tempVal.equals(PREPEND_STR)){
            actionType = 2;
        } else if (tempVal.equals(SPECIAL_STR)){
            actionType = 6; 
        }else {
            Logger.error(IQMetadataResourceBundle.getStringResource("BaseFilterBadDataItem.txt"),this);
                throw new com.ralnoro.iquery.metadata.MetadataException(
                    IQMetadataResourceBundle.getStringResource("BaseFilterBadDataItem.txt"));  
        }
    }

    /**
     * No resources are reported here; subclasses that hold expressions override this.
     */
    public java.util.List getResources(Class resourceClass, int recursion) {
       return new java.util.ArrayList();
    }

    public java.util.List getDirectlyReferencedItems() {
        List ret = IQObjectConvenience.newList();

        return ret;
    }

    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel businessModel)
            throws com.ralnoro.iquery.metadata.MetadataException {
        replaceResource(oldResource, newResource, businessModel, true);
    }

    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource,
                                BusinessModel businessModel,
                                boolean needsOneOnOneMapping)
            throws com.ralnoro.iquery.metadata.MetadataException {
        // Replacing a resource has no effect at this level; subclasses override this.
        return;
    }
    
    public void addListener(java.beans.PropertyChangeListener l) {
        Utils.addListener(listeners, l);
    }

    public void removeListener(java.beans.PropertyChangeListener l) {
        Utils.removeListener(listeners, l);
    }

    public java.util.List getListeners() {
        return new java.util.ArrayList(listeners);
    }

  

    /**
     * Forwards change notifications from referenced objects to this filter's
     * listeners.
     *
     * @param e the change event
     */
    public void propertyChange(java.beans.PropertyChangeEvent e) {
        // forward to our listeners
        Utils.fireChangeEvent(listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
  
    }

    protected void fireChangeEvent(String propName) {
        // Only the property name is sent; old and new values are always passed as null.
        Utils.fireChangeEvent(listeners, this, propName, null, null);
    }

    /**
     * Replaces all occurrences of the specified oldResource with the new one in the specified
     * expression, if present. This is a convenience routine that encapsulates the common
     * steps in replacing a resource in an expression.
     *
     * @param expr The expression to replace the old resource in.
     * @param oldResource The old resource to replace.
     * @param newResource The new resource to be placed in the expression.
     * @param businessModel The Business Model that must contain newResource.
     * @param needsOneOnOneMapping As specified in the replaceResource method.
     * @return <code>expr</code> if no replacement is done, otherwise a new expression
     *    equivalent to <code>expr</code> but with the old resource replaced by the new one.
     * @throws com.ralnoro.iquery.metadata.MetadataException If the replacement fails.
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource
     */
    protected ExpressionInterface singleReplaceResources(ExpressionInterface expr,
                                                         BusinessModelResource oldResource,
                                                         BusinessModelResource newResource,
                                                         BusinessModel businessModel,
                                                         boolean needsOneOnOneMapping)
            throws com.ralnoro.iquery.metadata.MetadataException
    {
        ExpressionInterface ret;
        // The result is either expr itself or a new expression holding the replacement.
        Object replacementResult = Utils.replaceResource(expr, oldResource, newResource, businessModel, needsOneOnOneMapping);
        ret = (ExpressionInterface) replacementResult;
        // When a new expression comes back, the listener moves from the old expression to the new
        // one, so this filter hears changes only from the expression it now holds. Both null
        // checks matter because either side may be null.
        if (expr != ret) {
            if (expr != null) {
                expr.removeListener(this);
            }
            if (ret != null) {
                ret.addListener(this);
            }
        }
        return ret;
    }

    /**
       The base filter reports no reasons; subclasses add their own.
       @return list of reasons why this filter cannot be used
    * */
    public java.util.List getReasonsUnusable() {
        List returnList = new java.util.ArrayList();
        return returnList;
    }

    /**
     * See if it can be used in a query, i.e. there are no reasons it is unusable.
     * @return whether it is usable in a query
     */
    public boolean isUsableInQuery() {
        // Usable exactly when getReasonsUnusable, including any subclass override, returns an
        // empty list.
        return (getReasonsUnusable().size() == 0);
    }
}// BaseFilter
