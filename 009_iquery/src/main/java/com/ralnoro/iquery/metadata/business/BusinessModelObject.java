package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Date;
import java.util.List;

/**
 * @see com.ralnoro.iquery.metadata.business.BusinessModel
 */
public interface BusinessModelObject
    extends BusinessModelResource, BusinessModelResourceReferencer, ExtendedAttributes, Cloneable, ModelItem
{
    /**
     * Same text as BusinessModel.EVENT_LABEL_CHANGED. A listener that compares names by value
     * cannot tell from the name alone whether a model or an object changed; it must look at the
     * event source, which setLabel documents as the object itself.
     */
    public static final String EVENT_LABEL_CHANGED = "label changed";

    /**
     * Same text as BusinessModel.EVENT_DESCRIPTION_CHANGED, so the event source, not the name,
     * tells model and object apart.
     */
    public static final String EVENT_DESCRIPTION_CHANGED =  "description changed";

    /**
     * Lower-case "id changed", which is unlike the upper-case "ID changed" of BusinessModel. An
     * equals comparison treats them as two different events, and a listener must test for both if
     * it wants both.
     */
    public static final String EVENT_ID_CHANGED = "id changed";

    /**
     * A general notice that some property changed. The whole sentence is the event name and is
     * matched as written, so rewording it breaks listeners that compare strings.
     */
    public static final String EVENT_OBJECT_PROPERTY_CHANGED = "A property associated with the object has changed";

    /**
     * Returns the containing business model in which this object is physically resident (i.e., in which this object
     * has been assigned a &quot;ownID&quot; value by the containing business model.)
     */
    public BusinessModel getBusinessModel();

    /**
     * Change the label.
     * <p>
     * Event notification: This method causes BusinessModelObject.EVENT_LABEL_CHANGED to be released with the 
     * object as the source and not null, unused data. All property change listeners implied by listening to the business
     * model have already been notified when this method is called.</p>
     */
    public void setLabel(String label) throws MetadataException;

    /**
     * Change the description to the supplied String.
     * <p>
     * Event notification: This method causes BusinessModelObject.EVENT_LABEL_CHANGED to be released with the 
     * object as the source and newValue=null. All property change listeners implied by listening to the business
     * model have already been notified when this method is called.</p>
     */
    public void setDescription(String label) throws MetadataException;

    /**
     * @return when the object was first persisted, or creation time if not yet persisted
     */
    public Date getCreated();

    /**
     * Returns when the object was last persisted.
     * @return either the creation time or the update time (persistent object)
     */
    public Date getUpdated();

    /**
     * Returns true if checkin of the business rule is possible (which does not necessarily mean
     * that it is authorized).
     * <p>
     * </p>
     */
    public boolean isPersistable();

    /**
     * Returns list giving one or more reasons the isPersistable() would return false.
     * The content of these is event specific, and the strings probably do not
     * need internationalization.
     * <p>Therefore, unlike isOK(), which returns only a singe reason,
     * this methods allows users to prevent attempts to persist the object
     * based on limitations not related to whether the checkin occurs at a time
     * during which a BusinessModel is being persisted managed by a 
     * {@link com.ralnoro.iquery.metadata.business.BusinessModelManipulator} 
     * (i.e., whether {@link com.ralnoro.iquery.metadata.business.BusinessModelResource} is true, along with other criteria.
     * Rather, we class specific reasons that could be, say, related to resolution, legality
     * of named components of whether constituent objects have label and IDs that are legal.
     * </p>
     * </p>
     * @return a list of strings.  In the false case, the list has
     *      one or more strings that are descriptive of the reason the attempt to checkin would fail.
     *      The reasons are indices node-by-node as they occurs in the object of checkin.
     *      <i>For now, only the initial&quot;illegal state&quot;
     *      reason is reported</i>.
     * @exception ImpossibleException if the object has already been persisted (i.e., isPersistable()==true)
     */
    public List getReasonsNotPersistable();

    /**
     * @return true the object can be successfully used within a cube-slice query. It is illegal to use it
     * if it is cascadingly unresolved.
     *
     * @see #resolve(SessionContextInterface, boolean)
     *
     * @exception ImpossibleException if the object has already been persisted (i.e., isPersistable()==true)
     */
    public boolean isUsableInQuery();

    /**
     * Returns a list of one or more string telling the user why isOKtoUseInQuery()
     * returns false.
     * @exception ImpossibleException if the object has already been persisted (i.e., isPersistable()==true)
     */
    public List getReasonsUnusable();

    /**
     * Returns true if this object is marked as hidden.
     */
    public boolean isHidden();

    /**
     * Sets the state of whether this logic doth &quot;hide&quot; a record constraints,
     * or reference.  That is, if isHidden()==true, the business logic is allowed reference
     * the target object, but when displayed in the base context of the base model,
     * it appears to be invisible.
     */
    public void setIsHidden(boolean doHide);

    /**
     * @return if the business model owns the object (see getBusinessModel()).
     * True for a majority of the object, but only the minority of the BusinessItems
     * and filterItems
     */
    public boolean isContainedInBusinessModel();

    /**
     * Intra model IDs are allowed to be the same if they are for sub-objects, if the
     * owners have the same ID -- i.e., they are for objects in related models,
     * this state is allowed.
     * 
     * @see com.ralnoro.iquery.metadata.business.BusinessModel#getID()
     * 
     * @return the unique ID within a model, if isContained...., else null
     */
    public String getIntraModelID();

    /**
     * Direct the object to select a new ID.
     * @throws InvalidIDException if the ID selected is not legal -- i.e., does not
     * comply with the legal XML ID rules -- alphanumerics and underscore -- and
     * is not unique in our current locale
     */
    public void setIntraModelID(String newID) throws InvalidIDException;

    /**
     * @return a string that uniquely identifies the object even in a supermodel of its current model.
     * @throws InvalidIDException If the object is not contained by a model, or contains a cloncal reference.
     */
    public String getID() throws InvalidIDException;

    /**
     * @return Does the object pass all the tests which would ensure that
     * it will be written out properly -- i.e., that is has a label and an id, and is an &quot;inside object&quot; if
     * it is a jfsTableQUery
     */
    public boolean isIDOK();

    /**
     * @return true if the object not modifiable except by novel creation, as this is the case after setIsReadOnly
     * has been called on the business model that contains it.
     */
    public boolean isReadOnly();

    /**
     * Returns true if all the findable references to the object point to objects that are orphaned, and
     * if this object has useful content not directly representable in such orphans.  Unreferenced objects
     * are always orphaned.
     * <p>An orphaned object can be safely removed from some upper-level model by a caller, e.g., to manage
     * complexity in a high level view of the model.
     * </p>
     * @return true if all containing references refer to orphants.
     */

    /**
     * Clones the object so that it is in an un-ID'd state, even if it was un-ID'd before.
     * <p>
     * A &quot;unique name&quot; will be a new one that cannot already exist.
     * </p>
     */
    public Object clone() throws CloneNotSupportedException;
}
