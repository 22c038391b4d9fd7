/*
 * Presents tabular or OLAP result data, either carried in an XML element or taken from an executed
 * result set, through the business query interfaces. Data enters in one of three ways: the
 * two-argument constructor routes a JDBC result set into EmbeddedData or an OLAP data set into
 * EmbeddedOLAPDataResultSet; setElement supplies an XML element that getResultItems later parses
 * into EmbeddedData on first use; or setEmbeddedOLAPData supplies OLAP data directly.
 * getInputStructure decides OLAP versus relational from the element if there is one, and otherwise
 * from whether OLAP data is present. write serializes whichever data is held into an
 * "EmbeddedData" child element. The no-argument "effective" methods each build a fresh
 * EffectiveObjectsCache and clear it in a finally block, while most editing, sorting and totaling
 * methods ignore their input or return null or empty lists.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCacheSupport;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.util.ChainedException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This concrete implementation of IntelligentQuery reads from embedded XML data.
 * It is a staggeringly stripped down implementation.
 */
public class XMLIntelligentQuery implements BusinessQuery, IntelligentQueryInterface, EffectiveObjectsCacheSupport
{
    /**
     * Held only for callers through setSourceXMLStream and getSourceXMLStream; no data in this
     * class is built from it.
     */
    InputStream    _sourceXMLStream = null;
    /**
     * Set from the wrapped business query's ID by the two-argument constructor, or directly
     * through setID.
     */
    String         _id              = null;
    /**
     * Backing XML element, set by setElement or created or imported by write. When present, it
     * decides OLAP versus relational in getInputStructure and is the source that
     * createEmbeddedData parses.
     */
    private Element     _embeddedDataElement = null;
    /**
     * Relational data, built either from a JDBC result set in initialize or lazily from the
     * backing element in createEmbeddedData. Once it is non-null, getResultItems stops re-parsing.
     */
    private EmbeddedData _embeddedData        = null;
    /**
     * OLAP data, set by initialize or setEmbeddedOLAPData. When no element is set, its presence
     * alone makes getInputStructure report an OLAP structure.
     */
    private EmbeddedOLAPDataResultSet _embeddedOLAPData = null;

    /**
     * Used only when initialize catches an SQLException, to log its root cause before rethrowing.
     */
    private final static Logger _logger = LogManager.getLogger(XMLIntelligentQuery.class);
    /**
     * Leaves every field null, so the query reports a reason not to be valid until setElement or
     * setEmbeddedOLAPData supplies data.
     */
    public XMLIntelligentQuery() 
    {
    }
    
    /**
     * Construct an XMLIntelligentQuery wrapped around a business query and
     * intelligent query result set
     * 
     * @param businessQuery a business query conveying the structure of the results
     * and providing the ID of this query.  The businessQuery argument may be an
     * instance of XMLIntelligentQuery but need not be 
     * 
     * @param iqResultSet an IntelligentQueryResultSet representing data arising
     * from the execution of an intelligent query.
     */
    public XMLIntelligentQuery(BusinessQuery businessQuery, ResultSetInterface iqResultSet)
            throws DataRetrievalException
    {
        // Data is captured before the ID is copied; if initialize throws DataRetrievalException
        // the constructor ends and no instance is produced.
        initialize(businessQuery, iqResultSet);
        String businessQueryID = businessQuery.getID();
        this.getID();
        // Copies the wrapped query's ID so this query reports the same identity as the query that
        // produced the results.
        this.setID(businessQueryID);
    }

    @Override
	public void setActionSupported(BusinessQueryActionType actionType, boolean supported) throws MetadataException
    {
    }
    @Override
	public boolean isActionSupported(BusinessQueryActionType actionType) 
    {
    	// Reports no action as supported for any action type, matching setActionSupported, which
    	// ignores its input.
    	return false;
    }
    @Override
	public BusinessModel getBusinessModel() 
    {
    	return null;
    }
    @Override
	public List getChildren() 
    {
		// A new empty list on every call, so callers may modify it without affecting later calls.
		return new ArrayList();
	}
    @Override
	public List<FilterItem> getEffectiveFilters() {
	    // A cache created per call keeps nothing gathered here alive after the call; the finally
	    // block clears it whether or not the lookup throws.
	    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

	    try {
            List<FilterItem> effectiveFilters = effectiveObjectCache
                    .getEffectiveFilters(this);

            // The cache's list is copied before the finally block clears the cache, so the caller
            // gets a list independent of the cache.
            return new ArrayList<FilterItem>(effectiveFilters);
        } finally {
            effectiveObjectCache.clear();
        }
	}
    @Override
    public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache) {
	    // Yields no filters whatever cache is passed in.
	    return new ArrayList<FilterItem>();
	}

    @Override
    public <T extends BusinessRule> List<T> getEffectiveRules(
            Class<T> type) {
        return new ArrayList<T>();
    }
    
    @Override
	public CascadeRuleSet getCascadeRuleSet() throws MetadataException 
    {
	    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

	    try {
            // Goes through the cache-taking overload, which returns null, so this method also
            // yields null.
            CascadeRuleSet cascadeRuleSet = getCascadeRuleSet(effectiveObjectCache);

            return cascadeRuleSet;
        } finally {
            effectiveObjectCache.clear();
        }
    }

    @Override
	public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache) {
        return null;
    }

    @Override
	public List<DataItem> getEffectiveSortOrderPrecedence() 
    {
		return new ArrayList<DataItem>();
	}

    /**
     * Provides the XML Element that backs the embedded XML data.
     * @param embeddedDataElement
     *            the org.w3c.dom.Element that contains the embedded XML data
     *            expected by this XMLIntelligentQuery implementation
     */
    public void setElement(Element embeddedDataElement) {
        // Does not reset the embedded data already built. If getResultItems has run, or the
        // constructor built data, a new element is not re-parsed into result items.
        _embeddedDataElement = embeddedDataElement;
    }

    /**
     * Return the backing embedded data element
     */
    public Element getElement() 
    {
        return _embeddedDataElement;
    }
    /**
     * Returns an instance of EmbeddedData that contains the embedded xml data
     * represented by getElement()
     * 
     * @return EmbeddedData instance
     */
    public EmbeddedData getEmbeddedData() 
    {
        return _embeddedData;
    }

    /**
     * Returns true if embedded data is created from backing embedded xml data.
     * 
     */
    public boolean isEmbeddedDataCreated() 
    {  
        boolean returnBool = false;
        // True if either relational or OLAP data exists; getResultItems uses this to decide
        // whether to parse the element, so an OLAP-only query never attempts the relational parse.
        if ( _embeddedData != null || _embeddedOLAPData != null )
        {
            returnBool = true;    
        }
        return returnBool;
        
    }
    /**
     * Returns the embedded OLAP data of this query.
     * @return EmbeddedOLAPDataResultSet instance
     */
    public EmbeddedOLAPDataResultSet getEmbeddedOLAPData()
    {
        return _embeddedOLAPData;
    }

    @Override
	public void setEmptyDataFormat(String emptyDataFormat) 
    {
    }
    @Override
	public String getEmptyDataFormat() 
    {
        return null;
    }
    @Override
	public EntityInterface getEntity() 
    {
    	return null;
    }
    @Override
	public PromptValuesInterface getPromptValues() {
        // Same per-call cache pattern as getEffectiveFilters; the overload returns null, so the
        // result is null.
        EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();
        
        try {
            return getPromptValues(effectiveObjectsCache);
        } finally {
            effectiveObjectsCache.clear();
        }
    }

    @Override
	public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache) {
        // Yields no prompt values for any cache.
        return null;
    }

    @Override
	public void setFilters(List<? extends FilterItem> filters) 
    {
    }
    @Override
	public List<FilterItem> getFilters() 
    {
		return new ArrayList<FilterItem>();
	}
    @Override
	public void setID(String strID) 
    {
        _id = strID;
    }
    @Override
	public String getID() 
    {
        return _id;
    }
    @Override
	public StructureOfData getInputStructure() 
    {
        StructureOfData structure = null;
        // The element takes precedence: when one is set it decides the structure even if OLAP data
        // was also set through setEmbeddedOLAPData.
        Element embeddedDataElement = getElement();
        if ( embeddedDataElement != null )
        {
            // An element that EmbeddedOLAPDataReadROM accepts is treated as OLAP; any other
            // element is treated as relational.
            boolean isOlap = EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement);
            if ( isOlap )
            {
                structure = createOLAPStructure();
            }
            else
            {
                structure = createRelationalStructure();
            }
        }
        else if ( _embeddedOLAPData != null )
        {
            structure = createOLAPStructure();            
        }
        else
        {
            // With no element and no OLAP data the structure is relational. This covers both a
            // query built from a JDBC result set and a query with no data at all.
            structure = createRelationalStructure();
        }
        return structure;
    }
   
    @Override
	public List<PropertyChangeListener> getListeners() 
    {
    	return new ArrayList<PropertyChangeListener>();
    }
    @Override
	public BusinessQuery getParentQuery() 
    {
        return null;
    }
    @Override
	public boolean isPersistable() 
    {
    	return false;
    }
    @Override
	public void setQueryProperty(BusinessQueryProperty property, boolean value) 
    {
    }
    @Override
	public boolean isAxisValuesCoalesced() 
    {
        return false;
    }
    @Override
	public boolean getQueryProperty(BusinessQueryProperty property) 
    {
        return false;
    }
    @Override
	public List<Reason> getReasonsNotPersistable() 
    {
    	return new ArrayList<Reason>();
    }
    @Override
    public List<Reason> getReasonsNotValid() {
    	// Creates a cache for the overload and clears it in finally, even though the overload does
    	// not read the cache.
    	EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

    	try {
            List<Reason> reasonsNotValid = getReasonsNotValid(effectiveObjectCache);

            return reasonsNotValid;
        } finally {
            effectiveObjectCache.clear();
        }
	}

    @Override
	public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache)
    {
    	List<Reason> reasonList = new ArrayList<Reason>(1);

    	// The query is invalid only when all three sources are null; for example, a no-argument
    	// instance becomes valid as soon as setElement is called, even before the element is
    	// parsed.
    	if (this.getElement() == null && this.getEmbeddedData() == null && this.getEmbeddedOLAPData() == null) {
    		// The last argument is a message key, not display text.
    		Reason reason = new Reason(null, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NOT_SPECIFIED,
    								   "XMLIntelligentQuery.ErrorInconsistentState.txt");
    		reasonList.add(reason);
    	}

    	return reasonList;
    }

    @Override
	public <T extends BusinessRule> List<T> getRelevantRules(Class<T> type) 
    {
    	return new ArrayList<T>();
	}
    @Override
	public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException 
    {
    }
    @Override
	public Role getResultItemRole(DataItem dataItem) throws MetadataException 
    {
        // Membership is checked with contains on the freshly built XMLDataItem list, so it depends
        // on how XMLDataItem defines equals.
        List<DataItem> resultItems = getResultItems();
        
        if (resultItems.contains( dataItem )) {
            // Every result item is a column; any item not in the list, including null, yields
            // null.
            return Role.COLUMN;
        }
        
        return null;
    }
    @Override
	public void setResultItems(List<? extends DataItem> dataItems) throws MetadataException 
    {
    }
    @Override
	public void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException 
    {
    }
    @Override
	public List<DataItem> getResultItems() 
    {
        // When the element is OLAP or absent, createEmbeddedData builds nothing, so this check and
        // attempt repeat on every call.
        if (! isEmbeddedDataCreated()) {
            createEmbeddedData();
        }
        
        List<DataItem> resultItemsList = new ArrayList<DataItem>();

        // Only relational data produces items; an OLAP-only query returns an empty list.
        if (_embeddedData != null) {
            // One new XMLDataItem per column, in column order; for example, three columns give
            // items wrapping columns 0, 1 and 2.
            for (int i = 0; i < _embeddedData.getColumnCount(); i++) {
                XMLDataItem dataItem = new XMLDataItem(_embeddedData.getColumn(i));
                resultItemsList.add(dataItem);
            }
        }
        
        return resultItemsList;
    }

    @Override
	public List<SelectedItem> getSelectedItems() 
    {
        // Each call rebuilds the result items and wraps each one in a SelectedItem with the COLUMN
        // role, keeping column order.
        List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
        List<DataItem> resultItems = getResultItems();

        for( int i=0; i<resultItems.size(); i++ ) {
            selectedItems.add( new SelectedItem(resultItems.get(i), Role.COLUMN));
        }
        return selectedItems;
    }
    
    @Override 
    public List<DataItem> getEffectiveResultItems() {
	    // Same per-call cache pattern; the copy lets the result outlive the cache, which the
	    // finally block clears.
	    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

	    try {
            List<DataItem> effectiveDataSources = effectiveObjectCache
                    .getEffectiveResultItems(this);

            return new ArrayList<DataItem>(effectiveDataSources);
        } finally {
            effectiveObjectCache.clear();
        }
	}
    @Override 
    public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectCache) {
	    // Ignores the cache and returns the same column-derived items as getResultItems.
	    return getResultItems();
	}

    @Override
    public List<DataItem> getResultItems(Role role) throws MetadataException {
        List<DataItem> resultItems = new ArrayList<DataItem>();
        // Only the COLUMN role yields items; any other role, including null, gives an empty list.
        if ( role == Role.COLUMN ) {
            resultItems.addAll( getResultItems() );
        }
        return resultItems;
    }
    @Override
	public List<SelectedItem> getSelectedItems(Role role) throws MetadataException {
        List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
        // Mirrors getResultItems(Role): selected items exist only for the COLUMN role.
        if ( role == Role.COLUMN ) {
            selectedItems.addAll( getSelectedItems() );
        }
        return selectedItems;
    }
    
    @Override
	public int getResultSetIndex(String name) {
        // Reports every name as not found.
        return -1;
    }
    @Override
	public void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) {
    }

    @Override
	public List<DataItem> getSolveOrderPrecedence() {
		return new ArrayList<DataItem>();
	}

    @Override
	public void setSortCriteria(List<? extends Object> sortCriteria, Role businessSortRole) throws MetadataException, IllegalArgumentException
    {
    }

    @Override
    @Nonnull
	public List<Object> getSortCriteria(Role businessSortRole) 
    {
		// Returns a new empty list rather than null, which keeps the @Nonnull contract.
		return new ArrayList<Object>();
	}

    @Override
	public void setSortDirection(BusinessQueryActionType sortDirection, Role role) throws MetadataException 
    {
    }

    @Override
	public BusinessQueryActionType getSortDirection(Role role) 
    {
        return null;
    }
    @Override
	public List<DataItem> getSortItems() 
    {
    	return new ArrayList<DataItem>();
    }

    @Override
	public void setSortOrderPrecedence(List<? extends DataItem> sortOrderPrecedence) throws MetadataException 
    {
    }

    @Override
	public List<DataItem> getSortOrderPrecedence() 
    {
		return new ArrayList<DataItem>();
	}
    /**
     * This sets the xml document as an input stream.
     */
    public void setSourceXMLStream(InputStream sourceXMLStream)
    {
        // Stores the stream as given; this class neither reads nor closes it.
        _sourceXMLStream = sourceXMLStream;
    }
    /**
     * This method returns the sourceXML document as an input stream.
     * @return InputStream
     */
    public InputStream getSourceXMLStream() 
    {
        return _sourceXMLStream;
    }
    @Override
	public void setTotalLabel(String totalLabel, Role businessTotalRole,
							  String typeOfTotal)
    {
    }
    @Override
	public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) 
    {
    }
    @Override
	public void setTotalMode(BusinessQueryTotalModeType totalMode) 
    {
    }
    @Override
	public void setAxisValuesCoalesced(boolean coalescedIndicator) 
    {
    }

    @Override
	public StepInterface getStep(int stepNumber, Role role) 
    {
    	return null;
    }

    @Override
	public void setSteps(List<StepInterface> steps, Role role) 
    {   	
    }

    @Override
	public List<StepInterface> getSteps(Role role) 
    {
    	return new ArrayList<StepInterface>();
    }

    @Override
	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) 
    {
    	return null;
    }
    @Override
	public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
    }
    @Override
	public String getTotalType(Role businessTotalRole) {
        return null;
    }
    @Override
	public BusinessQueryTotalModeType getTotalMode()
    {
        return null;
    }
    @Override
	public BusinessQueryTotalLocationType getTotalLocation()
    {
    	return null;
    }

    @Override
	public boolean isValid() 
    {
        // Goes through the no-argument getReasonsNotValid, so validity depends only on whether the
        // element, embedded data or OLAP data is present.
        if (this.getReasonsNotValid().isEmpty()) 
        {
            return true;
        }
        return false;
    }
    @Override
	public List<BusinessQueryActionType> getValidActions()
    {
    	return new ArrayList<BusinessQueryActionType>();
	}
    @Override
	public void addListener(PropertyChangeListener listener) 
    {
	}

    @Override
	public void addResultItem(DataItem dataItem, Role role) throws MetadataException 
    {
	}

    @Override
	public void addResultItems(List<? extends DataItem> dataItems, Role role)
		    throws MetadataException 
	{
	}

    @Override
	public void addStep(StepInterface step, Role role) 
    {
	}

    @Override
	public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException 
    {
	}

    @Override
	public void insertSelectedItemAt(SelectedItem item, int index)
		    throws MetadataException
	{
	}

    @Override
	public void propertyChange(PropertyChangeEvent event) 
    {
	}

    @Override
	public void removeListener(PropertyChangeListener listener) 
    {
	}

    @Override
	public void removeResultItem(DataItem dataItem) throws MetadataException 
    {
	}

    @Override
	public void removeResultItems(List<? extends DataItem> dataItems)
		    throws MetadataException 
	{
	}

    @Override
	public void removeSelectedItem(SelectedItem item) throws MetadataException 
    {
	}

    @Override
	public void removeStep(int stepNumber, Role role) 
    {
	}
    
    @Override
	public String retrieveStrategyClassName() 
    {
        // The strategy is identified by a fixed, fully qualified class name in this package, not
        // derived from any field.
        return "com.ralnoro.iquery.strategies.sas.report.xml.XMLStrategy";
    }

    @Override
	public Element write(Element parentElement)
	    throws MetadataException 
    {
        // With no backing element, a new one is built from the held data; otherwise the existing
        // element is reused and only moved into the target document if needed.
        if (_embeddedDataElement == null) {
            Document doc = parentElement.getOwnerDocument();    
            // The created element is named "EmbeddedData", appended to the parent, and kept as the
            // backing element, so a later write takes the import branch instead of rebuilding.
            _embeddedDataElement = doc.createElement( "EmbeddedData" );
            parentElement.appendChild( _embeddedDataElement );
            // OLAP data is written in preference to relational data; if neither is held, the
            // element stays empty.
            if (_embeddedOLAPData != null) {
                try {
                    _embeddedOLAPData.write( _embeddedDataElement );
                
                } catch (ExecutionException e) {
                    // The OLAP writer's ExecutionException is wrapped so callers only have to
                    // handle MetadataException.
                    throw new MetadataException(IQDataServicesResourceBundle.getMessageFormatter("XMLIntelligentQuery.write.ExecutionException.txt"), e);
                }
                
            }
            else if (_embeddedData != null) {
                _embeddedData.write( _embeddedDataElement );
            }
        }
        else {
            // The existing element may belong to another document than the
            // target one; import it into the target document if so.
            importEmbeddedDataElement(parentElement);
        }
        
        return _embeddedDataElement;
    }

    @Override
	@Nonnull
    public Map<String, Object> write(@Nonnull Element parentElement,
		    Map<QueryWriteOption, Object> writeOptions)
	    throws MetadataException 
    {
        // The write options are only validated; they are not otherwise used here.
        DataSelectionImpl.validateBusinessQueryWriteOptions(writeOptions);

        HashMap<String,Object> resultMap = new HashMap<String,Object>();

        // The single-argument write does all the work; its returned element is the only entry in
        // the result map.
        Element modelElement = write( parentElement );

        // The map always holds exactly one entry, under the key "MODEL_ELEMENT".
        resultMap.put("MODEL_ELEMENT", modelElement);

        return resultMap;
    }

    /**
     * Configure EmbeddedData from the backing Xml Element.
     */
    private void createEmbeddedData() 
    {
        // Called lazily from getResultItems; with no element it leaves _embeddedData null.
        Element embeddedElement = this.getElement();
        // OLAP data and a missing element give no relational embedded data.
        if (embeddedElement != null && !EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedElement)) {
            _embeddedData = new EmbeddedData(embeddedElement);
        }
    }

    private StructureOfData createOLAPStructure() {
        // Both flags are set explicitly, so a structure reports OLAP true and relational false.
        StructureOfData structure = new StructureOfData();
        structure.setIsRelational(false);
        structure.setIsOLAP(true);
        return structure;
    }
    
    private StructureOfData createRelationalStructure() {
        // The relational counterpart of createOLAPStructure, reporting relational true and OLAP
        // false.
        StructureOfData structure = new StructureOfData();
        structure.setIsOLAP(false);
        structure.setIsRelational(true);
        return structure;
    }
    
    private void importEmbeddedDataElement(Element parentElement)
            throws MetadataException {
        // write only calls this when an element exists, but the null check keeps it usable on its
        // own.
        if (_embeddedDataElement != null) {
            // ensure the element used to back the embedded data belongs to
            // the target document into which the contents of this query
            // are being written.
           Document elementDocument = _embeddedDataElement
                       .getOwnerDocument();
           Document parentDocument = parentElement
               .getOwnerDocument();
           // When both belong to the same document nothing is appended, so the element stays
           // wherever it already sits rather than being moved under parentElement.
           if (!parentDocument.equals(elementDocument)) {
               // importNode makes a deep copy in the target document; the original element is left
               // in its own document, and the backing field then points at the copy.
               Node newNode = parentDocument.importNode(_embeddedDataElement,
                   true);
               // Guards the cast below, turning an unexpected node type into a MetadataException
               // rather than a ClassCastException.
               if (!(newNode instanceof Element)) {
                   throw new MetadataException(IQDataServicesResourceBundle.getMessageFormatter("XMLIntelligentQuery.ensureEmbeddedElementCompatible.MetadataException.txt"));
               }
               _embeddedDataElement = (Element) newNode;
               parentElement.appendChild(newNode);
           }
        }
    }

    private void initialize(BusinessQuery businessQuery,
                    ResultSetInterface iqResultSet) throws DataRetrievalException 
    {
        // Dispatches on the concrete result set type. A result set that is neither OLAP nor JDBC
        // leaves both data fields null, so the query then reports a reason not to be valid.
        try {
            Date date = iqResultSet.getResultSetDate();
            // The OLAP test comes first, so an object implementing both interfaces is treated as
            // OLAP.
            Object concreteResultSet = iqResultSet.getResultSet();
            if (concreteResultSet instanceof OLAPDataSetInterface) {
                OLAPDataSetInterface olapResultSet = (OLAPDataSetInterface) concreteResultSet;
                _embeddedOLAPData = new EmbeddedOLAPDataResultSet();
                // If the intelligent query result set already had an element giving 
                // rise to it, then preserve that element.
                if (iqResultSet instanceof EmbeddedOLAPDataResultSet) {
                    EmbeddedOLAPDataResultSet embeddedOLAPDataResultSet = (EmbeddedOLAPDataResultSet) iqResultSet;
                    // Keeps the source element so the OLAP data can still be tied to the XML it
                    // came from.
                    _embeddedOLAPData.setElement(embeddedOLAPDataResultSet.getElement());
                }
                // use context information provided by the business query
                // to decorate the OLAPDataSetInterface implementation
                _embeddedOLAPData.setResultSet(decorateOlapDataSet(olapResultSet, businessQuery));
                // The date is copied onto the embedded data so it travels with the results.
                _embeddedOLAPData.setResultSetDate(date);
            }
            else if (concreteResultSet instanceof ResultSet) {
                ResultSet jdbcResultSet = (ResultSet) concreteResultSet;
                // use context information provided by the business query
                // to decorate the JDBC ResultSet
                jdbcResultSet = decorateSQLResultSet(jdbcResultSet, businessQuery);
                // EmbeddedData is given the decorated result set, so the RETURN_UNFORMATTED_DATA
                // setting is applied while the rows are read.
                _embeddedData = new EmbeddedData(jdbcResultSet, businessQuery);
                _embeddedData.setResultSetDate(date);
            }
        } catch (ExecutionException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("XMLIntelligentQuery.initialize.ExecutionException.txt"), e);
         
        } catch (SQLException e) {
            // Logs the deepest cause when one can be found, falling back to the exception itself;
            // the rethrown exception still wraps the original SQLException.
            Throwable t = ChainedException.getRootException(e);
            if (t == null) {
                t = e;
            }
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getMessage(), t);
            }
            
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("XMLIntelligentQuery.initialize.SQLException.txt"), e);
        }
    }

    /**
     * Decorates a JDBC ResultSet according to the properties of the BusinessQuery.
     * @param jdbcResultSet a JDBC ResultSet as produced by the execution of a BusinessQuery
     * @param businessQuery a BusinessQuery providing overriding context information
     * for the ResultSet obtained as the result of a Business Query.
     * @return a ResultSet with any overrides arising from the provided businessQuery
     */
    private ResultSet decorateSQLResultSet(ResultSet jdbcResultSet, BusinessQuery businessQuery) throws SQLException 
    {
        ResultSet decoratedResultSet = jdbcResultSet;
        // Wraps the result set only when the business query asks for unformatted data; otherwise
        // the same object is returned unchanged.
        if (businessQuery.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA )) 
        {
            decoratedResultSet = new NumericDateTimesTabularResultSet(jdbcResultSet);
        }
        return decoratedResultSet;
    }
    /**
     * Decorates an OLAPDataSetInterface according to the properties of the BusinessQuery.
     * @param olapDataSet a OLAPDataSetInterface as produced by the execution of a BusinessQuery
     * @param businessQuery a BusinessQuery providing overriding context information
     * for any OLAPDataSetInterface obtained as the result of a Business Query.
     * @return an OLAPDataSetInterface with any overrides arising from the provided businessQuery
     */
    private OLAPDataSetInterface decorateOlapDataSet(OLAPDataSetInterface olapDataSet, 
                                                     BusinessQuery businessQuery) 
            throws ExecutionException 
    {
        OLAPDataSetInterface decoratedOlapDataSet = olapDataSet;
        // The OLAP counterpart of decorateSQLResultSet, keyed on the same query property.
        boolean returnUnformatted = businessQuery.getQueryProperty( BusinessQueryProperty.RETURN_UNFORMATTED_DATA );
        if (returnUnformatted) 
        {
            decoratedOlapDataSet = new UnformattedOlapDataSet(olapDataSet);
        }
        return decoratedOlapDataSet;
    }

    /**
     * Provides the embedded olap data of this XMLIntelligentQuery.
     * @param olapData the EmbeddedOLAPDataResultSet that is to be presented as the OLAP representation of this
     * XMLIntelligentQuery.
     */
    public void setEmbeddedOLAPData(EmbeddedOLAPDataResultSet olapData) {
        // Does not clear the backing element; if one is set, getInputStructure still decides the
        // structure from the element.
        _embeddedOLAPData = olapData;
        
    }

    @Override
    public <T extends BusinessModelResource> List<T> getQueryResources(
            Class<T> type, int flags) {
        return new ArrayList<T>();
    }

	@Override
	public List<DataSource> getEffectiveDataSources() throws MetadataException {
        // Same per-call cache pattern; the result is copied so it survives clearing the cache.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

        try {
            List<DataSource> effectiveDataSources = effectiveObjectCache
                    .getEffectiveDataSources(this);

            return new ArrayList<DataSource>(effectiveDataSources);
        } finally {
            effectiveObjectCache.clear();
        }
    }
    
    @Override
	public List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectsCache)
            throws MetadataException 
    {
        List<DataSource> dataSources = new ArrayList<DataSource>();
    
        // We'll only generate a path for a relational query.
        if (this.getInputStructure().isRelational()) {
            // The generator is built around this query. Its unique data sources come first, and
            // later additions are appended only when not already present.
            JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
            joinPathGenerator.generateJoinPath(effectiveObjectsCache);
            List uniqueDataSources = joinPathGenerator.getUniqueDataSources();
            Utils.addButNoDuplicates(dataSources, uniqueDataSources);
            
            // Adds the data sources behind the columns of result items, sort order, solve order,
            // filters and business rules, in that order, skipping duplicates.
            addDataSources(dataSources, effectiveObjectsCache.getEffectiveResultItems(this));
            addDataSources(dataSources, effectiveObjectsCache.getEffectiveSortOrderPrecedence(this));
            addDataSources(dataSources, effectiveObjectsCache.getEffectiveSolveOrderPrecedence(this));
            addDataSources(dataSources, effectiveObjectsCache.getEffectiveFilters(this));
            addDataSources(dataSources, effectiveObjectsCache.getEffectiveBusinessRules(this));            
        }

        return dataSources;
    }

	@Override
	public List<Join> getEffectiveJoinPath() throws MetadataException {
        // Creates a cache that is cleared in finally; the overload builds its path without reading
        // the cache.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

        try {
            List<Join> effectiveJoinPath = getEffectiveJoinPath(effectiveObjectCache);
        
            return effectiveJoinPath;
        } finally {
            effectiveObjectCache.clear();
        }
    }
    
    @Override
    public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectsCache)
            throws MetadataException 
    {
        List<Join> joinPath;

        // We only generate join paths for relational queries.
        if (this.getInputStructure().isRelational()) 
        {
            // Build the join path.
            JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
            // This path is generated without the cache, unlike the one in getEffectiveDataSources.
            List<BusinessModelObject> generatedPath = joinPathGenerator.generateJoinPath();

            // Extract only the joins from the path.
            if (generatedPath.isEmpty())
            {
                // The empty lists returned here are immutable, while the copied path below is a
                // mutable ArrayList.
                joinPath = Collections.emptyList();
            }
            else if (!(generatedPath.get(0) instanceof Join))
            {
                // A path that does not start with a join yields no joins.
                joinPath = Collections.emptyList();
            }
            else
            {
                // Keeps every Join in path order and drops the other objects; for example, a path
                // [join A, table, join B] gives [join A, join B].
                joinPath = new ArrayList<Join>(generatedPath.size());
                for (BusinessModelObject bmo : generatedPath)
                {
                    if (bmo instanceof Join) {
                        joinPath.add ( (Join) bmo );
                    }
                }
            }
        }
        else
        {
            // A query whose input structure is OLAP has no join path.
            joinPath = Collections.emptyList();
        }

        return joinPath;
    }

    @Override
    public void setGroups(List<BusinessGroup> group) throws MetadataException {
		// Explicit group access is refused, while the effective-group queries below return empty
		// lists instead.
		throw new UnsupportedOperationException();
    }

    @Override
    public List<BusinessGroup> getGroups() {
		throw new UnsupportedOperationException();
    }

    @Override
	public List<BusinessGroup> getEffectiveGroups() {
        // Yields no groups, so nothing built from this query is grouped.
        return new ArrayList<BusinessGroup>();
    }

    @Override
    public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
        return new ArrayList<BusinessGroup>();
    }

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(
			BusinessModelObject bi, BusinessGroup.Type type) {
        return new ArrayList<BusinessGroup>();
    }

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
        return new ArrayList<BusinessGroup>();
    }

    /**
     * Not part of any overridden contract here; it returns an empty list for any object and type.
     */
    public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type) {
        return new ArrayList<BusinessGroup>();
    }

    /**
     * Entries that are not BusinessItem instances are skipped. For each item, the data source of
     * each QualifiedColumn resource is added unless an equal one is already in the list.
     */
    private void addDataSources(List<DataSource> dataSources, List bmos)
		    throws MetadataException {
        for (int i = 0; i < bmos.size(); i++) {
            Object obj = bmos.get(i);
            if (obj instanceof BusinessItem) {
                BusinessItem bmi = (BusinessItem) obj;
                // The flags value is passed to getResources exactly as given.
                List columns = bmi.getResources(QualifiedColumn.class,
                    65531);
                for (int j = 0; j < columns.size(); j++) {
                    QualifiedColumn column = (QualifiedColumn) columns.get(j);
                    DataSource dataSource = column.getDataSource();
                    // Duplicates are found with contains on the list, so the list keeps first-seen
                    // order and relies on DataSource equality.
                    if (!dataSources.contains(dataSource)) {
                        dataSources.add(dataSource);
                    }
                }
            }
        }
    }

    @Override
    public void setTotalingType(TotalingType totalingType,
    		Role businessTotalRole) throws MetadataException {
    }

    @Override
    public TotalingType getTotalingType(Role businessTotalRole) {
    	// No totaling type is reported for any role, consistent with setTotalingType ignoring its
    	// input.
    	return null;
    }
}
