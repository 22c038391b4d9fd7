package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Model;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Implementation of a DataSourceRelationalQuery.
 */
public class DataSourceRelationalQueryImpl extends DataSourceImpl implements DataSourceRelationalQuery
{
public static final String EVENT_BUSINESS_QUERY_CHANGED = "business query changed";
public static final String EVENT_ACCESS_PATH_CHANGED    = "access path changed";
public static final String EVENT_REFERENCED_OBJECT_CHANGED = "referenced object changed";


/**
 * the business query this data source is based on
 */
private BusinessQuery _businessQuery;

/**
 * cached physical table presented by this ad hoc data source
 */
private InMemoryTable _physicalTable;

/**
 * columns included in this query, mapped to BusinessModels
 */
private List<QualifiedColumn> _columns;

/**
 * path used to get to the data behind the query
 */
private AccessPath _accessPath;

/**
 * Logger for this class.
 */
private static final Logger _logger = LogManager.getLogger(DataSourceRelationalQueryImpl.class);


DataSourceRelationalQueryImpl(AbstractBusinessModel businessModel, BusinessQuery businessQuery) throws MetadataException
    {
    super(businessModel);
    
    this._businessQuery = businessQuery;
    this._businessQuery.addListener(this);
    
    // The order matters: validation first, then access path and table. Building the table also
    // sets _columns. Any exception here removes the listener added above before it is rethrown.
    try {
    _validateBusinessQuery(); // if the businessquery returns columns that we can't convert to the RDBMS then throw an exception
    this._accessPath = _createAccessPath(); // depends on the businessQuery
    this._physicalTable = _createPhysicalTable(); // depends on the businessquery
    } catch (MetadataException | RuntimeException e) {
        this._businessQuery.removeListener(this);
        throw e;
    }
    
    } // end of constructor


/**
 * All fields stay null here. _columns, _physicalTable and _accessPath are set only by the other
 * constructor or setAccessPath.
 */
DataSourceRelationalQueryImpl(AbstractBusinessModel businessModel)   // empty constructor
     {
     super(businessModel);
     
     } // end of empty constructor


@Override public void setBusinessQuery(BusinessQuery inBusinessQuery)
    {
    Preconditions.ensureNonNull(inBusinessQuery, "inBusinessQuery");
    
    // Replacement goes ahead despite the logged error. The old query's listener is removed so its
    // events are ignored, but columns, table and access path are not rebuilt here.
    if (this._businessQuery != null) 
        {
        DataSourceRelationalQueryImpl._logger.error("Changing the business query of a data source is not supported.");
        this._businessQuery.removeListener(this);
        
        } // end of if statement
        
    this._businessQuery = inBusinessQuery;
    this._businessQuery.addListener(this);
    
    this.fireChangeEvent(DataSourceRelationalQueryImpl.EVENT_BUSINESS_QUERY_CHANGED);
    
    } // end of setBusinessQuery method


@Override public BusinessQuery getBusinessQuery()
    {
    return this._businessQuery;
    
    } // end of getBusinessQuery


/**
 * Yields the prefix "DSRQ_".
 */
@Override protected String getDefaultIDPrefix() { return ("DSRQ" + '_');  }

//=====================================================================================================================================

private volatile boolean nested=false;
@Override public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException
    {
    replaceResource(oldResource, newResource, model, true);
    
    } // end of replaceResource method


@Override @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="BC_UNCONFIRMED_CAST", justification="identity comparison OK")
public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException
    {
	this.changeableCheck();
	super.replaceResource(oldResource, newResource, model, recursive);

    this._accessPath.replaceResource(oldResource, newResource, model, recursive);
    // The returned object may differ from the current table, so it is stored back.
    this._physicalTable = (InMemoryTable) Utils.replaceResource(_physicalTable, oldResource, newResource, model,recursive);
    
    // let each qualified column replace the resource, and swap the column itself if it is the one being replaced
	for (int i=0; i< _columns.size(); ++i)
	    {
		QualifiedColumn qc = _columns.get(i);
		qc.replaceResource(oldResource, newResource, model,recursive);
		// Identity comparison: only the exact resource object being replaced is swapped in the
		// list.
		if (qc == oldResource)
			_columns.set(i, (QualifiedColumn) newResource);
		} // for 

    } // end of replaceResource method


@Override public Object clone() throws CloneNotSupportedException
    {
    DataSourceRelationalQueryImpl dst = (DataSourceRelationalQueryImpl) super.clone();
    
    return (dst);
    
    } // end of clone


@Override public void setAccessPath(AccessPath path) throws MetadataException
    {
    if (path != null)
        {
        // Stores a copy, so later changes to the caller's path have no effect here.
        this._accessPath = path.copy();
    
        } // end of if statement
        else
        {
        this._accessPath = null;
        
        } // end of else
    this.fireChangeEvent(DataSourceRelationalQueryImpl.EVENT_ACCESS_PATH_CHANGED);
    
    } // end of setAccessPath method


@Override public AccessPath getAccessPath()
    {
    AccessPath returnValue = null;
    
    if (this._accessPath != null)
        {
        // Returns a copy each time; callers cannot change the stored path through it.
        returnValue = this._accessPath.copy();
    
        } // end of if statement
    
    return (returnValue);
    
    } // end of getAccessPath method


@Override public @Nonnull List<AccessPath> getAccessPaths()
    {
    // Unlike getAccessPath, this hands out the stored path itself, not a copy.
    if (_accessPath != null) return Collections.singletonList( _accessPath );
    return Collections.emptyList();
    
    } // end of getAccessPaths method


@Override public AccessPath getAbstractAccessPath() 
    {
    return getAccessPath();
    
    } // end of getAbstractAccessPath method


@Override public Table getTable() { return (_physicalTable);  }


@Override public List<Column> getColumns() throws MetadataException
    {
    // A new list each call; changing it does not affect _columns.
    return (new ArrayList<Column>(this._columns));
    
    } // end of getColumns method


@Override public List<QualifiedColumn> getQualifiedColumns() throws MetadataException
    {
    return (new ArrayList<QualifiedColumn>(this._columns));
    
    } // end of getQualifiedColumns


@Override public String getSasName() throws MetadataException
    {
    // An unresolved table has no usable names or schema, so this throws instead of returning them.
    if (this._physicalTable.isUnresolved())
        {
        MessageFormatter error = IQModelImplUtilities.getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", this._physicalTable.getIdentityString());
        throw new MetadataException(error);
        
        } // end of if statement
    
    String name = this._physicalTable.getSasName();
    return (name);
    
    } // end of getSasName method


@Override public String getDbmsName() throws MetadataException
    {
    if (this._physicalTable.isUnresolved())
        {
        MessageFormatter error = IQModelImplUtilities.getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", this._physicalTable.getIdentityString());
        throw new MetadataException(error);
        
        } // end of if statement
    
    String name = this._physicalTable.getDbmsName();
    return (name);
    
    } // end of getDbmsName method


@Override public RelationalSchema getRelationalSchema() throws MetadataException
    {
    if (this._physicalTable.isUnresolved())
        {
        MessageFormatter error = IQModelImplUtilities.getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", this._physicalTable.getIdentityString());
        throw new MetadataException(error);
        
        } // end of if statement
    
    RelationalSchema schema = this._physicalTable.getRelationalSchema();
    return (schema);
    
    } // end of getRelationalSchema method


@Override public StructureOfData getStructure()
    {
    return (StructureOfData.RELATIONAL);
    
    } // end of getStructure method


@Override protected String getDefinitionElementName()
    {
    String returnValue = "DataSourceRelationalQuery";
    return (returnValue);
    
    } // end of getDefinitionElementName method


/**
 * Only the base definition is written; nothing specific to this class is persisted.
 */
@Override protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
    super.writeDefinition(thisElement, writingContext);
    
    DataSourceRelationalQueryImpl._logger.error("Persistence of this class is not supported.");
    
    } // end of writeDefinition method


/**
 * Only the base definition is read; business query, table and columns stay unset.
 */
@Override public void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
    super.readDefinitionV1(thisElement, readingContext);

    DataSourceRelationalQueryImpl._logger.error("Persistence of this class is not supported.");

    } // end of readDefinitionV1 method


@Override public String getDataSetOptionsAsString() throws MetadataException
    {
    return(_physicalTable.getDataSetOptionsAsString());
    
    } // end of getDataSetOptionsAsString method


@Override public void propertyChange(PropertyChangeEvent event)
    {
// This is a listener to the BusinessQuery
 
    Object objThatChanged = event.getSource();
    String propThatChanged = event.getPropertyName();

    // Reacts only to events whose source is this data source's own business query, compared by
    // identity.
    if ((objThatChanged != null) && (objThatChanged == this._businessQuery)) 
    	{
        // Property names are matched by their exact message text. Any change in the wording on the
        // query side stops these updates.
        if (("The list of result items has changed".equals(propThatChanged)) ||
               ("The role of a result item has changed".equals(propThatChanged)) ||
               ("The query's definition has changed and may cause different resultset results since prior to the definition change.".equals(propThatChanged)) ||
               ("An object referenced by the BusinessQuery has changed".equals(propThatChanged))) 
        	{ // the query's result items may have changed, so bring the columns up to date

            InMemoryTable table = this._physicalTable;
            
            try { 
            	List<InMemoryColumn> tableColumns = table.getInMemoryColumns();
            	// The copy means _columns is not modified until the assignment below, and only
            	// when something changed.
            	List<QualifiedColumn> qualifiedColumns = this.getQualifiedColumns();
                if( updateColumnLists( table, tableColumns, qualifiedColumns ) ) {
                    table.setColumns(tableColumns);
                    this._columns = qualifiedColumns;
                    }
                } catch (MetadataException e) {
                    _logger.error("Could not update the columns for the DataSourceRelationalQuery when the underlying" +
                    		" BusinessQuery changed", e);
                
                }

        	} // end of if statement
                
        // Fired for every event from the business query, whether or not the columns changed.
        fireChangeEvent(DataSourceRelationalQueryImpl.EVENT_REFERENCED_OBJECT_CHANGED);
            
        } // end of if statement (businessquery has changed )
    
    } // end of propertyChange method


private AccessPath _createAccessPath() throws MetadataException
    {
    DataSourceTable originalDataSource = _getOriginalDataSource();
    
    AccessPath originalAccessPath = originalDataSource.getAccessPath();
    AccessPath accessPath = originalAccessPath.copy();
    
    return (accessPath);
    
    } // end of _createAccessPath method


/**
 * create the physical table information from the business query
 * 
 * @return the new physical table
 * @throws MetadataException if there was an error getting values from the model
 */
private InMemoryTable _createPhysicalTable() throws MetadataException
    {
    DataSourceTable originalDataSource = this._getOriginalDataSource();
    
    InMemoryTable physicalTable = this._createInMemoryTable(originalDataSource, null);
    
    return (physicalTable);
    
    } // end of _createPhysicalTable method


/**
 *  finds the data source of the first qualified column of the last output result item that has one
 */
private DataSourceTable _getOriginalDataSource() throws MetadataException
    {
    DataSourceTable originalDataSource = null;
    
    // Does not stop at the first match: the last output result item that has a qualified column
    // wins. Returns null if no such item exists.
    for(SelectedItem si : this._businessQuery.getSelectedItems()) 
        {
        DataItem item = si.getItem();
        Role role = si.getRole();
        boolean isOutputResultItem = Role.isOutputResultRole(this._businessQuery, role);
        if( !isOutputResultItem ) continue;
        
        Iterator iterator = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL).iterator();
        // Only the first qualified column of each item is used.
        if (iterator.hasNext()) // only need one
            {
            QualifiedColumn qc = (QualifiedColumn) iterator.next();
            DataSourceTable dataSource = qc.getDataSource();
            originalDataSource = dataSource;
    
            } // end of if statement
        
        } // end of for loop
    
    return (originalDataSource);
    
    } // end of _getOriginalDataSource method


/**
 * create a new InMemoryTable based on the business query
 * 
 * @param originalDataSourceTable the original data source used in the creation of this one (a new data source)
 * @param accessPath the access path providing the schema, or null
 * @return the new InMemoryTable
 * @throws MetadataException if an error occurs
 */
private InMemoryTable _createInMemoryTable(DataSourceTable originalDataSourceTable, AccessPathToRelationalData accessPath) throws MetadataException {
    InMemoryTable table = InMemoryFactory.getInstance().newTable();
    table.setLabel( this._businessQuery.getID() );
    // The only caller passes null, so the table schema is always null.
    Schema schema = (accessPath != null) ? accessPath.getSchema() : null;
    table.setSchema(schema);
    table.setDataSetOptionsAsString("dbmstemp=yes");
    
    List<InMemoryColumn> columns = new ArrayList<InMemoryColumn>();
    List<QualifiedColumn> qualifiedColumns = new ArrayList<QualifiedColumn>();
    // The result is ignored because both lists start empty, so every output item gets a new
    // column.
    updateColumnLists(table, columns, qualifiedColumns);
    
    table.setColumns(columns);
    this._columns = qualifiedColumns;
    
    return table;
    
    } // end of _createInMemoryTable method

/**
 * update the column and qualified column lists to match the output result items of the business query;
 * attempts to re-use old columns and qualified columns when possible
 * 
 * @param table the underlying table
 * @param tableColumns the initial list of columns to be replaced with the current correct/updated list
 * @param qualifiedColumns the initial list of qualified columns to be replaced with the current correct/updated list
 * @return whether either list has changed
 * @throws MetadataException if an error occurs reading the model
 */
private boolean updateColumnLists(Table table, List<InMemoryColumn> tableColumns, List<QualifiedColumn> qualifiedColumns) throws MetadataException {
    // Brings both lists in line with the query's output result items, in query order, matching old
    // entries by result set ID. A table column or qualified column is reused only if its SAS name
    // equals the item's result set ID; otherwise a new one is made. For example, old columns [A,B]
    // and old qualified columns [A,B] with query outputs [B,C] give table columns [B,C], with A
    // marked unresolved and dropped. The qualified columns become [B,C,A], and the method returns
    // true.
    boolean changed = false;
    
    // maintain mapping between resultsetID (name) and table column
    Map<String, InMemoryColumn> rsidToTableColumn = new HashMap<>( tableColumns.size() );
    // Holds each old column's index in tableColumns. The move check below compares this with the
    // item's new output position. With duplicate names, the last column's entry wins in both maps.
    Map<String, Integer> rsidToTablePosition = new HashMap<>();
	int i=0;
    for( InMemoryColumn ic : tableColumns ) {
        String rsid = ic.getSasName();
        rsidToTableColumn.put(rsid, ic);
        rsidToTablePosition.put(rsid, i);
        i++;
        }//for
    
    // maintain mapping between resultsetID (name) and qualifiedcolumn
    Map<String, QualifiedColumn> rsidToQualifiedColumn = new HashMap<>( qualifiedColumns.size() );
    for( QualifiedColumn qColumn : qualifiedColumns ) {
        String rsid = qColumn.getSasName();
        rsidToQualifiedColumn.put(rsid, qColumn);
        }
    
    // create new lists, populating with old values.
    tableColumns.clear();
    qualifiedColumns.clear();
    int j=0;
    for(SelectedItem si : this._businessQuery.getSelectedItems()) {
        DataItem item = si.getItem();
        Role role = si.getRole();
        boolean isOutputResultItem = Role.isOutputResultRole(this._businessQuery, role);
        if( !isOutputResultItem ) continue; // nonresult or grouping column or where filter

        String rsid = item.getResultSetID();
                
        // handle tableColumns
        InMemoryColumn column = rsidToTableColumn.get(rsid);
        if( column == null ) {
            // create a new one
            column = DataSelectionUtilities.createColumn( item, table );
            changed = true;
            }
         else {
             // Remove old column to tie off loose ends.
             rsidToTableColumn.remove(rsid);
             }
        tableColumns.add( column );
        
        // handle qualifiedColumns
        QualifiedColumn qCol = rsidToQualifiedColumn.get( rsid );
        if( qCol == null ) {
            qCol = new QualifiedColumnImpl(this, column);
            changed = true;
            }
         else {
             // Once changed is true, further moves are not checked. A position is compared only
             // for reused qualified columns, using the old table column order.
             Integer position = rsidToTablePosition.get(rsid);
             // If not already changed ===> have we moved?
             if (!changed && (position == null || position.intValue()!=j)) 
                 changed=true;
             // Remove old qualifiedColumn to tie off loose ends. 
             rsidToQualifiedColumn.remove(rsid);
             }
        qualifiedColumns.add( qCol );
        
        ++j;
        }//for each results
    
    // Table columns left in the map are no longer produced by the query. They are marked
    // unresolved but are not put back in tableColumns.
    for( InMemoryColumn ic : rsidToTableColumn.values() ) {
        // mark columns no longer in the query as unresolved
        ic.setUnresolved();
        changed = true;
        }
    rsidToTableColumn.clear();
    
    // Add residual qualifiedColumns back onto the list
    for( QualifiedColumn qCol : rsidToQualifiedColumn.values() ) {
        qualifiedColumns.add( qCol );
        changed = true;
        }
    rsidToQualifiedColumn.clear();
    
    return changed;
    } // end of method updateColumnLists()



/**
 * Every result item that has no role or an output role must have the COLUMN role. A null role
 * therefore always fails. At least one output item must exist.
 */
private void _validateBusinessQuery() throws MetadataException
    {
    Preconditions.ensureNonNull(this._businessQuery, "_businessQuery");
    
    boolean hasOutputItem = false;
    
    List<DataItem> items = this._businessQuery.getEffectiveResultItems();
    for(DataItem item : items) {
        Role role = this._businessQuery.getResultItemRole(item);
        boolean isOutputResultItem = Role.isOutputResultRole(this._businessQuery, role);
        
        if( (role == null) || isOutputResultItem ) {
            if (role != Role.COLUMN) {
                throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataSourceRelationalQueryImpl.InvalidRole.txt"));
            }
            hasOutputItem = true;
        }
    }
    
    if( !hasOutputItem )
        throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplNoReturnedResultItem.txt"));
    
    } // end of _validateBusinessQuery method

//********************* Implementation of required method.  
//********************* None of these should ever be called

@Override
public List<Key> getKeys() throws MetadataException
  {
  // Keys are not available for this data source; both getKeys forms always throw.
  String errorMsg = IQModelImplUtilities.getMessage("BusinessModelImplUnsupportedMethod.txt");
  throw (new UnsupportedOperationException(errorMsg));

  } // end of getKeys method

@Override
public <T extends Key> List<T> getKeys(@Nonnull Class<T> type) throws MetadataException
  {
  String errorMsg = IQModelImplUtilities.getMessage("BusinessModelImplUnsupportedMethod.txt");
  throw (new UnsupportedOperationException(errorMsg));

  } // end of getKeys method

@Override protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
	super.accumulateReasonsItemItselfIsUnusable(reasons);
	
	if (_physicalTable == null)
		reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_TABLE_DEFINED_FOR_DATA_SOURCE,
							"DataSourceTableImpl.NoTableDefinedForDataSource.fmt.txt", getIdentityString()));

	if (_accessPath != null)
		{    
		reasons.addAll(_accessPath.getReasonsUnusable());
		// The loop walks backwards so removals do not shift unvisited entries. It scans the whole
		// list, so matching reasons added by the superclass or the caller are dropped too.
		for(int index=reasons.size()-1; index>=0; index--)
			{
			Reason reason = reasons.get(index);
			if (reason.getReason()==Reason.REASON_NOT_USABLE_IN_QUERY && reason.getSubReason()==Reason.SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED) {
				// Removes by object, which is the first entry equal to this reason.
				reasons.remove(reason);
				}
			} //for
        } // end of if statement
	

	// The flag stops re-entry while the business query gathers its own reasons and a path leads
	// back here. It is cleared on every exit, including nested calls.
	if (_businessQuery != null && !nested) {
	    nested = true;
		reasons.addAll(_businessQuery.getReasonsNotValid());
	}
	nested = false;
	
    } // end of accumulateReasonsItemItselfIsUnusable method
 

@Override protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
    // Either entry may be null if the empty constructor was used.
    intoList.add(_accessPath);
    intoList.add(_physicalTable);
    
    } // end of accumulateDirectlyReferencedItemsInDownwardDefinition method


@Override protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List<? super Model> intoList)
    {
    super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    
    } // end of accumulateDirectlyReferencedModelsInDownwardDefinition method

@Override protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
    // no direct references are replaced here
    } // end of replaceDirectReferences method


@Override
boolean isBasedOn(BusinessQuery query) {
    // Identity comparison; an equal but different query object returns false.
    return _businessQuery==query;
    }


@Override
public ColumnManager getColumnMgr() {
    throw new UnsupportedOperationException();
}

@Override
public List<Column> getUsedPhysicalColumns() {
    throw new UnsupportedOperationException();
}

@Override
public com.ralnoro.iquery.metadata.business.ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgmt)
        throws MetadataException {
    throw new UnsupportedOperationException();
}

@Override
public List<Column> getUnusedPhysicalColumns() {
		throw new UnsupportedOperationException();
}

@Override
public boolean isIMLETable() throws MetadataException {
    throw new UnsupportedOperationException();
}

@Override
public void setAggregateIMLEData(DataSourceTable.IMLETableAggregation aggreggate) throws MetadataException {
    throw new UnsupportedOperationException();
}

@Override
public com.ralnoro.iquery.metadata.business.DataSourceTable.IMLETableAggregation getAggregateIMLEData()
        throws MetadataException {
    throw new UnsupportedOperationException();
}

@Override
public boolean getColumnsAreManaged() {
    // Always false; the matching setter throws.
    return false;
    }

@Override
public void setColumnsAreManaged(boolean doManage) throws MetadataException {
    throw new UnsupportedOperationException();
    }


} // end of DataSourceRelationalQueryImpl class
