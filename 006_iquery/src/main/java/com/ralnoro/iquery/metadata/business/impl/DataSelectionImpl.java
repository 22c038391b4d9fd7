package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data selection is its own business model and can sit in a family of look-through child
 * selections that reference its data items.
 */
public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection,
												  			 		    CancelQuerySupport.CancellableQuery,
																		ExplicitJoinPathSupport,
																		EffectiveObjectsCacheSupport {

    public static final String ELEMENT_DATA_SELECTION = "DataSelection";
    private static final int SELECTED_ITEMS_LIST = 0;
    private static final int RESULT_ITEMS_LIST = 1;

    protected DataSelectionFactory getDataSelectionFactory() {
        return DataSelectionFactory.getInstance();
    }

    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    private Map cachedSelectedItemsByRole = new HashMap();
    private List cachedResultItems = ListUtils.newCOWList();
    private List<DataItem> sortOrderPrecedence = new ArrayList<DataItem>();
    private List<FilterItem> filters = new ArrayList<FilterItem>();
    private final List<BusinessQueryActionType> _disabledActions = new ArrayList<BusinessQueryActionType>(0);
    private List<BusinessQueryActionType> _validActions = new ArrayList<BusinessQueryActionType>();
    private QueryProperties queryProperties = new QueryProperties();
    private String emptyDataFormat = "";
    private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();
    private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();
    private List sortRowCriteria = new ArrayList();
    private List sortColumnCriteria = new ArrayList();
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
    private List<BusinessGroup> _groups = new ArrayList<BusinessGroup>();
    private String grandTotalRowLabel;
    private String grandTotalColumnLabel;
    private String subTotalRowLabel;
    private String subTotalColumnLabel;
    private TotalingType totalRowType = TotalingType.TOTAL_NONE;
    private TotalingType totalColumnType = TotalingType.TOTAL_NONE;
    private boolean coalescedIndicator = true;
    protected QueryPrompts _queryPrompts;
    private Map strategyProperties = new HashMap();
    private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);

	/**
	 * This constructor does not call init, so valid actions stay empty and _queryPrompts stays
	 * null until something else sets them.
	 */
	public DataSelectionImpl() {
	    super();
	}
	
	/** Constructor for a data selection that has a parent business model. */
	public DataSelectionImpl(AbstractBusinessModel parentBusinessModel) {
	    super(parentBusinessModel);
	    init();
	}
	
	/** 
	 *  Constructor for a data selection bound to a session and a metadata service.
     */
    public DataSelectionImpl(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
        super(session, service);
        init();
    }
    
    /**
     * Constructor for a data selection bound to a session, a metadata service and a data locale.
     */
    public DataSelectionImpl(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Locale dataLocale) {
		super(session, service, dataLocale);
        init();
	}
	
    /**
     * Prompts are created only when none exist yet, so an existing _queryPrompts value is kept.
     */
    private void init() {
        initializeValidActions();
        if (_queryPrompts == null) { 
            _queryPrompts = new QueryPrompts(this);
        }
    }
	
	/**
	 * Returns null when there is no parent or the parent is not a BusinessQuery.
	 */
	public BusinessQuery getParentQuery() {
		BusinessQuery parentQuery = null;
		BusinessModel parent = getParentBusinessModel();
		if (parent instanceof BusinessQuery)
			parentQuery =(BusinessQuery)parent;
		return parentQuery;
	}

    /**
     *  addDataSource() is overridden to reset this DataSelection's valid actions, should this be it's first DataSource
     */
    public void addDataSource(int index, DataSource dataSource) throws MetadataException {
		super.addDataSource(index, dataSource);
        if (_validActions == null || _validActions.isEmpty())
            initializeValidActions();
    }

    /**
     *  removeDataSource() is overridden so we can clear our valid actions, should it turn out we've removed all the data sources
     */
    public List<BusinessModelObject> removeDataSource(DataSource dataSource) throws MetadataException {
    	List<BusinessModelObject> dependentObjects = super.removeDataSource(dataSource);
        List<DataSource> dataSources = getObjects(true, DataSource.class);
        if (dataSources.isEmpty()  && _validActions != null)
            _validActions.clear();
        return dependentObjects;
    }

    /**
     * Returns null when there is no parent or the parent is not a DataSelection.
     */
    public DataSelection getParentDataSelection() {
		DataSelection parentDS = null;
		BusinessModel parent = getParentBusinessModel();
		if (parent instanceof DataSelection)
			parentDS = (DataSelection)parent;
		return parentDS;
	}
	
	/**
	 *  Not supported by this class; always throws UnsupportedOperationException.
	 */
	public void initialize(BusinessModel baseModel)
	{
	    throw new UnsupportedOperationException();
	}
	
	/*
	 * The DataSelection is its own business model.
	 */
	public BusinessModel getBusinessModel() {
	    return this;
	}
	
	/**
	 * The single-child form wraps the child in a list and applies the general insert rules to it.
	 */
	public LookThroughDataSelection insertNewChild(LookThroughDataSelection currentChildDS) throws MetadataException
	{
	    Preconditions.ensureNonNullWithMessage(currentChildDS, "DataSelectionImplInsertNewChildNotEnabled.txt", "currentChildDS");
	    List aboveTheseKids = new ArrayList();
	    aboveTheseKids.add(currentChildDS);
	    return insertNewChild(aboveTheseKids);
	}
	
	/**
	 * This is the general insert child case. The caller tells us precisely where to put the new (empty) child.
	 * The method creates the new child, positions it above the given children, and gives the new child
	 * references to the parent's DataItems so that the children keep their references to the parent.
	 */
	public LookThroughDataSelection insertNewChild(@Nonnull List aboveTheseChildren) throws MetadataException
	{
	    Preconditions.ensureNonNull(aboveTheseChildren, _logger);
	    // avoid changing the input
	    aboveTheseChildren = new ArrayList(aboveTheseChildren);
	    
	    if(_logger.isDebugEnabled())
	    {
	        _logger.debug("DataSelectionImpl.insertNewChild() entered on " + getIdentityString());
	        StringBuffer msg = new StringBuffer(200);
	        msg.append(" ... inserting above these children: ").append(aboveTheseChildren.size()).append(": ");
	        for(int i=0; i<aboveTheseChildren.size(); i++)
	        {
	            Object obj = aboveTheseChildren.get(i);
	            if (obj instanceof DataSelection) {
	                DataSelection ds = (DataSelection) obj;
	                msg.append(ds.getIdentityString()).append(";");
	            }
	        }
	        if(_logger.isDebugEnabled())
	        {
	            _logger.debug(msg.toString());
	            _logger.debug("State of business model family BEFORE inserting new child:");
	            String logthis =  getFamilyStateDebugString();
	            _logger.debug(logthis);
	        }
	    }
	    // Element types are checked only after the debug block, which tests each element with
	    // instanceof and so tolerates wrong types.
	    Preconditions.ensureNonNullTypedElements(aboveTheseChildren, LookThroughDataSelectionImpl.class, _logger);
	    // Duplicates are dropped first so a child passed twice is not reparented twice.
	    Utils.removeDuplicates(aboveTheseChildren);
	    List currentChildren = getChildren();
	    // Every listed child is checked before the new child is created, so a stranger in the list
	    // throws with the family left unchanged.
	    Iterator it = aboveTheseChildren.iterator();
	    while(it.hasNext())
	    {
	        Object kid = it.next();
	        if(!currentChildren.contains(kid))
	            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplNotCurrentChild.txt"));
	    }
	    // let's go
		LookThroughDataSelectionImpl newChild = (LookThroughDataSelectionImpl) getDataSelectionFactory().newLookThroughDataSelectionNonStatic(this);
		// cause all the kids to reparent to the new child
		Iterator it1 = aboveTheseChildren.iterator();
		while(it1.hasNext())
		{
		    AbstractBusinessModel child = (AbstractBusinessModel) it1.next();
		    child.reParentLinkage(newChild);
		}
		/*
		 * Now the new child needs to add DataItemReferences to the new DS for any existing reference to its parent.
		 * This preserves all the references the kids have for the parent model.
		 */
		HashMap<DataItem, DataItem> oldParentToNewParentDIRs = new HashMap<DataItem, DataItem>();
		Iterator itKids = aboveTheseChildren.iterator();
		while(itKids.hasNext())
		{
		    LookThroughDataSelectionImpl kid = (LookThroughDataSelectionImpl) itKids.next();
		    // get referenced DIRs which have the oldParent as their base DataItem
		    List<DataItemReferenceImpl> childDIRs = kid.getObjects(false, DataItemReferenceImpl.class);
		    // Only references whose base item belongs to this model are rewired; the shared map
		    // gives every kid the same single new reference per parent item instead of one per
		    // kid.
		    for(DataItemReferenceImpl dir : childDIRs)
		    {
		        DataItem parentDataItem = dir.getBaseDataItem();
		        if(parentDataItem != null && parentDataItem.getBusinessModel() == this)
		        {
		            DataItem newDir = oldParentToNewParentDIRs.get(parentDataItem);
		            // reuse the new child's DIR for this parent item if one was already made
		            if(newDir == null)
		            {
		                newDir = newChild.newDataItemReference(parentDataItem);
		                newChild.addBusinessItem(newDir);
		                    oldParentToNewParentDIRs.put(parentDataItem, newDir);
		            }
		            dir.setBaseDataItem(newDir);
		        }
		    }
		}
		/*
		 * the new child has to inherit the parents results items. If the ARE old parent DataItems
		 * then we can just add them w/o checking for DIRs. The above part of this method will have
		 * created the appropriate DIR for the appropriate kid in oldParentToNewParentDIRs
		 */
		List<SelectedItem> parentSelectedItems = getSelectedItems();
		for(SelectedItem si : parentSelectedItems)
		{
		    DataItem di = si.getItem();
		    // A parent item that some kid already referenced reuses the reference made above, so
		    // the new child and its kids point at one object for it.
		    DataItem newChildResultItem = oldParentToNewParentDIRs.get(di);
		    // we have an exception for just this one case where a new result item belongs to the model
		    if(newChildResultItem == null)
		    {
		        // Items owned by this model need a reference in the new child, while items from
		        // any other model are selected there directly as they are.
		        if(di.getBusinessModel() == this)
		        {
		            newChildResultItem = newChild.newDataItemReference(di);
		            newChild.addBusinessItem(newChildResultItem);
		        }
		        // else just use the old item since it doesn't belong to the model
		        else
		            newChildResultItem = di;
		    }
		    SelectedItem newSelectedItem = new SelectedItem(newChildResultItem, si.getRole(), si.getFormatType());
		    // Each insert goes to index 0, so the parent's selected items land in the new child in
		    // reverse order, ahead of any the child already had; parent items A, B, C end up as C,
		    // B, A.
		    newChild.insertSelectedItemAt(newSelectedItem, 0);
		}    
		// done.
		if(_logger.isDebugEnabled())
        {
		    _logger.debug("State of business model family AFTER inserting new child:");
		    String logthis =  getFamilyStateDebugString();
		    _logger.debug(logthis);
        }
		fireChangeEvent("child business model added");
	    return newChild;
	}

	public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException
	{
	    // there is no null argument error message. Just throw a non-metadata exception
	    if(child == null)
	        throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplInsertNewChildNotEnabled.txt"));
	    // log the entry state
	    if(_logger.isDebugEnabled())
	    {
	        _logger.debug("DataSelectionImpl.removeChildAndCollapse() entered on " + getIdentityString());
	        _logger.debug(" ... removing this child: " + child.getIdentityString());
	        _logger.debug("State of business model family BEFORE removing child:");
	        String logthis =  getFamilyStateDebugString();
	        _logger.debug(logthis);
	    }
	    // segregate the child's resources into lookThrough DIRs and everything else
	    List<BusinessModelObject> lookThroughBmos = new ArrayList<BusinessModelObject>();
	    List<BusinessModelObject> nonLookThroughBmos = new ArrayList<BusinessModelObject>();
	    List<BusinessModelObject> childBmos = child.getObjects(false, BusinessModelObject.class);
	    for(BusinessModelObject bmo : childBmos)
	    {
	        if(bmo instanceof DataItemReference)
	            lookThroughBmos.add(bmo);
	        else
	            nonLookThroughBmos.add(bmo);              
	    }
	    // map the descendents to the resources they reference, and each resource to the descendents referencing it
		List<BusinessModel> descendents = child.getDescendents();
		HashMap<BusinessModel, List<BusinessModelObject>> bmToResourcesReferenced = new HashMap<BusinessModel, List<BusinessModelObject>>();
		HashMap<BusinessModelObject, ArrayList<BusinessModel>> resourceToBmThatReferencesIt = new HashMap<BusinessModelObject, ArrayList<BusinessModel>>();
		for(Iterator<BusinessModel> it = descendents.iterator(); it.hasNext(); )
		{
		    BusinessModel descendent = it.next();
		    List<BusinessModelObject> descendentResources = descendent.getResources(BusinessModelObject.class);
		    for(Iterator<BusinessModelObject> it2 = descendentResources.iterator(); it2.hasNext(); )
		    {
		        BusinessModelObject resource = it2.next();
		        ArrayList<BusinessModel> bmsThatReferenceResource = resourceToBmThatReferencesIt.get(resource);
		        if(bmsThatReferenceResource == null)
		        {
		            bmsThatReferenceResource = new ArrayList<BusinessModel>();
		            resourceToBmThatReferencesIt.put(resource, bmsThatReferenceResource);
		        }
		        bmsThatReferenceResource.add(descendent);
		    }
		    bmToResourcesReferenced.put(descendent, descendentResources);
		}
		/*
		 * If a non-lookthrough resource of this child is also referenced by one of its
		 * descendents, the child cannot be removed, so throw a meaningful exception now.
		 */
		for(Iterator it = nonLookThroughBmos.iterator(); it.hasNext(); )
		{
		    AbstractBusinessModelObject nonLookThroughBmo = (AbstractBusinessModelObject) it.next();
		    List bmsThatReferenceIt = resourceToBmThatReferencesIt.get(nonLookThroughBmo);
		    // does any one of it's descendents reference it?
		    if(bmsThatReferenceIt != null)
		    {
		        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionImplNoRemoveOfChild.fmt.txt", 
		                nonLookThroughBmo.getIdentityString(), ((AbstractBusinessModel)bmsThatReferenceIt.get(0)).getIdentityString());
		        if(_logger.isEnabled(Level.ERROR))
		            _logger.error(msg.toString());
		        throw new MetadataException(msg);
		    }
		}
		/*
		 * Now we can switch the references to the lookthrough resources back to the referent.
		 * The referent is the baseDataItem of the lookthrough.
		 */
		for(Iterator it = lookThroughBmos.iterator(); it.hasNext(); )
		{
		    DataItemReference lookThroughDIR = (DataItemReference) it.next();
		    List bmsThatReferenceIt = resourceToBmThatReferencesIt.get(lookThroughDIR);
		    if(bmsThatReferenceIt != null)
		    {
		        for(Iterator it2 = bmsThatReferenceIt.iterator(); it2.hasNext(); )
		        {
		            AbstractBusinessModel bmThatReferencesIt = (AbstractBusinessModel) it2.next();
		            bmThatReferencesIt.replaceResource(lookThroughDIR, lookThroughDIR.getBaseDataItem());
		        }               
		    }
		}
		// change the parentage of the grand children
		for(Iterator it = child.getChildren().iterator(); it.hasNext(); )
		{
		    AbstractBusinessModel grandChild = (AbstractBusinessModel) it.next();
		    grandChild.reParentLinkage(this);
		}
		// remove the child's parental links
		removeChild(child);
		// log the exit state
		if(_logger.isDebugEnabled())
		{
		    _logger.debug("State of business model family AFTER removing child:");
		    String logthis =  getFamilyStateDebugString();
		    _logger.debug(logthis);
		}
		// signal the family change
		fireChangeEvent("child business model removed");
	}
  
    /**
     * The caller gets a new list, so changing it does not change this selection's filters.
     */
    public List<FilterItem> getFilters() {
        // copy to prevent alteration.
        return new ArrayList<FilterItem>(filters);
    }

	public final List<FilterItem> getEffectiveFilters() {
		// A fresh cache is used for this call only and is cleared in the finally block even when
		// the lookup throws; the caller receives its own list.
		EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
		try {
			List<FilterItem> effectiveFilters = effectiveObjectCache.getEffectiveFilters(this);
			return new ArrayList<FilterItem>(effectiveFilters);
		} finally {
			effectiveObjectCache.clear();
		}
	}

	public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectCache) {
		// The LinkedHashSet keeps first-seen order and ignores duplicates, so addAll returns false
		// once the post filters are all present, and that is what ends the loop.
		LinkedHashSet<FilterItem> effectiveFilters = new LinkedHashSet<FilterItem>(getFilters());
		try {
			/*
			 * Keep going until the filter list isn't extended.
			 */
			boolean done = false;
			// The loop reaches a fixed point. Each pass recomputes the data sources with the
			// enlarged filter set, and it stops once a pass adds nothing new or the filter-set
			// generation cannot handle the sources.
			while (!done) {
				List<DataSource> dataSources = getEffectiveDataSources(effectiveObjectCache, effectiveFilters);
				if (FilterSetQueryGeneration.canHandle(this, dataSources)) {
					FilterSetQueryGeneration filteredGen = new FilterSetQueryGeneration();
					filteredGen.setDataSelection(this);
					filteredGen.setEffectiveDataSources(dataSources);
					List<FilterItem> postFilters = filteredGen.getPostFilters();
					boolean newFiltersFound = effectiveFilters.addAll(postFilters);
					// no new filters means there is nothing more to add
					done = !newFiltersFound;
					if (!newFiltersFound) {
						done = true;
					}
				} else {
					done = true;
				}
			}
		} 
		catch (IQueryServicesException e) 
		{
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(e.getLocalizedMessage(), e);
			}
		}
		return new ArrayList<FilterItem>(effectiveFilters);
	}
	
	private static final Class<?>[] VALID_TYPES_FILTER_IMPLS = new Class[]{FilterItemImpl.class, CompoundFilterImpl.class};
	
    /**
     * Both the type check and the action check run before any listener is moved, so a rejected
     * call keeps the old filters and their listeners.
     */
    public void setFilters(List inputFilters) throws MetadataException {
        inputFilters = ListUtils.newList(inputFilters);
        boolean OK = IQModelImplUtilities.objectsAreOfTypes(inputFilters, VALID_TYPES_FILTER_IMPLS);
        if(!OK)
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplAllObjectsNotFilterObjects.txt"));

        // RULE: If the DataSelection does not support the FILTER_ITEM action, do not perform this filter operation
        if (!isActionSupported(BusinessQueryActionType.FILTER_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplFilterNotEnabled.txt"));
        }
        
        // Listeners are taken off the old filters and put on the new ones, so only current filters
        // notify this selection.
        for (FilterItem item: filters){
        	item.removeListener(this);
        }
		filters = inputFilters;
        for (FilterItem item: filters){
        	item.addListener(this);
        }
        fireChangeEvent("The list of filters has changed");
    }

    
    public List<DataItem> getSortOrderPrecedence() {
        return ListUtils.newList(sortOrderPrecedence);
    }

    private static final Class<?>[] VALID_TYPES_DATA_ITEM_IMPLS = new Class[]{DataItemImpl.class, DataItemReferenceImpl.class};
    
    /**
     * Sets the sort order precedence. Throws if the list holds objects that are not DataItems, or if
     * the sort order precedence action is not supported by the DataSelection.
     */
    public void setSortOrderPrecedence(List inputPrecedence) throws MetadataException {
		inputPrecedence = ListUtils.newList(inputPrecedence);
        // RULES: Exception is thrown if the list contains objects that are not DataItems.
        boolean OK = IQModelImplUtilities.objectsAreOfTypes(inputPrecedence, VALID_TYPES_DATA_ITEM_IMPLS);
        if(!OK)
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplAllObjectsNotDataItem.txt"));
        if (!isActionSupported(BusinessQueryActionType.SORT_ORDER_PRECEDENCE)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortOrderPrecedenceNotSupported.txt"));
        }
        
        sortOrderPrecedence = inputPrecedence;
        fireChangeEvent("The sort order list has changed");
    }

	/**
	 * Sort items are the effective sort order, not the stored precedence list.
	 */
	public List<DataItem> getSortItems()
	{
		return getEffectiveSortOrderPrecedence();
	}

	/**
	 * Starts from the stored precedence and hands it to the overload for resolution.
	 */
	public List<DataItem> getEffectiveSortOrderPrecedence() {
		return getEffectiveSortOrderPrecedence(getSortOrderPrecedence());
	}

}
