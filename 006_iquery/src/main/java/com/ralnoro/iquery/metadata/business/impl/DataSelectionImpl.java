package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.LocalizableString;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A data selection is its own business model and can sit in a family of look-through child
 * selections that reference its data items.
 *
 * Holds per-axis sort criteria, sort directions, totaling types and total labels, plus total
 * location, total mode and boolean query properties. Throughout, a null Role is handled exactly
 * like Role.COLUMN.
 *
 * A data selection built from selected items, each pairing a data item with a role. Validity is a
 * list of reasons, and an empty list means valid. Validation can share an EffectiveObjectsCache so
 * the effective objects are worked out once per pass.
 *
 * Data selection model holding selected items, sort order, filters, OLAP sort criteria, row and
 * column steps, totals, groups, disabled actions and prompts. It is written in the V2 form by
 * writeDefinition, read back by consumeAttributes and consumeRelatedObjects, and read from V1 XML
 * by readDefinitionV1.
 *
 * A data selection made of selected items, filters, query properties and prompts. Its effective
 * data sources, join path and cascade rules are computed through an EffectiveObjectsCache; each
 * public no-argument form creates its own cache and clears it when done.
 */
@SuppressWarnings("rawtypes")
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

    /**
     * holds the collection of {@link SelectedItem} managed by the business query.
     */
    /**
     * Iteration order of this list is the order in which per-item reasons are added during
     * validation.
     */
    //------------------------------------------------
    // Data item private members
    //------------------------------------------------
  /********************************************************************
   *  In-memory formulation
   *******************************************************************/
    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    /**
     * cached collection of {@link SelectedItem} by Role.
     */
	/**
	 * Each value is an Object[] whose element at index 1 holds the List<DataItem> for that role,
	 * as read by getResultItems; it must be rebuilt whenever a selected item's role changes.
	 */
    /**
     * Maps a Role to a two-element array: [0] holds the selected items in that role and [1] holds
     * their data items at the same indexes. rebuildCachedItems derives this map and
     * cachedResultItems from selectedItems.
     */
    private Map cachedSelectedItemsByRole = new HashMap<>();
    /**
     * cached collection of result items
     */
    private List cachedResultItems = ListUtils.newCOWList();
    private List<DataItem> sortOrderPrecedence = new ArrayList<DataItem>();
    private List<FilterItem> filters = new ArrayList<FilterItem>();
    //------------------------------------------------
    // Allowable Actions private members
    //------------------------------------------------
    private final List<BusinessQueryActionType> _disabledActions = new ArrayList<BusinessQueryActionType>(0);
  /**
   * Stays empty until initializeValidActions finds a relational or OLAP input structure.
   */
    private List<BusinessQueryActionType> _validActions = new ArrayList<BusinessQueryActionType>();
//	--------------------------------------------------------------------------------
//	Local Data Members
//	--------------------------------------------------------------------------------
    private QueryProperties queryProperties = new QueryProperties();
    /**
     * holds a string to be applied to data items that do not return data.
     */
    private String emptyDataFormat = "";
    //------------------------------------------------
    // Step private members
    //------------------------------------------------
    private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();
    private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();
	//	The dataitems that were used for sorting along each axis
    private java.util.List sortRowCriteria = new ArrayList<DataItem>();
    private java.util.List sortColumnCriteria = new ArrayList<DataItem>();
	//  The direction of the sort on each axis
    private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;
    private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
	/**
	 * Defaults are bottom/right placement and VISUAL_VALUES mode. The null reset in
	 * setTotalLocation uses the same default placement.
	 */
    private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;
    private List<BusinessGroup> _groups = new ArrayList<BusinessGroup>();
	// The label to use on "grand" and "sub" total dimensions to identify the value
    private String grandTotalRowLabel;
	/**
	 * A null label means the default message text is used when the label is read.
	 */
    private String grandTotalColumnLabel;
    private String subTotalRowLabel;
    private String subTotalColumnLabel;
	//	The type of total on each axis
    private TotalingType totalRowType = TotalingType.TOTAL_NONE;
    private TotalingType totalColumnType = TotalingType.TOTAL_NONE;
	 //  Indicates whether axis values (dimensions values) are to be coalesced.
    /**
     * Private and never reassigned in this class, so isAxisValuesCoalesced always reports true.
     */
    private boolean coalescedIndicator = true;
    //------------------------------------------------
    // Prompt private members
    //------------------------------------------------
    protected QueryPrompts _queryPrompts;
    private Map strategyProperties = new HashMap();
    /**
     * Default logger initialization.
     */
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
		int insertIndex = 0;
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
		    // Each insert goes to the next index, so the parent's selected items land in the new
		    // child in the same order, ahead of any the child already had; parent items A, B, C end
		    // up as A, B, C.
		    newChild.insertSelectedItemAt(newSelectedItem, insertIndex++);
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

	/**
	 * This method maps the virtual sort order onto the nearest equivalent result item
	 * If a result item is not found to map on to the virtual item then the virtual item is ignored
	 * Any remaining result items that have a sort direction are appended to the effective sort order
	 *
	 * @param virtualSortOrder the virtual sort order from the original query
	 * @return the sort order for the effective query
	 */
	protected List<DataItem> getEffectiveSortOrderPrecedence( List<? extends DataItem> virtualSortOrder ){

		if (_logger.isDebugEnabled()){
			_logger.debug("<< DataSelectionImpl.getEffectiveSortOrderPrecedence()");
			_logger.debug("Virtual sort order found: " + IQModelImplUtilities.toString(virtualSortOrder));
		}

		//The first step is to build a map of the nearest equivalent result item to each sort item in the virtual query
		HashMap<DataItem,SelectedItem> virtualDataItemToSelectedItemMap = new HashMap();
		// The same selected-item list is walked twice, so the order of appended items below
		// follows selected-item order. Example: virtual order [A, B], selected [X→B, Y, Z→A], all
		// sorted. The result is [Z, X, Y].
		List<SelectedItem> selectedItemsList = getSelectedItems();
		for (SelectedItem selectedItem:selectedItemsList){
			DataItem resultItem = selectedItem.getItem();
			DataItemActionType sortDirection = null;
			try {
				// An unresolved item counts as having no sort direction, so it is neither matched
				// nor appended.
				sortDirection = resultItem.getSortDirection();
			} catch (MetadataUnresolvedException e) {
				//Ignore this - we'll treat the sort direction as null
			}
			//Only match items that have an actual sort direction
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)){
				//if this item does not equal any of the virtual items check the "type" of reference
				DataItem di = resultItem;
				boolean done = false;
				// Climb from a result item through DataItemReferenceImpl parents while each
				// reports isEquivalentToParent, stopping at a virtual sort item, a null base item,
				// a non-equivalent reference or any other item type. If result item Z refers
				// equivalently to virtual item A, Z stands in for A.
				while(!virtualSortOrder.contains(di) && !done){
					if (di instanceof DataItemReferenceImpl){
						DataItemReferenceImpl diri = (DataItemReferenceImpl) di;
						if (diri.isEquivalentToParent()){
							//Set di equal to the parent of this item and try again.
							di = diri.getBaseDataItem();
							if (di==null){
								//If this is null then we stop processing
								done = true;
							}
						}else{
							//If this is not an equivalnet parent then we stop processing
							done = true;
						}
					}else{
						//This must be some other kind of data item and so we'll stop processing
						done = true;
					}
				}
				//If we found a virtual item that matches this result item then add this mapping
				if (virtualSortOrder.contains(di)){
					// The map is keyed by virtual item, so when two sorted result items reach the
					// same virtual item, the later one in selected-item order replaces the
					// earlier. The earlier one is still picked up by the append pass below.
					virtualDataItemToSelectedItemMap.put(di, selectedItem);
				}
			}
		}

		ArrayList<DataItem> sortOnTheseItems = new ArrayList();

		//Step through the virtual sort order and add the result item that represents the virtual
		//item to the list of sort on these items. If no result item can be found ignore that virtual item
		for (DataItem vdi: virtualSortOrder){
			// Virtual items with no matching result item are dropped rather than failing, so the
			// result can be shorter than virtualSortOrder.
			SelectedItem mappedItem = virtualDataItemToSelectedItemMap.get(vdi);
			if (mappedItem!=null){
				sortOnTheseItems.add(mappedItem.getItem());
			}else{
				if (_logger.isDebugEnabled()){
					_logger.debug("Did not find an equivalent result item for : " + vdi.getIdentityString());
				}
			}
		}

		//In this step we will are picking up any result items that have sort directions but are not virtual items and appending them
		//to the list of items to sort on.
		for (SelectedItem si:selectedItemsList){
			// The same unresolved-means-unsorted rule as the first pass applies here. Both passes
			// must agree, or an item could be matched in one pass and skipped in the other.
			DataItem di = si.getItem();
			DataItemActionType sortDirection = null;
			try {
				sortDirection = di.getSortDirection();
			} catch (MetadataUnresolvedException e) {
				//Ignore this and treat the direction as null
			}

			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)){
				// This check keeps an item already placed by the virtual order from being added a
				// second time.
				if (!sortOnTheseItems.contains(di)){
					sortOnTheseItems.add(di);
				}
			}
		}
		
		if (_logger.isDebugEnabled()){
			_logger.debug("Actual sort order: " + Utils.toString(sortOnTheseItems));
		}

		return sortOnTheseItems;

	}

	/**
	 * Sets the sort criteria.
	 *
	 * @param criteria A {@link List} of {@link Object}s that identify the criteria by which
	 *                 to sort.
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @throws MetadataException if "this" does not support sorting
	 * @throws IllegalArgumentException if businessSortRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException {
		// The support check runs before the role is examined, so an unsupported query throws
		// MetadataException even for a valid role.
		if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaNotSupported.txt"));

		// A null criteria list clears that axis instead of failing.
		if (criteria == null) {
			criteria = new ArrayList();
		}

		if (businessSortRole == Role.COLUMN) {
			sortColumnCriteria = ListUtils.newList(criteria);
		} else if (businessSortRole == Role.ROW) {
			sortRowCriteria = ListUtils.newList(criteria);
		} else if (businessSortRole == null) {
			sortColumnCriteria = ListUtils.newList(criteria);
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("Olap sort criteria has changed");
	}

	/**
	 * Gets the sort criteria.
	 *
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @return A {@link List} of {@link Object} that identify the criteria by which
	 *         to sort, or an empty list if businessSortRole is NOT ROW, COLUMN or null.
	 */
	@Override
	public List<Object> getSortCriteria(Role businessSortRole) {
		if (businessSortRole == Role.COLUMN) {
			return ListUtils.newList(sortColumnCriteria);
		} else if (businessSortRole == Role.ROW) {
			return ListUtils.newList(sortRowCriteria);
		} else if (businessSortRole == null) {
			return ListUtils.newList(sortColumnCriteria);
		} else {
			// Unlike the setters, an unknown role here only logs and returns an empty list. It
			// does not throw.
			if (_logger.isEnabled(Level.ERROR)) {
			_logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
		}
			return new ArrayList();
		}
	}

	/**
	 * Gets the sort direction.
	 *
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @return The {@link BusinessQueryActionType} that indicates the direction of the sort,
	 *         or SORT_NONE if businessSortRole is NOT ROW, COLUMN or null.
	 */
	@Override
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {
		if (businessSortRole == Role.COLUMN) {
			return sortColumnDirection;
		} else if (businessSortRole == Role.ROW) {
			return sortRowDirection;
		} else if (businessSortRole == null) {
			return sortColumnDirection;
		} else {
			// Here too an unknown role only logs and returns SORT_NONE.
			if (_logger.isEnabled(Level.ERROR)) {
			     _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
		    }
			return BusinessQueryActionType.SORT_NONE;
		}
	}

	/**
	 * Sets the sort direction.
	 *
	 * @param sortDirection The direction of the sort.
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @throws MetadataException if "this" does not support the sort direction
	 * @throws IllegalArgumentException if businessSortRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
		// Support is checked against the requested direction itself, so a direction this query
		// does not allow is rejected before the role is validated.
		if (!isActionSupported(sortDirection))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));

		if (businessSortRole == Role.COLUMN) {
			sortColumnDirection = sortDirection;
		} else if (businessSortRole == Role.ROW) {
			sortRowDirection = sortDirection;
		} else if (businessSortRole == null) {
			sortColumnDirection = sortDirection;
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		// The change event fires only after a valid role has taken the new value. Failed calls
		// leave state unchanged and fire nothing.
		fireChangeEvent("Olap sort direction has changed");
	}

	/**
	 * Sets the totaling type.
	 *
	 * @param totalingType Type of total to produce
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @throws IllegalArgumentException if businessTotalRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        // The string is converted through TotalingType.fromValue and then follows the same checks
        // as setTotalingType.
        TotalingType totalingTypeEnum = TotalingType.fromValue(totalingType);
        this.setTotalingType(totalingTypeEnum, businessTotalRole);
    }
    
	/**
	 * Sets the totaling type.
	 *
	 * @param totalingType Type of total to produce
	 * @throws MetadataException if "this" does not support totals.
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 */
	@Override
	public void setTotalingType(TotalingType totalingType, Role businessTotalRole) throws MetadataException {
		
		// Totaling as a whole must be supported before either axis can be changed.
		if (!isActionSupported(BusinessQueryActionType.TOTAL))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));

		if (businessTotalRole == Role.COLUMN) {
			totalColumnType = totalingType;
		} else if (businessTotalRole == Role.ROW) {
			totalRowType = totalingType;
		} else if (businessTotalRole == null) {
			totalColumnType = totalingType;
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("The totaling of result items has changed");
	}

	/**
	 * Gets the totaling type.
	 *
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @return Type of total produced, or null if no totaling type is set.
	 */
	@Override
	public String getTotalType(Role businessTotalRole) {
		TotalingType totallingType = getTotalingType(businessTotalRole);
        // A null type is passed through as null. This can only come from a null having been stored
        // by setTotalingType.
        return totallingType == null ? null : totallingType.getTotalType();
    }
    
	/**
	 * Gets the totaling type.
	 *
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @return Type of total produced, or TotalingType:TOTAL_NONE if errors occur.
	 */
	@Override
	public TotalingType getTotalingType(Role businessTotalRole) {        
		if (businessTotalRole == Role.COLUMN) {
	        return totalColumnType;
        } else if (businessTotalRole == Role.ROW) {
	        return totalRowType;
        } else if (businessTotalRole == null) {
	        return totalColumnType;
        } else {
	        // An unknown role yields TOTAL_NONE without logging or throwing.
	        return TotalingType.TOTAL_NONE;
    }
    }

	/**
	 * Sets the totaling row label for a dimension.
	 *
	 * @param totalLabel The Label to be displayed for the dimension totals.
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @param typeOfTotal Type of total for the label
	 * @throws IllegalArgumentException if businessTotalRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {

	    if (businessTotalRole == Role.COLUMN) {
			// typeOfTotal must not be null, because equals is called on it. ALLTOTAL writes both
			// the grand and the sub label for the axis. GRANDTOTAL and AXISTOTAL share the grand
			// label.
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalColumnLabel = totalLabel;
			    subTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalColumnLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
		        throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else if (businessTotalRole == Role.ROW) {
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalRowLabel = totalLabel;
			    subTotalRowLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalRowLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalRowLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
			    throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else if (businessTotalRole == null) {
			// With no role, labels go to the column axis, matching how getTotalLabel reads them
			// back.
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalColumnLabel = totalLabel;
			    subTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalColumnLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
			    throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("The total label of result items has changed");
	}

	/**
	 * Sets the location for the totals from "this".
	 *
	 * @param totalLocation The {@link BusinessQueryTotalLocationType} that identifies the
	 *                      location for the totals from "this".
	 * @throws IllegalArgumentException if the total location is invalid
	 */
	@Override
	public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
		// Null resets the location to the same default the field starts with.
		if (totalLocation == null) {
			totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
		}
		if (totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)
		  ||totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)
		  ||totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)) {

    	// The change event fires only when the location actually differs from the stored one.
    	if (this.totalLocation != totalLocation) {
    	    this.totalLocation = totalLocation;
    	    fireChangeEvent("Placement of totals have changed.");
    	}
		} else {
		  MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingLocationError.txt");
		  _logger.error(msg);
		  throw new IQueryServicesIllegalArgumentException(msg);
		}
	}


	/**
	 * Sets the totaling mode to be used by the query.
	 *
	 * @param totalMode The {@link BusinessQueryTotalModeType} that identifies the
	 *                      value of the mode.
	 */
	@Override
	public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
		// No validation or null check is made here, and the change event fires even when the mode
		// is unchanged.
		this.totalMode = totalMode;
		fireChangeEvent("The totaling mode for query has changed");
	}

 	/**
   * Sets whether to coalesce the grouping dimension values for each axis.
   *
   * @param coalescedIndicator  <code>true</code> if grouping value are to be coalesced; Otherwise, <code>false</code>.
   */
  @Override
  public void setAxisValuesCoalesced(boolean coalescedIndicator) {
  	// No change event is fired for this setting.
  	this.coalescedIndicator  = coalescedIndicator;
  }

	/**
	 * Gets the location for the totals from "this".
	 *
	 * @return totalLocation The {@link BusinessQueryTotalLocationType} that identifies the
	 *                      location for the totals from "this".
	 */
	@Override
	public BusinessQueryTotalLocationType getTotalLocation() {
		return totalLocation;
	}

	/**
	 * Gets the totaling mode used by this query.
	 *
	 * @return totalMode The {@link BusinessQueryTotalModeType} value for the totaling
	 *                       mode for this query.
	 */
	@Override
	public BusinessQueryTotalModeType getTotalMode() {
		return totalMode;
	}
  /**
   * Gets the totaling label for a dimension.
   *
   * @param businessTotalRole The {@link Role} for this totaling function.
   * @param typeOfTotal Type of label desired
   * @return Label to be used, " " for an unknown type of total, or an empty string
   *         if businessTotalRole is NOT ROW, COLUMN or null.
   */
  @Override
  public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {

      // typeOfTotal must not be null. ALLTOTAL reads back only the grand label, so a sub label set
      // separately after an ALLTOTAL call is not visible through ALLTOTAL.
      if (businessTotalRole == Role.COLUMN) {
       if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalColumnLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
      }
            // An unknown total type returns a single space, which differs from the empty string
            // returned for an unknown role.
            return " ";
        }
    } else if (businessTotalRole == Role.ROW) {
       if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
      return getGrandTotalRowLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalRowLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalRowLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
      }
            return " ";
    }
    } else if (businessTotalRole == null) {
        if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalColumnLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
              _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
            }
            return " ";
            }
        } else {
            // An unknown role returns the empty string without logging.
            return "";
        }
    }

    private String getGrandTotalRowLabel() {
        // An unset label falls back to the shared message text. Storing an explicit label,
        // including an empty one, overrides it.
        return (grandTotalRowLabel != null) ? grandTotalRowLabel : IQModelImplUtilities.getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getGrandTotalColumnLabel() {
        return (grandTotalColumnLabel != null) ? grandTotalColumnLabel : IQModelImplUtilities.getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getSubTotalRowLabel() {
        return (subTotalRowLabel != null) ? subTotalRowLabel : IQModelImplUtilities.getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    private String getSubTotalColumnLabel() {
        return (subTotalColumnLabel != null) ? subTotalColumnLabel : IQModelImplUtilities.getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

  /**
   * This feature is not currently supported for this api; it always throws
   * {@link UnsupportedOperationException}.
   *
   * @param solveOrderPrecedence An ordered list of the dataItems that will determine the order
   *                    of solution.
   */
  @Override
  public void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) {
    String msg = IQModelImplUtilities.getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
    // This always throws UnsupportedOperationException, even for a null or empty list.
    throw new UnsupportedOperationException(msg);
  }

  /**
   * Gets the order in which dataItems are solved.
   *
   * @return An empty list.
   */
  @Override
  public List<DataItem> getSolveOrderPrecedence()
  {
    //Just return an empty list as this feature is not yet supported
    return Collections.emptyList();
  }

	/**
	 * Retrieves a query behavior property that is represented as a boolean value.
	 * If a value has not been explicitly set for the provided key
	 * this call will always return <i>false<i>.
	 * @param key the lookup name for the property
	 * @throws IQueryServicesIllegalArgumentException if the provided key is null
	 */
	@Override
	public boolean getQueryProperty(BusinessQueryProperty key)
	{
		// Unlike the setters, a null key is rejected here with
		// IQueryServicesIllegalArgumentException rather than treated as unknown.
		if ( key != null )
		{
			Boolean value = queryProperties.get( key );
			if ( value == null )
			{			
				// A property that was never set reads as false, so callers cannot tell "unset"
				// from "set to false".
				return false;
			}
			return value.booleanValue();
		}
		else
		{
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplkeyNull.txt");
			throw new IQueryServicesIllegalArgumentException(msg);
		}
	}
	
	QueryProperties getQueryProperties() {
		return queryProperties;
	}
		
	public Map<BusinessQueryProperty, Boolean> getProperties()
	{
		return queryProperties.getProperties();
	}

	
	/**
	 * Sets a query behavior property that is represented as a boolean value.
	 * @param key the name being set
	 * @param value the value being set for the property
	 * @throws MetadataException if this object does not support the property key
	 */
	@Override
	public void setQueryProperty( BusinessQueryProperty key, boolean value  ) throws MetadataException
	{	
		// The property check runs before anything is stored, so a rejected key or value leaves the
		// properties unchanged.
		setQueryPropertyCheck(key, value);
		
		// The event fires only when set reports a change, so writing the current value again stays
		// silent.
		if (queryProperties.set(key, value)) { // true if changed from before
			fireChangeEvent("A query property has changed");
		}
		
	}	

    /**
     * The method throws a MetadataException if a given BusinessQueryProperty is not
     * supported by this concrete type of DataSelection.
     *
     * @param key the query property being set
     * @param value the value of the query property being set
     *
     * @throws MetadataException
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException {
        // A null key raises an argument exception rather than a MetadataException. Keys not listed
        // below are accepted without any check.
        if (key == null) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplQueryPropertyNoNull.txt"));
        }
        if (key == BusinessQueryProperty.RETURN_DISTINCT_VALUES) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
            }
        } else if(key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
            }
        } else if (key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) {
   	        if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA)) {
              throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt"));
            }
        } else if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION)) {
               throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt"));
            }
        } else if (key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt"));
            }
        } else if (key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED) {
           if (!isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED)) {
              throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
           }
       }
    }

    /**
     * Returns the string that is output in place of data values that do not return information
     * from the data source.
     *
     * @return the string to use in place of no data.
     */
    public String getEmptyDataFormat() {
        return emptyDataFormat;
    }

    /**
     * Sets the string that is used in the output when a data value does not return information
     * from the data source.
     *
     * @param replacementString the string to use in place of no data
     *
     * @throws MetadataException if this query does not support formatting empty data.
     */
    public void setEmptyDataFormat(String replacementString) throws MetadataException {
        // Null is rejected before the support check, so it raises an argument exception even on
        // queries that do not support formatting empty data.
        if (replacementString == null) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplNullEmptyData.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }
        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");
    }

     /**
     * A list of events that would cause the query definition to be considered
     * as changed from the definition used when the query was submitted.
     */
    private static final List<String> EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE = Collections.unmodifiableList(Arrays.asList(new String[]{"The role of a result item has changed", "The list of result items has changed", "The list of filters has changed", "The sort order list has changed", "The totaling of result items has changed", "The total label of result items has changed", "Olap sort direction has changed", "Olap sort criteria has changed", "The solve order has changed", "The step list has changed", "A query property has changed", "The empty data format has changed", "An object referenced by the BusinessQuery has changed"}));




    /**
     * Returns a list of events that would cause the query definition to be considered
     * as changed from the definition used when the query was submitted.
     *
     * @return the list of events
     */
    protected List<String> getEventsThatCauseQueryDefinitionToChange() {
        // Subclasses may override this to change which events count as a definition change.
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
     * Fires the given event and, if that event changes the query definition,
     * also fires the event that the query's definition has changed.
     */
    @Override
    protected void fireChangeEvent(String eventID) {
        // The definition-change event fires after the original event and only when the ID is in
        // the list. The match is on the exact string, so event texts used elsewhere in this class
        // must stay identical to the list entries.
        super.fireChangeEvent(eventID);
        List<String> events = getEventsThatCauseQueryDefinitionToChange();
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    /**
     * Adds a result item into this query.
     * <P>
     *
     * @param dataItem the data item to add as a result item.
     * @param role the role to place the dataItem in (Role.ROW, Role.COLUMN, etc.)
     *
     * @throws MetadataException if an error occurs while adding a result item.
     *
     */
    public void addResultItem(@Nonnull DataItem dataItem, Role role) throws MetadataException {
        // A null data item is rejected before the support check, so it fails the same way whether
        // or not result items are enabled.
        Preconditions.ensureNonNull(dataItem, _logger);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItem);
        addDataItemToSelectedItems(dataItem, role);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
     * Adds a list of result items into this query.
     *
     * @param dataItems the data items to add as result items.
     * @param role The role to place the dataItem in (Role.ROW, Role.COLUMN, etc.)
     * <b>Note:</b> The role is not a role of a single result item, but the role of all
     *         result items.  If the role parameter differs from the role of all or some of the
     *         result items, all result items will be forced into the new role without notice.
     *
     * @throws MetadataException Thrown if an error occurs while processing the request or if
     *         an internal metadata error occurs.
     *
     */

     public void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException {
        Preconditions.ensureNonNull(dataItems, _logger);
        // Every element must be a non-null DataItem before any support check or change is made.
        Preconditions.ensureNonNullTypedElements(dataItems, DataItem.class, _logger);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // Items are added in list order, and a later repeat of a data item replaces the earlier
        // entry. The caches are rebuilt and the event is fired once, after all items are added.
        warnOfPotentialIllegalModelUsage(dataItems);
        Iterator i = dataItems.iterator();
        while (i.hasNext()) {
            DataItem dataItem = (DataItem) i.next();
            addDataItemToSelectedItems(dataItem, role);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
       }

    /**
     * Add the DataItem to the SelectedItems List.
     *
     * @param dataItem
     * @param role
     */
    private void addDataItemToSelectedItems(DataItem dataItem, Role role) {
        // A data item that is already selected is replaced in place, so it keeps its position but
        // takes the new role. A new data item goes to the end of the list.
        SelectedItem newItem = new SelectedItem(dataItem, role);
        // Registering as a listener lets changes made inside the selected item reach this query.
        newItem.addListener(this);
        int index = getIndexOfSelectedItemFor(dataItem);
        if (index != -1) {
            selectedItems.set(index, newItem);
        } else {
            selectedItems.add(newItem);
        }
    }

    /**
     * Checks the placement of a relative time measure.
     * Role Placement for time should always be higher than the measure.
     *
     * @return true if role order is valid, false otherwise
     */
    private boolean checkRelativeTimeMeasure() {
        boolean isTimePresent = false;
        boolean isValid = true;
        TimeExpressionMeasure timeExpressionMeasure = null;
        Role role = null;
        Role roleOfTimeMeasure = null;
        for (SelectedItem si : selectedItems) {
            DataItem dataItem = si.getItem();
            ExpressionInterface dataItemExpression = dataItem.getExpression();
            // The start value is anything but 0, so an item that is not a time hierarchy or
            // calculated time item is never counted as time. A calculated item of type 1 is folded
            // into 0 and is treated like a time dimension.
            int dimType = 3;
            try {
                // Check Dimension type only if dataItem is Valid
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure) dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    } else if (dataItemExpression instanceof Hierarchy) {
                        Dimension omaDimension = ((Hierarchy) dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if ((dataItemExpression instanceof ResourceAwareStringExpression)
                            && (!dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))) {
                        //Calculated dimension item
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem, dataItemExpression);
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }

                    // Set flag to true and set role of Time dimension.
                    if (dimType == 0) {
                        isTimePresent = true;
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt"),e);
                }
                // Any metadata failure stops the scan and reports the placement as invalid instead
                // of passing.
                isValid = false;
                break;
            }
        }

        // Without a relative time measure the placement is always valid. A time measure is invalid
        // with no time dimension selected, or when the measure is in an output role while the time
        // dimension is not.
        if (isValid && (roleOfTimeMeasure != null)) {
            if ((timeExpressionMeasure != null) && (!isTimePresent)) {
                isValid = false;
            } else if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                isValid = false;
            }
        }

        return isValid;
    }

    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        if (dataItem == null) {
            throw new  IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt"));
        }
        // Only negative indexes are rejected; 0 inserts at the front.
        if (index < 0) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplIndexValueZero.txt"));
        }
        if(!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        SelectedItem selectedItem = new SelectedItem(dataItem, role);
        insertSelectedItemAt(selectedItem, index);
    }

    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        if (item == null) {
            throw new  IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplIndexValueZero.txt"));
        }

        if(!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        DataItem dataItem = item.getItem();
        // Unlike addResultItem, which replaces an existing entry, inserting a data item that is
        // already selected throws and leaves the list unchanged. An index past the end appends:
        // with 3 items, index 7 adds at position 3.
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf == -1){
            int numOfItems = selectedItems.size();
            if (index <= numOfItems){
                selectedItems.add(index, item);
            } else {
               // if index > numOfItems, just add to the last
                selectedItems.add(item);
            }
            // add listener
            item.addListener(this);
            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
            return;
        }
        MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplDataItemExist.fmt.txt",dataItem.getIdentityString());
        throw new MetadataException(messageFormatter);
    }


    /**
     * Removes a result item from this query.
     *
     * @param dataItem the data item to remove.
     *
     * @throws MetadataException thrown if the data item cannot be removed or if a metadata access error occurs.
     */
    public void removeResultItem(@Nonnull DataItem dataItem) throws MetadataException {
        Preconditions.ensureNonNull(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        removeSelectedItem(dataItem);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Removes a list of result items from this query.
     *
     * @param dataItems The result items to remove from this <CODE>BusinessQuery</CODE> object.
     *
     * @throws MetadataException thrown if the data items cannot be removed or if a metadata access error occurs.
     *
     *
     */
    public void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException {
        dataItems = ListUtils.newList(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        Iterator i = dataItems.iterator();
        while (i.hasNext()) {
            DataItem di = (DataItem) i.next();
            removeSelectedItem(di);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Removes a result item from this query.
     *
     * @param item the selecteditem to remove.
     *
     * @throws MetadataException thrown if the special item cannot be removed or if a metadata access error occurs.
     */
    public void removeSelectedItem(@Nonnull SelectedItem item) throws MetadataException {
       Preconditions.ensureNonNull(item);
        // Removal is by the wrapped data item, so whichever selected item holds that data item is
        // removed, not necessarily this instance.
        removeSelectedItem(item.getItem());
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * This runs while the item is still selected, so the role lookup for its steps still finds it.
     * A data item that is not selected is skipped without error, yet callers still rebuild the
     * caches and fire the change event.
     */
    private void removeSelectedItem(DataItem dataItem) {
        // check relative resources in steps of the same role.
        checkDataItemToBeDeletedForSteps(dataItem);

        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf != -1) {
            SelectedItem item = selectedItems.get(indexOf);
            item.removeListener(this);
            selectedItems.remove(indexOf);
        }
    }

    /**
    *
    * Checks for dependencies in steps and removes the steps that refer to the data item
    *
    * @param dataItem  data item
    */

    private void checkDataItemToBeDeletedForSteps(DataItem dataItem) {
        Role role = null;
        List<StepInterface> steps = null;
        //Get the role of the dataitem
        try {
            role = getResultItemRole(dataItem);
            // Only items in the ROW or COLUMN roles can have dependent steps. For any other role,
            // or when the role lookup fails, no step is touched.
            if (role == Role.ROW || role == Role.COLUMN) {
                //get the steps in the same role
                steps = getSteps(role);
            }

        } catch(MetadataException ee) {
            steps = null;
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQModelImplUtilities.getMessage("DataSelectionImplResultItemCantRemove.txt"),ee);
            }
        }

        if (steps == null || steps.isEmpty()) {
            // nothing to do
            return;
        }
        // Steps are only pruned for unresolved or calculated data items. Other items are removed
        // without changing the steps.
        if (PersistenceUtilities.isUnresolved(dataItem, true) || dataItem.isCalculatedItem()) {
            //Check the steps for this dataitem
            try {
                String diId = dataItem.getID();
                ListIterator iStep = steps.listIterator();
                while (iStep.hasNext()) {
                    StepInterface step = (StepInterface)iStep.next();
                    List<DataItem> dataItemsInStep = step.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL);
                    Iterator dataI = dataItemsInStep.iterator();
                    while (dataI.hasNext()) {
                        DataItem stepdi = (DataItem) dataI.next();
                        String stepDiId = stepdi.getID();
                        // A step is dropped at its first reference to the item, and the break
                        // moves on to the next step. ListIterator.remove keeps the walk over the
                        // steps valid.
                        if (diId.equals(stepDiId)) {
                            iStep.remove();
                            break;
                        }
                    }
                }
                // Reset the steps on this datasection
                setSteps(steps, role);
            } catch(MetadataException ee) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(IQModelImplUtilities.getMessage("DataSelectionImplResultItemCantRemove.txt"),ee);
                }
            }
        }
    }

    /**
     * Sets the list of result items for this query.
     *
     * <p>If you wish to set a single result item then pass
     * a List with one element.
     *
     * @param dataItems the list of DataItem objects that represent
     * the intended result.
     *
     * @exception MetadataException thrown if the result item list cannot
     * be successfully generated and assigned to the BusinessQuery.
     *
     */

    public void setResultItems(List<? extends DataItem> dataItems) throws MetadataException {
        dataItems = ListUtils.newList(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        Iterator i = selectedItems.iterator();
        while (i.hasNext()) {
            // remove the listener
            SelectedItem item = (SelectedItem) i.next();
            // Listeners are detached before clearing, so discarded items stop notifying this
            // query.
            item.removeListener(this);
        }
        selectedItems.clear();
        SelectedItem selectedItem;
        Iterator j = dataItems.iterator();
        while (j.hasNext()) {
            DataItem dataItem = (DataItem) j.next();
            // Each data item is wrapped without a role, and repeated data items are not checked
            // here, unlike setSelectedItems.
            selectedItem = new SelectedItem(dataItem);
            selectedItem.addListener(this);
            selectedItems.add(selectedItem);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Set the list of selected items for this query.
     * <p> If you wish to set a single special item, then pass
     * a List with one element.
     *
     * @param newSelectedItems the list of SelectedItem object that represent
     * the intended result.
     *
     * @exception MetadataException thrown if the special item list cannot
     * be successfully generated and assigned to the BusinessQuery.
     *
     * <p>If the newSelectedItems passed in refer to the same data item more then once,
     * MetadataException will be thrown and the input list will be thrown away.
     *
     */
    public void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException {
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        //check for duplication
        if (newSelectedItems != null) {
            LinkedHashSet<DataItem> dataItemSet = new LinkedHashSet<>();
            for (SelectedItem selectedItem : newSelectedItems) {
                DataItem di = selectedItem.getItem();
                // The whole new list is checked for repeated data items before anything is
                // changed, so a rejected list leaves the current selection and its listeners
                // untouched. Duplicates are found through the data items' equals, and a null list
                // passes this check and simply clears the selection.
                if (dataItemSet.add(di) == false) {
                    MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt", di);
                    throw new MetadataException(messageFormatter);
                }
            }
        }

        // remove listeners from old items
        for (SelectedItem item : selectedItems) {
            // remove the listener
            item.removeListener(this);
        }
        selectedItems.clear();

        if (newSelectedItems != null) {
            for (SelectedItem selectedItem : newSelectedItems) {
                selectedItem.addListener(this);
                selectedItems.add(selectedItem);
            }
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Returns a List of selected items for this
     * DataSelection.
     *
     * @return 'List' of objects that implement the 'SelectedItem' interface that comprise this
     *          <code>DataSelection</code>
     *
     */
    public List<SelectedItem> getSelectedItems() {
        // The list is a new ArrayList, so callers can reorder or trim it without changing the
        // query. The SelectedItem objects themselves are shared.
        return new ArrayList<>(this.selectedItems);
    }

    /**
     * Returns a List of selected items that have the role passed in.
     *
     * @param withThisRole
     * @return 'List' of objects that implement the 'SelectedItem' interface that comprise this
     *         <code>DataSelection</code> with a role the matches withThisRole
     *
     * @throws MetadataException if an error occurs while retrieving the information
     */

    public List<SelectedItem> getSelectedItems(Role withThisRole) throws MetadataException {
        List<SelectedItem> results;
        // Each cache entry is an array whose first element holds the list for that role. A role
        // with no entry yields a new empty list, never null.
        Object[] selectedItemsWithRole = (Object[])cachedSelectedItemsByRole.get(withThisRole);

        if (null != selectedItemsWithRole)
        {
            results = ListUtils.<SelectedItem>newCOWList((List<SelectedItem>)selectedItemsWithRole[0]);
        }
        else
        {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * Returns the list of <CODE>DataItem</CODE> objects that comprise this
     * <CODE>BusinessQuery</CODE>'s result.
     *
     * @return java.util.List list of <CODE>DataItem</CODE> objects that are contained in this <CODE>BusinessQuery</CODE>.
     *
     */
    public List<DataItem> getResultItems() {
        return ListUtils.newCOWList(cachedResultItems);
    }

    public List<DataItem> getEffectiveResultItems(){
        // Caching EffectiveBusinessModels needs at least
        // an EffectiveObjectsCache at its root
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        // A new cache is used for each call and cleared in finally, even when the lookup throws.
        // The result is copied into a new ArrayList first, so clearing the cache cannot alter the
        // list handed back.
        try {
            List<DataItem> effectiveDataSources = effectiveObjectCache.getEffectiveResultItems(this);
            return new ArrayList<>(effectiveDataSources);

        }finally{
            effectiveObjectCache.clear();
        }
    }

    /**
     * With no parent query, or with EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS set, only this
     * query's own result items are returned. Parent items are fetched through the shared cache, so
     * a chain of parents is resolved once per cache.
     */
    public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectCache){
        BusinessQuery parentQuery = getParentQuery();
        boolean ignoreParentEffectiveItems = getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
        List<DataItem> returnValue;
        if (parentQuery != null && !ignoreParentEffectiveItems) {
            List<DataItem> resultItems = getResultItems();
            returnValue = ListUtils.newList(resultItems);
            List<DataItem> parentResultItems = effectiveObjectCache.getEffectiveResultItems(parentQuery);
            // Parent items are appended after this query's own result items, keeping the parent's
            // order. An item is skipped if it is already present by equals, or if one of this
            // query's items is a DataItemReference whose base is that same instance. With own [A,
            // R(base P1)] and parent [A, P1, P2] the result is [A, R, P2].
            for (DataItem item : parentResultItems) {
                if (!returnValue.contains(item)) {
                    boolean found = false;
                    for (DataItem resultItem : resultItems) {
                        if (resultItem instanceof DataItemReference) {
                            if (((DataItemReference) resultItem).getBaseDataItem() == item) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        returnValue.add(item);
                    }
                }
            }
        } else {
            returnValue = getResultItems();
        }
        return returnValue;
     }

     /**
      * Relevant rules are the effective rules of the requested type.
      */
     public <T extends BusinessRule> List<T> getRelevantRules(@Nonnull Class<T> type) {
        return getEffectiveRules(type);
     }

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> type)
	{
		List<T> returnList = new ArrayList<T>();
		BusinessModel businessModel = getBusinessModel();

		// For these three rule types only a single rule is returned: the last one defined on the
		// nearest model that defines any.
		if (Governing.class.isAssignableFrom(type) || DrillThroughToDetail.class.isAssignableFrom(type)
				|| RequiredDataSources.class.isAssignableFrom(type))
		{
			List<T> tmpList = businessModel.getObjects(false, type);

			// walk up the parent models until one of them defines a rule of this type
			BusinessModel parentModel = businessModel.getParentBusinessModel();
			// Starts with this query's own model and stops at the first model whose list is not
			// empty; if none has one, the returned list is empty.
			while(parentModel != null && tmpList.size() == 0)
			{
				businessModel = parentModel;
				tmpList = businessModel.getObjects(false, type);
				parentModel = businessModel.getParentBusinessModel();
			}

			int len = tmpList.size();
			if (len > 0)
			{
				// Takes the last entry; for example, a model defining three rules of the type
				// returns the third.
				returnList.add(tmpList.get(len-1));
			}
		}
		else
		{
			// All other rule types come straight from getObjects with the flag set to true.
			returnList = businessModel.getObjects(true, type);
		}

		return returnList;
	}

	@Override
	public Role getResultItemRole(DataItem dataItem) throws MetadataException
	{
		// A selected item yields its own role, an unselected effective result item yields HIDDEN,
		// and anything else yields null.
		Role returnValue = null;
		SelectedItem item = null;
		int indexOf = getIndexOfSelectedItemFor(dataItem);
		if (indexOf != -1)
			item = selectedItems.get(indexOf);
		if (item != null)
			returnValue = item.getRole();
		else if (getEffectiveResultItems().contains(dataItem))
			returnValue = Role.HIDDEN;
		return returnValue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException
	{
		if (dataItem == null)
		{
			throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt")); //$NON-NLS-1$
		}

		// Support for the action is checked before looking the item up, so an unsupported query
		// fails even for an unknown item.
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt")); //$NON-NLS-1$
		}

		SelectedItem selectedItem = null;

		int indexOf = getIndexOfSelectedItemFor(dataItem);
		if (indexOf != -1)
			selectedItem = selectedItems.get(indexOf);
		if (selectedItem != null)
		{
			selectedItem.setRole(role);
			// Without the rebuild, getResultItems would keep returning the item under its old
			// role.
			rebuildCachedItems();
		}
		else
		{
			// Only items already selected can take a role; this method never adds one.
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplDataItemNotResult.txt")); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DataItem> getResultItems(Role withThisRole)
	{
		List<DataItem> results = null;
		Object[] selectedItemsWithRole = (Object[]) cachedSelectedItemsByRole.get(withThisRole);
		if (selectedItemsWithRole != null)
			results = ListUtils.newCOWList((List<DataItem>) selectedItemsWithRole[1]);
		else
			results = new ArrayList<DataItem>();
		return results;
	}

	private int getIndexOfSelectedItemFor(DataItem dataItem)
	{
		int index = -1;

		int numOfItems = selectedItems.size();
		// Stops at the first selected item whose data item equals the argument; -1 means none.
		// Every selected item must hold a non-null data item.
		for (int lIndex = 0; lIndex < numOfItems && index == -1; lIndex++)
		{
			SelectedItem item = selectedItems.get(lIndex);
			DataItem selectedDataItem = item.getItem();
			if (selectedDataItem.equals(dataItem))
				index = lIndex;
		}
		return index;
	}


	/**
	 * Returns the query's structure of data.
	 *
	 * @return the query's structure of data
	 */
	@Override
	public StructureOfData getInputStructure()
	{
		return super.getStructure();
	}

	/**
	 * Checks the filters of this query.
	 * <p>
	 * Filters that contain fractions of totals are reported. For OLAP data, the reasons why a filter's
	 * data items are unusable are reported, and a selected data item may have only one member or time filter.
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsFilterAssignmentsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{
		for (FilterItem filter : filters)
		{
			List<FractionOfTotalExpression> exprs = filter.getResources(FractionOfTotalExpression.class, BusinessModel.SEARCH_THRU_ALL);
			for (FractionOfTotalExpression fote : exprs)
			{
				String filterText = filter.getIdentityString();
				// These texts are fallbacks for when the readable text cannot be built;
				// concatenation gives "null" instead of throwing for a null expression.
				String filterExpressionText = "" + filter.getExpression(); //$NON-NLS-1$
				String offendingFoTText = "" + fote; //$NON-NLS-1$
				try {
					filterExpressionText = StringExpressionUtil.getInstance().getReadableText(filter.getExpression());
				} catch (MetadataException e) {
					_logger.warn("MetadataException encountered getting StringExpression for FOT."); //$NON-NLS-1$
				}
				// One reason per fraction of total, so a filter holding two of them reports twice.
				Reason reason = new Reason(filter, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 112, "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt", filterText, filterExpressionText, offendingFoTText); //$NON-NLS-1$
				reasons.add(reason);
			}
		}

		if (inputStructure.isOLAP())
		{
			IdentityList filterBySelectedItem = new IdentityList();
			for (FilterItem filter : filters)
			{
				boolean foundMatchingDataItem = false;
				List<DataItem> filterDataItems = filter.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
				for (DataItem filterDataItem : filterDataItems)
				{
					List<Reason> dataItemReasons = filterDataItem.getReasonsUnusable();
					if (!dataItemReasons.isEmpty())
					{
						// An unusable data item contributes its own reasons and is not checked
						// further.
						reasons.addAll(dataItemReasons);
						continue;
					}

					// compare the base data items, not the references to them
					while (filterDataItem instanceof DataItemReference)
					{
						filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
					}

					List<SelectedItem> sItems = getSelectedItems();
					Iterator<SelectedItem> resultIterator = sItems.iterator();
					while (resultIterator.hasNext() && !foundMatchingDataItem)
					{
						SelectedItem resultItem = resultIterator.next();
						DataItem resultDataItem = resultItem.getItem();
						while (resultDataItem instanceof DataItemReference)
						{
							resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
						}
						// Base items are matched by reference after all reference layers are
						// removed on both sides.
						if (resultDataItem == filterDataItem)
						{
							foundMatchingDataItem = true;
						}
					}

					if (!foundMatchingDataItem)
					{
						continue;
					}

					// Only one member or time filter per selected data item
					ExpressionInterface filterExpression = filter.getExpression();
					// Business group member filters are not counted, so they may sit next to
					// another member or time filter on the same item.
					if ((filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
							|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression
							|| filterExpression instanceof TimeFilterNParallelPeriodsExpression
							|| filterExpression instanceof TimeFilterNPeriodsExpression
							|| filterExpression instanceof TimeRangeFilterExpression)
					{
						// The first qualifying filter on a base item is recorded, and each later
						// one adds its own reason. For example, three time filters on one item
						// give two reasons.
						if (!filterBySelectedItem.contains(filterDataItem))
						{
							filterBySelectedItem.add(filterDataItem);
						}
						else
						{
							Reason reason = new Reason(filterDataItem, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 232, "DataSelectionImplOneFilterPerDataItem.fmt.txt", filterDataItem.getLabel()); //$NON-NLS-1$
							reasons.add(reason);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks the datasource-specific requirements on item role assignments.
	 * <p>
	 * <b>Relational</b>
	 * <ul>
	 *   <li>Only the COLUMN, ROW, BACKGROUND and HIDDEN roles are supported.</li>
	 *   <li>Measures assigned to an active role other than HIDDEN must all be assigned to the same role.</li>
	 *   <li>If a ROW role is present, there <b>MUST</b> be a COLUMN role and a measure assigned to an output result role.</li>
	 * </ul>
	 * <b>OLAP</b>
	 * <ul>
	 *   <li>The PAGE role is not supported.</li>
	 *   <li>Only one item of a dimension other than the measure dimension can be used.</li>
	 *   <li>Measures must all be assigned to the same role, and only one of them can be in the BACKGROUND role.</li>
	 *   <li>There <b>MUST</b> be a COLUMN role if a ROW role is present.</li>
	 * </ul>
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsRoleAssignmentsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{

		List<SelectedItem> selectedItemsList = getSelectedItems();
		Iterator<SelectedItem> iterator = selectedItemsList.iterator();
		if (inputStructure.isRelational())
		{
			Role commonMeasureRole = null;
			int rowCount = 0;
			int columnCount = 0;

			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				Role role = selectedItem.getRole();
				DataItem dataItem = selectedItem.getItem();

				boolean isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
				// Only aggregate-usage items with a non-null, active role take part in the common
				// measure role check.
				boolean testForMeasureRoleDiff = (isMeasure && (role != null) && (Role.isInactiveRole(this, role) == false));

				// Check that the role is supported
				if ((role != null) && (role != Role.COLUMN) && (role != Role.ROW) && (role != Role.BACKGROUND) && (role != Role.HIDDEN))
				{
					Reason reason = new Reason(selectedItem.getItem(), Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, 10, "BusinessQueryImplRoleError.txt"); //$NON-NLS-1$
					reasons.add(reason);
				}
				// All measures must share one role
				else if (testForMeasureRoleDiff && (role != null))
				{
					// A HIDDEN or unset common role is replaced by the next active measure role.
					// For example, measures HIDDEN, COLUMN, ROW set the common role to HIDDEN,
					// then COLUMN, and then report ROW.
					if ((commonMeasureRole == Role.HIDDEN) || (commonMeasureRole == null))
					{
						commonMeasureRole = role;
					}
					else if ((role != Role.HIDDEN) && (role != commonMeasureRole))
					{
						Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_1,
								"BusinessQueryImplRoleToRoleError.txt", (Object[])null); //$NON-NLS-1$
						reasons.add(reason);
					}
				}

				// Make sure there is a column role if there is a row role
				if (role == Role.COLUMN)
				{
					columnCount++;
				}
				else if (role == Role.ROW)
				{
					rowCount++;
				}
			}

			// An item with neither role set and no measure produces no reason.
			if (rowCount > 0)
			{
				if (columnCount == 0) // are we missing a column?
				{
					Reason reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_6, "BusinessQueryImplRoleOrderError.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}

				// With a ROW role, the shared measure role must also be an output result role, not
				// just present.
				if ((commonMeasureRole == null) || (Role.isOutputResultRole(this, commonMeasureRole) == false)) // are we missing a measure?
				{
					Reason reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, 204, "DataSelectionImpl.NoROLAPMeasure.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}
			}
		}
		else if (inputStructure.isOLAP())
		{
			DataItem dataItem = null;
			Role role = null;
			String dimensionName = null;
			boolean inMeasureDimension = false;
			Map<String, Role> dimensionMap = new HashMap<String, Role>();
			Map<String, DataItemsReasonsHolder> dataItemDimMap = new HashMap<String, DataItemsReasonsHolder>();
			try
			{
				// If building the map fails, the warning is logged and the empty map created above
				// is used instead.
				dataItemDimMap = getDataItemDimMap(selectedItemsList);
			}
			catch (final MetadataException e1)
			{
				if (_logger.isEnabled(Level.WARN))
				{
					_logger.warn(e1.getLocalizedMessage(), e1);
				}
			}

			int columnCount = 0;
			int rowCount = 0;
			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				dataItem = selectedItem.getItem();
				role = selectedItem.getRole();


				if (role == Role.COLUMN)
				{
					columnCount++;
				}
				else if (role == Role.ROW)
				{
					rowCount++;
				}
				else if (role == Role.PAGE)
				{
					// The PAGE role is not supported here
					Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, 97, "BusinessQueryImplPageRoleError.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}

				try
				{
					dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
					inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);

					// Check that the items assigned to each dimension are on the correct axis.
					// If items in the same dimension are on different axis, report an error
					if (dimensionMap.containsKey(dimensionName))
					{
						// In a non-measure dimension any second item is an error, whatever its
						// role. The continue also skips the map update below, so the dimension
						// keeps the first item's role.
						if (!inMeasureDimension)
						{
							// Each sub-reason is raised at most once per dimension. For example,
							// three items of one dimension give a single reason 12 whose text
							// lists all three labels.
							boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_2, dataItemDimMap);

							if(!isReasonCreated)
							{
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_2, "BusinessQueryImplRoleMeasureError.fmt.txt", itemLabels); //$NON-NLS-1$
								reasons.add(reason);
								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							continue;	// next iteration
						}

						Role existingRole = dimensionMap.get(dimensionName);
						// Only 1 measure per query can be in the Background
						if ((existingRole == Role.BACKGROUND) || (role == Role.BACKGROUND))
						{
							if ((role != Role.HIDDEN) )
							{
								boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_4, dataItemDimMap);
								if(!isReasonCreated)
								{
									String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
									Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_4, "BusinessQueryImplRoleOneMeasureError.fmt.txt", itemLabels); //$NON-NLS-1$
									reasons.add(reason);
									addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
								}
							}
						}
						// A measure cannot be on 2 different roles if both are not Hidden.
						if (((role != null) || (existingRole != null)) && (role != Role.HIDDEN) && (role != existingRole))
						{
								boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, Reason.SUBREASON_OLAP_ROLE_RULE_1, dataItemDimMap);
								if(!isReasonCreated)
								{
									String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
									Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_1, "BusinessQueryImplRoleToRoleError.fmt.txt", itemLabels); //$NON-NLS-1$
									reasons.add(reason);
									addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
								}
						}
						// Fills in a role for a dimension whose first item had none.
						if ((role != null) && (existingRole == null))
							dimensionMap.put(dimensionName, role);
					}
				}
				catch (MetadataException e)
				{
					// A lookup failure becomes a reason with sub-reason 0, and checking moves on
					// to the next item.
					Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, e);
					reasons.add(reason);
				}

				// Add the DataItem and Role to the map so that we can compare roles of items in the same dimension
				if (role != Role.HIDDEN)
				{
					dimensionMap.put(dimensionName, role);
				}
			}

			// Unlike the relational check, OLAP does not also require a measure in an output
			// result role.
			if ((rowCount > 0) && (columnCount == 0)) // are we missing a column?
			{
				Reason reason = new Reason(null, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_OLAP_ROLE_RULE_6, "BusinessQueryImplRoleOrderError.txt", (Object[])null); //$NON-NLS-1$
				reasons.add(reason);
			}
		}
	}

	/**
	 * Joins the labels of every item in the dimension, not only the offending one. For example,
	 * items A, B and C give "A, B, C".
	 */
	private String getDataItemLabels(String dimensionName, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		StringBuffer sb = new StringBuffer();
		Iterator<DataItem> iter;
		DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
		List<DataItem> dataItems = drh.getDataItems();
		for(iter=dataItems.iterator(); iter.hasNext();)
		{
			DataItem item = iter.next();

			sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private void addReasonToMap(Reason reason, DataItem dataItem, String dimensionName, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		//also need to update the Reason in the DataItemsReasonsHolder object
		DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
		List<Reason> reasonList = drh.getReasons();
		reasonList.add(reason);
	}

	/**
	 * True only when this item is recorded under the dimension and a reason with the same
	 * sub-reason already exists there.
	 */
	private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		boolean isReasonCreated = false;
		Iterator<Reason> iter;
		if (dataItemDimMap.containsKey(dimensionName))
		{
			//verify that the same subReason hasn't been created for another DataItem in the same dimension

			DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
			List<DataItem> dataItems = drh.getDataItems();
			List<Reason> reasons = drh.getReasons();
			if (dataItems.contains(dataItem))
			{
				for(iter = reasons.iterator(); iter.hasNext();)
				{
					Reason reason = iter.next();
					if (subReason == reason.getSubReason())
					{
						isReasonCreated = true;
						break;
					}
				}
			}
		}
		return isReasonCreated;
	}

	//key is the name of the dimension
	//value is a list of DataItems in the same dimension
	private Map<String, DataItemsReasonsHolder> getDataItemDimMap(List<? extends SelectedItem> selectedItemsList) throws MetadataException
	{
		// Groups selected items by dimension name in selection order; the dimension name is taken
		// from each item's own business model.
		Map<String, DataItemsReasonsHolder> dataItemDimMap = new HashMap<String, DataItemsReasonsHolder>();
		for (SelectedItem selectedItem : selectedItemsList)
		{
			DataItem dataItem = selectedItem.getItem();
			String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
			if (dataItemDimMap.containsKey(dimName))
			{
				DataItemsReasonsHolder drh = dataItemDimMap.get(dimName);
				List<DataItem> dataItems = drh.getDataItems();
				dataItems.add(dataItem);
			}
			else
			{
				// this is the first item for the dimension
				DataItemsReasonsHolder drh = new DataItemsReasonsHolder(); // returns an empty set of lists
				List<DataItem> dataItems = drh.getDataItems();
				dataItems.add(dataItem);
				dataItemDimMap.put(dimName, drh);
			}
		}
		return dataItemDimMap;
	}

	/**
	 * Per dimension, holds the selected data items and the reasons already raised for it, so each
	 * sub-reason is reported only once per dimension.
	 */
	private static class DataItemsReasonsHolder
	{
		ArrayList<DataItem> _dataItems = new ArrayList<DataItem>();
		List<Reason> _reasons = new ArrayList<Reason>();

		public DataItemsReasonsHolder()
		{
		}

		private List<DataItem> getDataItems()
		{
			return _dataItems;
		}

		private List<Reason> getReasons()
		{
			return _reasons;
		}
	}

	/**
	 * Checks the fractions of totals used by the selected items of a relational query.
	 * <p>
	 * If a ROW role is present, a fraction of total of a data item requires that data item to be a
	 * result item with a role assigned. Otherwise only fractions of grand totals are allowed.
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsFractionOfTotalsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{
		List<DataItem> resultItemsList = getResultItems();
		List<SelectedItem> selectedItemsList = getSelectedItems();
		Iterator<SelectedItem> iterator = selectedItemsList.iterator();
		if (inputStructure.isRelational())
		{
			boolean isRolap = false;
			Map<SelectedItem, List<FractionOfTotalExpression>> fractionOfTotalItems = null;

			// collect the fraction of total items, and see if we have a rolap here
			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				Role role = selectedItem.getRole();
				// The ROW role is detected across all selected items before any denominator is
				// checked, which is why collecting and checking are two passes; a ROW item after a
				// fraction of total still changes the rules for it.
				if ((role == Role.ROW) && (! isRolap))
				{
					isRolap = true;
				}

				// Items in the BACKGROUND role or in inactive roles are not checked for fractions
				// of totals.
				if (! (role == Role.BACKGROUND || Role.isInactiveRole(this, role)))
				{
					DataItem dataItem = selectedItem.getItem();
					List<FractionOfTotalExpression> foteList = getFractionOfTotalItems(dataItem);
					if (foteList != null)
					{
						if (fractionOfTotalItems == null)
						{
							// Created only when a fraction of total is found, so the second pass
							// is skipped entirely when none exist. Being a HashMap, reasons come
							// out in hash order, not selection order.
							fractionOfTotalItems  = new HashMap<SelectedItem, List<FractionOfTotalExpression>>();
						}
						fractionOfTotalItems.put(selectedItem, foteList);
					}
				}
			}

			// check the denominators of the collected fraction of total items
			if (fractionOfTotalItems != null)
			{
				for(Map.Entry<SelectedItem, List<FractionOfTotalExpression>> entry : fractionOfTotalItems.entrySet())
				{
					SelectedItem foteSelectedItem = entry.getKey();
					DataItem dataItem = foteSelectedItem.getItem();
					List<FractionOfTotalExpression> foteList = entry.getValue();

					String dataitemText = dataItem.getIdentityString();
					String expressionText = null;
					try {
						expressionText = StringExpressionUtil.getInstance().getReadableText(dataItem.getExpression());
					} catch (MetadataException e) {
						expressionText = "" + dataItem.getExpression(); //$NON-NLS-1$
					}

					for(Iterator<FractionOfTotalExpression> iter2 = foteList.iterator(); iter2.hasNext();)
					{
						FractionOfTotalExpression fote = iter2.next();
						DataItem denominator = fote.getDenominator();
						int denominatorType = fote.getDenominatorType();

						if (isRolap)
						{
							// the denominator data item must be a result item with a role assigned
							if (denominatorType == 0)
							{
								if (denominator != null)
								{
									// A denominator that is not a result item is reported with a
									// different first argument (8) from the no-role case (3).
									if (resultItemsList.contains(denominator))
									{
										Role denRole = getSelectedItemRole(selectedItems, denominator);
										if (denRole == null)
										{
											String offendingFoTText = denominator.getIdentityString();
											Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, 111, "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt",  dataitemText, expressionText, offendingFoTText);  //$NON-NLS-1$
											reasons.add(reason);
										}
									}
									else
									{
										String offendingFoTText = denominator.getIdentityString();
										Reason reason = new Reason(dataItem, Reason.REASON_INVALID_MODELING, 111, "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt", dataitemText, expressionText, offendingFoTText); //$NON-NLS-1$
										reasons.add(reason);
									}
								}
							}
						}
						else
						{
							// Without a ROW role, every denominator type other than 1 is reported,
							// whatever the denominator item is.
							if (denominatorType != 1)
							{
								// without a ROW role only fractions of grand totals are allowed
								Reason reason = new Reason(dataItem, Reason.REASON_ROLE_ASSIGNMENT_NOT_VALID, 111, "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt", dataitemText, expressionText);  //$NON-NLS-1$
								reasons.add(reason);
							}
						}
					}
				}
			}
		}
	}

    /**
     * For a given result item, find the role assignment.
     * @return null if not found.
     */
    private Role getSelectedItemRole(List<SelectedItem> selectedItems, DataItem item)
    {
        Role result = null;

        for (SelectedItem selectedItem : selectedItems)
        {
            DataItem dataItem = selectedItem.getItem();
            // Items are matched by identity, not equals, and the first match wins. Null is
            // returned when no selected item holds this exact object.
            if (dataItem == item)
            {
                result = selectedItem.getRole();
                break;
            }
        }

        return result;
    }


    /**
     * Produces the list of fraction of total expressions used by the base item
     * of the given data item.
     */
    protected List<FractionOfTotalExpression> getFractionOfTotalItems(DataItem dataItem)
    {
        DataItem test = dataItem;
        // Follows the reference chain down to the non-reference base item, so fraction of total
        // resources come from the base item, not the reference.
        while (test instanceof DataItemReference)
            test = ((DataItemReference)test).getBaseDataItem();
        return test.getResources(FractionOfTotalExpression.class, BusinessModel.SEARCH_THRU_ALL);
    }


    @Override
    public boolean isValid()
    {
        // Runs a full validation with a fresh cache on every call.
        return getReasonsNotValid().size() == 0;
    }
    
    @Override
    public boolean isAxisValuesCoalesced()
    {
        return coalescedIndicator;
    }
    
    @Override
    public List<Reason> getReasonsNotValid()
    {
        // The cache lives only for this call and is cleared in the finally block, so cached
        // effective objects never outlive the validation, even if it throws.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try
        {
            List<Reason> reasonsNotValid = getReasonsNotValid(effectiveObjectCache);
            return reasonsNotValid;
        }
        finally
        {
            effectiveObjectCache.clear();
        }
    }
    
    /**
     * Validate the query.
     * 
     * @param effectiveObjectCache Cache of the Effective objects to be applied
     * 
     * @return a list of reasons why this query is invalid
     */
    @Override
    public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        
        // cache the structure of data for the selection.
        StructureOfData structureOfData = getStructure();
        
        try
        {
            //////////////////////////////////////////////////////////////////////
            // NOTE: The order of execution is critical here for precedence of the
            //       reasons not valid.
            //////////////////////////////////////////////////////////////////////
            
            getReasonsResultItemsNotValid(reasons, structureOfData);
            
            getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
            
            getReasonsFractionOfTotalsNotValid(reasons, structureOfData);
            
            // Size snapshot taken so the next step can tell whether the constant-only check added
            // anything.
            int preConstantSize = reasons.size();
            
            // Check for constant only query.  MUST be done prior to unusable check
            getConstantOnlyReasons(reasons, structureOfData, effectiveObjectCache.getEffectiveResultItems(this));
            
            // If a constant only check is invalid, don't report join path issues.  
            boolean addReasons = preConstantSize == reasons.size();
            
            // Stays null if getEffectiveJoinPath throws. A null path makes addReasonsUnusable
            // check every join rather than only those on the path.
            List<Join> joinPath = null;
            
            // Effective join path check.
            try
            {
                joinPath = getEffectiveJoinPath(effectiveObjectCache);
                // A null path with no exception counts as invalid, but only when the constant-only
                // check passed.
                if (addReasons && joinPath == null)
                {
                    // Nothing threw a MetadataException and yet there is no join path;
                    // report it as invalid.
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_PATH_INVALID, "DataSelectionImplJoinPathInvalid.txt");
                    reasons.add(reason);
                }
            }
            catch (UnsupportedOperationException e)
            {
                // UnsupportedOperationExceptions are to be expected in some cases.
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ", e);
                }
            }
            catch (MetadataException e)
            {
                // A MetadataException while determining the join path
                // is actually a NOT-VALID return for us.
                if (addReasons)
                {
                    List<Reason> exceptionReasons = e.getReasons();
                    if (exceptionReasons.size() > 0)
                    {
                        // no need to wrap the MetadataException, there are already
                        // reasons for the invalidity.
                        reasons.addAll(exceptionReasons);
                    }
                    else
                    {
                        // If there are no specific reasons reported by the exception,
                        // let's report the exception itself.
                        Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_PATH_INVALID, e);
                        reasons.add(reason);
                    }
                }
            }
            // Collect the unusable reasons of the effective objects; joins outside the join path are skipped.
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveResultItems(this),         joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveFilters(this),             joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveGroups(this),              joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveBusinessRules(this),       joinPath);
            
            getReasonsResultIDsNotValid(reasons);
            
            getReasonsGroupNotValid(reasons, structureOfData);
            
            getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
            
            getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
            
            getReasonsStepFilterNotValid(reasons, structureOfData);
            
            getReasonsRelationalDataSourcesNotValid(reasons, structureOfData, effectiveObjectCache);
        }
        catch (MetadataUnresolvedException unresolvedException)
        {
            BusinessModelResource objectNotResolved = unresolvedException.getUnresolvedResource();
            String msgkey;
            // The message key depends only on whether the unresolved resource is a repository
            // resource.
            if (objectNotResolved instanceof MetadataRepositoryResource)
                msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
            else
                msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, msgkey, objectNotResolved.getIdentityString());
            reasons.add(reason);
        }

        if (!reasons.isEmpty())
        {
            // The family state string is built only when debug logging is on.
            if (_logger.isDebugEnabled())
            {
                _logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: " + this.getIdentityString());
                _logger.debug(" ... reasons are: " + reasons.toString());
                _logger.debug("State of business model family:");
                String logthis = getFamilyStateDebugString();
                _logger.debug(logthis);
            }
        }

        return reasons;
    }


    /**
     * Produce reasons why the selected relational data sources are unusable.
     * @param reasonsOut
     */
    private void getReasonsRelationalDataSourcesNotValid(List<Reason> reasonsOut, StructureOfData inputStructure, EffectiveObjectsCache effectiveObjectCache)
    {
        // OLAP selections skip this check.
        if (!inputStructure.isOLAP())
        {
            MetadataDataSource mds = new MetadataDataSource();
            try
            {
                mds.initializeDataForOneModel(this);
                List<DataSource> dataSources = mds.getUniqueDataSources(true);
                for(DataSource ds : dataSources)
                {
                    List<Reason> reasons = ds.getReasonsUnusable();
                    
                    if (reasons.size() > 0)
                        reasonsOut.addAll(reasons);
                }
            }
            catch(IQueryServicesException e)
            {
               // Ignore for now;  we'll let the query fail as normal at execution.
               _logger.debug("Could not determine data sources for query.  Query will fail when executed.", e);
            }
        }
    }

    /**
     * Create reasons not valid for result item problems.
     */
    private void getReasonsResultItemsNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        // check for duplicate results.
        if(inputStructure.equals(StructureOfData.OLAP))
        {
            try{
                OLAPUtilities.findDuplicateLabels(this, reasons);
            }
            catch  (MetadataException e)
            {
               if (_logger.isEnabled(Level.ERROR))
               {
                   _logger.error(e.getLocalizedMessage());
               }   
            }
            catch  (GenerationException e)
            {
               if (_logger.isEnabled(Level.ERROR))
               {
                   _logger.error(e.getLocalizedMessage());
               }   
            }
        }
        
        //count the number of categories (1st pass) 
        int selectedCategoriesCount = 0;
        int activeCategoriesCount = 0;        
        for (SelectedItem selectedItem: selectedItems)
        {
            Role role = selectedItem.getRole();
            
            // inspect the role if there's not a row role
            if (role == Role.ROW && !hasRow)
                hasRow = true;
            
            // does this selection output a visible result
            boolean isOutputResultItem = Role.isOutputResultRole(this, role);
            if (!atleastOneVisibleItem && isOutputResultItem)
                atleastOneVisibleItem = true;
            
            boolean isCategory = selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY;
            if (isCategory)
                selectedCategoriesCount++;
            
            if (isCategory && isOutputResultItem)
            {
                activeCategoriesCount++;
            }
                    
        }          

        // Check for invalid use of starting level names.  Error if:
        // * non-empty starting level name AND the expression content of item is not a Hierarchy.
        for (SelectedItem selectedItem: selectedItems)
        {
         // first, check for bad use of startingLevelName
            DataItem baseItem = selectedItem.getItem();
            ExpressionInterface expression = baseItem.getExpression();
            String startingLevelName = null;
            try
            {
                startingLevelName = baseItem.getStartingLevelName();
            }
            catch (MetadataException metadataException)
            {
                // Couldn't extract the starting level name.
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 227, metadataException);
                reasons.add(reason);
            }
            
            if (startingLevelName != null && !(expression instanceof Hierarchy))
            {
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 228, "DataSelectionImplInvalidUseOfStartingLevel.txt");
                reasons.add(reason);
            }
        }

        // does this query return results to a ROW axis ?
        boolean isRolap = hasRow && inputStructure.isRelational();

        // Duplicate label and starting level reasons above are still reported when there is no
        // visible item. In that case this method adds only reason 72.
        if (atleastOneVisibleItem)
        {

            // check for relative time validity
            boolean isValid = true;

            // determine if a relative time measure use (OLAP IQ context specific).
            if (inputStructure.isOLAP())
            {
                isValid = checkRelativeTimeMeasure();
            }

            if(!isValid)
            {
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 203, "DataSelectionImplBadTimeMeasure.txt");
                reasons.add(reason);
            }

            // verify that relational queries then if using Column role, that ROW role has items specified.
            if(inputStructure.isRelational() && !hasRow)
            {
                // if we have too many categories count, we cannot return any
                // FOT or TOTALS values
                boolean tooManyCats = false;
                if (activeCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY)
                {
                    //check if there are any totals
                    String totalType = getTotalType(Role.COLUMN);
                    boolean hasTotals = ((totalType != null)  && !BusinessQuery.TOTAL_NONE.equals(totalType));
                    if (hasTotals)         
                    {
                        tooManyCats = true;
                    }
                    else
                    {
                        try
                        {   //check for FOT items
                            List<DataItem> fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
                            tooManyCats = (fotItems != null && fotItems.size() > 0);
                        }
                        catch (GenerationException e)
                        {
                            _logger.debug("Exception occurred when trying to get fraction of total items ", e);
                        }
                    }
                }

                if (tooManyCats)
                {
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 239, "DataSelectionImpl.RelationalTooManyCategories.txt");
                    reasons.add(reason);
                }
            }

            // if doing a big download (ROLAP), then verify things that  we cannot duplicate on the client in memory
            else if(isRolap)
            {            
                try {
                     //Attempt to get a more specific count if row items exist
                     ROLAPBuilderInformation rbi = new ROLAPBuilderInformation(this);                
                     selectedCategoriesCount = rbi.getCategoryCount();
                } catch (GenerationException e)
                {
                    _logger.debug("Exception occurred when trying to get ROLAP builder information ", e);       
                }                
                // determine if query select exceeds limit for categories
                if (selectedCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY )
                {
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 238, "DataSelectionImpl.RolapTooManyCategories.txt");
                    reasons.add(reason);
                }
                // determine if the query selection contains a usage type unsupported in ROLAP
                for (SelectedItem selectedItem: selectedItems)
                {
                    DataItem dataItem   = selectedItem.getItem();
                    Role role           = selectedItem.getRole();

                    if(Role.isOutputResultRole(this, role))
                    {
                        DataItemActionType usage = dataItem.getUsage();
                        boolean usageIsNotSupport = !usage.equals(DataItemActionType.USAGE_AGGREGATE) && !usage.equals(DataItemActionType.USAGE_CATEGORY);
                        
                        // check for usage not supported in ROLAP
                        if (usageIsNotSupport)
                        {
                            String itemText = dataItem.getLabel();
                            Reason reason = new Reason(dataItem, Reason.REASON_NOT_USABLE_IN_QUERY, 205,
                                                       "DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt",
                                                       itemText,
                                                       usage.toString(),
                                                       role.toString());
                            reasons.add(reason);
                        }
                        else if (usage.equals(DataItemActionType.USAGE_AGGREGATE))
                        {
                            // now check for invalid aggregate functions
                            Function itemFunction = dataItem.getAggregationType();
                            // An aggregate item with no aggregation type passes this check.
                            if (itemFunction != null)
                            {
                                FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();        

                                // check for data item aggregation function not supported in ROLAP
                                if (!DataRetrievalUtil.isValidROLAPAggregation(itemFunctionID))
                                {
                                    String label = dataItem.getLabel();
                                    Reason reason = new Reason(dataItem, Reason.REASON_NOT_USABLE_IN_QUERY, 206,
                                                               "DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt",
                                                               label,
                                                               usage.toString());
                                    reasons.add(reason);
                                }// end if
                            }//end if
                        }//end if
                    }//end if
                }//end loop
              }// end else if
        }// end if
        else
        {
            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_NON_HIDDEN_RESULT_ITEMS_IN_QUERY, "DataSelectionImplNoReturnedResultItem.txt");
            reasons.add(reason);
        }
    }

    /**
     * Identifies business model objects are to be used.
     * 
     * @param reasons Reason list where reasons will be added
     * @param bmos List of business model objects
     * @param joinPath an optional join path to use to qualify the "unusable" objects.
     * Objects that are Joins that are not in the join path will NOT have their reasons considered.
     */
    private void addReasonsUnusable(List<Reason> reasons, List<? extends BusinessModelObject> bmos, List joinPath)
    {
        for(BusinessModelObject bmo:bmos)
        {
            // Joins not on the join path are skipped. Non-join objects are always checked.
            if(joinPath != null && bmo instanceof Join && !joinPath.contains(bmo))
            {
                continue;
            }
            
            List<Reason> thisObjectsReasons = bmo.getReasonsUnusable();
            reasons.addAll(thisObjectsReasons);
        }
    }

    /**
     * Create reasons that the same result set id is used more than once.
     */
    private void getReasonsResultIDsNotValid(List<Reason> reasons)
    {
        // check to see that no result item ID is duplicated
        Map<String, DataItem> resultItemMap = new HashMap<String, DataItem>();
        // Result set IDs are compared case-insensitively, so "Sales" and "SALES" collide. A null
        // ID maps to the null key, so two items with null IDs also count as duplicates.
        for (SelectedItem selectedItem: selectedItems)
        {
            DataItem resultItem = selectedItem.getItem();    
            
            String resultSetID = resultItem.getResultSetID(); // case sensitive
            String upperResultSetID = null;
            if (resultSetID != null)
                upperResultSetID = resultSetID.toUpperCase();
            
            DataItem di = resultItemMap.get(upperResultSetID);
            if (di != null)
            {
                // two ways to get in to the if clause.
                Reason reason;
                // The same item selected twice gives reason 24. Distinct items sharing an ID give
                // reason 23. Only the first occurrence is stored, and each later occurrence adds a
                // reason.
                if (di == resultItem)
                    reason = new Reason(resultItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_MULTIPLE_DATAITEM_USE, "BusinessQueryImplSameDataItemMultiple.txt");
                else
                    reason = new Reason(resultItem, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_RESULTSET_ID_CONFLICT, "BusinessQueryImplMultipleDataItemInQuery.txt");                    
                reasons.add(reason);
            }
            else
            {
                resultItemMap.put(upperResultSetID, resultItem);
            }
            
        }
    }

    
    /**
     * Check group assignments are valid.
     */
    private void getReasonsGroupNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        List<BusinessGroup> effectiveGroups = getEffectiveGroups();

        // Group checks apply only to OLAP. Each GROUPED_MEASURES group with contained groups adds
        // its own reason 249.
        if(inputStructure.equals(StructureOfData.OLAP))
        {
        	// leaf groups should not have nested groups
        	for(BusinessGroup bg : effectiveGroups)
        	{
        		if ( (bg.getType() == BusinessGroup.Type.GROUPED_MEASURES) && bg.getContainedGroups().size() > 0)
        		{
        			Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 249, "DataSelectionImpl.NestedMeasureGroup.txt");
                	reasons.add(reason);
        		}
        	}
            getReasonsGroupedMeasuresNotValid(reasons, effectiveGroups);
        }
    }

    /**
     * Check grouped measures group assignments are valid
     */
    private void getReasonsGroupedMeasuresNotValid(List<Reason> reasons, List<BusinessGroup> groupsList)
    {
        // Maps each measure to the first GROUPED_MEASURES group that holds it, in insertion order.
        HashMap<BusinessModelObject, BusinessGroup> biGroupMap = new LinkedHashMap<BusinessModelObject, BusinessGroup>();
        List<DataItem> invalidItems = new ArrayList<DataItem>();

        for(BusinessGroup gp : groupsList)
        {
            List<BusinessModelObject> items = gp.getItems();

            for(BusinessModelObject bmo: items)
            {
                if(bmo instanceof DataItem)
                {
                    //verify that measure groups only contain measures
                    DataItem di = (DataItem)bmo;
                    
                    // A measure is either an OLAP measure, or a relational column with aggregate
                    // usage.
                    boolean isMeasureOlap = di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE;
                    
                    boolean isMeasureRelational = (di.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) && (di.getUsage()== DataItemActionType.USAGE_AGGREGATE);
                    boolean isMeasure = isMeasureOlap || isMeasureRelational;
                    
                    // Non-measures in measure groups are gathered and reported together in one
                    // reason 250. An item held by several such groups is listed once per group.
                    if(gp.getType() == BusinessGroup.Type.GROUPED_MEASURES && !isMeasure)
                    {
                        invalidItems.add(di);
                    }

                    //HashMap used to determine if more than one BusinessGroup contains the same measure
                    if(biGroupMap.containsKey(bmo))
                    {
                        BusinessGroup bg = biGroupMap.get(bmo);

                        // Compare the BusinessGroup label, not the object toString.
                        if(!bg.getLabel().equalsIgnoreCase(gp.getLabel()))
                        {
                            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 248, "DataSelectionImpl.DuplicateMeasure.fmt.txt", bmo.getLabel());
                            reasons.add(reason);
                        }
                    }
                    else
                    {
                        // Only measures in GROUPED_MEASURES groups are recorded, so other items
                        // never reach the label comparison.
                        if(isMeasure && gp.getType() == BusinessGroup.Type.GROUPED_MEASURES)
                        {
                            biGroupMap.put(bmo, gp);
                        }
                    }
                }
            }
        }

        if(invalidItems.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(DataItem dataItem : invalidItems)
            {
                sb.append(dataItem.getLabel());
            }
            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 250, "DataSelectionImpl.InvalidGroup.fmt.txt", sb.toString());
            reasons.add(reason);
        }
    }

    private void getConstantOnlyReasons(List<Reason> reasons, StructureOfData inputStructure, List<? extends DataItem> effectiveResultItems)
    {
		/////////////////////
		// constants only
        boolean constantsOnly = false;
        List<DataItem> effectResults = getEffectiveResultItems();
        // Only relational selections can be constants only. The loop stops at the first
        // non-constant item.
        if(inputStructure.isRelational()) 
    	{
    		constantsOnly = true;
    		Iterator<DataItem> it = effectResults.iterator();
    		while(it.hasNext() && constantsOnly)
    		{
    			DataItem resultItem = it.next();
    			
    			if(! (resultItem.getExpression() instanceof ConstantExpression))
        		{
        			// found non-constant item
        			constantsOnly = false;
        		}
    		}
    	}
    	
    	// An empty result list never yields this reason.
    	if (effectResults.size() > 0 && constantsOnly)
    	{
    		Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY, "DataSelectionImpl.NoDataSources.txt");
			reasons.add(reason);
    	}
    }

    private void getReasonsBusinessQueryRankFilterNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        // OLAP selections skip this check.
        if (!inputStructure.isOLAP())
        {
            // Don't check if we're OLAP, since the BusinessQueryRankFilter is ignored.
            // Get steps from both rows and columns.
            List<StepInterface> steps = getSteps(Role.ROW);
            // The list returned by getSteps(Role.ROW) must be modifiable, since column steps are
            // appended to it.
            steps.addAll(getSteps(Role.COLUMN));
            boolean foundOneAlready = false;
            // Rank filters come from ROLAP queries only. Is this a ROLAP query, the
            // simple way?  Does it have rows?  If so, we'll call it "ROLAP."
            boolean isROLAP = getResultItems(Role.ROW).isEmpty() == false;
            for (StepInterface step : steps)
            {
                // Both filter kinds count toward the same limit of one. The first is accepted, and
                // each later one adds a reason.
                if (step instanceof BusinessQueryRankFilter || step instanceof BusinessQueryDataBasedFilter)
                {
                    // Only one rank filter is allowed.  More than one rank filter in a ROLAP query
                    // would be a query time problem so we'll call it a problem in our checks.
                    BaseFilter baseFilter = (BaseFilter)step;
                    String filterText = baseFilter.getIdentityString();
                    String filterExpressionText = baseFilter.toString();
                    // In a non-ROLAP query, every such filter is reported and its fraction of
                    // total content is not checked.
                    if (isROLAP == false)
                    {
                        // Business query rank filters are not allowed in non-ROLAP queries.  Report a reason
                        // if we have one.
                        Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, "DataSelectionImpl.RankFilter.NonROLAPQuery.fmt.txt", filterText, filterExpressionText);
                        reasons.add(reason);
                    }
                    else
                    {
                        // We have a business query rank filter in a ROLAP query.  If there's more than one,
                        // report a reason.
                        if (foundOneAlready)
                        {
                            Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, Reason.SUBREASON_NOT_SPECIFIED, "DataSelectionImpl.RankFilter.MultipleRankFilters.fmt.txt", filterText, filterExpressionText);
                            reasons.add(reason);
                        }
                        // Fraction of total content is checked for every rank filter in a ROLAP
                        // query, including those already reported as extra.
                        foundOneAlready = true;

                        // AND we still need to make sure we don't have a fraction of total inside the rank expression.
                        // Collect the FoTExpressions that exist in the rank filter.
                        List<FractionOfTotalExpression> fotExprs = baseFilter.getResources(FractionOfTotalExpression.class, BusinessModel.SEARCH_THRU_ALL);
                        for (FractionOfTotalExpression fote : fotExprs)
                        {
                            // Add a Reason to the list.
                            String offendingFoTText = "" + fote;
                            try
                            {
                                offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
                            }
                            catch (MetadataException e)
                            {
                                _logger.warn("MetadataException encountered getting StringExpression for FOT.");
                            }
                            Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 112, "DataSelectionImpl.RankFilter.FractionOfTotal.fmt.txt", filterText, filterExpressionText, offendingFoTText);
                            reasons.add(reason);
                        }
                    }
                }
            }
        }
    }

    /*
     * Step filters may use fraction of total expressions, and column/row filter steps may not have
     * corresponding result items selected for measure qualifiers or members from member qualifiers.
     * In these cases a Reason is added for the DataSelection to be not valid.
     */
    private void getReasonsStepFilterNotValid(List<Reason> reasons, StructureOfData inputStructure) {
      StepInterface step;
      // only OLAP
      if (inputStructure.isOLAP()) {
        // Row and column steps are checked in one pass by appending the column steps to the list
        // returned for rows, so that list must accept additions.
        List<StepInterface> steps = getSteps(Role.ROW);
        steps.addAll(getSteps(Role.COLUMN));
        for (Iterator i = steps.iterator(); i.hasNext();) {
          step = (StepInterface) i.next();
          List<FractionOfTotalExpression> fotExprs = step.getResources(FractionOfTotalExpression.class, BusinessModel.SEARCH_THRU_ALL);
          for (Iterator i2 = fotExprs.iterator(); i2.hasNext();) {
            FractionOfTotalExpression fote = (FractionOfTotalExpression) i2.next();
            // This is the fallback text if the readable form cannot be built. The warning is
            // logged and validation goes on.
            String offendingFoTText = " " + fote; // Default
            try {
              offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
            } catch(MetadataException e) {
              _logger.warn("MetadataException encountered getting StringExpression for FOT.");
            }
            // One Reason is added for each fraction-of-total expression found in a step.
            Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 112, "DataSelectionImpl.StepFilters.FractionOfTotal.fmt.txt", offendingFoTText, step.toString());
            reasons.add(reason);
          }

        }

        //checking if result items where corresponding qualifiers are applied
        //are contained into result steps
        //row filters
        List<DataItem> rowDataItems = getResultItems(Role.ROW);
        this.checkTupleFilterAxis(reasons, rowDataItems, _rowSteps);
        //column filters
        List colDataItems = getResultItems(Role.COLUMN);
        this.checkTupleFilterAxis(reasons, colDataItems, _columnSteps);
      }
    }

    /**
     * Adds a Reason for each tuple filter step of the axis whose measure qualifier or member
     * qualifiers refer to data items that are not on the axis, or whose member qualifier has no item.
     */
    private void checkTupleFilterAxis(List<Reason> reasons, List dataItemsOnAxis, final List axisSteps) {
      BusinessQueryTupleFilter btf;
      StepInterface step;
      DataItem measureInTuple;
      for (Iterator stepIterator = axisSteps.iterator(); stepIterator.hasNext();) {
        step = (StepInterface) stepIterator.next();
        // Only tuple filter steps are checked; other step types on the axis produce no Reason.
        if (step instanceof BusinessQueryTupleFilter) {
          btf = (BusinessQueryTupleFilter) step;
          measureInTuple = btf.getMeasuresQualifier();
          // A missing measure qualifier is not a reason for invalidity; it is only traced for
          // debugging.
          if (measureInTuple != null) {
            // The check uses List.contains, so the qualifier must equal an item currently on the
            // same axis.
            if (!dataItemsOnAxis.contains(measureInTuple)) {
              Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 241, "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt", btf.getMeasuresQualifier().getLabel());
              reasons.add(reason);
            }
          } else {
            MDXGenerationUtil.applyDebugStatement("There are no measure qualifier for this filter", getClass());
          }

          //member qualifiers
          List memberQualifier = btf.getMemberQualifiers();
          if (memberQualifier != null) {
            for (Iterator btfI = memberQualifier.iterator(); btfI.hasNext();) {
              TupleFilterMemberQualifier tfQ = (TupleFilterMemberQualifier) btfI.next();
              // Null entries in the qualifier list are skipped silently. A qualifier that has no
              // member item gets its own NullFilterTuple Reason below.
              if (tfQ != null) {
                DataItem dataItemInMemberQualifier = tfQ.getMemberItem();
                if (dataItemInMemberQualifier != null) {
                  if (!dataItemsOnAxis.contains(dataItemInMemberQualifier)) {
                    Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 241, "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt", dataItemInMemberQualifier.getLabel());
                    reasons.add(reason);
                  }
                } else {
                  Reason reason = new Reason(step, Reason.REASON_FILTER_ASSIGNMENT_NOT_VALID, 241, "DataSelectionImpl.StepFilters.NullFilterTuple.fmt.txt");
                  reasons.add(reason);
                }
              }
            }
          } else {
            MDXGenerationUtil.applyDebugStatement("There are no member qualifiers for this filter", getClass());
          }

        }
      }
    }

    //------------------------------------------------
    // Resource section
    //------------------------------------------------

    /**
     * Returns a list of all explicitly referenced objects in the business query.
     */
    protected List<BusinessModelObject> getAllExplicitlyReferencedBusinessModelObjects() {
      // The set drops objects referenced more than once, for example an item that is both a result
      // item and a sort item. It keeps first-seen order, so result items come first, then sort
      // order, filters and groups.
      LinkedHashSet<BusinessModelObject> bmos = new LinkedHashSet<BusinessModelObject>();

      // result items
      bmos.addAll(getResultItems());

      // sort order
      bmos.addAll(getSortOrderPrecedence());

      // filters
      bmos.addAll(getFilters());

      // groups
      bmos.addAll(getGroups());

      return new ArrayList<BusinessModelObject>(bmos);
    }

    /**
     * Log a warning indicating potentially incorrect model usage.
     *
     * @param listOfBusinessModelObjects The list of businessModelObjects to check.
     */
    private void warnOfPotentialIllegalModelUsage(List listOfBusinessModelObjects) {
      // for each object in the list
      if (_logger.isDebugEnabled()) {
        Iterator it = listOfBusinessModelObjects.iterator();
        while (it.hasNext()) {
          Object obj = it.next();

          // obj is declared as Object, so this calls the single-object overload below rather than
          // recursing into this list version.
          warnOfPotentialIllegalModelUsage(obj);
        }
      }
    }

    /**
     * Helper method to simplify warnOfPotentialIllegalModelUsage. It will do the work
     * done by warnOfPotentialIllegalModelUsage of a list on individual AbstractBusinessModelObject's.
     */
    private void warnOfPotentialIllegalModelUsage(Object obj) {
      if (_logger.isDebugEnabled()) {
        if (obj instanceof AbstractBusinessModelObject) {
          AbstractBusinessModelObject bmoi = (AbstractBusinessModelObject) obj;
          BusinessModel bm = bmoi.getBusinessModel();
          // Models are compared by identity, so an equal but separate model instance is also
          // reported.
          if (bm != getBusinessModel()) {
            // Object came from a different model!
            _logger.debug(IQModelImplUtilities.getMessage("BusinessQueryImplIllegalModelUsage.txt"));
            String msg = IQModelImplUtilities.getMessage("BusinessQueryImplObjectAndAttributes.fmt.txt",
                    bmoi.getIdentityString());
            _logger.debug(msg);
            String msg2 = IQModelImplUtilities.getMessage("BusinessQueryImplObjectUsedDirect.fmt.txt",
                    bm.getID(), getBusinessModel().getID(), getBusinessModel().getID());
            _logger.debug(msg2);
          }
        } else if (_logger.isDebugEnabled()) {
          String msg = IQModelImplUtilities.getMessage("BusinessQueryImplModelObjectExpected.fmt.txt",
                  obj.toString());
          _logger.debug(msg);
        }
      }
    }

    //------------------------------------------------
    // Step section
    //------------------------------------------------

    /**
     * Adds a new step to the query.
     * Column and Row are currently supported as valid steps
     *
     * @param stepRole The role for this step. It should be either Role.COLUMN or Role.ROW.
     * @exception
     *  MetadataException If something goes wrong whilst adding the new step.
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     * @see Role#COLUMN
     * @see Role#ROW
     */
    @Override
    public void addStep(StepInterface step, Role stepRole) throws MetadataException {
      // stepRole must be non-null, because equals is called on it. Only ROW and COLUMN are
      // accepted; any other role is logged and rejected with
      // IQueryServicesIllegalArgumentException.
      if (stepRole.equals(Role.ROW)){
        StepManager.addStep(step, _rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        StepManager.addStep(step, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
      // The change event fires only after the step has been added. A rejected role throws first,
      // so listeners are not notified.
      fireChangeEvent("The step list has changed"); //$NON-NLS-1$
    }

    /**
     * Gets a step from the query.
     *
     * @exception IQueryServicesIllegalArgumentException
     *     If stepRole is not a supported role.
     */
    @Override
    public StepInterface getStep(int stepNumber, Role stepRole) {
      if (stepRole.equals(Role.ROW)){
        return StepManager.getStep(stepNumber, _rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        return StepManager.getStep(stepNumber, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
    }

    /**
     * Gets the list of steps from the query.
     * The column and row steps are currently being supported.
     *
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     * @exception IQueryServicesIllegalArgumentException If stepRole is neither row nor column.
     */
    @Override
    public List<StepInterface> getSteps(Role stepRole) {
      if (stepRole.equals(Role.ROW)){
        return StepManager.getSteps(_rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        return StepManager.getSteps(_columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
    }

    /**
     * Resets and adds the provided list of step to
     * the existing list of items steps.
     *
     * @param steps A list of StepInterface.
     * @exception MetadataException If the steps cannot be set.
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     */
    @Override
    public void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException {
      if (stepRole.equals(Role.ROW)){
        StepManager.setSteps(steps, _rowSteps);
      }  else if (stepRole.equals(Role.COLUMN)) {
        StepManager.setSteps(steps, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
    }
    // As in addStep, listeners are notified only when the role was accepted.
    fireChangeEvent("The step list has changed"); //$NON-NLS-1$
  }

  /**
   * Removes a step from the list of steps.
   *
   * @exception
   *  MetadataException If the step cannot be removed.
   */
  @Override
  public void removeStep(int stepNumber, Role stepRole) throws MetadataException {

    if (stepRole.equals(Role.ROW)){
      StepManager.removeStep(stepNumber, _rowSteps);
    }  else if (stepRole.equals(Role.COLUMN)) {
      StepManager.removeStep(stepNumber, _columnSteps);
    } else {
      MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
      _logger.error(msg);
      throw new IQueryServicesIllegalArgumentException(msg);
    }
    // As in addStep, listeners are notified only when the role was accepted.
    fireChangeEvent("The step list has changed"); //$NON-NLS-1$
  }

  @Override
  public List getQueryResources(Class c, int flags) {
    List resourceList = new ArrayList();

    // A fresh cache is used for each call and cleared in the finally block, even if collecting a
    // resource throws.
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

    try {
      // Resources are gathered in this order: result items, sort order, filters, groups and
      // business rules. Duplicates across these groups are kept.
      addResources(resourceList, effectiveObjectCache.getEffectiveResultItems(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveFilters(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveGroups(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveBusinessRules(this), c, flags);
    } finally {
      effectiveObjectCache.clear();
    }

    return resourceList;
  }

  private void addResources(List resources, List bmos, Class c, int flags) {
    Iterator iter = bmos.iterator();
    while (iter.hasNext()) {
      BusinessModelObject item = (BusinessModelObject)iter.next();

      // Null entries in an effective list are skipped.
      if (item != null) {
        List res = item.getResources(c, flags);
        resources.addAll(res);
      }
    }
  }

    //------------------------------------------------
    // Allowable Actions section
    //------------------------------------------------

    /**
     * Returns a list of actions that are valid for this query.
     *
     * @return
     *     A non-null list.
     */
    @Override
    public List getValidActions() {
      // A new list is returned, so callers cannot change _validActions through it.
      return new ArrayList<BusinessQueryActionType>(_validActions);
    }

    /**
     * Determines if the given BusinessQueryActionType can be applied to this query.
     * This will return false if the action constant passed to this method is disabled
     * using the setActionSupported method.
     *
     * @precondition The passed in actionType is a BusinessQueryActionType.
     */
    @Override
    public boolean isActionSupported(BusinessQueryActionType actionType){
      // STEP_EXCLUDE ignores the valid and disabled lists entirely, so setActionSupported has no
      // effect on the answer for it.
      if (actionType.equals(BusinessQueryActionType.STEP_EXCLUDE)) {
        return BusinessQueryTupleFilter.isFilterSelectionValid(this, null);
      }
      // An action is supported only if it is valid and has not been disabled.
      return _validActions.contains(actionType) && !_disabledActions.contains(actionType);
    }

    /**
     * Sets whether or not a specific action will be supported when building the query.
     *
     * @exception MetadataException If the action is enabled but is not a valid action for this query
     */
    @Override
    public void setActionSupported(@Nonnull BusinessQueryActionType actionType,
                                   boolean actionSupported) throws MetadataException {
      // A null action type is rejected here, before either list is consulted.
      Preconditions.ensureNonNull(actionType, _logger);

      if(actionSupported){
        // Enabling a valid action only removes it from the disabled list. Enabling an action that
        // is not valid throws before any change event is fired.
        if(_validActions.contains(actionType)){
          _disabledActions.remove(actionType);
        } else if (actionSupported){
          throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidAction.txt"));
        }
      }else{
        // Only valid actions that are not already disabled are added, so _disabledActions never
        // holds duplicates or actions outside _validActions.
        if(_validActions.contains(actionType) && !_disabledActions.contains(actionType)){
          _disabledActions.add(actionType);
        }
      }

      // The change event fires on every successful call, even when the lists were left unchanged.
      fireChangeEvent("The list of supported actions has changed");
    }


    //------------------------------------------------
    // Other methods
    //------------------------------------------------

    /**
     * returns the index of the SelectedItem with the specified data item id
     */
    @Override
    public int getResultSetIndex(String dataItemID) {
      // The result is -1 for a null ID and for an ID that matches no output result item; otherwise
      // it is the first match.
      int indexToReturn = -1;

      // looping setup
      int i = 0;

      if (dataItemID != null) {
        List<SelectedItem> selectedItems = getSelectedItems();
        Iterator<SelectedItem> it = selectedItems.iterator();
        while (it.hasNext() && indexToReturn == -1) {
          SelectedItem selectedItem = it.next();

          // quick test if it's an output result item
          Role role = selectedItem.getRole();
          boolean isOutputResultItem = Role.isOutputResultRole(this, role);

          // if we have an output result item, check it for a result
          if (isOutputResultItem) {
            try {
              DataItem dataItem = selectedItem.getItem();
              String id = dataItem.getID();
              if (id != null && id.equals(dataItemID)) {
                // The index counts only output result items, so items in other roles are skipped
                // without advancing i. For example, with selected items A (output), B (not output)
                // and C (output), the ID of C gives 1, not 2.
                indexToReturn = i; // indexToReturn will exit loop when != -1
              } else {
                i++;
              }
            } catch (InvalidIDException e) {
              // ignore selected items with invalid (or null) items, the getID on this might be null
              i++;
            }
          }
        }
      }

      return indexToReturn;
    }

    @Override
    public EntityInterface getEntity() {
      return getInternalEntity();
    }

    protected EntityInterface getInternalEntity() {
      return _queryPrompts.getEntityBasedPrompts();
    }

    /**
     * Retrieves all of the obvious prompts needed for this query.
     * The values for these prompts should be filled in and passed into IQModel.getResults.
     *
     * @return The prompt values of this query.
     */
    @Override
    public final PromptValuesInterface getPromptValues() {
      // The cache lives only for this call and is cleared even when building the prompt values
      // fails.
      EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try {
        return getPromptValues(effectiveObjectCache);
      } finally {
        effectiveObjectCache.clear();
      }
    }

    /**
     * Retrieves all of the obvious prompts needed for this query.
     * The values for these prompts should be filled in and passed into IQModel.getResults.
     *
     * @param effectiveObjectCache The cache of effective objects to use.
     * @return The prompt values of this query, labelled in the default viewer locale.
     */
    @Override
    public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectCache) {
      Locale labelLocale = LocaleUtilities.getDefaultViewerLocale(this);
      return _queryPrompts.getParameterizedValues(effectiveObjectCache, labelLocale);
    }

    /**
     * Returns the list of all parameterized store processes.
     */
    protected List<RunStoredProcess> getParameterizedStoredProcesses() {
      return getEffectiveRules(RunStoredProcess.class);
    }

    @Override
    public String retrieveStrategyClassName() {
      StructureOfData inputStructure = getInputStructure();
      String strategy = null;

      Boolean.getBoolean("IQ.Testing.MFT");
      List<AssociationRule> returnList = null;
      // Relational data uses the association strategy only when there is at least one effective
      // association rule. Any input that is not relational uses the OLAP strategy.
      if (inputStructure.isRelational()) {

        // association rules select the association strategy
        returnList = getEffectiveRules(AssociationRule.class);

        if (!returnList.isEmpty()) {
          strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.AssociationStrategy";
        } else {
          strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
        }
      } else {
        strategy = "com.ralnoro.iquery.strategies.sas.oma.olap.OLAPStrategy";
      }
      return strategy;
    }

    // ----------------------------------------------
    // Impl specific methods
    // Notes: They are not part of the IQModel interface.
    // ----------------------------------------------

    @Override
    public BusinessModelReferenceInfo getReferenceInfo() {
      return new BusinessModelReferenceInfoImpl(this, getID());
    }

  @Override
  public AbstractModelReference getModelReference() {
    // The cast holds only while getReferenceInfo returns an AbstractModelReference, as the
    // implementation above does.
    return (AbstractModelReference) getReferenceInfo();
  }

  /**
   * @param strategyProperties the strategyProperties to set
   */
  public void setStrategyProperties(Map strategyProperties) {
    // The map is stored as given, so later changes by the caller are seen here. null is also
    // accepted.
    this.strategyProperties = strategyProperties;
  }

  /**
   * @return the strategyProperties
   */
  public Map getStrategyProperties() {
    return strategyProperties;
  }

  /**
   * Makes a copy of this data selection and returns it by writing it out
   * and reading it back. A parent business model, if any, is reused by
   * the copy rather than copied.
   */
  @Override
  public DataSelection copy() throws MetadataException {
    // Keyed by reference info, so the reader resolves the parent reference to this same model
    // instance instead of building a new one.
    Map reuseTheseBusinessModels = new HashMap();

    // get the business model for reuse -- it is a parent and so its
    // metadata is external to the data selection
    BusinessModel reusedParentBusinessModel = getParentBusinessModel();
    if (reusedParentBusinessModel != null) {
      // was provided by a parent, so the businessModel will have a reference
      // to it that is contained in the data selection and by reusing the
      // same businessModel object, we fulfill that...
      BusinessModelReferenceInfo reusedParentBusinessModelRefInfo =
        reusedParentBusinessModel.getReferenceInfo();
      reuseTheseBusinessModels.put(reusedParentBusinessModelRefInfo, reusedParentBusinessModel);
    }

    // scratch parent element for the written definition
    Element fakeParent = IQModelImplUtilities.newDocumentWithElementName("bogus"); //$NON-NLS-1$

    // now write the data selection under that element
    Element dsElement = write(fakeParent);

    // The copy is read back from the written XML, so it shares no step, item or action lists with
    // this object.
    DataSelection newDataSelection = getDataSelectionFactory().readDataSelectionNonStatic(
      dsElement, reuseTheseBusinessModels, getMetadataService(), getSession());
    return newDataSelection;
  }

  /**
   * Rebuilds the cached result items and, per role, the cached selected items
   * and their data items.
   */
  private void rebuildCachedItems() {
    // Existing per-role lists are cleared in place rather than removed, so a role that no longer
    // has items keeps an entry with two empty lists.
    if (cachedSelectedItemsByRole == null) {
      cachedSelectedItemsByRole = new HashMap();
    } else {
      Set cachedValues = cachedSelectedItemsByRole.entrySet();
      Map.Entry entry;
      Iterator iterator = cachedValues.iterator();
      Object[] value;
      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();

        value = (Object[])entry.getValue();
        ((List)value[0]).clear();
        ((List)value[1]).clear();
      }
    }

    if (cachedResultItems == null) {
      cachedResultItems = ListUtils.newCOWList(selectedItems.size());
    } else {
      cachedResultItems.clear();
    }

    Role role;
    for (SelectedItem item : selectedItems) {
      // Result items follow the order of selectedItems, whatever their role.
      cachedResultItems.add(item.getItem());

      role = item.getRole();

      // per role: [0] selected items, [1] their data items
      Object[] list = (Object[]) cachedSelectedItemsByRole.get(role);
      if (list == null) {
        list = new Object[2];
        list[0] = ListUtils.newCOWList();
        list[1] = ListUtils.newCOWList();
        cachedSelectedItemsByRole.put(role, list);
      }
      ((List)list[0]).add(item);
      ((List)list[1]).add(item.getItem());
    }
  }


  @Override
  protected String getDefinitionElementName() {
    return "DataSelection";
  }



  /**
   * This will return a Map containing the written Element and the
   * referenced info maps.
   */
  @Override
  public Map write(Element element, Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
    // A null element is rejected before the options are validated or anything is written.
    if (element == null) {
      throw new IQueryServicesIllegalArgumentException(
        IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt")); //$NON-NLS-1$
    }
    // Throw exception if the map contains a value that is not an instance
    // of the class associated with its QueryWriteOption.
    this.validateBusinessQueryWriteOptions(writeOptions);

    // This method already write this businessQuery as inline XML under the
    // defined parent.
    AbstractModel.ModelWritingResults internalResults =
      this.writeAsInlineXMLUnder(element, writeOptions);

    HashMap resultMap = new HashMap();
    // Callers read the results by these two key strings.
    resultMap.put("MODEL_ELEMENT", internalResults.getElement());
    resultMap.put("REFERENCED_INFOMAPS",internalResults.getReferencedInfoMaps());

    return resultMap;
  }

  public static void validateBusinessQueryWriteOptions(Map<QueryWriteOption, Object> writeOptions) {
      // If writeOptions non-null, throw if it contains a key-value pair
      // other than QueryWriteOption -> <associated type> or QueryWriteOption -> null
      if (writeOptions != null && writeOptions.size() > 0) {
        for (Map.Entry<QueryWriteOption, Object> entry : writeOptions.entrySet()) {
          QueryWriteOption option = entry.getKey();
          Object obj = entry.getValue();
          if (obj != null && !option.getAssociatedClass().isInstance(obj)) {
            MessageFormatter msg = IQModelImplUtilities.getMessageFormatter(
              "DataSelectionImpl.InvalidWriteOptionsDefined.fmt.txt",
              obj.getClass().getName(), Integer.valueOf(option.ordinal()));
            throw new IQueryServicesIllegalArgumentException(msg);
          }
        }
      }

    }

  /** Joins of the explicit join path. */
  private List _explicitJoinPath = new ArrayList();



  /**
   * Each enumerated attribute is written only when it differs from its default. consumeAttributes
   * supplies those same defaults when an attribute is absent, so the two default sets must stay
   * identical or round trips change values.
   */
  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "emptyDataFormat", emptyDataFormat);

    // There is no need in explicitly stating "trusted" default values of corresponding attributes.
    if (sortRowDirection != null && !sortRowDirection.equals(BusinessQueryActionType.SORT_NONE)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "sortRowType", sortRowDirection);
    }
    if (sortColumnDirection != null && !sortColumnDirection.equals(BusinessQueryActionType.SORT_NONE)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "sortColumnType", sortColumnDirection);
    }
    if (totalRowType != null && totalRowType != TotalingType.TOTAL_NONE) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalRow", totalRowType);
    }
    if (totalColumnType != null && totalColumnType != TotalingType.TOTAL_NONE) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalColumn", totalColumnType);
    }
    if (totalMode != null && !totalMode.equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalMode", totalMode);
    }
    if (totalLocation != null &&
        !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalLocation", totalLocation);
    }
    if (!coalescedIndicator) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "axisOLAPCoalesced", coalescedIndicator);
    }

    IQModelImplUtilities.setAttr(thisElement, "subTotalRowLabel", subTotalRowLabel);
    IQModelImplUtilities.setAttr(thisElement, "subTotalColumnLabel", subTotalColumnLabel);
    IQModelImplUtilities.setAttr(thisElement, "grandTotalRowLabel", grandTotalRowLabel);
    IQModelImplUtilities.setAttr(thisElement, "grandTotalColumnLabel", grandTotalColumnLabel);

    writeOLAPSortCriteria(sortRowCriteria, thisElement, writingContext, "OLAPQuerySortRowCriteria");
    writeOLAPSortCriteria(sortColumnCriteria, thisElement, writingContext, "OLAPQuerySortColumnCriteria");

    writeRelatedObjects(_rowSteps, thisElement, writingContext, "RowSteps");
    writeRelatedObjects(_columnSteps, thisElement, writingContext, "ColumnSteps");

    writeDisabledActions(_disabledActions, thisElement, writingContext);

    writeRelatedObjects(selectedItems, thisElement, writingContext, "SelectedItems");
    writeRelatedObjects(sortOrderPrecedence, thisElement, writingContext, "SortOrderPrecedence");
    writeRelatedObjects(filters, thisElement, writingContext, "Filters");
    // QueryProps is omitted when nothing is persistable. The readers replace a missing QueryProps
    // with a fresh QueryProperties, so queryProperties is never left null.
    if (queryProperties.containsPersistableValues()) {
      writeRelatedObject(queryProperties, thisElement, writingContext, "QueryProps");
    }

    writeRelatedObjects(_explicitJoinPath, thisElement, writingContext, "ExplicitJoinPath");
    _queryPrompts.writeDefinition(thisElement, writingContext);

    // Groups are written only when PERSIST_GROUPINGS is set. Only in that case is the model
    // version adjusted to VERSION_94, so a selection without written groups keeps its lower
    // version.
    if (_groups != null && _groups.size() > 0) {
      if (getQueryProperty(BusinessQueryProperty.PERSIST_GROUPINGS)) {
        writeRelatedObjects(_groups, thisElement, writingContext, "Groups");
        writingContext.adjustModelVersion(ModelVersion.VERSION_94);
      }
    }
  }


  private static void writeDisabledActions(List actions, Element element, WritingContext writingContext)
    throws MetadataException {
    // The attribute is omitted when no action is disabled.
    if (actions != null && actions.size() > 0) {
      IQModelImplUtilities.setEnumListAttr(element, "disabledActions", actions);
    }
  }



  /**
   * A non-null data locale requires VERSION_92M3. A null locale leaves the version unchanged
   * before delegating.
   */
  @Override
  protected void writeDataLocale(Locale locale, Node parentNode,
                                 WritingContext writingContext,
                                 String newSubelementName)
    throws MetadataException {
    if (locale != null) {
      writingContext.adjustModelVersion(ModelVersion.VERSION_92M3);
    }
    super.writeDataLocale(locale, parentNode, writingContext, newSubelementName);
  }



  /**
   * A null folder writes nothing. An empty folder with no label, no description and no localized
   * labels or descriptions is also skipped, which also avoids raising the version to VERSION_93a.
   */
  @Override
  void writeFolder(MapFolder folder, Node parentNode,
                   WritingContext writingContext,
                   String newSubelementName) throws MetadataException {
    if (folder != null) {
      if (folder.isEmpty()) {
        String label = folder.getLabel();
        String description = folder.getDescription();
        LocalizableString descriptions = folder.getDescriptions();
        LocalizableString labels = folder.getLabels();

        // Localized strings count as empty only when they have no locales and no default locale.
        if ((label == null || label.length() == 0) &&
            (description == null || description.length() == 0) &&
            (descriptions == null ||
             (descriptions.getLocales().size() == 0 && descriptions.getDefaultLocale() == null)) &&
            (labels == null || (labels.getLocales().size() == 0 && labels.getDefaultLocale() == null))) {
          return;
        }
      }
      writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
      super.writeFolder(folder, parentNode, writingContext, newSubelementName);
    }
  }


  // Write a list of OLAPQuerySortCriteria.
  private void writeOLAPSortCriteria(List criteria, Element thisElement, WritingContext writingContext,
                                     String relationshipElement) throws MetadataException {
    if (criteria != null && criteria.size() > 0) {
      List critPersistors = new ArrayList();
      for (int i = 0; i < criteria.size(); i++) {
        Object oneCriteria = criteria.get(i);
        if (oneCriteria != null) {
          PersistenceProvider persistor =
            PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(oneCriteria);
          critPersistors.add(persistor);
        }
      }
      if (critPersistors.size() > 0) {
        writeRelatedObjects(critPersistors, thisElement, writingContext, relationshipElement);
      }
    }
  }



  /**
   * Absent attributes fall back to the defaults used by writeDefinition. The four total labels
   * become null when absent.
   */
  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);

    emptyDataFormat = attrsProvider.consumeAttrEmptyDefault("emptyDataFormat");

    sortRowDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortRowType",
                                                            BusinessQueryActionType.SORT_NONE);
    sortColumnDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortColumnType",
                                                               BusinessQueryActionType.SORT_NONE);

    totalLocation = BusinessQueryTotalLocationType.consumeValue(attrsProvider, "totalLocation",
                                                                BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT);

    totalMode = BusinessQueryTotalModeType.consumeValue(attrsProvider, "totalMode",
                                                        BusinessQueryTotalModeType.VISUAL_VALUES);

    coalescedIndicator = attrsProvider.consumeBooleanAttr("axisOLAPCoalesced", true);

    totalRowType = TotalingType.consumeValue(attrsProvider, "totalRow", TotalingType.TOTAL_NONE);
    totalColumnType = TotalingType.consumeValue(attrsProvider, "totalColumn", TotalingType.TOTAL_NONE);

    subTotalRowLabel = attrsProvider.consumeAttr("subTotalRowLabel");
    subTotalColumnLabel = attrsProvider.consumeAttr("subTotalColumnLabel");
    grandTotalRowLabel = attrsProvider.consumeAttr("grandTotalRowLabel");
    grandTotalColumnLabel = attrsProvider.consumeAttr("grandTotalColumnLabel");

    // Disabled actions replace any previously held ones.
    _disabledActions.clear();
    _disabledActions.addAll(consumeDisabledActions(attrsProvider));
  }


  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // Sort criteria are kept as untyped objects, matching the per-criteria persistence providers
    // used when writing.
    sortRowCriteria = riHolder.consumeForeignObjects("OLAPQuerySortRowCriteria", Object.class);
    sortColumnCriteria = riHolder.consumeForeignObjects("OLAPQuerySortColumnCriteria", Object.class);

    _rowSteps = riHolder.consumeObjects("RowSteps", StepInterface.class);
    _columnSteps = riHolder.consumeObjects("ColumnSteps", StepInterface.class);

    selectedItems = riHolder.consumeObjects("SelectedItems", SelectedItem.class);
    sortOrderPrecedence = riHolder.consumeObjects("SortOrderPrecedence", DataItem.class);
    filters = riHolder.consumeObjects("Filters", FilterItem.class);
    queryProperties = (QueryProperties)riHolder.consumeObject("QueryProps");
    if (queryProperties == null) {
      queryProperties = new QueryProperties();
    }

    _explicitJoinPath = riHolder.consumeObjects("ExplicitJoinPath", Join.class);

    // Prompts are created on first read so that an existing instance is reused on later reads.
    if (_queryPrompts == null) {
      _queryPrompts = new QueryPrompts(this);
    }
    _queryPrompts.consumeRelatedObjects(riHolder);

    _groups = riHolder.consumeObjects("Groups", BusinessGroup.class);
  }


  /**
   * A missing or empty disabledActions attribute yields an empty list, so addAll never receives
   * null.
   */
  private static List<BusinessQueryActionType> consumeDisabledActions(AttributesProvider attrsProvider) {
    List<BusinessQueryActionType> out = AbstractEnumerationObject.consumeCommaList(
      attrsProvider, "disabledActions", BusinessQueryActionType.class);

    if (out == null) {
      out = new ArrayList(0);
    }
    return out;
  }


  // Reads a new data selection with the V2 or V1 reader, depending on the model version.
  public static DataSelection readInNewDataSelection(SessionContextInterface session,
                                          IntelligentQueryMetadataServiceInterface iqService,
                                          Element dataSelectionElement, Map reuseModels)
    throws MetadataException {

    // The same reuseModels map is handed to whichever reading context the version check selects.
    DataSelectionImpl out = new DataSelectionImpl(session, iqService);
    ModelVersion ver =
      IQModelImplUtilities.getModelVersionAttr(dataSelectionElement, "ver");
    boolean v2XML = out.checkModelVersion(ver);
    if (v2XML) {
      ReadingContextV2 readingContext = new ReadingContextV2(out);
      readingContext.setModelsToReuse(reuseModels);
      out.readV2(dataSelectionElement, readingContext);
    } else {
      DataSelectionReadingContext readingContext = new DataSelectionReadingContext(out, reuseModels);
      out.readV1(dataSelectionElement, readingContext);
    }
    return out;
  }


  protected void readV2(Element thisElement, ReadingContextV2 readingContext) throws MetadataException {
    XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
    pushXMLAndPostProcess(thisElement, xmlHandler, readingContext);
  }


  /**
   * Order matters. Parent processing runs first, then cached items are rebuilt and valid actions
   * initialized. The parent model is linked last, so it only sees a fully processed child.
   */
  @Override
  protected void postPopulationProcessing(ReadingContextV2 readingContext)
    throws MetadataException {
    // Parent's post-processing is invoked.
    super.postPopulationProcessing(readingContext);
    // Post-processing specific for DataSelection occurs.
    rebuildCachedItems();
    initializeValidActions();
    // Last, parent model is notified of the child being read.
    AbstractModel pModel = getParent();
    if (pModel != null) {
      pModel.addParentToChildLink(this);
    }
  }


  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
    throws MetadataException {
    // Model references are read, stored and resolved before external references, before
    // super.readDefinitionV1 and before any item list is read.
    setIdentity(IQModelImplUtilities.getAttr(thisElement, "bmid"));
    List modelRefs =
      v1_readItemListUnderSubelement(thisElement, readingContext, "ReferencedBusinessModels",
                              new Class[] { AbstractModelReference.class });
    ((DataSelectionReadingContext)readingContext).trustedSetModelReferences(modelRefs);

    // Reading context is "prepared" for resolving V1 references.
    resolveReferencedModelV1((DataSelectionReadingContext)readingContext);
    readExternalReferencesV1(thisElement, readingContext);
    resolveExternalDependenciesV1(readingContext);

    // continue reading...
    super.readDefinitionV1(thisElement, readingContext);
    initializeValidActions();

    emptyDataFormat = IQModelImplUtilities.getAttr(thisElement, "emptyDataFormat");

    // Sort directions are overwritten only when the attribute is present; otherwise the current
    // value is kept. The totalRow and totalColumn types are always reassigned from whatever
    // fromValue returns for the attribute value.
    String actionType = null;
    actionType = IQModelImplUtilities.getAttr(thisElement, "sortRowType");
    if (actionType != null) {
      sortRowDirection = BusinessQueryActionType.fromPersistentForm(actionType);
    }

    actionType = IQModelImplUtilities.getAttr(thisElement, "sortColumnType");
    if (actionType != null) {
      sortColumnDirection = BusinessQueryActionType.fromPersistentForm(actionType);
    }

    totalRowType = TotalingType.fromValue(IQModelImplUtilities.getAttr(thisElement, "totalRow"));
    totalColumnType = TotalingType.fromValue(IQModelImplUtilities.getAttr(thisElement, "totalColumn"));

    // V1 stores the labels under *Format* attribute names. V2 writes them under *Label* names.
    subTotalRowLabel = IQModelImplUtilities.getAttr(thisElement, "subTotalFormatRow");
    grandTotalRowLabel = IQModelImplUtilities.getAttr(thisElement, "grandTotalFormatRow");
    subTotalColumnLabel = IQModelImplUtilities.getAttr(thisElement, "subTotalFormatColumn");
    grandTotalColumnLabel = IQModelImplUtilities.getAttr(thisElement, "grandTotalFormatColumn");

    // The previous criteria are discarded before the V1 lists are appended.
    sortRowCriteria.clear();
    Element sortRowCriteriaListElement =
      IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SortCriteriaRowList");
    if (sortRowCriteriaListElement != null) {
      List criteriaRowElements = IQModelImplUtilities.getSubelements(sortRowCriteriaListElement);
      Iterator it = criteriaRowElements.iterator();
      while (it.hasNext()) {
        Element oneRowCriteriaElement = (Element)it.next();
        List oneRowCriteria = new ArrayList();
        // Attributes rowCrit0, rowCrit1, … are read until the first missing index, so a gap ends
        // the list. Example: rowCrit0="A", rowCrit1="B" gives String[]{"A","B"}. Only rowCrit0="A"
        // gives the plain String "A". No attributes gives an empty String[0].
        int index = 0;
        while (index != -1) {
          String attrValue = IQModelImplUtilities.getAttr(oneRowCriteriaElement, "rowCrit" + index);
          if (attrValue == null) {
            index = -1;
          } else {
            oneRowCriteria.add(attrValue);
            index++;
          }
        }
        int size = oneRowCriteria.size();
        Object obj = null;
        // A single value is stored as a String, never as a one-element array. Consumers must
        // handle both forms.
        if (size == 1) {
          obj = oneRowCriteria.get(0);
        } else {
          String[] array = new String[size];
          for (int i = 0; i < size; i++) {
            array[i] = (String)oneRowCriteria.get(i);
          }
          obj = array;
        }
        sortRowCriteria.add(obj);
      }
    }
    List criteriaRowElementDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExpList",
                              new Class[] { ExpressionInterface.class });
    // The whole expression list is added as one element, and only when non-empty. The criteria
    // list may therefore mix String, String[], List and individual expressions.
    if (criteriaRowElementDataItems.size() > 0) {
      sortRowCriteria.add(criteriaRowElementDataItems);
    }

    criteriaRowElementDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExp",
                              new Class[] { ExpressionInterface.class });
    // criteriaRowElementDataItems (both List and DataItem elements) are merely added.
    sortRowCriteria.addAll(criteriaRowElementDataItems);

    Element sortColumnCriteriaListElement =
      IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SortCriteriaColumnList");
    sortColumnCriteria.clear();
    if (sortColumnCriteriaListElement != null) {
      List criteriaColumnElements =
        IQModelImplUtilities.getSubelements(sortColumnCriteriaListElement);
      Iterator it = criteriaColumnElements.iterator();
      while (it.hasNext()) {
        Element oneColumnCriteriaElement = (Element)it.next();
        List oneColumnCriteria = new ArrayList();
        int index = 0;
        // Same scheme as the row criteria, using colCrit0, colCrit1, … and stopping at the first
        // missing index.
        while (index != -1) {
          String attrValue =
            IQModelImplUtilities.getAttr(oneColumnCriteriaElement, "colCrit" + index);
          if (attrValue == null) {
            index = -1;
          } else {
            oneColumnCriteria.add(attrValue);
            index++;
          }
        }
        int size = oneColumnCriteria.size();
        Object obj = null;
        if (size == 1) {
          obj = oneColumnCriteria.get(0);
        } else {
          String[] array = new String[size];
          for (int i = 0; i < size; i++) {
            array[i] = (String)oneColumnCriteria.get(i);
          }
          obj = array;
        }
        sortColumnCriteria.add(obj);
      }
    }

    List criteriaColumnDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExpList",
                              new Class[] { ExpressionInterface.class });
    // Column expressions follow the row pattern: the list form becomes a single element, and
    // single expressions are appended one by one.
    if (criteriaColumnDataItems.size() > 0) {
      sortColumnCriteria.add(criteriaColumnDataItems);
    }
    criteriaColumnDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExp",
                              new Class[] { ExpressionInterface.class });
    // criteriaColumnDataItems (both List and DataItem elements) are merely added.
    sortColumnCriteria.addAll(criteriaColumnDataItems);

    _rowSteps =
      v1_readItemListUnderSubelement(thisElement, readingContext, "RowSteps",
                              new Class[] { StepInterface.class });
    _columnSteps =
      v1_readItemListUnderSubelement(thisElement, readingContext, "ColumnSteps",
                              new Class[] { StepInterface.class });


    Element actionElement = IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SupportedActions");
    // Attribute names that do not map to an action are ignored. An action whose value cannot be
    // read as true counts as disabled, because the default is false.
    if (actionElement != null) {
      // Each attribute named after an action tells whether that action is enabled.
      NamedNodeMap map = actionElement.getAttributes();
      int mapCount = map.getLength();
      for (int index = 0; index < mapCount; index++) {
        Node attrNode = map.item(index);
        if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
          String nodeName = attrNode.getNodeName();
          BusinessQueryActionType action = BusinessQueryActionType.fromPersistentForm(nodeName);
          if (action != null) {
            boolean actionEnabled = IQModelImplUtilities.getBooleanAttr(actionElement, nodeName, false);
            // Only disabled actions not yet listed are added.
            if (!actionEnabled && !_disabledActions.contains(action)) {
              _disabledActions.add(action);
            }
          }
        }
      }
    }

    readResultItemsV1(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "ResultItems"),
                      readingContext);
    sortOrderPrecedence =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortOrderPrecedence",
                              new Class[] { DataItem.class });
    filters =
      v1_readItemListUnderSubelement(thisElement, readingContext, "Filters",
                              new Class[] { FilterItem.class });

    readQueryPropertiesV1(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "QueryProperties"));

    // Prompts are created only when missing, mirroring consumeRelatedObjects.
    if (_queryPrompts == null) {
      _queryPrompts = new QueryPrompts(this);
    }
    _queryPrompts.readQueryPrompts(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "QueryEntity"));
  } // readDefinitionV1(...)

  @Override
  protected void resolveExternalDependenciesV1(ReadingContext resolutionContext)
      throws MetadataException {
    resolveExternalItemReferences(resolutionContext);
  }

  @Override
  protected void postReadV1(ReadingContext readingContext)
      throws MetadataException {
    // The cached items are rebuilt from what was read before this selection is registered as a
    // child of its parent.
    rebuildCachedItems();
    AbstractModel pModel = getParent();
    if (pModel != null) {
      pModel.addParentToChildLink(this);
    }
  }

  
  /**
   * Finds or reads the model referenced by the reading context and makes it the parent.
   */
  private AbstractModel resolveReferencedModelV1(DataSelectionReadingContext readingContext)
      throws MetadataException {
    AbstractModel referencedModel = null;
        
    List modelRefs = readingContext.trustedGetModelReferences();
        
    // Only the first model reference is used. With no references, the parent is set to null.
    if (modelRefs.size() > 0) {
      AbstractModelReference modelRef = (AbstractModelReference) modelRefs.get(0);
      // A model already read in this context is reused. Only a newly read model is marked never
      // changeable below.
      referencedModel = readingContext.getModelToReuse(modelRef);
            
      if (referencedModel == null) {
        referencedModel = readFromLocationV1(modelRef, readingContext);
                
        // If the model cannot be read, the exception names the needed identity and the models that
        // were available for reuse.
        if (referencedModel == null) {
          String modelIDWeNeed = modelRef.getReferencedContainerIdentity();
          MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("BusinessModelImplModelReadFailed.fmt.txt", modelIDWeNeed, modelRef.getReferencedContainerIdentity(), readingContext.getModelReferencesOfModelsToReuse());
          throw new MetadataException(messageFormatter);
        }

        referencedModel.markContainerAndContentsNeverChangeable();
      }
    }

    setParent(referencedModel);
    return referencedModel;
  }
  
  /**   
   * Binds the external resources of this data selection.
   */
  protected void resolveExternalItemReferences(ReadingContext resolutionContext)
          throws MetadataException {
    DataSelectionExternalResourceResolver handler = new DataSelectionExternalResourceResolver(resolutionContext);
    handler.bindExternalResources();
  }

  private void readResultItemsV1(Element resultItemsElement, ReadingContext readingContext) throws MetadataException {
    // A missing result-items element leaves the selected items and the cached items untouched.
    if (resultItemsElement != null) {
      List/*<Element>*/ kidElements = IQModelImplUtilities.getSubelements(resultItemsElement);

      for (Iterator it = kidElements.iterator(); it.hasNext();) {
        Element kidElement = (Element) it.next();
        DataItem di = (DataItem) readingContext.readModelElement(kidElement);
        String roleAttr = IQModelImplUtilities.getAttr(kidElement, "role");
        Role role = null;
        if (roleAttr != null) {
            role = Role.fromPersistentForm(roleAttr);
        }              
        
        // any formatType attribute selects format type 1
        int formatType = 0;
        String formatTypeAttr = IQModelImplUtilities.getAttr(kidElement, "formatType");
        // The attribute's value is never examined, so formatType="0" still yields format type 1.
        if (formatTypeAttr != null) {
          formatType = 1;
        }
        
        SelectedItem selectedItem = new SelectedItem(di, role, formatType); 
        // This selection listens to each item so that propertyChange can refire the change and
        // rebuild the caches.
        selectedItem.addListener(this);
        readingContext.addItemCreatedDuringRead(selectedItem);
        selectedItems.add(selectedItem);
      }
      // The caches are rebuilt once, after every child element has been added, in document order.
      rebuildCachedItems();
    }
  }
  
  private void readQueryPropertiesV1(Element queryPropertiesElement) throws MetadataException {
      //depending on schema, not all properties are necessarily here
      
      if(queryPropertiesElement != null) {
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_DISTINCT_VALUES);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);      
      }
  }
  
  protected void getAndSetPropertyValue(Element element, BusinessQueryProperty property) throws MetadataException { 
      // An absent attribute reads as false, so inside a present element an omitted property is
      // reset to false rather than kept.
      boolean bool = IQModelImplUtilities.getBooleanAttr(element, property.getPersistentForm(), false);
      queryProperties.set(property, bool);
  }
  

  /**
   * Initialize valid actions for query based on input structure
   */
  private void initializeValidActions() {
      StructureOfData inputStructure = getInputStructure();
      // If the structure is neither relational nor OLAP, the current list is kept. The constants
      // are copied so that the instance list can change without altering them.
      if (inputStructure.isRelational())
          _validActions = new ArrayList<BusinessQueryActionType>(VALID_RELATIONAL_ACTIONS);
      else if (inputStructure.isOLAP()) {
          _validActions = new ArrayList<BusinessQueryActionType>(VALID_OLAP_ACTIONS);
      }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Object objThatChanged = event.getSource();
        
    if (objThatChanged != null) {
      List bmos = getAllExplicitlyReferencedBusinessModelObjects();
            
      // Referenced objects are checked first. A SelectedItem that is also a referenced object
      // fires the generic message and does not rebuild the caches.
      if (bmos.contains(objThatChanged)) {
        // One of our sources model objects has changed; 
        // therefore the DataSelection must be marked as changed.
        fireChangeEvent("An object referenced by the BusinessQuery has changed"); 
      } else if (objThatChanged instanceof SelectedItem) {
        // The caches are rebuilt only for SelectedItem changes, and before listeners are
        // notified, so they see the new role assignment.
        rebuildCachedItems();
        // One of our SelectedItems has changed; Fire an event.
        fireChangeEvent(event.getPropertyName());
      }
    }
  }

  /********************************************************************
   * 
   *  Constants
   *  
   *******************************************************************/
  protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS = new ArrayList<BusinessQueryActionType>();
  protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS;

  private Collection<? extends DataSource> getDataSources(Collection<? extends BusinessItem> businessItems) throws MetadataException {
    // A data source reached through several columns appears once, in first-seen order.
    LinkedHashSet<DataSource> dataSources = new LinkedHashSet<DataSource>();
    for(BusinessItem bmi : businessItems) {
      List<QualifiedColumn> columns = bmi.getResources(QualifiedColumn.class, 65531);

      for( QualifiedColumn qc : columns ) {
        dataSources.add(qc.getDataSource());
      }
    }
    return dataSources;
  }

  private List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache, Collection<FilterItem> filters) throws MetadataException {

    List<DataSource> requiredDataSources = findRequiredDataSources(effectiveObjectCache);
    // Required data sources come first. The remaining ones follow in this order: join path, result
    // items, sort order, filters.
    LinkedHashSet<DataSource> effectiveDataSources = new LinkedHashSet<DataSource>(requiredDataSources);

    StructureOfData structure = getStructure();

    if(structure.isRelational()) {

      // A null argument means the cache's effective filters are used. The public overload always
      // passes null.
      if(filters == null) {
        filters = effectiveObjectCache.getEffectiveFilters(this);
      }

      JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
      joinPathGenerator.generateJoinPath(filters, effectiveObjectCache);

      effectiveDataSources.addAll(joinPathGenerator.getUniqueDataSources());
      effectiveDataSources.addAll(getDataSources(effectiveObjectCache.getEffectiveResultItems(this)));
      effectiveDataSources.addAll(getDataSources(effectiveObjectCache.getEffectiveSortOrderPrecedence(this)));
      effectiveDataSources.addAll(getDataSources(filters));

    } else {
      // For non-relational data the filters argument is ignored, and every DataSource object is
      // returned.
      effectiveDataSources.addAll(getObjects(true, DataSource.class));
    }

    return new ArrayList<DataSource>(effectiveDataSources);
  }

  /**
   * @return list of the effective DataSources of this query.
   */
  @Override
  public final List getEffectiveDataSources() throws MetadataException {
    // A fresh cache is used for each call and is cleared in finally, even when an exception is
    // thrown. The caller receives a new ArrayList.
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
    try {
      List<DataSource> effectiveDataSources = effectiveObjectCache.getEffectiveDataSources(this);
      return new ArrayList<DataSource>(effectiveDataSources);
    } finally {
      effectiveObjectCache.clear();
    }
  }

  @Override
  public List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    return getEffectiveDataSources(effectiveObjectCache, null);
  }


  /**
   * This method returns the joins necessary for the query. The list is empty for
   * non-relational data or when the generated path holds no Join objects.
   * 
   * @return a List of Join objects
   */
  @Override
  public final List<Join> getEffectiveJoinPath() throws MetadataException {
      EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try {
          List<Join> effectiveJoinPath = getEffectiveJoinPath(effectiveObjectCache);
          return effectiveJoinPath;
      } finally {
          effectiveObjectCache.clear();
      }
  }

  @Override
  public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    List<Join> joinPath;
    StructureOfData structure = getStructure();

    if(structure.isRelational()) {
      JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);

      List<BusinessModelObject> generatedPath = joinPathGenerator.generateJoinPath(effectiveObjectCache);
      if(generatedPath.isEmpty()) {
        joinPath = Collections.emptyList();
      } else {
        // The first element decides the result. [Join, DataSource, Join] gives two joins, while
        // [DataSource, Join] gives an empty list.
        if( !(generatedPath.get(0) instanceof Join)) {
          joinPath = Collections.emptyList();
        } else {
          joinPath = new ArrayList<Join>(generatedPath.size());

          for(BusinessModelObject bmo : generatedPath) {
            if(bmo instanceof Join) {
              joinPath.add((Join) bmo);
            }
          }
        }
      }
    } else {
      joinPath = Collections.emptyList();
    }

    return joinPath;
  }

  /**
   * Gets cascade rules for this data selection. This is performed recursively on all subquery business queries.
   * 
   * @return the cascade rules for this Query
   */
  @Override
  public final CascadeRuleSet getCascadeRuleSet() throws MetadataException {
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
    try {
      CascadeRuleSet cascadeRuleSet = getCascadeRuleSet(effectiveObjectCache);
      return cascadeRuleSet;
    } finally {
      effectiveObjectCache.clear();
    }
  }


  @Override
  public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    CascadeRuleSetImpl results = new CascadeRuleSetImpl();

    // Keys are compared by identity, so there is one rule per prompt definition object.
    IdentityHashMap dependentPrompts = new IdentityHashMap();
    PromptValuesInterface queryPv =  this.getPromptValues(effectiveObjectCache);
    // This starts as every business prompt. Prompts consumed by cascades are removed, and the rest
    // are treated as unused prompts later on.
    List allUnusedBusinessPrompts = getBusinessPrompts(effectiveObjectCache);
    List allUsedFilters = new ArrayList(effectiveObjectCache.getEffectiveFilters(this));
    List filterCascades = new ArrayList();
    // put the FilterCascadeCollectors (aka, FilterCascadeContainers) in a list
    Object[] filters = allUsedFilters.toArray();
    int nFilters = filters.length;
    for (int i = 0; i < nFilters; i++) {
      Object filter = filters[i];
        if (filter instanceof FilterCascadeContainer) {
            FilterCascadeContainer fcc = (FilterCascadeContainer)filter;
            filterCascades.addAll(fcc.getCascades(true));
        }

      // Every effective filter is cast to FilterItem. The filter items it references are added
      // once each.
      IQModelImplUtilities.addButNoDuplicates(allUsedFilters, 
          ((FilterItem) filter).getResources(FilterItem.class, BusinessModel.SEARCH_THRU_SUBFILTERS));

    }

    // filter cascade rules only apply when their dependent filter is used by this query
    List filterCascadeRules = getObjects(true, FilterCascadeRule.class);

    int numOfCascades = filterCascades.size() + filterCascadeRules.size();
    if (numOfCascades > 0) {
        Iterator iter = filterCascadeRules.iterator();
        while (iter.hasNext()) {
          FilterCascadeInterface fcr = (FilterCascadeInterface)iter.next();

          Prompt businessPrompt = fcr.getBusinessPrompt();
          // Rules count only when their dependent filter is used by this query. Cascades collected
          // from containers above are taken without that check.
          if (businessPrompt != null && validateFilterUsage(fcr.getDependentFilter(), allUsedFilters)) {
              updateDependentPrompts( dependentPrompts, queryPv, fcr);
              // Once its prompt is removed, the prompt is no longer treated as unused, so it gets
              // no dynamic-provider dependencies later.
              allUnusedBusinessPrompts.remove( businessPrompt );
          }
        }
        iter = filterCascades.iterator();
        while (iter.hasNext()) {
            FilterCascadeInterface fc = (FilterCascadeInterface)iter.next();
            Prompt businessPrompt = fc.getBusinessPrompt();
            if (businessPrompt != null) {
                updateDependentPrompts( dependentPrompts, queryPv, fc);
                allUnusedBusinessPrompts.remove( businessPrompt );
            }
        }
    }

    // go through all the subqueries to get all cascade rules in those as well
    Collection subqueries = DataSelectionOrganizer.getAllSubqueries(this);
    // Rules from subqueries are added before this query's own rules.
    for(Iterator sqIter = subqueries.iterator(); sqIter.hasNext();){
      BusinessQuery subquery = (BusinessQuery) sqIter.next();
      CascadeRuleSet subQueryRuleSet = subquery.getCascadeRuleSet();
      results.addAllCascadeRules(subQueryRuleSet.getRules());
    }

    List<PromptDefinitionInterface> preFilterPrompts = getPromptDefinitionsInPrefilters(effectiveObjectCache);
    if( ! preFilterPrompts.isEmpty() ) {
      addPromptDependenciesFromCollection(dependentPrompts, queryPv, allUnusedBusinessPrompts, preFilterPrompts);
    }
    results.addAllCascadeRules(dependentPrompts.values());

    // handle Stored Process  Prompts if there are any.
    Collection spd = _queryPrompts.getDependentStoredProcessPrompts(effectiveObjectCache);
    if( ! spd.isEmpty() ){
      addPromptDependenciesFromCollection(dependentPrompts, queryPv, allUnusedBusinessPrompts, spd);
    }
    results.addAllCascadeRules(dependentPrompts.values());

    return results;
    
  }

  /**
   * Returns the definitions of the prompts used in data source prefilters, without repeats.
   */
  private List<PromptDefinitionInterface> getPromptDefinitionsInPrefilters(EffectiveObjectsCache effectiveObjectCache) {
    List<PromptDefinitionInterface> promptDefinitions = new ArrayList<PromptDefinitionInterface>();
    Map<FilterSetMember,List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);

    // A prompt used by several prefilters contributes its definition once, in first-seen order.
    Set<Prompt> promptsFound = new LinkedHashSet<Prompt>();
    for( Iterator iter = promptsUsedByDataSources.keySet().iterator(); iter.hasNext(); ) {
      List prompts = (List) promptsUsedByDataSources.get( iter.next() );
      for( Iterator iterator = prompts.iterator(); iterator.hasNext(); ) {
        Prompt prompt = (Prompt) iterator.next();
        if( promptsFound.add(prompt) ) {
          PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
          promptDefinitions.add(promptDefinition);
        }
      }

    }
    return promptDefinitions;
  }

  // adds dependencies for all prompts which use a dynamic value provider to the prompts in the promptsToBeDependentOn collection
  private void addPromptDependenciesFromCollection(IdentityHashMap dependentPrompts,
                                                   PromptValuesInterface queryPv,
                                                   List allUnusedBusinessPrompts,
                                                   Collection promptsToBeDependentOn) {
    PromptDefinitionInterface pd;
    // ccr are all the CascadeRules that have a dynamic value provider.
    List ccrWithDynamicValueProviders = new ArrayList();
    Set allCascadeRules = dependentPrompts.entrySet();
    // find all the prompts with a dynamic value provider
    CascadeRuleImpl rule;
    Map.Entry ruleEntry;
    // Collects the existing rules whose own prompt has a dynamic value provider.
    for( Iterator rulesIt = allCascadeRules.iterator(); rulesIt.hasNext(); ) {
      ruleEntry = (Map.Entry) rulesIt.next();
      rule = (CascadeRuleImpl) ruleEntry.getValue();
      if( usesADynamicValueProvider(rule.getItem().getPrompt())) {
        ccrWithDynamicValueProviders.add( rule );
      }
    }
    // find all the unused prompts with a dynamic value provider
    PromptValuesInterface pv;
    Prompt businessPrompt;
    int numOfUnusedPrompts = allUnusedBusinessPrompts.size();
    for( int i = 0; i < numOfUnusedPrompts; i++ ) {
      businessPrompt = (Prompt)allUnusedBusinessPrompts.get(i);
      pd = businessPrompt.getPromptDefinition();
      if( usesADynamicValueProvider(pd)) {
        // The lookup is by identity. An unused dynamic prompt gets a new rule only if no rule
        // exists yet for that definition object.
        if( ! dependentPrompts.keySet().contains(pd) ) {
          pv = queryPv.findPromptValuesForPromptDefinition(pd);
          rule = new CascadeRuleImpl( new CascadeRuleItemImpl( pd, pv) );
          dependentPrompts.put(pd, rule);
          ccrWithDynamicValueProviders.add( rule ); // add rule for this unused prompt to be used to find out if we need to create a dependency.
        } else {
          rule = (CascadeRuleImpl)dependentPrompts.get(pd);
          ccrWithDynamicValueProviders.add( rule );
        }
      }
    }
    // make each rule with a dynamic value provider depend on every prompt in promptsToBeDependentOn,
    // unless that rule is based on the same prompt.
    if( ! ccrWithDynamicValueProviders.isEmpty() ) {
      // One item is built per prompt and shared by every rule it is added to.
      Iterator it = promptsToBeDependentOn.iterator();
      CascadeRuleItemImpl crItem;
      while( it.hasNext() ) {
        pd = (PromptDefinitionInterface)it.next();
        PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(pd);
        crItem  = new CascadeRuleItemImpl( pd, pdpv );
        Iterator rulesWithdvp = ccrWithDynamicValueProviders.iterator();
        while( rulesWithdvp.hasNext() ) {
          rule = (CascadeRuleImpl)rulesWithdvp.next();
          // Prompts are compared by identity.
          if( rule.getItem().getPrompt() != crItem.getPrompt() ) // skip the rule's own prompt
          {
            // Each item is inserted at index 0, so later prompts come first. With A and then B, a
            // rule's items begin B, A.
            rule.addDependentItem( 0, crItem );
          }
        }
      }
    }
  }

  /**
   * Checks for a dynamic value provider on the Prompt definition.
   */
  private boolean usesADynamicValueProvider(PromptDefinitionInterface pd) {
    // A null definition gives false, because instanceof fails on null.
    boolean result = false;
    if( pd instanceof ValueProviderDefinitionInterface ) {
      ValueProviderDefinitionInterface vp = (ValueProviderDefinitionInterface)pd;
      if( vp.getValueProvider() instanceof DynamicValueProviderInterface ) {
        result = true;
      }
    }
    
    return result;
  }

    /**
     * Finds or creates the single rule for fc's prompt definition. Repeated calls for the same
     * definition add filters and dependent items to that same rule.
     */
    private void updateDependentPrompts(IdentityHashMap dependentPrompts, PromptValuesInterface queryPv, FilterCascadeInterface fc) {
        PromptDefinitionInterface pd =  fc.getPrompt();
        CascadableFilter filter = fc.getDependentFilter();
        CascadeRuleImpl rule = (CascadeRuleImpl)dependentPrompts.get(pd);
    
        if (rule  == null) {
          PromptValuesInterface pv = queryPv.findPromptValuesForPromptDefinition(pd);
          rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
            dependentPrompts.put(pd,rule);
        }
    
        // add the filter to the rule
        rule.addDependentFilter(filter);
        // add the dependent prompt List
        Collection<PromptDefinitionInterface> dps = fc.getDependentPrompts();
        for(PromptDefinitionInterface dpd : dps) {
          PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(dpd);
          // Appended at the end, unlike the front insertion used for prefilter and stored process
          // prompts.
          rule.addDependentItem(new CascadeRuleItemImpl(dpd, pdpv));
        }
    }

	@Nonnull
	protected Map<FilterSetMember, List<Prompt>> getPromptsInDataSourcePrefilters(final EffectiveObjectsCache effectiveObjectCache) {
		// A LinkedHashMap keeps data sources in the order their first prompt was found, which
		// fixes the order getBusinessPrompts adds them in.
		final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources = new LinkedHashMap<FilterSetMember, List<Prompt>>();

		// OLAP structures skip the prefilter walk entirely, so for them the returned map is always
		// empty.
		if (!getStructure().isOLAP()) {
			try {
				final List<DataSource> dataSources = getEffectiveDataSources(effectiveObjectCache);
				final List pcValues = new ArrayList();

				// Get the effective prefilter group for each understood data source
				// Walk up the chain of business models examining FilterSetRulesContainer
				// items. Regardless of type (information map, container, future ones)
				// these hold information about prefilters.
				for (BusinessModel model = getBusinessModel(); model != null; model = model.getParentBusinessModel()) {
					// The walk starts at this query's business model and climbs through each
					// parent. Only FilterSetRulesContainer models contribute prefilters, whatever
					// their concrete kind.
					if (model instanceof FilterSetRulesContainer) {
						// pcValues is shared across models. Clearing it keeps one model's
						// permission conditions out of the next model's session rule lookup.
						pcValues.clear();
						// Only InformationMapImpl2 supplies permission conditions; other
						// containers pass an empty list to getSessionFilterSetRuleList.
						if (model instanceof InformationMapImpl2) {
							((InformationMapImpl2) model).getOmrPermissionConditions(pcValues);
						}

						final FilterSetRulesContainer fsrc = (FilterSetRulesContainer) model;
						final FilterSet generalFilterSet = fsrc.getGeneralFilterSet();

						for (final DataSource dataSource : dataSources) {
							if (dataSource instanceof FilterSetMember) {
								final FilterSetMember fsm = (FilterSetMember) dataSource;

								// A failure for one data source is only logged, so the remaining
								// data sources and parent models are still examined.
								try {
									// check to see if there are Prompts in those filters
									if (generalFilterSet != null) {
										FilterSetRuleItems generalRules = generalFilterSet.getFilterSetRuleItems(fsm);
										extractPrompts(promptsUsedByDataSources, fsm, generalRules);
									}

									FilterSetRuleItems sessionRules = fsrc.getSessionFilterSetRuleList(fsm, pcValues);
									extractPrompts(promptsUsedByDataSources, fsm, sessionRules);

								} catch (MetadataException e) {
									if (_logger.isDebugEnabled()) {
										// Identity strings are built only when debug logging is
										// on, because they are needed just for the message.
										String member = "" + fsm;
										if (fsm instanceof AbstractModelItem) {
											member = ((AbstractModelItem) fsm).getIdentityString();
										}
										String set = "" + fsrc;
										if (fsrc instanceof AbstractModelItem) {
											set = ((AbstractModelItem) fsrc).getIdentityString();
										}
										_logger.debug("Exception trying to get prefilters for " + member + " from " + set, e);
									}
								}

							}
						}
					}
				}
			} catch (MetadataException e) {
				// Prompts collected before the failure are still returned; the caller gets a
				// partial map rather than an exception.
				_logger.debug("Exception trying to get a prompt from filters on data sources", e);
			}

		}
		return promptsUsedByDataSources;
	}

	/**
	 * Adds every prompt in rules to the list for fsm, skipping ones already there. A prompt in
	 * both the general and session rules is therefore listed once, and null rules add nothing.
	 */
	private void extractPrompts(final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources, final FilterSetMember fsm,
															final FilterSetRuleItems rules) {
		if (rules != null) {
			final List<Prompt> bmoPrompts = rules.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL);
			for (final Prompt prompt : bmoPrompts) {
				// The list is created only when a prompt exists, so data sources without prompts
				// get no map entry.
				List<Prompt> promptsUsed = promptsUsedByDataSources.get(fsm);
				if (promptsUsed == null) {
					promptsUsed = new ArrayList<Prompt>();
					promptsUsedByDataSources.put(fsm, promptsUsed);
				}
				if (!promptsUsed.contains(prompt)) {
					promptsUsed.add(prompt);
				}
			}
		}
	}

	private boolean validateFilterUsage(final CascadableFilter filter, final List allUsedFilters) {
		return true;
	}

	/**
	 * Prompts come first from data source prefilters, then from result items, sort precedence,
	 * filters, groups and business rules, in that order, without duplicates.
	 */
	protected List getBusinessPrompts(final EffectiveObjectsCache effectiveObjectCache) {

		final List promptsUsed = new ArrayList();

		// first the prompts in the data source prefilters, then the prompts
		// in the various other objects defined in the business layer
		final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);
		// Prompts shared by several data sources end up in the result once.
		for (Map.Entry<FilterSetMember, List<Prompt>> entry : promptsUsedByDataSources.entrySet()) {
			List<Prompt> valueList = entry.getValue();
			Utils.addButNoDuplicates(promptsUsed, valueList);
		}

		/** Any request for a business prompt will result in these collectors being called */
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveResultItems(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveSortOrderPrecedence(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveFilters(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveGroups(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveBusinessRules(this));

		return promptsUsed;
	}

	/**
	 * Every element of objs must be a BusinessModelObject, or the cast throws ClassCastException.
	 */
	private void addPrompts(final List prompts, final List objs) {
		final Iterator it = objs.iterator();
		while (it.hasNext()) {
			final BusinessModelObject bmo = (BusinessModelObject) it.next();
			final List bmoPrompts = bmo.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL);
			Utils.addButNoDuplicates(prompts, bmoPrompts);
		}
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(final List intoList) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_explicitJoinPath != null) {
			intoList.addAll(_explicitJoinPath);
		}
		if (_columnSteps != null) {
			intoList.addAll(_columnSteps);
		}
		if (filters != null) {
			intoList.addAll(filters);
		}
		if (_rowSteps != null) {
			intoList.addAll(_rowSteps);
		}
		if (selectedItems != null) {
			intoList.addAll(selectedItems);
		}
		if (sortOrderPrecedence != null) {
			intoList.addAll(sortOrderPrecedence);
		}
		if (sortColumnCriteria != null) {
			accumulateFromSortCriteria(intoList, sortColumnCriteria);
		}
		if (sortRowCriteria != null) {
			accumulateFromSortCriteria(intoList, sortRowCriteria);
		}
		if (_groups != null) {
			intoList.addAll(_groups);
		}
	}

	/**
	 * A sort criteria entry is either a nested list, whose elements are added individually, or a
	 * single AbstractBase item; any other entry is ignored.
	 */
	private void accumulateFromSortCriteria(final List intoList, final java.util.List sortCriteria) {
		if (sortCriteria != null) {
			final int size = sortCriteria.size();
			for (int i = 0; i < size; i++) {
				final Object obj = sortCriteria.get(i);
				if (obj instanceof List) {
					intoList.addAll((List) obj);
				} else if (obj instanceof AbstractBase) {
					intoList.add(obj);
				}
			}
		}
	}

	@Override
	protected void replaceDirectReferences(final Object replaceThis, final Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);
		// The caches are rewritten along with the definition lists, so they stop pointing at the
		// replaced object.
		replaceInList(cachedResultItems, replaceThis, withThis);
		replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
		replaceInList(_columnSteps, replaceThis, withThis);
		replaceInList(filters, replaceThis, withThis);
		replaceInList(_rowSteps, replaceThis, withThis);
		replaceInList(selectedItems, replaceThis, withThis);
		replaceInList(sortColumnCriteria, replaceThis, withThis);
		replaceInList(sortOrderPrecedence, replaceThis, withThis);
		replaceInList(sortRowCriteria, replaceThis, withThis);
		replaceInList(_explicitJoinPath, replaceThis, withThis);
		replaceInList(_groups, replaceThis, withThis);
	}

	@Override
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();
		// The query is unregistered first, so it can no longer be reached for cancellation once it
		// is being torn down.
		CancelQuerySupport.unRegisterQuery(this);

		cachedResultItems = (List) clearItemUsages(cachedResultItems);
		cachedSelectedItemsByRole = (HashMap) clearItemUsages(cachedSelectedItemsByRole);
		_columnSteps = (List) clearItemUsages(_columnSteps);
		filters = (List) clearItemUsages(filters);
		_rowSteps = (List) clearItemUsages(_rowSteps);
		selectedItems = (List) clearItemUsages(selectedItems);
		sortColumnCriteria = (List) clearItemUsages(sortColumnCriteria);
		sortOrderPrecedence = (List) clearItemUsages(sortOrderPrecedence);
		sortRowCriteria = (List) clearItemUsages(sortRowCriteria);
		_explicitJoinPath = (List) clearItemUsages(_explicitJoinPath);

		// After dispose, queryProperties and _queryPrompts are null, so this instance must not be
		// used for querying afterwards.
		queryProperties.dispose();
		queryProperties = null;
		_queryPrompts.dispose();
		_queryPrompts = null;
		_groups.clear();
	}

	/**
	 * The default is read from CancelQuerySupport once, when the instance is created.
	 */
	boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();

	@Override
	public boolean isCancelEnabled() {
		return _cancelEnabled;
	}

	@Override
	public void setCancelEnabled(final boolean enable) {
		// Disabling also drops any current registration. Enabling does not register the query
		// here.
		if (!enable) {
			CancelQuerySupport.unRegisterQuery(this);
		}
		_cancelEnabled = enable;
	}

	private static final Class[] VALID_TYPES_JOIN_PATH_IMPLS = { JoinImpl.class};

	static {
		// EXPLICIT_JOIN_PATH and its optimizations property appear only in the relational list, so
		// setExplicitJoinPath is rejected for OLAP queries when isActionSupported checks against
		// these lists.
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.TOTAL);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.EXPLICIT_JOIN_PATH);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

		VALID_OLAP_ACTIONS = new ArrayList<BusinessQueryActionType>();
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FORMAT_EMPTY);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.STEP_EXCLUDE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ASCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_DESCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_NONE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.TOTAL);
	}

	/**
	 * The argument is copied before validation, so later changes to the caller's list do not reach
	 * this query. Every element must be a JoinImpl, and this check runs before the action support
	 * check.
	 */
	@Override
	public void setExplicitJoinPath(List explicitJoinPath) throws MetadataException {
		// defensive copy
		explicitJoinPath = ListUtils.newList(explicitJoinPath);

		boolean ok = IQModelImplUtilities.objectsAreOfTypes(explicitJoinPath, VALID_TYPES_JOIN_PATH_IMPLS);
		if (!ok) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("BusinessQueryImplAllObjectsNotJoinObjects.txt"));
		}

		if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH)) {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));
		}

		// This query stops listening to the old joins before the new list is installed. A join
		// present in both lists is removed and then added back, so it ends with one registration.
		Iterator iterator = null;
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.removeListener(this);
			}
		}

		_explicitJoinPath = explicitJoinPath;
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();

				// add this query as a listener to know when the join changes
				join.addListener(this);
			}
		}
		// The change event fires only after the new joins have listeners attached.
		fireChangeEvent("The list of explicit joins to use has changed");
	}

	/**
	 * A copy is returned, so the path can change only through setExplicitJoinPath, which keeps the
	 * join listeners in step.
	 */
	@Override
	public List getExplicitJoinPath() {
		return ListUtils.newList(_explicitJoinPath);
	}

	@Override
	public AssociationMatrix newAssociationMatrix() throws MetadataException {
		AssociationMatrixImpl matrix = new AssociationMatrixImpl(this);
		return matrix;
	}

	@Override
	public void setGroups(final List<BusinessGroup> groupsList) throws MetadataException {
		_groups = groupsList;
	}

	/**
	 * Each call returns a new list; changing it does not affect this query's groups.
	 */
	@Override
	public List<BusinessGroup> getGroups() {
		ArrayList<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
		return gp;
	}

	@Override
	public List<BusinessGroup> getEffectiveGroups() {
		ArrayList<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
		return gp;
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsByType(final BusinessGroup.Type type) {
		List<BusinessGroup> gpByType = new ArrayList<BusinessGroup>();
		for (BusinessGroup bgp : _groups) {
			if (bgp.getType() == type) {
				gpByType.add(bgp);
			}
		}
		return gpByType != null ? gpByType : Collections.<BusinessGroup> emptyList();
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(final BusinessModelObject bi) {
		return getEffectiveGroupsContaining(bi, null);
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(final BusinessModelObject bi, final BusinessGroup.Type type) {
		List<BusinessGroup> foundGroups = new ArrayList<BusinessGroup>();
		for (BusinessGroup group : _groups) {
			List<BusinessModelObject> bmos = group.getItems();
			for (BusinessModelObject bmo : bmos) {
				if ((bmo == null && bi == null || (bmo != null && bi != null && bi.equals(bmo))) && (type == null || group.getType() == type)) {
					if (!foundGroups.contains(group)) {
						foundGroups.add(group);
					}
				}
			}
		}
		return foundGroups;
	}

	/**
	 * Only the last entry of the effective required data sources is used. With no entries the
	 * result is an empty immutable list.
	 */
	private List<DataSource> findRequiredDataSources(final EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
		List<DataSource> requiredDataSources;
		List<RequiredDataSources> effectiveRequiredDataSources = effectiveObjectCache.getEffectiveRequiredDataSources(this);
		if (effectiveRequiredDataSources.size() > 0) {
			RequiredDataSources rds = effectiveRequiredDataSources.get(effectiveRequiredDataSources.size() - 1);
			try {
				requiredDataSources = rds.getDataSources();
			} catch (IQueryServicesException e) {
				if (_logger.isEnabled(Level.WARN)) {
					_logger.warn(e.getLocalizedMessage(), e);
				}
				// IQueryServicesException is logged at warn level and rethrown as
				// MetadataException, so callers handle a single exception type.
				throw new MetadataException(e);
			}
		} else {
			requiredDataSources = Collections.<DataSource>emptyList();
		}
		return requiredDataSources;
	}

}
