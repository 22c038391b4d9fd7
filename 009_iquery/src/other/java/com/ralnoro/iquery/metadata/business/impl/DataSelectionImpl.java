package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Registers itself as a PropertyChangeListener on each SelectedItem, filter and step it holds, so
 * changes inside those objects reach propertyChange and come back out as change events of this
 * selection.
 */
public class DataSelectionImpl extends BusinessModelImpl implements DataSelection,PropertyChangeListener{
	
	/**
	 * getWriteElementName returns this name, so it is the element name the superclass uses when
	 * writing a data selection.
	 */
	public static final String ELEMENT_DATA_SELECTION = "DataSelection";
	
	// Indices into the per-role cached item arrays
	private static final int SELECTED_ITEMS_LIST = 0;
	/**
	 * Each cached per-role value is a two-slot Object array: slot 0 holds SelectedItem objects and
	 * slot 1 holds their DataItems in the same order.
	 */
	private static final int RESULT_ITEMS_LIST = 1;

	/**
	 * Master ordered list; an entry's position is its result position. The add and insert paths
	 * keep at most one entry per equal data item (getIndexOfSelectedItemFor uses equals), while
	 * setResultItems and readResultItems append without that check.
	 */
	private List selectedItems;
	/**
	 * Maps each Role, with null as a valid key for items without a role, to a two-slot array
	 * indexed by SELECTED_ITEMS_LIST and RESULT_ITEMS_LIST. Only rebuildCachedItems fills it; it
	 * empties old arrays instead of dropping keys, so a role that lost all its items still maps to
	 * empty lists.
	 */
	private HashMap cachedSelectedItemsByRole;
	/**
	 * DataItems of selectedItems in selection order, hidden-role items included; getResultItems
	 * hands out a new list built from it.
	 */
	private List cachedResultItems;
	/**
	 * DataItem or DataItemReference entries in the order given to setSortOrderPrecedence; they may
	 * name items of another model, and getEffectiveSortOrderPrecedence maps them onto this
	 * selection's items.
	 */
	private List sortOrderPrecedence;
	/**
	 * Mix of Role objects and DataItems that were result items when setSolveOrderPrecedence
	 * accepted them.
	 */
	private List solveOrderPrecedence;
	
	// Filters (i.e. FilterItems)
	private List filters;
	
	// Actions
	private Map supportedActions;
	/**
	 * Default actions for the structure in table order, filled by initializeValidActions;
	 * setActionSupported and read change supportedActions but leave this list as it is.
	 */
	private List validActions;
	/**
	 * One Boolean per BusinessQueryProperty. init seeds four keys with FALSE; getQueryProperty
	 * unboxes the stored value, so it expects the key to be present.
	 */
	protected Map queryProperties;
	/**
	 * Starts as an empty string; setEmptyDataFormat refuses null, and read assigns whatever the
	 * attribute lookup returns.
	 */
	private String emptyDataFormat;
	/**
	 * Steps for the row axis, handled through StepManager; the step methods accept only Role.ROW
	 * and Role.COLUMN.
	 */
	private List rowSteps;
	private List columnSteps;
	/**
	 * Mixed list: entries may be a String, a String[], a List of expressions, or a single
	 * expression or DataItem; write and read handle each kind through its own element.
	 */
	private List sortRowCriteria;
	private List sortColumnCriteria;
	/**
	 * Defaults to SORT_NONE in init; a null role in the role-based accessors means the column
	 * fields.
	 */
	private BusinessQueryActionType sortRowDirection;
	private BusinessQueryActionType sortColumnDirection;
	/**
	 * The four label fields default to resource strings in init, grand total labels from one key
	 * and subtotal labels from another, and setTotalLabel replaces them per axis.
	 */
	private String grandTotalRowLabel;
	private String grandTotalColumnLabel;
	private String subTotalRowLabel;
	private String subTotalColumnLabel;
	/**
	 * Free-form strings, defaulting to "TOTAL_NONE"; setTotalType stores any string it is given.
	 */
	private String totalRowType;
	private String totalColumnType;

	/**
	 * Query entity created lazily by getInternalEntity; its attributes are the prompt descriptors
	 * and stored-process parameters of the referenced objects.
	 */
	private EntityInterface entity;
	/**
	 * Cleared by the listener that init registers, on every change event of this model, and set
	 * true at the end of each rebuild in getInternalEntity.
	 */
	private boolean isEntityStillValid;
	
	/**
	 * Stored and returned as the same Map object the caller passed in.
	 */
	private Map strategyProperties;
	
	/**
	 * Pairs each of the four query properties with the action type of the same name.
	 */
	private static final HashMap propertyToActionType;
	static
	{
		propertyToActionType=new HashMap();
		propertyToActionType.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES,
								 BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
		propertyToActionType.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA,
				 				 BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
		propertyToActionType.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE,
		 				 		 BusinessQueryActionType.PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
		propertyToActionType.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA,
		 				 		 BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
	}

	
	/**
	 * A message passed to fireChangeEvent must match one of these strings exactly for the extra
	 * query-definition event to follow. "child business model added" and "The list of supported
	 * actions has changed" are not listed, so they raise only their own event.
	 */
	private static final List EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
	static
	{
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE = IQObjectConvenience.newList();
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The role of a result item has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of result items has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The list of filters has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The sort order list has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The totaling of result items has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The total label of result items has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort direction has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("Olap sort criteria has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The solve order has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The step list has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("A query property has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("The empty data format has changed");
		EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE.add("An object referenced by the BusinessQuery has " +
													  "changed");
	}
        
	// Persistent form of related elements
	protected static final String ELEMENT_RESULT_ITEMS = "ResultItems";
	protected static final String ELEMENT_SORT_ORDER_PRECEDENCE = "SortOrderPrecedence";
	protected static final String ELEMENT_SOLVE_ORDER_PRECEDENCE = "SolveOrderPrecedence";
	protected static final String ELEMENT_FILTERS = "Filters";
	protected static final String ELEMENT_QUERY_PROPERTIES = "QueryProperties";
	protected static final String ELEMENT_QUERY_ENTITY = "QueryEntity";
	/**
	 * Sort criteria per axis use up to three sub-elements: a criteria list with one child per
	 * String or String[] entry, an expression-list element for entries that are Lists, and a
	 * single expression element for entries that are expressions or data items.
	 */
	private static final String ELEMENT_SORT_ROW_CRITERIA_LIST = "SortCriteriaRowList";
	private static final String ELEMENT_SORT_ROW_CRITERIA = "SortCriteriaRow";
	private static final String ELEMENT_SORT_ROW_CRITERIA_EXPRESSION = "SortCriteriaRowExp";
	private static final String ELEMENT_SORT_ROW_CRITERIA_EXPRESSION_LIST = "SortCriteriaRowExpList";
	private static final String ELEMENT_SORT_COLUMN_CRITERIA_LIST = "SortCriteriaColumnList";
	private static final String ELEMENT_SORT_COLUMN_CRITERIA = "SortCriteriaColumn";
	private static final String ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION = "SortCriteriaColumnExp";
	private static final String ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION_LIST = "SortCriteriaColumnExpList";
        private static final String ELEMENT_SUPPORTED_ACTIONS = "SupportedActions";
	private static final String ELEMENT_ROW_STEPS = "RowSteps";
	private static final String ELEMENT_COLUMN_STEPS = "ColumnSteps";

	// Persistent form of related attributes
	protected static final String ATTR_EMPTY_DATA_FORMAT = "emptyDataFormat";
	/**
	 * Written on each result item's use element, only when the SelectedItem has a non-null role.
	 */
	protected static final String ATTR_ROLE = "role";
	/**
	 * Written only for a non-zero format type; on reading, the mere presence of this attribute
	 * gives format type 1.
	 */
	protected static final String ATTR_FORMAT_TYPE = "formatType";
	private static final String ATTR_SORT_ROW_DIRECTION = "sortRowType";
	private static final String ATTR_SORT_COLUMN_DIRECTION = "sortColumnType";
	private static final String ATTR_TOTAL_ROW = "totalRow";
	private static final String ATTR_TOTAL_COLUMN = "totalColumn";
	private static final String ATTR_GRANDTOTAL_FORMAT_ROW = "grandTotalFormatRow";
	private static final String ATTR_GRANDTOTAL_FORMAT_COLUMN = "grandTotalFormatColumn";
	private static final String ATTR_SUBTOTAL_FORMAT_ROW = "subTotalFormatRow";
	private static final String ATTR_SUBTOTAL_FORMAT_COLUMN = "subTotalFormatColumn";
	private static final String ATTR_VALUE = "value";
	/**
	 * Indexed by SelectedItem format type; writeResultItems looks up an entry only for a non-zero
	 * type, so index 1 is the value that reaches the written element.
	 */
	private static final String[] formatTypes = 
										{"RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY",
										 "RETURN_FORMATTED_AND_UNFORMATTED_DATA"};
	/**
	 * getBusinessQueryElement looks for this child; when it is absent, the element passed in is
	 * read directly.
	 */
	private static final String ELEMENT_BUSINESS_QUERY = "BusinessQuery";

	/**
	 * insertNewChild and copy both take their factory from here, so a subclass can supply a
	 * different factory for new and copied selections.
	 */
	protected DataSelectionFactory getDataSelectionFactory()
	{
		return DataSelectionFactory.getInstance();
	}
	
	/**
	 * The given model becomes the parent of this selection through the superclass constructor.
	 */
	public DataSelectionImpl(BusinessModelImpl nonDefaultParentModel)
	{
		super(nonDefaultParentModel);
	}
	
	/**
	 * Session and metadata service are kept by the superclass; copy passes them on to the factory
	 * so the copy shares them.
	 */
	public DataSelectionImpl(
	        SessionContextInterface session, 
	        IntelligentQueryMetadataServiceInterface metadataService)
	{
	    super(session, metadataService);
	}

	/**
	 * Resets every field to its default; read calls this first so that re-reading starts from
	 * empty lists and FALSE properties rather than leftover state.
	 */
	protected void init()
	{
	    super.init();
	    this.selectedItems=IQObjectConvenience.newList();
	    this.cachedSelectedItemsByRole=new HashMap();
	    this.cachedResultItems=IQObjectConvenience.newList();
	    this.sortOrderPrecedence=IQObjectConvenience.newList();
	    this.solveOrderPrecedence=IQObjectConvenience.newList();
	    this.filters=IQObjectConvenience.newList();
		this.queryProperties = new HashMap();
	    // Seeding all four keys lets getQueryProperty find a Boolean for each before any read or
	    // set.
	    this.queryProperties.put(BusinessQueryProperty.RETURN_DISTINCT_VALUES, Boolean.FALSE);
	    this.queryProperties.put(BusinessQueryProperty.EXCLUDE_EMPTY_DATA, Boolean.FALSE);
	    this.queryProperties.put(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, Boolean.FALSE);
	    this.queryProperties.put(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE, Boolean.FALSE);

		this.emptyDataFormat = "";
		this.rowSteps =  IQObjectConvenience.newList();
		this.columnSteps =  IQObjectConvenience.newList();
		this.sortRowCriteria =  IQObjectConvenience.newList();
		this.sortColumnCriteria =  IQObjectConvenience.newList();
		this.strategyProperties = new HashMap();
		// initializeValidActions depends on getInputStructure; read calls it again after
		// super.read so the actions match the structure read from the element.
		initializeValidActions();
		this.sortRowDirection = BusinessQueryActionType.SORT_NONE;
		this.sortColumnDirection =  BusinessQueryActionType.SORT_NONE;
		this.totalRowType = "TOTAL_NONE";
		this.totalColumnType = "TOTAL_NONE";
		this.grandTotalRowLabel = 
			IQMetadataResourceBundle.getStringResource
					("BusinessQueryImplGrandTotalLabel.txt");
		this.grandTotalColumnLabel = 
			IQMetadataResourceBundle.getStringResource
					("BusinessQueryImplGrandTotalLabel.txt");
		this.subTotalRowLabel = 
			IQMetadataResourceBundle.getStringResource
					("BusinessQueryImplSubTotalLabel.txt");
		this.subTotalColumnLabel = 
			IQMetadataResourceBundle.getStringResource
					("BusinessQueryImplSubTotalLabel.txt");
		isEntityStillValid = false;

		// The listener marks the query entity stale on every event fired to this model's
		// listeners, so the next getInternalEntity rebuilds attributes from the current referenced
		// objects.
		addListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				isEntityStillValid = false;
			}
		});
	}
	
	/**
	 * Returns the parent only when it is a BusinessQuery, otherwise null; getEffectiveResultItems
	 * uses a non-null result to merge in the parent's items.
	 */
	public BusinessQuery getParentQuery()
	{
		BusinessQuery parentQuery=null;
		BusinessModel parentModel=getParentBusinessModel();
		if (parentModel instanceof BusinessQuery)
			parentQuery=(BusinessQuery)parentModel;
		return parentQuery;
	}

	/**
	 * Returns the parent only when it is itself a DataSelection, otherwise null.
	 */
	public DataSelection getParentDataSelection()
	{
		DataSelection parentSelection=null;
		BusinessModel parentModel=getParentBusinessModel();
		if (parentModel instanceof DataSelection)
			parentSelection=(DataSelection)parentModel;
		return parentSelection;
	}

	/**
	 * Copies state from input through init(BusinessModelImpl), so input must be a
	 * BusinessModelImpl or the cast throws ClassCastException.
	 */
	public void initialize(BusinessModel input)
	{
		init((BusinessModelImpl)input);
		fireChangeEvent("Object initialized");
	}
	
	public BusinessModel getBusinessModel()
	{
		return this;
	}
	
	/**
	 * Wraps a single child in a one-element list and delegates; a null child is refused with
	 * IllegalArgumentException before any change.
	 */
	public LookThroughDataSelection insertNewChild(
				LookThroughDataSelection selection) throws MetadataException
	{
		if (selection==null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource("DataSelectionImplInsertNewChildNotEnabled.txt"));
		}
		List selectionInList=IQObjectConvenience.newList();
		selectionInList.add(selection);
		return insertNewChild(selectionInList);
	}
		
	/**
	 * Inserts a new LookThroughDataSelection object above the passed in children. When inserting it,
	 * the following processing happens:
	 * <ul>
	 * <li>The passed in children are re-parented to the newly created selection.</li>
	 * <li>References of the children to items of this data selection are redirected through
	 * new data item references created in the new selection.</li>
	 * <li>All result items of this object are copied to the new selection.</li>
	 * </ul>
	 * @param childrenCollection The children to group together. These children must currently belong
	 *  to this data selection.
	 * @return The new data selection containing the passed in children.
	 */
	public LookThroughDataSelection insertNewChild(List childrenCollection) throws MetadataException
	{
		// A null list is refused at once; an empty list passes the checks and still creates a new
		// child with copies of this selection's result items.
		if (childrenCollection==null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource("DataSelectionImplNullList.txt"));
		}
		if (Logger.isDebugEnabled(this))
		{
			Logger.debug("DataSelectionImpl."+"insertNewChild()"+" entered on " + this.getIdentityString(),this);
			StringBuffer sb=new StringBuffer(200);
			sb.append(" ... inserting above these children: "+childrenCollection.size()+": ");
			for (int i=0;i<childrenCollection.size();i++)
			{
				Object o=childrenCollection.get(i);
				if (o instanceof DataSelection)
				{
					DataSelection ds=(DataSelection)o;
					sb.append(ds.getIdentityString()).append(";");
				}
			}
			Logger.debug(sb.toString(),this);
			Logger.debug("State of business model family BEFORE inserting new child:",this);
			Logger.debug(this.getFamilyStateDebugString(),this);
		}
		// Works on its own copy so the type check and duplicate removal below leave the caller's
		// list untouched.
		List inputCollection=IQObjectConvenience.newList(childrenCollection);
		// Every entry must be a LookThroughDataSelectionImpl; the casts in the loops below depend
		// on this.
		Utils.ensureProperArgumentTypes(inputCollection, 
						new Class[] { LookThroughDataSelectionImpl.class });
		Utils.removeDuplicates(inputCollection);
		
		// Every requested child must already be a direct child of this selection; a stranger
		// throws MetadataException before anything is created or re-parented, leaving the family
		// unchanged.
		List goodChildren=this.getChildren();
		for (Iterator it=inputCollection.iterator();it.hasNext();)
		{
			if(!goodChildren.contains(it.next()))
			{
				throw new MetadataException(
				IQMetadataResourceBundle.getStringResource("DataSelectionImplNotCurrentChild.txt"));
			}
		}
		List validObjects=inputCollection;
		
		DataSelectionFactory dataSelectionFactory = getDataSelectionFactory();
		// The factory creates the new child with this selection as its parent, so it sits between
		// this selection and the children moved below it.
		LookThroughDataSelectionImpl newChild = (LookThroughDataSelectionImpl)
				dataSelectionFactory.newLookThroughDataSelectionNonStatic(this);
		
		Iterator iter;
		// Children are moved under newChild before their references are redirected, so the new
		// references created next belong to their new parent.
		for (iter=validObjects.iterator();iter.hasNext();)
		{
			BusinessModelImpl lookThrough = (BusinessModelImpl)iter.next();
			lookThrough.reParentLinkage(newChild);
		}
		
		// Ensures each item of this selection gets a single reference in newChild however many
		// child references point at it. Example: two children each referencing item A of this
		// selection yield one new reference A' in newChild, and both child references are
		// re-parented to A'.
		Map oldDataItemToNewDataItem = new HashMap();
	    for (iter=validObjects.iterator();iter.hasNext();)
	    {
	    	LookThroughDataSelectionImpl lookThrough = (LookThroughDataSelectionImpl)iter.next();
	    	List dataItemRefs = lookThrough.getObjects(false, DataItemReferenceImpl.class);
	    	for (int i = 0; i < dataItemRefs.size(); i++)
	    	{
	    		DataItemReferenceImpl dataItemRef = (DataItemReferenceImpl)dataItemRefs.get(i);
	    		DataItem oldItemReferencedDirectly = dataItemRef.getBaseDataItem();
	    		if ((oldItemReferencedDirectly==null)
	    			||(oldItemReferencedDirectly.getBusinessModel()!=this))
	    		{
	    			// Only references to items owned by this data selection are redirected.
	    			continue;
	    		}
				DataItemReference newItemReferencedDirectly = 
					(DataItemReference)oldDataItemToNewDataItem.get(oldItemReferencedDirectly);
				if (newItemReferencedDirectly==null)
				{
					newItemReferencedDirectly = newChild.newDataItemReference(oldItemReferencedDirectly);
					newChild.addBusinessItem(newItemReferencedDirectly);
					oldDataItemToNewDataItem.put(oldItemReferencedDirectly,newItemReferencedDirectly);
				}
				dataItemRef.reParentTo(newItemReferencedDirectly);
	    	}
	    }
	    
		// Copies every selected item into newChild at the same index, role and format type. Items
		// owned here go through a reference, reusing one made above when it exists; items owned by
		// other models are used directly.
		List oldResultItems = this.getSelectedItems();
		for (int i = 0; i < oldResultItems.size(); i++)
		{
			SelectedItem selectedItem = (SelectedItem)oldResultItems.get(i);
			DataItem oldDataItem = selectedItem.getItem();
			DataItem newDataItem = (DataItem)oldDataItemToNewDataItem.get(oldDataItem);
			if (newDataItem==null)
			{
				if (oldDataItem.getBusinessModel()==this)
				{
					newDataItem = (DataItem) (newChild.newDataItemReference(oldDataItem));
					newChild.addBusinessItem(newDataItem);
				}
				else
				{
					newDataItem = oldDataItem;
				}
			}
			SelectedItem newSelectedItem = new SelectedItem(newDataItem,selectedItem.getRole(),
					selectedItem.getFormatType());
			// insertSelectedItemAt checks RESULT_ITEM support on newChild and rejects an item
			// already present there, so it can throw MetadataException.
			newChild.insertSelectedItemAt(newSelectedItem,i);
		}
		if (Logger.isDebugEnabled(this)){
			Logger.debug("State of business model family AFTER inserting new child:",this);
			Logger.debug(this.getFamilyStateDebugString(),this);
		}
		// This message is not in the query-definition list, so only this single event fires.
		fireChangeEvent("child business model added");
		return newChild;
	}
	
	
	public void removeChildAndCollapse(LookThroughDataSelection lookThrough) throws MetadataException
	{
		// A null child is refused with IllegalArgumentException before anything is logged or
		// changed.
		if (lookThrough==null)
		{
			throw new IllegalArgumentException(
				IQMetadataResourceBundle.getStringResource("DataSelectionImplInsertNewChildNotEnabled.txt"));
		}
		if (Logger.isDebugEnabled(this)){
			Logger.debug("DataSelectionImpl."+"removeChildAndCollapse()"+" entered on " + this.getIdentityString(),this);
			Logger.debug(" ... removing this child: "+lookThrough.getIdentityString(),this);

			Logger.debug("State of business model family BEFORE removing child:",this);
			Logger.debug(this.getFamilyStateDebugString(),this);
		}
		// The child's objects are split into data item references, which can be bypassed by
		// pointing users at their base item, and everything else, which blocks removal while a
		// descendant uses it.
		List dataItemRefsOfLookThrough = IQObjectConvenience.newList();
		List allOtherObjectsOfLookThrough = IQObjectConvenience.newList();
		List lookThroughAndAllSelectsAndFroms = lookThrough.getObjects(false,BusinessModelObject.class);
		Iterator it;
		for (it=lookThroughAndAllSelectsAndFroms.iterator();it.hasNext();)
		{
			BusinessModelObject o = (BusinessModelObject)it.next();
			if (o instanceof DataItemReference)
				dataItemRefsOfLookThrough.add(o);
			else
				allOtherObjectsOfLookThrough.add(o);
		}
		
		List descendentModels = lookThrough.getDescendents();
		HashMap descendentModelToReferencedObjects = new HashMap();
		// Reverse index from each resource object to the descendant models whose resources include
		// it; a model is listed once per time it appears in a resource list.
		HashMap referencedObjectToDescendentModels = new HashMap();
		
		for (it=descendentModels.iterator();it.hasNext();)
		{
			BusinessModel descendentModel = (BusinessModel)it.next();
			
			List modelResources = descendentModel.getResources(BusinessModelObject.class);
			for (int i = 0; i < modelResources.size(); i++)
			{
				BusinessModelObject resourceObject = (BusinessModelObject)modelResources.get(i);
				List resourceModels = (List)referencedObjectToDescendentModels.get(resourceObject);
				if (resourceModels==null)
				{
					resourceModels = IQObjectConvenience.newList();
					referencedObjectToDescendentModels.put(resourceObject,resourceModels);
				}
				resourceModels.add(descendentModel);
			}
			descendentModelToReferencedObjects.put(descendentModel,modelResources);
		}
		
		// All blocking checks run before any mutation, so a thrown MetadataException leaves
		// references, parents and children as they were; the message names the first descendant
		// using the object.
		for (it=allOtherObjectsOfLookThrough.iterator();it.hasNext();)
		{
			BusinessModelObjectImpl referencedObject = (BusinessModelObjectImpl)it.next();
			List models = (List)referencedObjectToDescendentModels.get(referencedObject);
			if (models!=null)
			{
				// the object is still used by a descendant model
				Logger.error(IQMetadataResourceBundle.getMessageString(
						"DataSelectionImplNoRemoveOfChild.fmt.txt",
						new String[]{referencedObject.getIdentityString(),
								((BusinessModelImpl)models.get(0)).getIdentityString()}),this);
				throw new MetadataException(
						IQMetadataResourceBundle.getStringResource(
								"DataSelectionImplChildNotRemoved.txt"));
			}
		}
		// Each descendant that used a reference of the removed child gets that reference replaced
		// by the reference's base data item, so it no longer points into the removed child.
		for (it=dataItemRefsOfLookThrough.iterator();it.hasNext();)
		{
			DataItemReference referencedObject = (DataItemReference)it.next();
			List models = (List)referencedObjectToDescendentModels.get(referencedObject);
			if (models!=null)
			{
				for (Iterator it2=models.iterator();it2.hasNext();)
				{
					BusinessModelImpl descendant = (BusinessModelImpl)it2.next();
					descendant.replaceResource(referencedObject,referencedObject.getBaseDataItem());
				}
			}
		}
		// The removed child's own children are re-parented to this selection before the child is
		// detached.
		for (it=lookThrough.getChildren().iterator();it.hasNext();)
		{
			BusinessModelImpl newChild = ((BusinessModelImpl)it.next());
			newChild.reParentLinkage(this);
		}
		removeChildBusinessModel((BusinessModelImpl)lookThrough);
		if (Logger.isDebugEnabled(this))
		{
			Logger.debug("State of business model family AFTER removing child:",this);
			Logger.debug(this.getFamilyStateDebugString(),this);
		}
		fireChangeEvent("child business model removed");
	}


	/**
	 * Returns a new list built from the filters, so callers cannot change the stored list through
	 * it.
	 */
	public List getFilters()
	{
		return IQObjectConvenience.newList(filters);
	}

	public List getEffectiveFilters()
	{
		// note: this method can be overridden and may return more or fewer filters
		// than those explicitly set using the setFilters method.
		List returnedFilters = IQObjectConvenience.newList();
		// In this class the result holds the explicit filters with duplicates left out.
		List explicitFilters = getFilters();
		Utils.addButNoDuplicates(returnedFilters,explicitFilters);
		return returnedFilters;
	}

	public void setFilters(List f) throws MetadataException
	{
		// The type check runs before the action check, so a wrong entry type raises
		// IllegalArgumentException even when filtering is disabled; only FilterItemImpl and
		// CompoundFilterImpl entries are accepted.
		f = Utils.getGoodInputList(f);
		Class[] filterClasses = new Class[]{FilterItemImpl.class,CompoundFilterImpl.class};
		if (!Utils.checkObjectTypes(f,filterClasses))
		{
			String msg = IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplAllObjectsNotFilterObjects.txt");
			throw new IllegalArgumentException(msg);
		}
		if (!isActionSupported(BusinessQueryActionType.FILTER_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplFilterNotEnabled.txt"));
		}

		// Detaching from the old filters before storing the new list keeps later changes in
		// dropped filters from reaching propertyChange; the new filters get this listener instead.
		if (!this.filters.isEmpty())
		{
			Iterator it=filters.iterator();
			for (FilterItem fi;it.hasNext();)
			{
				fi=(FilterItem)it.next();
				fi.removeListener(this);
			}
		}
		this.filters = f;
		if (!this.filters.isEmpty())
		{
			Iterator it=filters.iterator();
			for (FilterItem fi;it.hasNext();)
			{
				fi=(FilterItem)it.next();
				fi.addListener(this);
			}
		}
		fireChangeEvent("The list of filters has changed");
	}

	public List getSortOrderPrecedence()
	{
		// Returns a new list, so callers cannot change the stored order through it.
		return IQObjectConvenience.newList(sortOrderPrecedence);
	}

	public void setSortOrderPrecedence(List s) throws MetadataException
	{
		// Entries must be DataItemImpl or DataItemReferenceImpl; they are not checked against the
		// result items, and getEffectiveSortOrderPrecedence silently drops entries with no
		// matching selected item.
		s = Utils.getGoodInputList(s);
		if (!Utils.checkObjectTypes(s,new Class[]{DataItemImpl.class,
												  DataItemReferenceImpl.class}))
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplAllObjectsNotDataItem.txt"));
		}
		if (!isActionSupported(BusinessQueryActionType.SORT_ORDER_PRECEDENCE))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplSortOrderPrecedenceNotSupported.txt"));
		}
		this.sortOrderPrecedence = s;
		fireChangeEvent("The sort order list has changed");
	}
	
	public List getSortItems()
	{
		// note: this method can be overridden and may return more or fewer sort items
		// than those explicitly set using the setSortOrderPrecedence method.
		return getEffectiveSortOrderPrecedence();
	}

	public List getEffectiveSortOrderPrecedence()
	{
		// Uses the stored order; the protected overload lets subclasses supply a different
		// starting order.
		return getEffectiveSortOrderPrecedence(getSortOrderPrecedence());
	}

	protected List getEffectiveSortOrderPrecedence(List sortOrderPrecedenceUsed)
	{
		// Maps a sort order list onto items actually selected here. For each selected item sorted
		// in any direction but SORT_NONE, it walks down equivalent references until it reaches an
		// entry of the list and records that entry's selected item. The output lists the mapped
		// items in list order, then adds the other sorted selected items in selection order.
		if (Logger.isDebugEnabled(this))
		{
			Logger.debug("<< DataSelectionImpl."+"getEffectiveSortOrderPrecedence()",this);
			Logger.debug("The big picture is: " + this.getFamilyStateDebugString(),this);
			Logger.debug("Virtual sort order found: " +
							Utils.toString(sortOrderPrecedenceUsed),this);
		}
		Map virtualOrderToActual = new HashMap();
		List returnedItems = getSelectedItems();
		for (Iterator it=returnedItems.iterator();it.hasNext();)
		{
			SelectedItem sel = (SelectedItem)it.next();
			DataItem item = sel.getItem();
			DataItemActionType sortOrder = item.getSortDirection(); 
			if (sortOrder!=null && !sortOrder.equals(DataItemActionType.SORT_NONE))
			{
				DataItem actualItem = item;
				boolean itemHandled = false;
				// The walk stops when the current item is in the list, is not a reference
				// equivalent to its parent, or its base item is null; a later selected item
				// mapping to the same entry overwrites the earlier one.
				while (!sortOrderPrecedenceUsed.contains(actualItem) && !itemHandled)
				{
					if (actualItem instanceof DataItemReferenceImpl)
					{
						DataItemReferenceImpl actualItemI = (DataItemReferenceImpl)actualItem;
						if (actualItemI.isEquivalentToParent())
						{
							actualItem = actualItemI.getBaseDataItem();
							if (actualItem==null)
								itemHandled = true;
						}
						else
							itemHandled = true;
					}
					else
						itemHandled = true;
				}
				if (sortOrderPrecedenceUsed.contains(actualItem))
				{
					virtualOrderToActual.put(actualItem,sel);
				}
			}
		}
		// Example: order [B, A]; selected items R1 (equivalent reference to A, ascending), C
		// (descending), B (SORT_NONE). B is skipped for having no sort, R1 maps to A, and C is
		// appended, giving [R1, C].
		List actualOrder = IQObjectConvenience.newList();
		for (Iterator it = sortOrderPrecedenceUsed.iterator();it.hasNext();)
		{
			DataItem item = (DataItem)it.next();
			SelectedItem selItem = (SelectedItem) virtualOrderToActual.get(item);
			if (selItem!=null)
			{
				actualOrder.add(selItem.getItem());
			}
			else
			{
				if (Logger.isDebugEnabled(this))
					Logger.debug("Did not find an equivalent result item for : " +
							item.getIdentityString(),this);
			}
		}
		// Sorted selected items that matched no entry are appended after the mapped ones; contains
		// prevents listing a mapped item twice.
		for (Iterator it = returnedItems.iterator();it.hasNext();)
		{
			SelectedItem sel = (SelectedItem)it.next();
			DataItem item = sel.getItem();
			DataItemActionType sortOrder = item.getSortDirection(); 
			if (sortOrder!=null && !sortOrder.equals(DataItemActionType.SORT_NONE))
			{
				if (!actualOrder.contains(item))
					actualOrder.add(item);
			}
		}
		if (Logger.isDebugEnabled(this))
			Logger.debug("Actual sort order: " + Utils.toString(actualOrder),this);

		return actualOrder;
	}
	
	public void setSortCriteria(List criteria, Role role) throws MetadataException
	{
		// The support check comes first, so an unsupported action wins over a bad role. A null
		// list becomes an empty one; a null role means COLUMN, and any role other than ROW or
		// COLUMN is logged and rejected.
		if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplSortCriteriaNotSupported.txt"));
		}
		if (criteria==null)
		{
			criteria = IQObjectConvenience.newList(); 
		}
		if (role == Role.COLUMN)
		{	
			this.sortColumnCriteria = IQObjectConvenience.newList(criteria);
		} 
		else if (role == Role.ROW)
		{	
			this.sortRowCriteria = IQObjectConvenience.newList(criteria);
		} 
		else if(role == null )
		{	
			this.sortColumnCriteria = IQObjectConvenience.newList(criteria);
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryImplSortCriteriaRoleError.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("Olap sort criteria has changed");
	}

	public List getSortCriteria(Role role)
	{
		// Returns the stored list object itself rather than a new list; an unknown role is logged
		// and gets a fresh empty list instead of an exception.
		if (role == Role.COLUMN)
		{	
			return sortColumnCriteria;
		} 
		else if (role == Role.ROW)
		{	
			return sortRowCriteria;
		} 
		else if(role == null)
		{	
			return sortColumnCriteria;
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplSortCriteriaRoleError.txt"),this);
			return IQObjectConvenience.newList();
		}
	}

	public BusinessQueryActionType getSortDirection(Role role)
	{
		// A null role reads the column direction; any role other than ROW or COLUMN is logged and
		// answered with SORT_NONE.
		if (role == Role.COLUMN)
		{	
			return sortColumnDirection;
		} 
		else if (role == Role.ROW)
		{	
			return sortRowDirection;
		} 
		else if(role == null)
		{	
			return sortColumnDirection;
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplSortCriteriaRoleError.txt"),this);
			return BusinessQueryActionType.SORT_NONE;
		}
	}

	public void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException
	{
		// The requested direction is itself the action checked. With the default tables a
		// relational selection rejects SORT_ASCENDING, SORT_DESCENDING and SORT_NONE while OLAP
		// accepts them; a null direction is never in the map and throws MetadataException.
		if (!isActionSupported(direction))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplSortDirectionNotSupported.txt"));
		}
		
		if (role == Role.COLUMN)
		{	
			this.sortColumnDirection = direction;
		} 
		else if (role == Role.ROW)
		{	
			this.sortRowDirection = direction;
		} 
		else if(role == null)
		{	
			this.sortColumnDirection = direction;
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplSortCriteriaRoleError.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("Olap sort direction has changed");
	}

	public void setTotalType(String type, Role role) throws MetadataException
	{
		// Any type string is stored unchecked once TOTAL is supported; a null role sets the column
		// type.
		if (!isActionSupported(BusinessQueryActionType.TOTAL))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplTotalingNotSupported.txt"));
		}
		
		if (role == Role.COLUMN)
		{	
			this.totalColumnType = type;
		} 
		else if (role == Role.ROW)
		{	
			this.totalRowType = type;
		} 
		else if(role == null)
		{	
			this.totalColumnType = type;
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplTotalingRoleError.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("The totaling of result items has changed");
	}

	public String getTotalType(Role role)
	{
		// A null role reads the column type; an unknown role is logged and answered with
		// "TOTAL_NONE".
		if (role == Role.COLUMN)
		{	
			return totalColumnType;
		} 
		else if (role == Role.ROW)
		{	
			return totalRowType;
		} 
		else if(role == null)
		{	
			return totalColumnType;
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplTotalingRoleError.txt"),this);
			return "TOTAL_NONE";
		}
	}

	public void setTotalLabel(String label, Role role, String totalKind)
		throws IllegalArgumentException
	{
		// totalKind picks the labels: "ALLTOTAL" sets both grand and sub labels of the axis,
		// "GRANDTOTAL" or "SUBTOTAL" one of them, and any other kind is logged and refused. There
		// is no supported-action check here, and a null role means the column labels.
		if (role == Role.COLUMN)
		{	
			if(totalKind.equals("ALLTOTAL")){
				this.grandTotalColumnLabel = label;
				this.subTotalColumnLabel = label;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				this.grandTotalColumnLabel = label;
			}
			else if(totalKind.equals("SUBTOTAL")){
				this.subTotalColumnLabel = label;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				throw new IllegalArgumentException();
			}
		} 
		else if (role == Role.ROW)
		{	
			if(totalKind.equals("ALLTOTAL")){
				this.grandTotalRowLabel = label;
				this.subTotalRowLabel = label;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				this.grandTotalRowLabel = label;
			}
			else if(totalKind.equals("SUBTOTAL")){
				this.subTotalRowLabel = label;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				throw new IllegalArgumentException();
			}
		} 
		else if(role == null)
		{	
			if(totalKind.equals("ALLTOTAL")){
				this.grandTotalColumnLabel = label;
				this.subTotalColumnLabel = label;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				this.grandTotalColumnLabel = label;
			}
			else if(totalKind.equals("SUBTOTAL")){
				this.subTotalColumnLabel = label;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				throw new IllegalArgumentException();
			}
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplTotalingRoleError.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("The total label of result items has changed");
	}

	public String getTotalLabel(Role role,String totalKind)
	{
		// "ALLTOTAL" reads the grand total label of the axis; an unknown kind is logged and
		// answered with a single space, an unknown role with an empty string.
		if (role == Role.COLUMN)
		{	
			if(totalKind.equals("ALLTOTAL")){
				return this.grandTotalColumnLabel;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				return this.grandTotalColumnLabel;
			}
			else if(totalKind.equals("SUBTOTAL")){
				return this.subTotalColumnLabel;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				return " ";
			}
		} 
		else if (role == Role.ROW)
		{	
			if(totalKind.equals("ALLTOTAL")){
				return this.grandTotalRowLabel;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				return this.grandTotalRowLabel;
			}
			else if(totalKind.equals("SUBTOTAL")){
				return this.subTotalRowLabel;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				return " ";
			}
		} 
		else if(role == null)
		{	
			if(totalKind.equals("ALLTOTAL")){
				return this.grandTotalColumnLabel;
			}
			else if(totalKind.equals("GRANDTOTAL")){
				return this.grandTotalColumnLabel;
			}
			else if(totalKind.equals("SUBTOTAL")){
				return this.subTotalColumnLabel;
			}
			else{
				Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryImplInvalidTotalLabel.txt"),this);
				return " ";
			}
			
		} 
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
				"BusinessQueryImplTotalingRoleError.txt"),this);
			return "";
		}
	}

	public void setSolveOrderPrecedence(List solveOrder) throws MetadataException
	{
		if (!isActionSupported(BusinessQueryActionType.SOLVE_ORDER_PRECEDENCE))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplSolveOrderNotEnabled.txt"));
		}
		// Each entry must be either a DataItem present in getResultItems, which includes
		// hidden-role items, or a Role; any other entry throws IllegalArgumentException before the
		// stored list changes. Example: [Role.ROW, x] is accepted when x is a result item.
		List resultItems = getResultItems();
		for (Iterator it = solveOrder.iterator(); it.hasNext();)
		{
			 Object element = it.next();
			 if (element instanceof DataItem)
			 {
				 if (!resultItems.contains(element))
				 {
					throw new IllegalArgumentException(			
							IQMetadataResourceBundle.getStringResource(
									"BusinessQueryImplSolveOrderError.txt"));
				 }
			 }
			 else if (!(element instanceof Role))
			 {
				throw new IllegalArgumentException(			
						IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplSolveOrderRoleError.txt"));
			 }
			 
		}
		this.solveOrderPrecedence = IQObjectConvenience.newList(solveOrder);
		fireChangeEvent("The solve order has changed");
	}

	public List getSolveOrderPrecedence()
	{
		return IQObjectConvenience.newList(solveOrderPrecedence);
	}
	
	public boolean getQueryProperty(BusinessQueryProperty p)
	{
		// A null key is refused; for a known key the stored Boolean is unboxed.
		if (null != p)
			return ((Boolean)queryProperties.get(p)).booleanValue();
		else
		{
			String msg = IQMetadataResourceBundle.getStringResource("BusinessQueryImplkeyNull.txt");
			throw new IllegalArgumentException(msg);
		}
	}
	
	public void setQueryProperty(BusinessQueryProperty property, boolean value)
		throws MetadataException
	{
		if (property==null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplQueryPropertyNoNull.txt"));
		}
		// Three properties are gated by their own action; BUSINESS_QUERY_OLAP_SORT_PRECEDENCE and
		// any other property are stored without an action check.
		if (property==BusinessQueryProperty.RETURN_DISTINCT_VALUES)
		{
			if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES))
			{
				throw new MetadataException(
						IQMetadataResourceBundle.getStringResource(
								"DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
			}
		}
		else if (property==BusinessQueryProperty.EXCLUDE_EMPTY_DATA)
		{
			if (!isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA))
			{
				throw new MetadataException(
						IQMetadataResourceBundle.getStringResource(
								"DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
			}
		}
		else if (property==BusinessQueryProperty.RETURN_UNFORMATTED_DATA)
		{
			if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA))
			{
				throw new MetadataException(
						IQMetadataResourceBundle.getStringResource(
								"DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt"));
			}
		}
		// An event fires only when the key is new or the value differs. Example: setting
		// EXCLUDE_EMPTY_DATA to false right after init fires nothing, because init stored FALSE.
		if (queryProperties.containsKey(property))
		{
			if (((Boolean)queryProperties.get(property)).booleanValue() != value)
			{
				queryProperties.put(property, new Boolean(value));
				fireChangeEvent("A query property has changed");
			}
		}
		else
		{
			queryProperties.put(property, new Boolean(value));
			fireChangeEvent("A query property has changed");
		}
	}
	
	public String getEmptyDataFormat()
	{
		// Returns the stored string as it is, with no defaulting.
		return emptyDataFormat;
	}
	
	public void setEmptyDataFormat(String format) throws MetadataException
	{
		// Null is refused before the action check; FORMAT_EMPTY is only in the OLAP defaults, so a
		// relational selection refuses this unless persisted actions enabled it.
		if (format==null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplNullEmptyData.txt"));
		}
		if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
		}
		this.emptyDataFormat = format;
		fireChangeEvent("The empty data format has changed");
	}

	/**
	 * Subclasses can override this to widen or narrow which messages also raise the
	 * definition-changed event; this class returns the shared static list itself.
	 */
	protected List getEventsThatCauseQueryDefinitionToChange()
	{
		return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
	}
	
	protected void fireChangeEvent(String msg)
	{
	    // The original message always goes out first; the definition-changed event follows only on
	    // an exact string match with the list.
	    super.fireChangeEvent(msg) ;
		if (getEventsThatCauseQueryDefinitionToChange().contains(msg))
		{
			super.fireChangeEvent("The query's definition has changed and may " +
						"cause different resultset results since prior to the " +
						"definition change.");
		}
	}

	public void addResultItem(DataItem di, Role role) throws MetadataException
	{
		// A null item is refused. warnOfPotentialIllegalModelUsage only writes debug output; an
		// item already selected is replaced in place by a new SelectedItem with the given role,
		// keeping its position, otherwise it is appended.
		Utils.ensureNonNullArgument(di);
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		warnOfPotentialIllegalModelUsage(di);
		addDataItemToSelectedItems(di, role);
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}

	public void addResultItems(List dataItems, Role role) throws MetadataException
	{
		// All entries are type-checked before any is added, so one bad entry leaves the selection
		// unchanged. Repeated items collapse: [A, A] with role ROW gives a single entry for A.
		Utils.ensureNonNullArgument(dataItems);
		Class[] dataItemClasses = new Class[]{DataItemImpl.class,DataItemReferenceImpl.class};
		if (!Utils.checkObjectTypes(dataItems,dataItemClasses))
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplAllObjectsNotDataItem.txt"));
		}
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		warnOfPotentialIllegalModelUsage(dataItems);

		for (Iterator it=dataItems.iterator();it.hasNext();)
		{
			DataItem di = (DataItem) it.next();
			addDataItemToSelectedItems(di, role);
		}
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}

	private void addDataItemToSelectedItems(DataItem di, Role role)
	{
		// Leaves the caches stale; each caller runs rebuildCachedItems after its last call to this
		// method.
		SelectedItem sel = new SelectedItem(di, role);
		sel.addListener(this);
		int i = getIndexOfSelectedItemFor(di);
		if (i!=-1)
		{
			selectedItems.set(i,sel);
		}
		else
		{
			selectedItems.add(sel);
		}
	}

	public void insertResultItemsAt(DataItem di, Role getRole, int index)
			throws MetadataException
	{
		// Checks are repeated so the null, index and action errors are raised before a
		// SelectedItem is built; the role parameter is passed on as given.
		if (di == null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplMapItemNull.txt"));
		}	
		if (index < 0 )
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplIndexValueZero.txt"));
		}	
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}	
		insertSelectedItemAt(new SelectedItem(di, getRole) ,index);
	}
	public void insertSelectedItemAt(SelectedItem selectedItem, int index)
		throws MetadataException
	{
		// An item already selected is refused with MetadataException rather than replaced, unlike
		// addResultItem. An index past the end appends: with three items, index 10 puts the new
		// entry at position 3.
		if (selectedItem == null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplMapItemNull.txt"));
		}	
		if (index < 0 )
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplIndexValueZero.txt"));
		}	
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}	
		DataItem di = selectedItem.getItem();
		if(getIndexOfSelectedItemFor(di)==-1)
		{
			if(index <= selectedItems.size())
				selectedItems.add(index,selectedItem);
			else
				selectedItems.add(selectedItem);
			selectedItem.addListener(this);
			rebuildCachedItems();
			fireChangeEvent("The list of result items has changed");
		}
		else
		{
			String msg = IQMetadataResourceBundle.getMessageString(
					"BusinessQueryImplDataItemExist.fmt.txt",
					new String[]{di.getIdentityString()});
			throw new MetadataException(msg);
		}
	}

	public void removeResultItem(DataItem i) throws MetadataException
	{
		// Step cleanup and removal run through the private overload; an item that is not selected
		// changes nothing but still raises the event.
		Utils.ensureNonNullArgument(i);
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		removeSelectedItem(i);
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}
	
	public void removeResultItems(List dataItems) throws MetadataException
	{
		// Entries that are not DataItems are skipped silently; the caches are rebuilt and one
		// event fires once for the whole batch.
		dataItems = Utils.getGoodInputList(dataItems);
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		if (dataItems!=null)
		{
			for (Iterator it=dataItems.iterator();it.hasNext();)
			{
				Object o = it.next();
				if (o instanceof DataItem)
				{
					DataItem i = (DataItem)o;
					removeSelectedItem(i);
				}
			}
			rebuildCachedItems();
			fireChangeEvent("The list of result items has changed");
			return;
		}
	}

	public void removeSelectedItem(SelectedItem selItem) throws MetadataException
	{
		// Removes whichever entry holds the same data item, not necessarily this SelectedItem
		// object, and checks no supported action on this path.
		Utils.ensureNonNullArgument(selItem);
		removeSelectedItem(selItem.getItem());
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}
	
	private void removeSelectedItem(DataItem i) 
	{	
		// Step cleanup runs before the entry is removed because it finds the item's role through
		// the selected list, which no longer has it afterwards. The caches are left stale for the
		// caller to rebuild.
		checkDataItemToBeDeletedForSteps(i);
		int index = getIndexOfSelectedItemFor(i);
		if (index!=-1)
		{
			SelectedItem sel = (SelectedItem)selectedItems.get(index);
			sel.removeListener(this);
			selectedItems.remove(index);
		}
	}

	private void checkDataItemToBeDeletedForSteps(DataItem i) 
	{
		// Only items whose expression is a string, constant or resource-aware string expression
		// and whose role is ROW or COLUMN are considered; for any other item the method returns
		// without touching steps.
		ExpressionInterface expr = i.getExpression();
		if (!(expr instanceof StringExpression ||
			expr instanceof ConstantExpression ||
			expr instanceof ResourceAwareStringExpression)){
				return;
		}
		Role role = null;
		try {
			role = getResultItemRole(i);
		} catch (MetadataException e1) {
			e1.printStackTrace();
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"DataSelectionImplResultItemCantRemove.txt"),this);
			return;
		}
		if((role != Role.ROW) && (role != Role.COLUMN))
				return;

		List steps = getSteps(role);
		if(steps == null)
			return;
		
		// For each step of that axis, the step's data items are scanned; a step is removed when
		// some business item of this model has the item's label (ignoring case) and a step item
		// has the item's ID (ignoring case).
		Iterator it = steps.iterator();
		// Counts the position of the current step; after a removal it is decremented and then
		// incremented, so after removing the step at index 2 the next step is addressed at index
		// 2.
		int i_index=0;
		Iterator it_bm_items = this.getBusinessModel().getResources(BusinessItem.class).iterator();

		while(it.hasNext()) {		
			StepInterface step = (StepInterface)it.next();
			List stepdataItems = step.getResources(DataItem.class,65535);
			for (Iterator it_stepItem=stepdataItems.iterator(); it_stepItem.hasNext(); ) {
				DataItem stepItem = (DataItem)it_stepItem.next();
				boolean same_label=false;
				it_bm_items = this.getBusinessModel().getResources(BusinessItem.class).iterator();
				while(it_bm_items.hasNext()){
					BusinessItem stepItem_tmp = (BusinessItem)it_bm_items.next();
					if (stepItem_tmp.getLabel().equalsIgnoreCase(i.getLabel()))
						same_label=true;
				}
				String iID="";
				String iID1="";	
				try {
					iID=i.getID();
					iID1 = stepItem.getID();
				} catch (MetadataException e) {
					e.printStackTrace();
					Logger.error(IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplResultItemCantRemove.txt"),this);
					// An ID lookup failure is logged and ends the scan of this step only; the
					// outer loop moves on to the next step.
					break;
				}
				if (same_label==true && iID.equalsIgnoreCase(iID1))
				{
					try {
						removeStep(i_index, role);
						i_index--;
					} catch (MetadataException e) {
						e.printStackTrace();
						Logger.error(IQMetadataResourceBundle.getStringResource(
								"DataSelectionImplResultItemCantRemove.txt"),this);
					}
					break;
				}
			}
			i_index++;
		}
	}

	public void setResultItems(List selectedItemList) throws MetadataException
	{
		// Replaces the whole selection; the one-argument SelectedItem constructor is used, so
		// previous roles are not carried over, and repeated items in the input are not merged.
		selectedItemList = Utils.getGoodInputList(selectedItemList);
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		// Old entries are detached first so they stop reporting to this selection.
		for (Iterator it=selectedItems.iterator();it.hasNext();)
			((SelectedItem) it.next()).removeListener(this);
		selectedItems.clear();
		for (Iterator it=selectedItemList.iterator();it.hasNext();)
		{
			DataItem i = (DataItem) it.next();
			SelectedItem sel = new SelectedItem(i);
			sel.addListener(this);
			selectedItems.add(sel);
		}
		rebuildCachedItems();
		fireChangeEvent("The list of result items has changed");
	}

	public List getSelectedItems()
	{
		// Returns a new list of the SelectedItem entries in selection order.
		return IQObjectConvenience.newList(selectedItems);
	}

	public List getSelectedItems(Role role) throws MetadataException
	{
		// Served from the cache; a null role finds items stored without a role, and a role never
		// seen gives an empty list.
		Object[] itemVars = (Object[]) cachedSelectedItemsByRole.get(role);
		List selectedItemsByRole;
		if (itemVars!=null)
			selectedItemsByRole = IQObjectConvenience.newList((List)itemVars[SELECTED_ITEMS_LIST]);
		else
			selectedItemsByRole = IQObjectConvenience.newList();
		return selectedItemsByRole;
	}

	public List getResultItems()
	{
		// Includes items of every role, hidden ones too, in selection order.
		return IQObjectConvenience.newList(cachedResultItems);
	}
	
	public List getEffectiveResultItems()
	{
		List returnedResultItems;
		// Without a parent BusinessQuery this is getResultItems. Under one, each effective parent
		// item is appended unless it is already listed or is the direct base (one level) of one of
		// this selection's references. Example: own [R], R referring to X, parent [X, Y] gives [R,
		// Y].
		BusinessQuery parentQuery = getParentQuery();
		if (parentQuery!=null)
		{
			List explicitResultItems = getResultItems();
			returnedResultItems = IQObjectConvenience.newList(explicitResultItems);
			List parentEffectiveResultItems = parentQuery.getEffectiveResultItems();
			for (Iterator it=parentEffectiveResultItems.iterator();it.hasNext();)
			{
				DataItem i = (DataItem)it.next();
				if (!returnedResultItems.contains(i))
				{
					boolean containUltimate=false;
					for (Iterator it2=explicitResultItems.iterator();it2.hasNext();)
					{
						DataItem i2=(DataItem)it2.next();
						if (i2 instanceof DataItemReference)
						{
							DataItem i3 = ((DataItemReference)i2).getBaseDataItem();
							if (i3==i)
							{
								containUltimate=true;
								break;
							}
						}
					}
					if (!containUltimate)
					{
						returnedResultItems.add(i);
					}
				}
			}
		}
		else
		{
			returnedResultItems = getResultItems();
		}
		return returnedResultItems;
	}

	public List getRelevantRules(Class type)
	{
		// Same result as getEffectiveRules for the given class.
		return getEffectiveRules(type);
	}

	public List getEffectiveRules(Class type)
	{
		List rules = IQObjectConvenience.newList();
		// Keeps only the last Governing and the last DrillThroughToDetail in list order by walking
		// backwards and removing earlier ones. Example: [G1, D1, G2, X] becomes [D1, G2, X].
		rules = getBusinessModel().getObjects(true,type);
		if (!rules.isEmpty())
		{
			boolean governingUsed = false;
			boolean drillToDetailUsed = false;
			for (int i = rules.size()-1; i >=0; i--)
			{
				if (rules.get(i) instanceof Governing)
				{
					if (governingUsed)
					{
						rules.remove(i);
					}
					else
					{
						governingUsed = true;
					}
				}
				else if (rules.get(i) instanceof DrillThroughToDetail)
				{
					if (drillToDetailUsed)
					{
						rules.remove(i);
					}
					else
					{
						drillToDetailUsed = true;
					}
				}
			}
		}
		return rules;
	}

	public Role getResultItemRole(DataItem i) throws MetadataException
	{
		// Returns the stored role of a selected item, which may be null; Role.HIDDEN for an item
		// that is only an effective result item, such as one merged in from a parent query; and
		// null otherwise.
		Role selectedItemsByRole = null;
		SelectedItem sel = null;

		int index = getIndexOfSelectedItemFor(i);
		if (index!=-1)
		{
			sel = (SelectedItem) selectedItems.get(index);
		}
		if (sel!=null)
		{
			selectedItemsByRole = sel.getRole();
		}
		else if (getEffectiveResultItems().contains(i))
		{
			selectedItemsByRole = Role.HIDDEN;
		}
		return selectedItemsByRole;
	}

	public void setResultItemRole(DataItem i, Role role) throws MetadataException
	{
		// Changes the role on the existing entry and rebuilds the caches; this method fires no
		// change event itself, and an item that is not selected raises MetadataException.
		if (i == null)
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"BusinessQueryImplMapItemNull.txt"));
		}	
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"DataSelectionImplAddResultItemNotEnabled.txt"));
		}
		SelectedItem sel = null;
		int index = getIndexOfSelectedItemFor(i);
		if (index!=-1)
		{
			sel = (SelectedItem) selectedItems.get(index);
		}
		if (sel!=null)
		{
			sel.setRole(role);
			rebuildCachedItems();
		}
		else
		{
			throw new MetadataException(
					IQMetadataResourceBundle.getStringResource(
						"BusinessQueryImplDataItemNotResult.txt"));
		}
	}

	public List getResultItems(Role role)
	{
		// Served from the cache like getSelectedItems(Role), but holding the DataItems instead of
		// SelectedItem entries.
		Object[] vars = (Object[]) cachedSelectedItemsByRole.get(role);
		List items;
		if (vars!=null)
			items = IQObjectConvenience.newList((List)vars[RESULT_ITEMS_LIST]);
		else
			items = IQObjectConvenience.newList();
		return items;
	}
	

	private int getIndexOfSelectedItemFor(DataItem desiredItem)
	{
		// Linear search with equals; returns the first matching position, or -1 when the item is
		// not selected.
		int index = -1;
		int pos=0;
		int max = selectedItems.size();
		while ((pos < max) && (index==-1))
		{
			DataItem i = ((SelectedItem) selectedItems.get(pos)).getItem();
			if (i.equals(desiredItem) )
				index = pos;
			pos++;
		}
		return index;
	}

	public StructureOfData getInputStructure()
	{
		// Returns the superclass structure, which decides between the relational and OLAP branches
		// of validation and default actions.
		return super.getStructure();
	}

	private List getReasonsFilterAssignmentsNotValid()
	{
		// Applies to OLAP structures only. For each filter, its first data item is checked;
		// reasons it reports are added. Otherwise, when no selected item resolves through
		// references to the same base item, a Reason is added for every selected item in the same
		// dimension (names compared ignoring case). Example: a filter on a Year item that is not
		// selected, with a selected Month of the same dimension, adds one Reason naming the Year
		// item.
		List invalidObjectsOrReasons = IQObjectConvenience.newList(); // list of reasons and invalid objects
		StructureOfData structure = getInputStructure();
		if (structure.isOLAP())
		{
		for (Iterator it=filters.iterator();it.hasNext();)
		{
			FilterItem curFilterItem = (FilterItem) it.next();
			DataItem i = (DataItem)curFilterItem.getDataItems(0).get(0);
			List subReasons = i.getReasonsUnusable();
			if (subReasons.size()==0)
			{
				boolean oldItemUsed = false;
				while(i instanceof DataItemReference)
				{
					i = ((DataItemReference)i).getBaseDataItem();
				}
				List resultItems = getSelectedItems();
				for (Iterator it2=resultItems.iterator();it2.hasNext()&&!oldItemUsed;)
				{
					SelectedItem res=(SelectedItem)it2.next();
					DataItem nextItem = res.getItem();
					while(nextItem instanceof DataItemReference)
					{
						nextItem = ((DataItemReference)nextItem).getBaseDataItem();
					}
					if (nextItem == i)
					{
						oldItemUsed = true;
					}
				}	
		
				if (!oldItemUsed)
				{	
					try {
							String newDimensionName = BusinessQueryOLAPUtil.
											getDimensionName(this,i);
							for (Iterator it2=resultItems.iterator();it2.hasNext();)
							{
								SelectedItem res=(SelectedItem)it2.next();
								DataItem resItem = res.getItem();
								String dimensionName = BusinessQueryOLAPUtil.
											getDimensionName(this,resItem);
								if (newDimensionName.equalsIgnoreCase(dimensionName))
								{
									Reason reason=new Reason(i,4,12,
																		"DataSelectionImplOneDataItemPerDim.txt",null);
									invalidObjectsOrReasons.add(reason);
								}
							}
						}
						catch (MetadataException ex)
						{
						}
				}
			}
			else
			{
				invalidObjectsOrReasons.addAll(subReasons);
			}
			
		}
		}
		return invalidObjectsOrReasons;
	}


	private List getReasonsRoleAssignmentsNotValid()
	{
		// For relational structures, any role other than null, COLUMN, ROW, BACKGROUND or HIDDEN
		// is flagged. For OLAP structures, items are grouped by dimension name, and the first role
		// seen for each dimension is checked against later items of that dimension.
		List reasonsList = IQObjectConvenience.newList(); // list of browse objects to mark as invalid
		StructureOfData structure = getInputStructure();
		Iterator allResultItems = getSelectedItems().iterator();
		if (structure.isRelational())
		{
			while (allResultItems.hasNext())
			{
				SelectedItem result = (SelectedItem) allResultItems.next();
				Role role = result.getRole();
				if ((role!=null) && (role!=Role.COLUMN) && (role!=Role.ROW) &&
					    (role!=Role.BACKGROUND) && (role!=Role.HIDDEN) )
				{
					reasonsList.add(new Reason(result.getItem(),3,
							10,"BusinessQueryImplRoleError.txt",null));
				}
			}
		}
		else if (structure.isOLAP())
		{
			DataItem curDataItem = null;
			SelectedItem curSelectedItem = null;
			Role curRole = null;
			String curDimensionName = null;
			// These counters feed the layout checks after the loop: pages need both rows and
			// columns, and rows need columns. Example: one ROW and one PAGE item with no COLUMN
			// item add two reasons.
			int numOfColumns = 0,numOfRows=0,numOfPages=0;
			Map<String, Role> dimensionstoRole  = new HashMap<String, Role>(); 
			while (allResultItems.hasNext())
			{
				curSelectedItem = (SelectedItem) allResultItems.next();
				curRole = curSelectedItem.getRole();
				curDataItem=curSelectedItem.getItem();
			if((curRole != null)&&(curRole == Role.COLUMN))
				numOfColumns++;
			else if((curRole != null)&&(curRole == Role.ROW))
				numOfRows++;
			else if((curRole != null)&&(curRole == Role.PAGE))
				numOfPages++;
		
			try {
					curDimensionName = BusinessQueryOLAPUtil.
									getDimensionName(this,curDataItem);
					boolean curItemFromMeasure = BusinessQueryOLAPUtil.
									isInMeasureDimension(this,curDataItem);
					// A later item in a dimension already seen is flagged when it is not in the
					// measure dimension, when either role is BACKGROUND, and when the two roles
					// differ unless both are null; each condition adds its own reason.
					if(dimensionstoRole.containsKey(curDimensionName))
					{
						if (!curItemFromMeasure)
						{
							reasonsList.add(new Reason(curDataItem,3,
									12,"BusinessQueryImplRoleMeasureError.txt",null));	
						}
						Role dimensionRole = dimensionstoRole.get(curDimensionName);
						if(dimensionRole == Role.BACKGROUND || curRole == Role.BACKGROUND)
							reasonsList.add(new Reason(curDataItem,3,
											14,"BusinessQueryImplRoleOneMeasureError.txt",null));
						
						if((curRole != null || dimensionRole != null)&&(curRole != dimensionRole))
						{
							reasonsList.add(new Reason(curDataItem,3,
								11,"BusinessQueryImplRoleToRoleError.txt",null));
						}
						if(curRole != null && dimensionRole == null)
							dimensionstoRole.put(curDimensionName, curRole);
					}
				}
				catch (MetadataException dimEx){
					reasonsList.add(new Reason(curDataItem,3,
					                                      0,dimEx));
				}	
					
				// Records the first role seen for a new dimension; a dimension first seen with a
				// null role takes the next non-null role found for it.
				if(!dimensionstoRole.containsKey(curDimensionName))
					dimensionstoRole.put(curDimensionName, curRole);

			}
			//validate the number of pages
			if((numOfPages >0) && ((numOfRows ==0) || (numOfColumns ==0)))
			{
				reasonsList.add(new Reason(null,3,
						                   17,"BusinessQueryImplRoleOrderError.txt",
						                   null));	
			}
			//validate the number of rows
			if((numOfRows >0) && (numOfColumns ==0))
			{
				reasonsList.add(new Reason(null,3,
						17,"BusinessQueryImplRoleOrderError.txt",null));	
			}
				
		}
		
		return reasonsList;
	}



	public ArrayList getCubeConnectionProperties(OlapItem dataItem) throws MetadataException
	{
		// Follows the item to its dimension, cube and OLAP schema, then takes the first connection
		// of the first software server and that connection's first credentials. The list always
		// has four entries in the order host, port, user id, password; a missing link leaves the
		// remaining entries null, so callers read by position.
		ArrayList cubeConnectionProperties=new ArrayList(4);
		Dimension dimension = null;
		Cube cube = null;
		OlapSchema olapSchema = null;
		String hostName=null;
		String port=null;
		String userName=null;
		String password=null;
		dimension = dataItem.getOwningDimension();
		if(dimension != null){
			cube = dimension.getOwningCube();
			if(cube != null){
				olapSchema = cube.getOwningOlapSchema();
				if(olapSchema != null)
				{
					Connection connection=null;
					List softwareServers=olapSchema.getSoftwareServers();
					if (softwareServers.size()>0)
					{
						List connections=((SoftwareServer)softwareServers.get(0)).getConnections();
						if (connections.size()>0)
						{
							connection = (Connection)connections.get(0);
						}
					}
					
					if(connection != null){
						hostName = connection.getHostname();
						port = connection.getPort();
						List credentialList = connection.getCredentialsList();
						if (credentialList!=null&&credentialList.size()!=0){
							Credentials credential = (Credentials) credentialList.get(0);
							if (credential!=null){
								userName = credential.getUserid();
								password = credential.getPassword();
							}
						}
					}
				}
			}
		}
		cubeConnectionProperties.add(hostName);
		cubeConnectionProperties.add(port);
		cubeConnectionProperties.add(userName);
		cubeConnectionProperties.add(password);	
		return cubeConnectionProperties;
	}
	public boolean isValid()
	{
		// Runs the full set of checks on every call; nothing is cached.
		return getReasonsNotValid().size()==0;
	}


	public List getReasonsNotValid()
	{
		// Collects the reasons why this data selection is not valid.
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
		// The checks run in a fixed order and their reasons are concatenated in that order.
		invalidObjectsOrReasons.addAll(getReasonsResultItemsNotValid());
		invalidObjectsOrReasons.addAll(getReasonsRoleAssignmentsNotValid());
		invalidObjectsOrReasons.addAll(getReasonsBusinessModelObjectUsesNotValid());
		invalidObjectsOrReasons.addAll(getReasonsResultIDsNotValid());
		// The join path check runs only when getConstantOnlyReasons added no reason; reasons from
		// the earlier checks do not block it.
		int numReasonsSoFar = invalidObjectsOrReasons.size();
		invalidObjectsOrReasons.addAll(getConstantOnlyReasons());
		if (numReasonsSoFar==invalidObjectsOrReasons.size())
		{
			invalidObjectsOrReasons.addAll(getReasonsJoinPathNotValid());
		}
		invalidObjectsOrReasons.addAll(getReasonsFilterAssignmentsNotValid());
		invalidObjectsOrReasons.addAll(getReasonsSortNotValid());
		if (invalidObjectsOrReasons.size()>0)
		{
			if (Logger.isDebugEnabled(this))
			{
				Logger.debug("DataSelectionImpl."+"getReasons()"+" is returning a non-empty list " +
							 "for this data selection: " + this.getIdentityString(),this);
				Logger.debug(" ... reasons are: " + invalidObjectsOrReasons.toString(),this);
				Logger.debug("State of business model family:",this);
				Logger.debug(this.getFamilyStateDebugString(),this);
			}
		}
		return invalidObjectsOrReasons;
	}

	private List getReasonsResultItemsNotValid()
	{
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
		// Flags the selection when no selected item has a data item whose isHidden is false; this
		// looks at the item's own flag, not at the HIDDEN role. An empty selection yields exactly
		// one reason.
		boolean hasResultItem = false;
		List selectedItems = getSelectedItems();
		for (Iterator it=selectedItems.iterator();it.hasNext();)
		{
			SelectedItem selItem = (SelectedItem) it.next();
			DataItem i = selItem.getItem();
			if (!i.isHidden())
			{	
				hasResultItem = true;
				break;
			}
		}
		if (!hasResultItem)
		{
			String[] inserts = null;
			invalidObjectsOrReasons.add(new Reason(this,2,
					72,
					"DataSelectionImplNoReturnedResultItem.txt",inserts));
		}
		return invalidObjectsOrReasons;
	}

	private List getReasonsBusinessModelObjectUsesNotValid()
	{
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
		// Uses the effective objects, so items merged from a parent query, effective sort items
		// and business rules are checked as well.
		List domParents = getAllEffectiveReferencedBusinessModelObjects();
		for (Iterator it=domParents.iterator();it.hasNext();)
		{
			BusinessModelObject parent = (BusinessModelObject)it.next();
			List childReasons = parent.getReasonsUnusable();
			invalidObjectsOrReasons.addAll(childReasons);
		}
		return invalidObjectsOrReasons;
	}


	private List getReasonsResultIDsNotValid()
	{
		// Reports result items that share the same result set ID.
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
		// IDs are compared upper-cased; the first item per ID is remembered, and each later clash
		// adds one reason, of one kind when the same DataItem repeats and another when a different
		// item has the same ID. Example: IDs "sales" then "SALES" add one reason on the second
		// item. Null IDs share the null key.
		List resultItems = getSelectedItems();
		Map resultIDsToDataItem = new HashMap();
		for (Iterator it=resultItems.iterator();it.hasNext();)
		{
			SelectedItem selItem = (SelectedItem) it.next();
			DataItem i = selItem.getItem();
			String resultID = i.getResultSetID();
			if (resultID!=null)
				resultID = resultID.toUpperCase();
			DataItem secondItem = (DataItem)resultIDsToDataItem.get(resultID);
			if (secondItem!=null)
			{
				Reason reason;
				if (secondItem==i)
				{
					reason = new Reason(i,
							2,
							24,
							"BusinessQueryImplSameDataItemMultiple.txt",null);
				}
				else
				{
					reason = new Reason(i,
									2,
									23,
									"BusinessQueryImplMultipleDataItemInQuery.txt",null);
				}
				invalidObjectsOrReasons.add(reason);
			}
			else
			{
				resultIDsToDataItem.put(resultID,i);
			}
		}
		return invalidObjectsOrReasons;
	}

	private List getConstantOnlyReasons()
	{
		// Relational only: adds one reason when at least one effective result item exists and
		// every one of them has a ConstantExpression.
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
		boolean mustContainDataSource = false;
		List resultItems = getEffectiveResultItems();
		StructureOfData structure = getStructure();
		if (structure.isRelational())
		{
			mustContainDataSource = true;
			for (Iterator it=resultItems.iterator();it.hasNext()&&mustContainDataSource;)
			{
				DataItem i = (DataItem)it.next();
				ExpressionInterface expr = i.getExpression();
				if (!(expr instanceof ConstantExpression))
				{
					mustContainDataSource = false;
				}
			}
		}
		if (resultItems.size()>0 && mustContainDataSource)
		{
			Reason reason;
			String msg = "DataSelectionImpl.NoDataSources.txt"; 
			reason = new Reason(this,
								2,
								26,
								msg,null);
			invalidObjectsOrReasons.add(reason);
		}
		return invalidObjectsOrReasons;
	}

	private List getReasonsSortNotValid()
	{
		// Reports aggregate sort items that are not returned by the query.
		List invalidObjectsOrReasons = IQObjectConvenience.newList();

		// Unless the server attribute equals "true" ignoring case, each aggregate-usage item in
		// the effective sort order must be a result item whose role is not HIDDEN. A
		// MetadataException while reading server properties is logged at debug level and yields no
		// reasons.
		try {
			String supportUnrelatedMeasureSort = getServerProperties().getServerAttributeValue(
					ServerAttribute.SUPPORTS_ORDERBY_UNRELATED_MEASURE);

			if ((supportUnrelatedMeasureSort == null) || 
					!supportUnrelatedMeasureSort.equalsIgnoreCase("true")) // a missing value is treated as not supported
			{
				List sortedItems = getEffectiveSortOrderPrecedence();
				List resultItems = getResultItems();
				for (Iterator it=sortedItems.iterator();it.hasNext();)
				{
					DataItem i = (DataItem)it.next();
					if (i.getUsage()==DataItemActionType.USAGE_AGGREGATE)
					{
						if (!resultItems.contains(i) || (this.getResultItemRole(i) == Role.HIDDEN))
						{
							Reason reason = new Reason(i,2,
									69,
									"BusinessQueryImplSortByUnrelatedMeasure.txt",null);
							invalidObjectsOrReasons.add(reason);
						}
					}
				}
			}
		} catch (MetadataException e) {
			Logger.debug("Exception trying to get server properties", this,e);
		}
		return invalidObjectsOrReasons;
	}

	private List getReasonsJoinPathNotValid()
	{
		// Reports a missing or invalid join path.
		List invalidObjectsOrReasons = IQObjectConvenience.newList();
				
			// A null join path adds one reason; a MetadataException adds its own reasons, or one
			// reason wrapping the exception when it carries none; an UnsupportedOperationException
			// is logged at debug level and adds nothing.
			try
			{
				List joinPath=getEffectiveJoinPath();
				if (joinPath==null)
				{
					Reason reason;
					String msg = "DataSelectionImplJoinPathInvalid.txt"; 
					reason = new Reason(this,
										2,
									   93,
									   msg,null);
					invalidObjectsOrReasons.add(reason);
				}
			}
			catch (UnsupportedOperationException ex)
			{
				// this happens in some cases - its OK
				if (Logger.isDebugEnabled(this))
				Logger.debug(
					"UnsupportedOperationException is expected in some cases, do not worry.  "+
					"Selection class= ", this, ex);
			}
			catch (MetadataException ex)
			{
				List reasons = ex.getReasons();
				if (reasons != null && reasons.size() > 0 ) {
					invalidObjectsOrReasons.addAll(reasons);
				} else {
					invalidObjectsOrReasons.add(new Reason(this,
						2,
						93,
						ex));
				}
			}
		return invalidObjectsOrReasons;
	}

	protected List getAllExplicitlyReferencedBusinessModelObjects()
	{
		// Explicit references only: result items, sort order, solve order and filters, without
		// duplicates. getReasonsNotPersistable, getInternalEntity and propertyChange rely on this
		// set.
		List allReferenced = IQObjectConvenience.newList();
		Utils.addButNoDuplicates(allReferenced,getResultItems());
		Utils.addButNoDuplicates(allReferenced,getSortOrderPrecedence());
		Utils.addButNoDuplicates(allReferenced,getSolveOrderPrecedence());
		Utils.addButNoDuplicates(allReferenced,getFilters());
		return allReferenced;
	}
	
	protected List getAllEffectiveReferencedBusinessModelObjects()
	{
		// This method can be overridden and may return more or
		// fewer objects then getAllExplicitlyReferencedBusinessModelObjects
		List allReferenced = IQObjectConvenience.newList();
		// Widens the explicit set to effective result items, the effective sort order, effective
		// filters and all effective BusinessRule objects.
		Utils.addButNoDuplicates(allReferenced,getEffectiveResultItems());
		Utils.addButNoDuplicates(allReferenced,getEffectiveSortOrderPrecedence());
		Utils.addButNoDuplicates(allReferenced,getSolveOrderPrecedence());
		Utils.addButNoDuplicates(allReferenced,getEffectiveFilters());
		Utils.addButNoDuplicates(allReferenced,getEffectiveRules(BusinessRule.class));
		return allReferenced;
	}

	private void warnOfPotentialIllegalModelUsage(List list)
	{
		// Does nothing unless debug logging is enabled, so it never affects the add operations'
		// outcome.
		if (!Logger.isDebugEnabled(this))
		{
			return;
		}
		for(Iterator it=list.iterator();it.hasNext();)
		{
			warnOfPotentialIllegalModelUsage(it.next());
		}
	}

	private void warnOfPotentialIllegalModelUsage(Object obj)
	{
		if (!Logger.isDebugEnabled(this))
		{
			return;
		}
		// Logs when a model object belongs to a different model than this one, and logs a separate
		// message when the argument is not a model object at all.
		if (obj instanceof BusinessModelObjectImpl)
		{
			BusinessModelObjectImpl o = (BusinessModelObjectImpl)obj;
			BusinessModel belongsTo = o.getBusinessModel();
			if (belongsTo!=this.getBusinessModel())
			{
				Logger.debug(IQMetadataResourceBundle.getStringResource(
						"BusinessQueryImplIllegalModelUsage.txt"),this);
				Logger.debug(IQMetadataResourceBundle.getMessageString(
						"BusinessQueryImplObjectAndAttributes.fmt.txt",
						new String[]{o.getIdentityString()}),this);
				Logger.debug(IQMetadataResourceBundle.getMessageString(
						"BusinessQueryImplObjectUsedDirect.fmt.txt",
						new String[]{belongsTo.getID(),
							this.getBusinessModel().getID(),
							this.getBusinessModel().getID()}),this);
			}
		}
		else
		{
			Logger.debug(IQMetadataResourceBundle.getMessageString(
					"BusinessQueryImplModelObjectExpected.fmt.txt",
					new String[]{obj.toString()}),this);
		}
	}

	public List getReasonsNotPersistable()
	{
		// Each explicitly referenced object must be contained in this model, nested models
		// included by the true flag; every one that is not gets a Reason naming it, followed by
		// the superclass reasons.
		List reasons = IQObjectConvenience.newList();
		List owned = getAllExplicitlyReferencedBusinessModelObjects();
		for (Iterator it=owned.iterator();it.hasNext();)
		{
			BusinessModelObjectImpl o = (BusinessModelObjectImpl)it.next();
			if (getBusinessModel().contains(true,o)==false)
			{
				String[] insertions = new String[]{o.getIdentityString()};
				Reason errorReason = new Reason(
						o,
						1,
						6,
						"BusinessQueryImplSUBREASON_OBJECT.fmt.txt",
						insertions);
				reasons.add(errorReason);
			}
		}
		
		reasons.addAll(super.getReasonsNotPersistable());
		return reasons;
	}
	
	public void addStep(StepInterface step, Role getRole) throws MetadataException
	{
		// The role must be non-null and ROW or COLUMN; other roles are logged and refused with
		// IllegalArgumentException. No supported-action check applies to steps.
		if(getRole.equals(Role.ROW) )
		{
			StepManager.addStep(step,rowSteps);
		}
		else if(getRole.equals(Role.COLUMN))
		{
			StepManager.addStep(step,columnSteps);
		}
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryBadRole.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("The step list has changed");
	}

	public StepInterface getStep(int index, Role getRole)
	{
	
		// Returns the step at the index on the chosen axis as StepManager yields it; the role
		// rules match addStep.
		if(getRole.equals(Role.ROW) )
		{
			return StepManager.getStep(index,rowSteps);
		}
		else if(getRole.equals(Role.COLUMN))
		{
			return StepManager.getStep(index,columnSteps);
		}
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryBadRole.txt"),this);
			throw new IllegalArgumentException();
		}	
	}

	public List getSteps(Role getRole)
	{
		// Returns the steps of the chosen axis through StepManager;
		// checkDataItemToBeDeletedForSteps iterates this result while removing steps by index.
		if(getRole.equals(Role.ROW) )
		{
			return StepManager.getSteps(rowSteps);
		}
		else if(getRole.equals(Role.COLUMN))
		{
			return StepManager.getSteps(columnSteps);
		}
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryBadRole.txt"),this);
			throw new IllegalArgumentException();
		}		
	}

	public void setSteps(List steps, Role getRole) throws MetadataException
	{	
		// Replaces the steps of one axis through StepManager; the new steps are not registered as
		// listeners by this method.
		if(getRole.equals(Role.ROW) )
		{
			StepManager.setSteps(steps, rowSteps);
		}
		else if(getRole.equals(Role.COLUMN))
		{
			StepManager.setSteps(steps, columnSteps);
		}
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryBadRole.txt"),this);
			throw new IllegalArgumentException();
		}	
		fireChangeEvent("The step list has changed");
		
	}

	public void removeStep(int index, Role getRole) throws MetadataException
	{	
		// Removes the step at the index on the chosen axis and fires the step-list event, which
		// also raises the definition-changed event.
		if(getRole.equals(Role.ROW) )
		{
			StepManager.removeStep(index, rowSteps);
		}
		else if(getRole.equals(Role.COLUMN))
		{
			StepManager.removeStep(index, columnSteps);
		}
		else
		{
			Logger.error(IQMetadataResourceBundle.getStringResource(
					"BusinessQueryBadRole.txt"),this);
			throw new IllegalArgumentException();
		}
		fireChangeEvent("The step list has changed");
		
	}


	public List getQueryResources(Class resourceClass, int filter)
	{
		// Concatenates the resources of each effective referenced object, skipping null entries;
		// the same resource may appear more than once when several objects use it.
		List allResources = IQObjectConvenience.newList();
		List domParents = getAllEffectiveReferencedBusinessModelObjects();
		for (Iterator it=domParents.iterator();it.hasNext();)
		{
			BusinessModelObject parent = (BusinessModelObject)it.next();
			if (parent!=null){
				List resources = parent.getResources(resourceClass,filter);
				allResources.addAll(resources);
			}
		}
		return allResources;
	}
	
	public List getValidActions()
	{
		// Returns a new list of the default actions, not the current enabled state.
		return IQObjectConvenience.newList(validActions);
	}
	
	public boolean isActionSupported(BusinessQueryActionType action)
	{
		// An action absent from the map, including a null action, counts as not supported.
		Boolean actionSupported = ((Boolean)supportedActions.get(action));
		return (actionSupported==null) ? false:actionSupported.booleanValue();
	}

	public void setActionSupported(BusinessQueryActionType action, boolean enable) 
		throws MetadataException
	{
		// Only actions already in the map can be changed; disabling an unknown action is accepted
		// silently, but enabling one throws MetadataException. The event fires in both
		// non-throwing cases, and its message is not in the definition list.
		Utils.ensureNonNullArgument(action);
		if (!supportedActions.containsKey(action))
		{
			if (enable)
			{
				throw new MetadataException(						
						IQMetadataResourceBundle.getStringResource(
								"BusinessQueryImplInvalidAction.txt"));
			}
		}
		else
		{
			supportedActions.put(action, new Boolean(enable));
		}
		fireChangeEvent("The list of supported actions has changed");
	}
	

	
	public int getResultSetIndex(String resultID) 
	{
		// Gives the position, among selected items whose role is not HIDDEN, of the first item
		// whose ID equals resultID exactly, or -1. Items whose ID lookup throws still count.
		// Example: [A ROW, B HIDDEN, C COLUMN] with C's ID gives 1.
		int returnedIndex = -1;
		int curResultIndex = 0;
		if (resultID!=null)
		{
			for (Iterator it=getSelectedItems().iterator();it.hasNext() && (returnedIndex==-1);)
			{
				SelectedItem selItem = (SelectedItem) it.next();
				if (selItem.getRole()!=Role.HIDDEN)
				{
					try {
						DataItem i = selItem.getItem();
						String curResultID = i.getID();
						if (curResultID!=null && curResultID.equals(resultID))
						{
							returnedIndex = curResultIndex;
						}
						else
						{
							curResultIndex++;
						}
					}
					catch (InvalidIDException ex)
					{
						curResultIndex++;
					}
				}
			}
		}
		return returnedIndex;
	}
	
	protected EntityInterface getInternalEntity()   
	{
		// Returns the cached entity while it is still valid. Otherwise it rebuilds the attributes
		// from prompts of explicitly referenced objects and parameters of effective stored-process
		// rules, carrying over earlier values by attribute name. The entity is marked valid at the
		// end even when a RemoteException interrupted the rebuild.
		if (entity == null) 
		{
			entity = new Entity();
		}
		else if (isEntityStillValid)
		{
			return entity;
		}
		try 
		{
			// The old values are copied out before removeAllAttributes so they can be restored
			// onto descriptors that come back with the same name.
			HashMap entityMap=new HashMap((HashMap)((Entity)entity).getDelegate());
			entity.removeAllAttributes();
		List allReferenced = getAllExplicitlyReferencedBusinessModelObjects();
		List promptObjects = IQObjectConvenience.newList();
		Iterator prmIt=allReferenced.iterator();
		for(BusinessModelObject object;prmIt.hasNext();)
		{
			object=(BusinessModelObject) prmIt.next();
			Utils.addButNoDuplicates(promptObjects, object.getResources(Prompt.class,65535));
		}

		List storedProcesses = IQObjectConvenience.newList();
		Utils.addButNoDuplicates(storedProcesses,getEffectiveRules(RunStoredProcess.class));
	
			List descriptors = IQObjectConvenience.newList();
			Iterator it = promptObjects.iterator();
			while (it.hasNext())
			{
				Prompt prompt=((Prompt) it.next());
				AttributeDescriptorInterface adi = prompt.getAttributeDescriptor();
				if(adi!=null)
				{
					descriptors.add(adi);
				}
			}
			
			it = storedProcesses.iterator();
			while (it.hasNext())
			{
				try {
						RunStoredProcess sproc = (RunStoredProcess) it.next();
						// A LookThroughDataSelection uses only stored processes owned by its own
						// model; every other selection uses every effective stored-process rule.
						if(!(sproc.getBusinessModel() == this.getBusinessModel() || !(this instanceof LookThroughDataSelection)))
						continue;
						
						if(sproc.isUsableInQuery())
						{
							AttributeDescriptorInterface[] adis = sproc.getStoredProcess().getStoredProcessInterface()
									.newServiceObject(getSession()).getParameters();
							if (adis!=null&&adis.length>0)
							{
								for (int i=0; i < adis.length; i++)
								{
									Utils.addButNoDuplicates(descriptors, adis[i]);
								}
							}
						}
						else
						{
							// A stored process not usable in the query contributes no parameters
							// and is only reported as a warning.
							Logger.warn(IQMetadataResourceBundle.getMessageString(
							"DataSelectionImpl.UnusableStoredProcess.fmt.txt", new String[]{sproc.getLabel()}),this);
						}
					} 
					catch (RemoteException e) 
					{
						Logger.debug("Exception trying to get a stored process object from a smart object", this, e);
					} 
					catch (ServiceException e) {
						Logger.debug("Exception trying to get a stored process object from a smart object", this, e);
					}
			}
			AttributeGroupInterface attributes = entity.getAttributeGroup();
			  
			if(attributes != null)
			{
				AttributeDescriptorInterface adi;
				for (Iterator iit=descriptors.iterator();iit.hasNext();)
				{
					adi = (AttributeDescriptorInterface)iit.next();
					String adiName=adi.getName();
					// A descriptor whose name is already present is not added again, but its
					// earlier value is still restored; a value that no longer fits is dropped with
					// a debug log.
					if(!attributes.containsAttributeDescriptorNamed(adiName, false))
					{
						attributes.addAttributeDescriptor(adi, -1);
					}
					
					Object theValue = entityMap.get(adiName);
					if (theValue!=null)
					{
						try
						{
							entity.setAttribute(adiName,theValue);
						}
						catch (AttributeSetException e)
						{
							if (Logger.isDebugEnabled(this))
								Logger.debug("The value "+theValue+" for the attribute " +
										"descriptor "+adiName+" is no long valid.",this,e);
						}
					}
					
				}
			}
		
		}
		catch (RemoteException ex)
		{
			Logger.debug("Exception trying to create an query entity", this, ex);
		}
		isEntityStillValid = true;
		return entity;
	}

	public EntityInterface getEntity()
	{
		// Public access to the entity; each call may rebuild it if a change event has marked it
		// stale.
		return getInternalEntity();
	}

	public String retrieveStrategyClassName(){
		// A relational structure selects the relational strategy class name; every other
		// structure, OLAP or not, selects the OLAP one.
		StructureOfData structure = getInputStructure();
		String strategyClassName;
		if (structure.isRelational()){
			strategyClassName="com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
		} else {
			strategyClassName="com.ralnoro.iquery.strategies.sas.oma.olap.OLAPStrategy";
		}
		return strategyClassName;
	}
	
	public BusinessModelReferenceInfo getReferenceInfo(){
	    // Built with this selection's ID and a null and an "unknown" value for the remaining
	    // arguments.
	    return new BusinessModelReferenceInfoImpl(this, this.getID(), null, "unknown");
	}
		
	public void setStrategyProperties(Map strategyProperties)
	{
		// Stored as the caller's Map object; later changes to that map show through
		// getStrategyProperties.
		this.strategyProperties = strategyProperties;
	}

	public Map getStrategyProperties()
	{
		return strategyProperties;
	}

	public DataSelection copy() throws MetadataException
	{
		// getParentBusinessModel must not be null, since its reference info keys the map that lets
		// the reader attach the copy to the same parent model.
		BusinessModel parentBM = this.getParentBusinessModel();
		BusinessModelReferenceInfo refInfo = parentBM.getReferenceInfo();
		Map parentModels = new HashMap();
		parentModels.put(refInfo,parentBM);
		
		Element element;
		// The root element name is arbitrary; it only hosts the element that write produces.
		String elementName="bogus";
		try{
			element=DOMUtilities.newDocumentWithElementName(elementName);
		}
		catch (ParserConfigurationException pce){
			throw new MetadataException(pce, null);
		}
		// The copy is a full write followed by a read through the factory, sharing this
		// selection's metadata service and session.
		Element selectionElement = this.write(element);
		DataSelection copy = this.getDataSelectionFactory().
		        readDataSelectionNonStatic(selectionElement, parentModels, this.getMetadataService(), this.getSession());
		return copy;
	}
	
	/**
	 * This method must be called any time the list of selected items
	 * or any item in the list changes.  It rebuilds the internal caches
	 * of the selected items for getSelectedItems(Role role) and getResultItems
	 * method.  Any changed in a selected items or item role must call
	 * this method.
	 */
	private void rebuildCachedItems()
	{
		// Existing per-role arrays are emptied, not removed, so roles that lost all items still
		// map to empty lists.
		if (this.cachedSelectedItemsByRole!=null)
		{
			for (Iterator it=this.cachedSelectedItemsByRole.entrySet().iterator();it.hasNext();)
			{
				Object[] objArray = (Object[])((Map.Entry)it.next()).getValue();
				((List)objArray[SELECTED_ITEMS_LIST]).clear();
				((List)objArray[RESULT_ITEMS_LIST]).clear();
			}
		}
		else
		{
			this.cachedSelectedItemsByRole = new HashMap();
		}
		if (this.cachedResultItems==null)
		{
			this.cachedResultItems = IQObjectConvenience.newList();
		}
		else
		{
			this.cachedResultItems.clear();
		}
		// One pass in selection order fills the flat list and the per-role lists together.
		// Example: [A ROW, B COLUMN, C ROW] gives ROW [A, C], COLUMN [B] and flat [A, B, C].
		for (Iterator it = selectedItems.iterator();it.hasNext();)
		{
			SelectedItem sel = (SelectedItem)it.next();
			cachedResultItems.add(sel.getItem());
			Role role = sel.getRole();
			Object[] itemObjs = (Object[])this.cachedSelectedItemsByRole.get(role);
			if (itemObjs==null)
			{
				itemObjs = new Object[2];
				itemObjs[SELECTED_ITEMS_LIST] = IQObjectConvenience.newList();
				itemObjs[RESULT_ITEMS_LIST] = IQObjectConvenience.newList();
				this.cachedSelectedItemsByRole.put(role,itemObjs);
			}
			((List)itemObjs[SELECTED_ITEMS_LIST]).add(sel);
			((List)itemObjs[RESULT_ITEMS_LIST]).add(sel.getItem());
		}
	}

	protected String getWriteElementName()
	{
		// The superclass writes this selection under this element name.
		return ELEMENT_DATA_SELECTION;
	}

	public Element write(Element element, BusinessModelResourceList resourceList)
		throws MetadataException
	{
		// A null element is refused, and errorWhenNotPersistable runs before anything is written.
		if (element == null)
		{
			throw new IllegalArgumentException(
						IQMetadataResourceBundle.getStringResource("BusinessQueryImplMapItemNull.txt"));
		}

		errorWhenNotPersistable();

		Element thisElement=super.write(element,resourceList);
		
		// Plain attributes come first; the model version attribute is written last because
		// writeResultItems and writeBusinessQueryEntity can raise the version through
		// resourceList.
		IQObjectConvenience.setAttr(thisElement, ATTR_EMPTY_DATA_FORMAT, emptyDataFormat);
		IQObjectConvenience.setAttr(thisElement, ATTR_SORT_ROW_DIRECTION, sortRowDirection.getPersistentForm());
		IQObjectConvenience.setAttr(thisElement, ATTR_SORT_COLUMN_DIRECTION, 
										sortColumnDirection.getPersistentForm()); 
		IQObjectConvenience.setAttr(thisElement, ATTR_TOTAL_ROW, totalRowType);
		IQObjectConvenience.setAttr(thisElement, ATTR_TOTAL_COLUMN, totalColumnType);
		IQObjectConvenience.setAttr(thisElement, ATTR_GRANDTOTAL_FORMAT_ROW,grandTotalRowLabel);
		IQObjectConvenience.setAttr(thisElement, ATTR_GRANDTOTAL_FORMAT_COLUMN,
						grandTotalColumnLabel);
		IQObjectConvenience.setAttr(thisElement, ATTR_SUBTOTAL_FORMAT_ROW,subTotalRowLabel);
		IQObjectConvenience.setAttr(thisElement, ATTR_SUBTOTAL_FORMAT_COLUMN,subTotalColumnLabel);
		Element sortRowCriteriaList=null;
		Element sortRowCriteriaElement ;
		Element sortRowExpListElement = null;
		Element sortRowExpElement = null;
		boolean isSortRowCritaeriaListAbs = true;
		boolean isSortRowExpListAbs = true;
		boolean isSortRowExpAbs = true;
		// A String[] entry becomes one SortCriteriaRow element with rowCrit0, rowCrit1 and so on;
		// a String becomes one with rowCrit0. Example: ["a", {"b","c"}] yields two elements,
		// rowCrit0="a", then rowCrit0="b" and rowCrit1="c".
		if(sortRowCriteria.size() > 0){
			for(Iterator it = sortRowCriteria.iterator(); it.hasNext(); )
			{
				Object sortCriteria = it.next();
				if(sortCriteria instanceof String[])
				{
					if(isSortRowCritaeriaListAbs)
					{
						sortRowCriteriaList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_SORT_ROW_CRITERIA_LIST);
						isSortRowCritaeriaListAbs = false;
					}
					String[] strArray = (String[])sortCriteria;
					sortRowCriteriaElement = IQObjectConvenience.newSubelement(sortRowCriteriaList,
							ELEMENT_SORT_ROW_CRITERIA);
					for (int i=0;i<strArray.length;i++){
						IQObjectConvenience.setAttr(sortRowCriteriaElement, "rowCrit"+i, strArray[i]);
					}
				} 
				else if ( sortCriteria instanceof String)
				{
					if(isSortRowCritaeriaListAbs)
					{
						sortRowCriteriaList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_SORT_ROW_CRITERIA_LIST);
						isSortRowCritaeriaListAbs = false;
					}
					String rowCriteria = (String)sortCriteria;
					sortRowCriteriaElement = IQObjectConvenience.newSubelement(sortRowCriteriaList,
							ELEMENT_SORT_ROW_CRITERIA);
					IQObjectConvenience.setAttr(sortRowCriteriaElement, "rowCrit0", rowCriteria);
				}
				else if ( sortCriteria instanceof List)
				{
					// Expressions of every List entry go into one shared expression-list element,
					// created the first time a List entry is seen.
					List sortRowExpressionsList = (List) sortCriteria;
					if (isSortRowExpListAbs)
					{
						sortRowExpListElement = IQObjectConvenience.newSubelement(thisElement,
								ELEMENT_SORT_ROW_CRITERIA_EXPRESSION_LIST);
						isSortRowExpListAbs = false;
					}
					for (Iterator rowExpIt = sortRowExpressionsList.iterator(); rowExpIt.hasNext();)
					{
						ExpressionInterface expression = (ExpressionInterface)rowExpIt.next();
						BusinessModelImpl bmImpl =(BusinessModelImpl) this.getBusinessModel();
						ExpressionPersistence03 expressionPersistence =new ExpressionPersistence03(bmImpl);
						expressionPersistence.writeExpr(expression, sortRowExpListElement, resourceList);
					}
				}
				else if ( (sortCriteria instanceof ExpressionInterface) 
						|| (sortCriteria instanceof DataItem) )
				{
					// Single expression or DataItem entries are written into one shared expression
					// element, created on first use.
					ExpressionInterface expression = (ExpressionInterface) sortCriteria;
					if(isSortRowExpAbs)
					{
						sortRowExpElement = IQObjectConvenience.newSubelement(thisElement,
								ELEMENT_SORT_ROW_CRITERIA_EXPRESSION);
						isSortRowExpAbs = false;
					}
					BusinessModelImpl bmImpl =(BusinessModelImpl) this.getBusinessModel();
					ExpressionPersistence03 expressionPersistence =new ExpressionPersistence03(bmImpl);
					expressionPersistence.writeExpr(expression, sortRowExpElement, resourceList);
				}
			}
		}
		Element sortColumnCriteriaList=null;
		Element sortColumnCriteriaElement;
		Element sortColumnExpListElement = null;
		Element sortColumnExpElement = null;
		boolean isSortColumnCritaeriaListAbs = true;
		boolean isSortColumnExpListAbs = true;
		boolean isSortColumnExpAbs = true;
		// Mirrors the row criteria with the column element names and the colCrit attribute prefix.
		if(sortColumnCriteria.size() > 0){
			for(Iterator it = sortColumnCriteria.iterator(); it.hasNext(); )
			{
				Object sortCriteria = it.next();
				if(sortCriteria instanceof String[])
				{
					if(isSortColumnCritaeriaListAbs)
					{
						sortColumnCriteriaList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_SORT_COLUMN_CRITERIA_LIST);
						isSortColumnCritaeriaListAbs = false;
					}
					String[] strArray = (String[])sortCriteria;
					sortColumnCriteriaElement = IQObjectConvenience.newSubelement(sortColumnCriteriaList,
							ELEMENT_SORT_COLUMN_CRITERIA);
					for (int i=0;i<strArray.length;i++){
						IQObjectConvenience.setAttr(sortColumnCriteriaElement, "colCrit"+i, strArray[i]);
					}
				} 
				else if ( sortCriteria instanceof String)
				{
					if(isSortColumnCritaeriaListAbs)
					{
						sortColumnCriteriaList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_SORT_COLUMN_CRITERIA_LIST);
						isSortColumnCritaeriaListAbs = false;
					}
					String columnCriteria = (String)sortCriteria;
					sortColumnCriteriaElement = IQObjectConvenience.newSubelement(sortColumnCriteriaList,
							ELEMENT_SORT_COLUMN_CRITERIA);
					IQObjectConvenience.setAttr(sortColumnCriteriaElement, "colCrit0", columnCriteria);
				}
				else if ( sortCriteria instanceof List)
				{
					List sortColumnExpressionsList = (List) sortCriteria;
					if (isSortColumnExpListAbs)
					{
						sortColumnExpListElement = IQObjectConvenience.newSubelement(thisElement,
								ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION_LIST);
						isSortColumnExpListAbs = false;
					}
					for (Iterator colExpIt = sortColumnExpressionsList.iterator(); colExpIt.hasNext();)
					{
						ExpressionInterface expression = (ExpressionInterface)colExpIt.next();
						BusinessModelImpl bmImpl =(BusinessModelImpl) this.getBusinessModel();
						ExpressionPersistence03 expressionPersistence =new ExpressionPersistence03(bmImpl);
						expressionPersistence.writeExpr(expression, sortColumnExpListElement, resourceList);
					}
				}
				else if ( (sortCriteria instanceof ExpressionInterface) 
						|| (sortCriteria instanceof DataItem) )
				{
					ExpressionInterface expression = (ExpressionInterface) sortCriteria;
					if(isSortColumnExpAbs)
					{
						sortColumnExpElement = IQObjectConvenience.newSubelement(thisElement,
								ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION);
						isSortColumnExpAbs = false;
					}
					BusinessModelImpl bmImpl =(BusinessModelImpl) this.getBusinessModel();
					ExpressionPersistence03 expressionPersistence =new ExpressionPersistence03(bmImpl);
					expressionPersistence.writeExpr(expression, sortColumnExpElement, resourceList);
				}
			}
		}

		
		// Each step writes itself under a RowSteps element, which is created only when the axis
		// has steps.
		if(rowSteps.size() > 0){
			
			Element rowStepsList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_ROW_STEPS);
			for (Iterator it = rowSteps.iterator(); it.hasNext();){
				StepInterface j = (StepInterface)it.next();
				j.write(rowStepsList,resourceList);
			}
		}
		
		if(columnSteps.size() > 0){	
			Element columnStepsList = IQObjectConvenience.newSubelement(thisElement,ELEMENT_COLUMN_STEPS);
			for (Iterator it = columnSteps.iterator(); it.hasNext();){
				StepInterface j = (StepInterface)it.next();
				j.write(columnStepsList,resourceList);
			}
		}

		Element supportedActionsElement = IQObjectConvenience.newSubelement(thisElement,
								ELEMENT_SUPPORTED_ACTIONS);

		// Entries are sorted by their string form so the attribute order does not depend on
		// HashMap iteration.
		List allActions = new ArrayList(supportedActions.entrySet());
		Utils.sortListUsingToString(allActions);
		for (Iterator it = allActions.iterator(); it.hasNext();)
		{
			Map.Entry act = (Map.Entry)it.next();
			BusinessQueryActionType actionType = (BusinessQueryActionType)act.getKey();
			Boolean enabled = (Boolean) act.getValue();
			IQObjectConvenience.setBooleanAttr(supportedActionsElement, actionType.getPersistentForm(), enabled.booleanValue());
		}

		writeResultItems(thisElement,resourceList);
		writeListOfResourceUsages(thisElement,ELEMENT_SORT_ORDER_PRECEDENCE,sortOrderPrecedence,resourceList);
		writeListOfResourceUsages(thisElement,ELEMENT_SOLVE_ORDER_PRECEDENCE,solveOrderPrecedence,resourceList);
		writeListOfResourceUsages(thisElement,ELEMENT_FILTERS,filters,resourceList);
		writeQueryProperties(thisElement);
		writeBusinessQueryEntity(thisElement,resourceList);
		
		IQObjectConvenience.setModelVersionAttr(thisElement,"ver",resourceList.getModelVersion());
		return thisElement;
	}
	
	private void writeResultItems(Element directParentElement, BusinessModelResourceList resourceList)
		throws MetadataException
	{
		// The caller only ends up with a ResultItems element when the selection has at least one
		// entry.
		if (selectedItems!=null && selectedItems.size()>0)
		{
			Element listElement=IQObjectConvenience.newSubelement(directParentElement,ELEMENT_RESULT_ITEMS);
			List allItems=getSelectedItems();
			for (Iterator it=allItems.iterator();it.hasNext();)
			{
				SelectedItem curItem = (SelectedItem) it.next();
				Element curUseElement =
					curItem.getItem().writeUse(listElement,resourceList);
				Role role = curItem.getRole();
				if (role!=null)
				{
					IQObjectConvenience.setAttr(curUseElement, ATTR_ROLE, role.getPersistedForm());
				}
				int formatType = curItem.getFormatType();
				if (formatType != 0)
				{
					// Writing any non-zero format type raises the model version of the whole
					// written document.
					resourceList.adjustModelVersion(ModelVersion.VERSION_913_2);
					IQObjectConvenience.setAttr(curUseElement, ATTR_FORMAT_TYPE,
								formatTypes[formatType]); 
				}
			}
		}
	}
	private void writeListOfResourceUsages(Element directParentElement, 
									       String collectionName,
									       List resourceUsages,
									       BusinessModelResourceList resourceList)
			throws MetadataException
	{
		// No element is written for a null or empty list; on reading, a missing element gives an
		// empty list.
		if (resourceUsages!=null && resourceUsages.size()>0)
		{
			Element listElement=IQObjectConvenience.newSubelement(directParentElement,collectionName);
			for (Iterator it = resourceUsages.iterator();it.hasNext();)
			{
				BusinessModelResource curResource = (BusinessModelResource)it.next();
				curResource.writeUse(listElement,resourceList);
			}
		}
	}

	private void writeQueryProperties(Element parentDE)
		throws MetadataException
	{
		// Always written, with every property as a boolean attribute, sorted by string form for
		// stable output.
		Element propertiesElement = IQObjectConvenience.newSubelement(parentDE,ELEMENT_QUERY_PROPERTIES);
		List queryPropertiesList = new ArrayList(queryProperties.entrySet());
		Utils.sortListUsingToString(queryPropertiesList);
		for (Iterator it = queryPropertiesList.iterator(); it.hasNext();)
		{
			Map.Entry property = (Map.Entry) it.next();
			BusinessQueryProperty bqProperty = (BusinessQueryProperty) property.getKey();
			Boolean value = (Boolean) property.getValue();
			IQObjectConvenience.setBooleanAttr(propertiesElement, 
											   bqProperty.getPersistedForm(),
											   value.booleanValue());

		}
	}

	private void writeBusinessQueryEntity(Element parentDE, BusinessModelResourceList resourceList)
		throws MetadataException
	{
		// The entity is written only when it has more than one descriptor or a single one not
		// named "entityKey" (ignoring case). It is stored as an XML string in the value attribute.
		EntityInterface entity = getInternalEntity();
		try
		{
			if (entity == null)
				return;

			AttributeDescriptorInterface[] descriptors = entity.getAttributeDescriptors();
			boolean hasProperties = false;
			if(descriptors.length > 1)
				hasProperties = true;
			else if(descriptors.length == 1)
				hasProperties = !((AttributeDescriptor)descriptors[0]).getName().equalsIgnoreCase("entityKey");

			if (hasProperties)
			{
				HashMap map = new HashMap(2,0.9f);
				String entityString = EntityPersistenceUtility.writeXMLToString(entity, true, false, map);
				
				// The next several lines determine the model version to persist.
				String persistVersionString = (String)map.get("version");
				// A version reported by the serializer raises the model version when this software
				// supports it; a newer version throws MetadataException and stops the write.
				if (persistVersionString != null)
				{
					ModelVersion modelVersion = new ModelVersion(persistVersionString);
					if (ModelVersion.THIS_SOFTWARE_VERSION.laterThanOrSame(modelVersion))
					{
						resourceList.adjustModelVersion(modelVersion);
					}
					else
					{
						String msg = IQMetadataResourceBundle.getMessageString(
								"UnsupportedEntityVersion.fmt.txt",
								new String[]{persistVersionString});
						throw new MetadataException(msg);
					}
				}
			
				Element entityElement = IQObjectConvenience.newSubelement(parentDE,ELEMENT_QUERY_ENTITY);
				IQObjectConvenience.setAttr(entityElement, ATTR_VALUE,entityString);
			}
		}
		catch (RemoteException ex)
		{
			Logger.debug("Got a remote exception trying to save the query entity", this, ex);
		}
	}

	public void read(Element directParentElement, Map modelObjectMap) throws MetadataException
	{
	    // Order matters: init clears state, the superclass reads from a BusinessModel child or the
	    // element itself, the default actions are recomputed for the structure just read, and then
	    // this class reads its own state. Any MetadataException calls readFailed before being
	    // rethrown.
	    try
	    {
			init();
			Element bmEl = IQObjectConvenience.getFirstSubelementNamed(directParentElement, "BusinessModel");
			if (bmEl==null)
			{
				bmEl = directParentElement;
			}
			super.read(bmEl,new HashMap(),modelObjectMap,null);
			initializeValidActions();
			read(getBusinessQueryElement(directParentElement));
	    }
	    catch (MetadataException ex)
	    {
	        readFailed();
	        throw ex;
	    }
	}
	
	/**
	 * Loads the direct child element used by the read method.  The method can be
	 * overridden by child methods to allow for different hierarchies above the
	 * business query.
	 * @param directParentElement The direct parent element of the business query
	 * @return The business query element, or the given element when it has none.
	 */
	protected Element getBusinessQueryElement(Element directParentElement){
		Element queryEl = IQObjectConvenience.getFirstSubelementNamed(directParentElement, ELEMENT_BUSINESS_QUERY);
		if (queryEl==null)
		{
			queryEl = directParentElement;
		}
		return queryEl;
	}

	protected void read(Element thisElement) throws MetadataException
	{
		// Sort directions keep their init values when their attribute is absent, while the format,
		// total and label fields take getAttr's result directly.
		emptyDataFormat = IQObjectConvenience.getAttr(thisElement, ATTR_EMPTY_DATA_FORMAT);
		
		String direction = IQObjectConvenience.getAttr(thisElement, ATTR_SORT_ROW_DIRECTION);
		if (direction != null)
		{
			sortRowDirection =
					BusinessQueryActionType.fromPersistentForm(direction);
		}
		direction = IQObjectConvenience.getAttr(thisElement, ATTR_SORT_COLUMN_DIRECTION);
		if (direction != null)
		{
			sortColumnDirection = 
					BusinessQueryActionType.fromPersistentForm(direction);
		}
		totalRowType = IQObjectConvenience.getAttr(thisElement, ATTR_TOTAL_ROW);
		totalColumnType = IQObjectConvenience.getAttr(thisElement, ATTR_TOTAL_COLUMN);

		subTotalRowLabel = IQObjectConvenience.getAttr(thisElement, ATTR_SUBTOTAL_FORMAT_ROW);
		grandTotalRowLabel = IQObjectConvenience.getAttr(thisElement, ATTR_GRANDTOTAL_FORMAT_ROW);
		subTotalColumnLabel = IQObjectConvenience.getAttr(thisElement, ATTR_SUBTOTAL_FORMAT_COLUMN);
		grandTotalColumnLabel = IQObjectConvenience.getAttr(thisElement, ATTR_GRANDTOTAL_FORMAT_COLUMN);
		
		sortRowCriteria.clear();
		Element sortRowCriteriaList= IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_ROW_CRITERIA_LIST);
		if (sortRowCriteriaList!=null){
			List sortRowCriteriaElements = IQObjectConvenience.getSubelements(sortRowCriteriaList);
			Iterator it = sortRowCriteriaElements.iterator();
			while (it.hasNext()){
				Element sortCriteria = (Element) it.next();
				List sortCriteriaInList = IQObjectConvenience.newList();
				int index = 0;
				// Reads rowCrit0, rowCrit1 and so on until the first missing index. Exactly one
				// value becomes a String and any other count a String[], so a one-element String[]
				// written earlier reads back as a String.
				while(index != -1){
					String rowCrit ="rowCrit"+index;
					String critValue = IQObjectConvenience.getAttr(sortCriteria,rowCrit);
					if(critValue == null)
						 break;
					sortCriteriaInList.add(critValue);
					index++;
				}
				Object criteria = null;
				int sortCSize = sortCriteriaInList.size();
				if( sortCSize != 1){
					String[] stringArray = new String[sortCSize];
					for (int i= 0; i<sortCSize; i++){ stringArray[i]= (String)sortCriteriaInList.get(i);}
					criteria = stringArray;
				}else{
					criteria = sortCriteriaInList.get(0);
				}
				sortRowCriteria.add(criteria);
			}
		}
		
		// All expressions under the list element are gathered into one nested List entry. Entries
		// come back grouped by kind, string criteria then the list then single expressions,
		// whatever their order before writing.
		Element sortRowCriteriaExpList = IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_ROW_CRITERIA_EXPRESSION_LIST);
		if (sortRowCriteriaExpList!=null)
		{
			BusinessModelImpl bmImpl = (BusinessModelImpl) this.getBusinessModel();
			ExpressionPersistence03 expressionPersistence = new ExpressionPersistence03(bmImpl);
			List kidObjects = expressionPersistence.getKidObjects(sortRowCriteriaExpList, new HashMap());
			List expressions = IQObjectConvenience.newList();
			Iterator it = kidObjects.iterator();
			while (it.hasNext()){
				expressions.add(it.next());
			}
			sortRowCriteria.add(expressions);
		}

		Element sortRowCriteriaExp = IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_ROW_CRITERIA_EXPRESSION);
		if (sortRowCriteriaExp!=null)
		{
			BusinessModelImpl bmImpl = (BusinessModelImpl) this.getBusinessModel();
			ExpressionPersistence03 expressionPersistence = new ExpressionPersistence03(bmImpl);
			List kidObjects = expressionPersistence.getKidObjects(sortRowCriteriaExp, new HashMap());
			sortRowCriteria.addAll(kidObjects);
		}

		
		Element sortColumnCriteriaList= IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_COLUMN_CRITERIA_LIST);
		sortColumnCriteria.clear();
		if (sortColumnCriteriaList!=null){
			List sortColumnCriteriaElements = IQObjectConvenience.getSubelements(sortColumnCriteriaList);
			Iterator it = sortColumnCriteriaElements.iterator();
			while (it.hasNext()){
				Element sortCriteria = (Element) it.next();
				List sortCriteriaInList = IQObjectConvenience.newList();
				int index = 0;
				while(index != -1){
					String colCrit ="colCrit"+index;
					String critValue = IQObjectConvenience.getAttr(sortCriteria,colCrit);
					if(critValue == null)
						 break;
					sortCriteriaInList.add(critValue);
					index++;
				}
				Object criteria = null;
				int sortCSize = sortCriteriaInList.size();
				if( sortCSize != 1){
					String[] stringArray = new String[sortCSize];
					for (int i= 0; i<sortCSize; i++){ stringArray[i]= (String)sortCriteriaInList.get(i);}
					criteria = stringArray;
				}else{
					criteria = sortCriteriaInList.get(0);
				}
				sortColumnCriteria.add(criteria);
			}
		}

		Element sortColumnCriteriaExpList = IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION_LIST);
		if (sortColumnCriteriaExpList!=null)
		{
			BusinessModelImpl bmImpl = (BusinessModelImpl) this.getBusinessModel();
			ExpressionPersistence03 expressionPersistence = new ExpressionPersistence03(bmImpl);
			List kidObjects = expressionPersistence.getKidObjects(sortColumnCriteriaExpList, new HashMap());
			List expressions = IQObjectConvenience.newList();
			Iterator it = kidObjects.iterator();
			while (it.hasNext()){
				expressions.add(it.next());
			}
			sortColumnCriteria.add(expressions);
		}

		Element sortColumnCriteriaExp = IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SORT_COLUMN_CRITERIA_EXPRESSION);
		// The same map is shared by the column expression read and both step reads below.
		HashMap  dummyMap = new HashMap ();
		if (sortColumnCriteriaExp!=null)
		{
			BusinessModelImpl bmImpl = (BusinessModelImpl) this.getBusinessModel();
			ExpressionPersistence03 expressionPersistence = new ExpressionPersistence03(bmImpl);
			List kidObjects = expressionPersistence.getKidObjects(sortColumnCriteriaExp, dummyMap);
			sortColumnCriteria.addAll(kidObjects);
		}

		Element rowSteps= IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_ROW_STEPS);
		this.rowSteps.clear();
		if (rowSteps!=null){
			List stepsElements = IQObjectConvenience.getSubelements(rowSteps);
			Iterator it = stepsElements.iterator();
			while (it.hasNext()){
				Element stepElement = (Element) it.next();
					// Steps that read back as null are skipped; each kept step gets this selection
					// as listener.
					StepInterface stepObj = StepFactory.read(stepElement,dummyMap,this.getBusinessModel());
					if(stepObj != null) {
						this.rowSteps.add(stepObj);
						stepObj.addListener(this);
					}
			}
		}
		
		Element columnSteps= IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_COLUMN_STEPS);
		this.columnSteps.clear();
		if (columnSteps!=null){
			List stepsElements = IQObjectConvenience.getSubelements(columnSteps);
			Iterator it = stepsElements.iterator();
			while (it.hasNext()){
				Element stepElement = (Element) it.next();
					StepInterface stepObj = StepFactory.read(stepElement,dummyMap,this.getBusinessModel());
					if(stepObj != null) {
						this.columnSteps.add(stepObj);
						stepObj.addListener(this);
					}
			}
		}

		Element supportedActionsElement =
						IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_SUPPORTED_ACTIONS);
		// When the element lists supported actions, they replace the defaults entirely and
		// attribute names that match no action are ignored; without this element the defaults from
		// initializeValidActions remain.
		if (supportedActionsElement != null)
		{
			supportedActions.clear();
			NamedNodeMap supportedActionsAttributes =supportedActionsElement.getAttributes();
			for (int i=0,max=supportedActionsAttributes.getLength();i<max;i++)
			{
				Node attribute = supportedActionsAttributes.item(i);
				if (attribute.getNodeType()==Node.ATTRIBUTE_NODE)
				{
					String nodeName = attribute.getNodeName();
					BusinessQueryActionType action = 
							BusinessQueryActionType.fromPersistentForm(nodeName);
					if (action != null)
					{
						boolean enable =
								IQObjectConvenience.getBooleanAttr(supportedActionsElement, nodeName, false);
						supportedActions.put(action, new Boolean(enable));
					}
				}
			}
			if (getStructure().isRelational())
			{
				// Relational selections always get the hierarchical sort and sort criteria
				// actions when the persisted form lacks them.
				if (!supportedActions.containsKey(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING))
				{
					supportedActions.put(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING, Boolean.TRUE);
				}
				if (!supportedActions.containsKey(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING))
				{
					supportedActions.put(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING, Boolean.TRUE);
				}
				if (!supportedActions.containsKey(BusinessQueryActionType.SORT_CRITERIA))
				{
					supportedActions.put(BusinessQueryActionType.SORT_CRITERIA, Boolean.TRUE);
				}
			}
		}

		// Result items are appended to the list that init emptied; rebuildCachedItems runs inside
		// readResultItems only when the element exists.
		readResultItems(IQObjectConvenience.getFirstSubelementNamed(thisElement, ELEMENT_RESULT_ITEMS),this);
		sortOrderPrecedence =
				readListOfResourceUsages(IQObjectConvenience.getFirstSubelementNamed(thisElement,
						ELEMENT_SORT_ORDER_PRECEDENCE),this);
		solveOrderPrecedence =
				readListOfResourceUsages(
						IQObjectConvenience.getFirstSubelementNamed(thisElement,
								ELEMENT_SOLVE_ORDER_PRECEDENCE),this);
		filters =
				readListOfResourceUsages(IQObjectConvenience.getFirstSubelementNamed(thisElement,
						ELEMENT_FILTERS),this);
		// Filters are registered as listeners here, as setFilters does.
		for(Iterator it=filters.iterator();it.hasNext();)
		{
			((FilterItem)it.next()).addListener(this);
		}
		readQueryProperties(IQObjectConvenience.getFirstSubelementNamed(thisElement,	ELEMENT_QUERY_PROPERTIES));
		readBusinessQueryEntity(IQObjectConvenience.getFirstSubelementNamed(thisElement,
				ELEMENT_QUERY_ENTITY));
	}

	private void readResultItems(Element parentEl,BusinessModelImpl businessModel)
		throws MetadataException
	{
		// Items are resolved through readBusinessModelResourceUse with one lookup map shared by
		// all items of this list. Any formatType attribute, whatever its value, gives format type
		// 1.
		if (parentEl!=null)
		{
			List itemEls = IQObjectConvenience.getSubelements(parentEl);
			Map objectsRefdInFile = new HashMap();
			for (Iterator it=itemEls.iterator();it.hasNext();)
			{
				Element el = (Element) it.next();
				DataItem i = (DataItem) businessModel.readBusinessModelResourceUse(
						el,
						objectsRefdInFile);
				String roleType = IQObjectConvenience.getAttr(el, ATTR_ROLE);
				Role role = null;
				if(roleType != null)
					role = Role.fromPersistedForm(roleType);
				int formatType = 0;
				if(IQObjectConvenience.getAttr(el, ATTR_FORMAT_TYPE) != null)
					formatType = 1;
				SelectedItem sel = new SelectedItem(i, role,formatType);
				sel.addListener(this);
				selectedItems.add(sel);
			}
			rebuildCachedItems();
		}
	}
	private List readListOfResourceUsages(Element parentEl, BusinessModelImpl businessModel)
		throws MetadataException
	{
		// Returns an empty list when the element is absent, so the fields assigned from it are
		// never left holding the lists init created.
		List usages = IQObjectConvenience.newList();
		if (parentEl!=null)
		{
			List itemEls = IQObjectConvenience.getSubelements(parentEl);
			Map objectsRefdInFile = new HashMap();
			for (Iterator it=itemEls.iterator();it.hasNext();)
			{
				usages.add(businessModel.readBusinessModelResourceUse(
						(Element)it.next(),
						objectsRefdInFile));
			}
		}
		return usages;
	}

	private void readQueryProperties(Element propertiesElement)
		throws MetadataException
	{
		// Each of the four properties is read with default false; when the element is absent, the
		// FALSE values from init remain.
		if (propertiesElement != null)
		{
			getAndSetPropertyValue(propertiesElement,BusinessQueryProperty.RETURN_DISTINCT_VALUES);
			getAndSetPropertyValue(propertiesElement,BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
			getAndSetPropertyValue(propertiesElement,BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
			getAndSetPropertyValue(propertiesElement,BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);

		}
	}

	private void readBusinessQueryEntity(Element entityElement) throws MetadataException
	{
		// Replaces the entity but leaves isEntityStillValid untouched, so whether the next
		// getInternalEntity rebuilds depends on that flag's current value.
		if (entityElement != null)
		{
			String encodedEntity = IQObjectConvenience.getAttr(entityElement, ATTR_VALUE);

			// parses the persisted XML back into the query entity
		    entity = EntityPersistenceUtility.createEntityFromXML(encodedEntity);
		}
	}
	
	protected void getAndSetPropertyValue(Element parentEl,BusinessQueryProperty property)
			throws MetadataException
	{
		// A missing attribute reads as false; subclasses can override this to read properties
		// differently.
		boolean booleanValue = IQObjectConvenience.getBooleanAttr(parentEl, property.getPersistedForm(), false);
		queryProperties.put(property,new Boolean(booleanValue));
	}

	private void initializeValidActions()
	{
		// Both collections are rebuilt from scratch; a structure that is neither relational nor
		// OLAP leaves them empty, so every action check then fails.
		supportedActions = new HashMap();
		validActions = IQObjectConvenience.newList();
		BusinessQueryActionType[] defaultActions = null;
		StructureOfData structure = getInputStructure();
		if (structure.isRelational())
		{
			defaultActions = relationalBusinessQueryActions;
		}
		else if (structure.isOLAP())
		{
			defaultActions = OLAPBusinessQueryActions;
		}
		if (defaultActions != null)
		{
			int max = defaultActions.length;
			for ( int i=0; i < max; i++ )
			{
				validActions.add(defaultActions[i]);
				supportedActions.put(defaultActions[i],Boolean.TRUE);
			}
		}
	}

	/**
	 * Shared by all instances. It has no FORMAT_EMPTY, SOLVE_ORDER_PRECEDENCE, SORT_ASCENDING,
	 * SORT_DESCENDING or SORT_NONE, so relational selections refuse those unless persisted actions
	 * enable them.
	 */
	protected static BusinessQueryActionType[] relationalBusinessQueryActions =
			{BusinessQueryActionType.FILTER_ITEM,
			BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES,
			BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA,
			BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA,
			BusinessQueryActionType.RESULT_ITEM,
			BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING,
			BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING,
			BusinessQueryActionType.SORT_CRITERIA,
			BusinessQueryActionType.SORT_ORDER_PRECEDENCE,
			BusinessQueryActionType.TOTAL};

	/**
	 * Shared by all instances. It has no PROPERTY_RETURN_DISTINCT_VALUES, so by default
	 * setQueryProperty for distinct values throws on OLAP selections.
	 */
	protected static BusinessQueryActionType[] OLAPBusinessQueryActions =
			{BusinessQueryActionType.FILTER_ITEM,
			BusinessQueryActionType.FORMAT_EMPTY,
			BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA,
			BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA,
			BusinessQueryActionType.RESULT_ITEM,
			BusinessQueryActionType.SOLVE_ORDER_PRECEDENCE,
			BusinessQueryActionType.SORT_ASCENDING,
			BusinessQueryActionType.SORT_DESCENDING,
			BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING,
			BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING,
			BusinessQueryActionType.SORT_NONE,
			BusinessQueryActionType.SORT_CRITERIA,
			BusinessQueryActionType.SORT_ORDER_PRECEDENCE,
			BusinessQueryActionType.TOTAL};
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from an explicitly referenced object become one referenced-object event. Events
		// from a SelectedItem rebuild the caches and re-fire under the event's property name,
		// which adds the definition event only if that name is in the list. Step events match
		// neither branch and are ignored.
		Object source = evt.getSource();
		List prevReferences=this.getAllExplicitlyReferencedBusinessModelObjects();
		if (source!=null)
		{
			if(prevReferences.contains(source))
			{
				fireChangeEvent("An object referenced by the BusinessQuery has changed");
			}
			else if(source instanceof SelectedItem)
			{
				this.rebuildCachedItems();
				fireChangeEvent(evt.getPropertyName());
			}
		}
	}

	protected List getAllExplicitDataSources() throws MetadataException {
		// Relational: the data source tables of qualified columns of business items among the
		// effective referenced objects, without duplicates. Other structures: DataSource objects
		// of this model and its nested models.
		List dataSources = IQObjectConvenience.newList();
		StructureOfData struct = this.getStructure();
		
		if (struct.isRelational()){
			List resultItems = getAllEffectiveReferencedBusinessModelObjects();
			for (int i=0;i<resultItems.size();i++){
				Object dataItem = resultItems.get(i);
				if (dataItem instanceof BusinessItem){
					List qualCols = ((BusinessItem)dataItem).getResources(QualifiedColumn.class,65535);
					for (int j=0;j<qualCols.size();j++){
						DataSourceTable table = ((QualifiedColumn)qualCols.get(j)).getDataSource();
						if (!dataSources.contains(table))
							dataSources.add(table);
					}
				}
			}
		}
		else 
		{
			Utils.addButNoDuplicates(dataSources,this.getObjects(true,DataSource.class));
		}
		return dataSources;
		
	}

	public List getEffectiveDataSources() throws MetadataException
	{
		// For relational structures, the join path generator's unique data sources come first and
		// explicit sources are added after, without duplicates.
		List returnedDataSources=IQObjectConvenience.newList();
		StructureOfData struct = this.getStructure();
		if (struct.isRelational()){
			JoinPathGenerator jpg = new JoinPathGeneratorImpl(this);
			jpg.generateJoinPath();
			Utils.addButNoDuplicates(returnedDataSources,jpg.getUniqueDataSources());
		}
		Utils.addButNoDuplicates(returnedDataSources,getAllExplicitDataSources());
		return returnedDataSources;
	}
	
	/**
	 * Returns the join path generated for this data selection, or an empty
	 * list when no join path applies.
	 */
	public List getEffectiveJoinPath() throws MetadataException 
	{
		// Only a non-empty path whose first element is a Join is returned; any other result, and
		// every non-relational structure, gives the empty list created here.
		List toReturn=IQObjectConvenience.newList();
	    StructureOfData struct = this.getStructure();
	    if (struct.isRelational()){
	        JoinPathGenerator jpg=new JoinPathGeneratorImpl(this);
	        List joinPath = jpg.generateJoinPath();
	        if (joinPath.size()>0 && (joinPath.get(0) instanceof Join)){
	            toReturn = joinPath;
	        }
	    }
	    return toReturn;
	}

}
