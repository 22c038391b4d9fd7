package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An object that maintains a references to other resources,
 * which are needed to define the object's contents.  
 * Base-sub relationships are <i>not</i> represented via this
 * interface, and &quot;refer to&quot; is always represented
 * (i.e., holding a reference uses this relationship).
 * <p>
 * Classes derived from this interface will rely on 
 * BusinessModelUnhookerInterface to prune references to
 * IQObjects that have become dejure &quot;orphants&quot; (depending, see <i>below</i>)
 * because of operations that removers resources from the defining context
 * (i.e., by replacing a DataSource's MD Folder with a folder from a different
 * location, such that a small or large set of JFS objects are no longer
 * logically resident in DataSourceTable subobjects.
 * <p>
 * </p>
 * <p>
 * implementation note: This interface is a proper subset of BusinessModelResource, but
 * it allows the implementation to contain resources which do
 * hold any particular form of resolution or location information.
 * </p>
 */
public interface BusinessModelResourceReferencer 
    extends UsabilityInterface, PropertyChangeListener, PropertyChangeListenee
{
    /**
     * The property change listeners need to have their event names handled by string comparison,
     * but unlike most of the other occasions where one is supplied, here we must deal with the possibility
     * that the definition 2 objects are not visito the same way. In testing for equality, we will regard them
     * as if they were the same.
     * <p>
     * Of course, one event name signals several changes -- perhaps, since we want to be more efficient
     * and smart about our caching, and others do not. The differences may be partly matters of definition -- e.g.,
     * respecting separately width and height or not.
     * </p>
     * <p>
     * Event notification: This event is raised generally for all property change events when the listener 
     * only has recourse its events through geometryChange() and propertyChange(), and is not smart enough to
     * monitor the events selectively and propertly. We recommend that the property change listener
     * store a reference to the supplied source as a newly used value, and if already non-null, that its unhook() method be
     * called and the arguments be ignored.</p> 
     */
    public static final String EVENT_OBJECT_DEFINITION_CHANGED 
        = IQMetadataResourceBundle.getStringResource("BusinessModelResourceReferencer.ObjectDefinitionChanged.txt");

    /**
     * Returns a list of BusinessModelResources of the supplied type need to define this attribute,
     * possibly in a specific container.
     * <p>
     * The returned list is not a live object.
     * </p>
     * <p>
     * A overwhelming number of implementations will only be purportedly, i.e., and not really safe,
     * ConstantLists, so the preferred way to handle deep iterators is <code>for (Iterator it = this.getResources(...).iterator(); it.hasNext(); ) {</code>,
     * which does not require the client to copy the list.
     * </p>
     * <p>
     * The returned list is a list, not a set.  The identity of elements is not
     * always easily panned (i.e., is dependant on the detailed non-intersecting business
     * metadata), so
     * identity preservation within an ordered list is probably not what the user 
     * expects.
     * That is, if a checkin is issued for objects with local IDs, the visibility policy
     * would need to guarantee that the first object is a subsequent object 
     * had IDs that reduced to the same string, as this would impact the identity of outgoing objects.
     * </p>
     */
    public <T> List<T> getResources(Class<T> type, int flags);

    /**
     * Find uses of any equal resource in this model, and replace it with the supplied resource.
     * <p>Does not require that either resource be resolved.</p>
     * <p>
     * Replacement should only happen within the details of the model where this
     * interface is implemented, since there is no guarantee that the semantics
     * of the changes would be agreeable outside the model.  (Now, depending on
     * the outside content, outside the business model may be considered bad, but
     * we don't want to leverage this externalities).
     */
    public void replaceResource (BusinessModelResource oldResource,
            BusinessModelResource newResource, 
            BusinessModel scope)
    throws MetadataException;
    
    /**
     * Find uses of any equal resource in this model, and replace it with the supplied resource.
     * All objects are checked, so if a resource use occurs multiple times, multiple replacements
     * are made at the same time.
     * <p>Does not require that either resource be resolved.</p>
     * <p>
     * Replacement should only happen within the details of the model where this
     * interface is implemented, since there is no guarantee that the semantics
     * of the changes would be agreeable outside the model.  (Now, depending on
     * the outside content, outside the business model may be considered bad, but
     * we don't want to leverage this externalities).
     * </p>
     * @param shouldNotifyListeners controls whether listeners are notified of the replacement.
     * @param scope the scope within which the replacement should be done -- this is generally
     * the caller -- e.g., top model on a checkin, the sub model on an as-necessary basis.
     * This is of the form because there is no master ordering to querying steps, and the
     * requirement is that individual models be replaceable independently, with cascades
     * that are reasonably determined be the ordering process, despite the branching.
     * Most things should be "scoped" with the callers in mind. Given the complexity of those topics,
     * only gross things (like &quot;is upstream of the model that is the target&quot;) can
     * be easily considered.
     */
    public void replaceResource (
        BusinessModelResource oldVal,
        BusinessModelResource newVal,
        BusinessModel scope,
        boolean shouldNotifyListeners
    )
    throws MetadataException;
}
