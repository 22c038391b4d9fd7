/*
 * Wraps an existing data selection and adds the settings needed to create a relational table or
 * view from it: an id, a name, view and temporary flags, a target schema, and commands to run
 * before and after creation. Nearly every DataSelection and BusinessModel call is forwarded
 * unchanged to the wrapped selection, so the items, filters, steps, rules and data sources all
 * live there. The constructor registers this object as a listener on the wrapped selection, and
 * propertyChange re-announces changes there to this wrapper's own listeners, alongside events for
 * its own settings. Both write methods log an error and then write only the wrapped selection.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.LasrRule;
import com.ralnoro.iquery.metadata.business.LasrType;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 *	CreateTableDataSelectionImpl
 */
public class CreateTableDataSelectionImpl implements CreateTableDataSelection, DataSelection {

	/**
	 * Property names carried by the change events this class fires. Each setter of a create-table
	 * setting stores its value and then fires the matching constant, with this wrapper as the
	 * source.
	 */
	public static final String EVENT_ID_CHANGED						= "id changed"; //$NON-NLS-1$
	public static final String EVENT_NAME_CHANGED					= "name changed"; //$NON-NLS-1$
	public static final String EVENT_IS_VIEW_CHANGED				= "is view changed"; //$NON-NLS-1$
	public static final String EVENT_IS_TEMPORARY_CHANGED			= "is temporary changed"; //$NON-NLS-1$
	public static final String EVENT_DATA_SELECTION_CHANGED			= "data selection changed"; //$NON-NLS-1$
	public static final String EVENT_SCHEMA_CHANGED					= "schema changed"; //$NON-NLS-1$
	public static final String EVENT_PRE_PROCESSING_CHANGED			= "pre processing changed"; //$NON-NLS-1$
	public static final String EVENT_POST_PROCESSING_CHANGED		= "post processing changed"; //$NON-NLS-1$

	/**
	 * Id held by the wrapper itself. getID returns this field and never asks the wrapped
	 * selection, and this class never hands the value to the wrapped selection, so it is separate
	 * from ids that generateIntraModelID produces there.
	 */
	private String _id;

	/**
	 * Table or view name held here. getName returns this field, while getLabel forwards to the
	 * wrapped selection, so the two can differ.
	 */
	private String _name;

	/**
	 * View flag. It is set independently of _isDBMSTemp, and nothing in this class stops both
	 * flags from being true at once.
	 */
	private boolean _isView;

	/**
	 * Temporary-table flag read by isTemporary and written by setIsTemporary. It starts out false,
	 * the Java default.
	 */
	private boolean _isDBMSTemp;

	// the underlying selection
	private DataSelection _dataSelection;

	// where to create the temp table
	private RelationalSchema _schema;

	// commands to execute before and after the create
	private String _preProcessingCommand;
	/**
	 * This class only stores and returns both commands and never runs them. The setters store null
	 * and any other value exactly as given.
	 */
	private String _postProcessingCommand;

	/**
	 * Listeners of this wrapper, kept apart from the wrapped selection's own listeners. The raw
	 * list is managed through Utils, and getListeners returns a copy of it.
	 */
	private List _listeners;

	/**
	 *	Class constructor
	 *
	 *	@param dataSelection
	 */
	public CreateTableDataSelectionImpl( DataSelection dataSelection ) {
		// The list is created before the wrapper registers with the wrapped selection, so any
		// event that reaches propertyChange from then on finds a non-null list in fireChangeEvent.
		_listeners = new ArrayList();
		// The selection is kept by reference and not copied. Changes made through the forwarding
		// methods land in the caller's object, and changes made to that object show up through
		// this wrapper.
		_dataSelection = dataSelection;

		// With a null selection the wrapper skips registration. Every forwarding method
		// dereferences _dataSelection, so those calls throw NullPointerException and only the
		// create-table settings can be used.
		if( _dataSelection != null ) {
			// Registering here is what lets propertyChange hear edits to the wrapped selection.
			// Events whose source is that exact object are then passed on to this wrapper's
			// listeners.
			_dataSelection.addListener( this );
		}
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.StrategyHelperInterface#retrieveStrategyClassName()
	 */
	public String retrieveStrategyClassName() {
		// TODO - hard-coded string - REFACTOR
		// TODO - this strategy needs to know if it's talking to OMA or BI Server
		return "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy"; //$NON-NLS-1$
	}

	/**
	 *	(setter) Assign an intra model id to the data selection
	 *
	 *	@param id
	 *	@exception com.ralnoro.iquery.metadata.MetadataException
	 */
	public void setID( String id ) throws MetadataException {		
		// The id is stored as given, with no legality or uniqueness check, and the event fires on
		// every call even when the value has not changed.
		_id = id;		
		// Listeners receive only the property name, with null old and new values, so they must
		// call getID to learn the new id.
		fireChangeEvent( EVENT_ID_CHANGED );
	}

	/**
	 *	(getter) Get the intra model ID
	 *
	 *	@return id
	 */
	public String getID() {
		// Only the wrapper's own id is returned. Any id that the wrapped selection holds is not
		// consulted.
		return _id;
	}	
	/**
	 *	(getter) Get the name of the underlying data selection
	 *
	 *	@return name
	 */
	public String getName() {
		return _name;
	}

	/**
	 *	(setter) Set the name of the underlying data selection
	 *
	 *	@param name, the underlying table name
	 */
	public void setName( String name ) throws MetadataException {
		// The name is stored without the isLegalID or isValidLabel checks that the wrapped
		// selection offers. Null is accepted.
		_name = name;
		// As with every event from this class, the old and new values are null, so listeners must
		// call getName to read the new name.
		fireChangeEvent( EVENT_NAME_CHANGED );
	}

	/**
	 *	(getter) True means temporary table
	 *
	 *	@return true if it is a temporary table
	 */
	public boolean isTemporary() {
		return _isDBMSTemp;
	}

	/**
	 *	(setter) Set table type as temporary
	 *
	 *	@param true if you want to create a temporary table
	 */
	public void setIsTemporary( boolean isDBMSTemp ) {
		// The value is not compared with the current one, so setting false when the flag is
		// already false still fires an event.
		_isDBMSTemp = isDBMSTemp;
		// Unlike the id, name, schema and command setters, this setter and setIsView declare no
		// MetadataException.
		fireChangeEvent( EVENT_IS_TEMPORARY_CHANGED );
	}

	/**
	 *	(getter) True means create a view, on a physical table doesn't make sense ?
	 *
	 *	@return true if it is a view
	 */
	public boolean isView() {
		return _isView;
	}

	/**
	 *	(setter) True means create a view
	 *
	 *	@param isView = true means you want to create a view over the selection you supply
	 */
	public void setIsView( boolean isView ) {
		// No rule links this flag to the temporary flag. Both may be set together, and nothing in
		// this class reconciles them.
		_isView = isView;
		// The event fires on every call, whether or not the flag actually changed.
		fireChangeEvent( EVENT_IS_VIEW_CHANGED );
	}

	/**
	 *	(getter) Get the underlying data selection
	 *
	 *	@return the underlying data selection
	 */
	public DataSelection getDataSelection() {
		// Returns the wrapped object itself. getBaseModel and getParentBusinessModel hand out the
		// same reference.
		return _dataSelection;
	}
	
	/**
	 *	(getter) Get the underlying DBMS Schema of where the temp table is created
	 *
	 *	@return schema
	 */
	public RelationalSchema getRelationalSchemaForCreation() {
		// The schema is null until setRelationalSchemaForCreation or setSchemaForCreation is
		// called. No default is derived from the wrapped selection's data sources.
		return _schema;
	}

	/**
	 *	(setter) Set the underlying DBMS Schema for creation
	 *
	 *	@param schema
	 *	@exception com.ralnoro.iquery.metadata.MetadataException
	 */
	public void setRelationalSchemaForCreation( RelationalSchema schema ) throws MetadataException {
		// The schema is stored as given, including null. There is no check against the servers or
		// schemas behind the wrapped selection's tables.
		_schema = schema;
		// Both schema setters end here, so EVENT_SCHEMA_CHANGED fires once per call, whichever
		// entry point is used.
		fireChangeEvent( EVENT_SCHEMA_CHANGED );
	}

	/**
	 *	(setter) Set the library to create the table in (a library is a relational schema)
	 *
	 *	@param library
	 *	@exception com.ralnoro.iquery.metadata.MetadataException
	 */
	public void setSchemaForCreation( SASLibrary library ) throws MetadataException {
		// The library is passed straight through as a RelationalSchema.
		// getRelationalSchemaForCreation later returns this same library object, and listeners see
		// EVENT_SCHEMA_CHANGED.
		setRelationalSchemaForCreation( library );
	}

	/**
	 *	(getter) Get pre processing command
	 *
	 *	@return null, or a command to execute before the temporary table is created
	 */
	public String getPreProcessingCommand() {
		// Returns null while no command has been set.
		return _preProcessingCommand;
	}

	/**
	 *	(setter) Set pre processing command
	 *
	 *	@param command to execute before the temporary table is created (can be null)
	 *	@exception com.ralnoro.iquery.metadata.MetadataException
	 */
	public void setPreProcessingCommand( String command ) throws MetadataException {
		// The command text is stored exactly as given. This class does no parsing, trimming or
		// execution.
		_preProcessingCommand = command;
		// The event fires after the field is updated, so a listener that calls the getter sees the
		// new command.
		fireChangeEvent( EVENT_PRE_PROCESSING_CHANGED );
	}

	/**
	 *	(getter) Get post processing command
	 *
	 *	@return null, or a command to execute after the temporary table is created
	 */
	public String getPostProcessingCommand() {
		return _postProcessingCommand;
	}

	/**
	 *	(setter) Set post processing command
	 *
	 *	@param command to execute after the temporary table is created (can be null)
	 *	@exception com.ralnoro.iquery.metadata.MetadataException
	 */
	public void setPostProcessingCommand( String command ) throws MetadataException {
		// Follows the same store-then-fire order as the pre-processing setter, so listeners
		// reading the getter see the new command.
		_postProcessingCommand = command;
		fireChangeEvent( EVENT_POST_PROCESSING_CHANGED );
	}

	/**
	 *	@see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange( PropertyChangeEvent evt ) {
		// The source decides whether the event is passed on. This handler runs for any object this
		// wrapper is registered with, which in the shown code is only the wrapped selection.
		Object source = evt.getSource();
		// The identity check accepts only the exact wrapped instance. Events from equal but
		// distinct objects are dropped, and so is every event when _dataSelection is null.
		if( source != null && source == _dataSelection ) {
			// The original property name and values are not passed on. Listeners get one fixed
			// description with null values, so they learn only that something in the wrapped
			// selection changed.
			fireChangeEvent( "An object referenced by the " + //$NON-NLS-1$
				"BusinessQuery has changed" ); //$NON-NLS-1$
		}
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.BusinessModelInterface#addListener(java.beans.PropertyChangeListener)
	 */
	public void addListener( PropertyChangeListener listener ) {
		// How duplicate or null listeners are treated is decided by Utils.addListener. This class
		// adds no checks of its own.
		Utils.addListener( _listeners, listener );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.BusinessModelInterface#removeListener(java.beans.PropertyChangeListener)
	 */
	public void removeListener( PropertyChangeListener listener ) {
		// Removing a listener affects only this wrapper's list. Registrations made directly on the
		// wrapped selection are untouched.
		Utils.removeListener( _listeners, listener );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.BusinessModelInterface#getListeners()
	 */
	public List getListeners() {
		// A new ArrayList is returned, so a caller that adds to or removes from the result does
		// not change the registered listeners.
		return new ArrayList( _listeners );
	}

	/**
	 *	Fire a property change event to all listeners
	 *
	 *	@param property
	 */
	private void fireChangeEvent( String property ) {
		// Every event from this class passes through here with this wrapper as the source and null
		// old and new values. The order of delivery to listeners is set by Utils.fireChangeEvent.
		Utils.fireChangeEvent( _listeners, this, property, null, null );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.StructureInterface#write(org.w3c.dom.Element)
	 */
	public Element write( Element root ) throws MetadataException {
				
		// TODO - should this ever be called ? if so, REFACTOR to indicate
		Logger.error( IQMetadataResourceBundle.getStringResource( 
			"CreateTableDataSelectionImpl.PersistenceNotSupported" ), this.getClass() ); //$NON-NLS-1$
		// The error is logged on every call, but the write still goes ahead. The output is the
		// wrapped selection's XML alone, so the id, name, flags, schema and commands set here are
		// not written.
		return _dataSelection.write( root );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelection#write(org.w3c.dom.Element, java.util.Map)
	 */
	public Map write( Element root, Map<QueryWriteOption, Object> writeOptions ) throws MetadataException {
		
		// TODO - should this ever be called ? if so, REFACTOR to indicate
		Logger.error( IQMetadataResourceBundle.getStringResource( 
			"CreateTableDataSelectionImpl.PersistenceNotSupported" ), this.getClass() ); //$NON-NLS-1$
		// Like the single-argument write, this logs the same error and then returns whatever map
		// the wrapped selection produces from the given options. The create-table settings are not
		// written.
		return _dataSelection.write( root, writeOptions );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#addResultItem(com.ralnoro.iquery.metadata.business.DataItemInterface, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void addResultItem( DataItem resultItem, Role role ) throws MetadataException {
		// The item and its role are stored in the wrapped selection. Any event that selection
		// fires reaches propertyChange and is re-announced to this wrapper's listeners.
		_dataSelection.addResultItem( resultItem, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#addResultItems(java.util.List, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void addResultItems( List resultItemsList, Role role ) throws MetadataException {
		// The list and role are passed unchanged. The wrapped selection decides how the items are
		// ordered and how an empty list is handled.
		_dataSelection.addResultItems( resultItemsList, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#addStep(com.ralnoro.iquery.metadata.business.step.StepInterface, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void addStep( StepInterface newStep, Role role ) throws MetadataException {
		// Where the step is placed, and how steps are checked for each role, are decided by the
		// wrapped selection.
		_dataSelection.addStep( newStep, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#copy()
	 */
	public DataSelection copy() throws MetadataException {
		// The result is a copy of the wrapped selection, not a new CreateTableDataSelectionImpl.
		// It carries none of this wrapper's id, name, flags, schema or commands.
		return _dataSelection.copy();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getBusinessModel()
	 */
	public BusinessModel getBusinessModel() {
		// The owning model comes from the wrapped selection, because the wrapper keeps no model
		// reference of its own.
		return _dataSelection.getBusinessModel();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEffectiveFilters()
	 */
	public List getEffectiveFilters() {
		// Effective filters are answered entirely by the wrapped selection. The create-table
		// settings add no filtering.
		return _dataSelection.getEffectiveFilters();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEffectiveResultItems()
	 */
	public List getEffectiveResultItems() {
		// The columns of the table to be created follow the wrapped selection's effective result
		// items. The wrapper adds none and hides none.
		return _dataSelection.getEffectiveResultItems();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEffectiveRules(java.lang.Class)
	 */
	public List getEffectiveRules( Class clazz ) {
		// The class filter is passed unchanged, so the matching rules are those the wrapped
		// selection finds.
		return _dataSelection.getEffectiveRules( clazz );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEffectiveSortOrderPrecedence()
	 */
	public List getEffectiveSortOrderPrecedence() {
		return _dataSelection.getEffectiveSortOrderPrecedence();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEmptyDataFormat()
	 */
	public String getEmptyDataFormat() {
		return _dataSelection.getEmptyDataFormat();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getEntity()
	 */
	public EntityInterface getEntity() {
		return _dataSelection.getEntity();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getFilters()
	 */
	public List getFilters() {
		return _dataSelection.getFilters();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getInputStructure()
	 */
	public StructureOfData getInputStructure() {
		// The input structure is the wrapped selection's. The wrapper describes no structure of
		// its own for the table it represents.
		return _dataSelection.getInputStructure();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getParentDataSelection()
	 */
	public DataSelection getParentDataSelection() {
		// The wrapper reports the same parent selection as the one it wraps, so moving upward from
		// either object gives the same result.
		return _dataSelection.getParentDataSelection();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getParentQuery()
	 */
	public BusinessQuery getParentQuery() {
		return _dataSelection.getParentQuery();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getQueryProperty(com.ralnoro.iquery.metadata.business.BusinessQueryProperty)
	 */
	public boolean getQueryProperty( BusinessQueryProperty property ) {
		return _dataSelection.getQueryProperty( property );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getReasonsNotPersistable()
	 */
	public List getReasonsNotPersistable() {
		// The reasons come only from the wrapped selection. A null name or schema on this wrapper
		// adds nothing to the list.
		return _dataSelection.getReasonsNotPersistable();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getReasonsNotValid()
	 */
	public List getReasonsNotValid() {
		// Validity reasons ignore the create-table settings, so a wrapper with no schema can still
		// return an empty list here.
		return _dataSelection.getReasonsNotValid();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getReferenceInfo()
	 */
	public BusinessModelReferenceInfo getReferenceInfo() {
		return _dataSelection.getReferenceInfo();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getRelevantRules(java.lang.Class)
	 */
	public List getRelevantRules( Class clazz ) {
		return _dataSelection.getRelevantRules( clazz );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getQueryResources(java.lang.Class, int)
	 */
	public List getQueryResources( Class clazz, int value ) {
		return _dataSelection.getQueryResources( clazz, value );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getResources(java.lang.Class, int)
	 */
	public List getResources( Class cls, int pos ) {
		return _dataSelection.getResources( cls, pos );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getResultItemRole(com.ralnoro.iquery.metadata.business.DataItemInterface)
	 */
	public Role getResultItemRole( DataItem resultItem ) throws MetadataException {
		return _dataSelection.getResultItemRole( resultItem );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getResultItems()
	 */
	public List getResultItems() {
		return _dataSelection.getResultItems();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSelectedItems()
	 */
	public List getSelectedItems() {
		return _dataSelection.getSelectedItems();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getResultItems(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public List getResultItems( Role role ) throws MetadataException {
		return _dataSelection.getResultItems( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSelectedItems(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public List getSelectedItems( Role role ) throws MetadataException {
		return _dataSelection.getSelectedItems( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getResultSetIndex(java.lang.String)
	 */
	public int getResultSetIndex( String resourceID ) {
		// The wrapped selection looks up the resource id and decides what to return when it is not
		// found.
		return _dataSelection.getResultSetIndex( resourceID );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSolveOrderPrecedence()
	 */
	public List getSolveOrderPrecedence() {
		return _dataSelection.getSolveOrderPrecedence();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSortCriteria(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public List getSortCriteria( Role role ) {
		return _dataSelection.getSortCriteria( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSortDirection(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public BusinessQueryActionType getSortDirection( Role role ) {
		return _dataSelection.getSortDirection( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSortItems()
	 */
	public List getSortItems() {
		return _dataSelection.getSortItems();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSortOrderPrecedence()
	 */
	public List getSortOrderPrecedence() {
		return _dataSelection.getSortOrderPrecedence();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getStep(int, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public StepInterface getStep( int index, Role role ) {
		// The valid range of index for each role is decided by the wrapped selection.
		return _dataSelection.getStep( index, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getSteps(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public List getSteps( Role role ) {
		return _dataSelection.getSteps( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getTotalLabel(com.ralnoro.iquery.metadata.business.RoleInterface, java.lang.String)
	 */
	public String getTotalLabel( final Role role, final String type ) {
		return _dataSelection.getTotalLabel( role, type );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getTotalType(com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public String getTotalType( Role role ) {
		return _dataSelection.getTotalType( role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getValidActions()
	 */
	public List getValidActions() {
		return _dataSelection.getValidActions();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#initialize(com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	public void initialize( BusinessModel parent ) {
		// Only the wrapped selection is initialized with the parent model. The wrapper's own
		// fields need no initialization step.
		_dataSelection.initialize( parent );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#insertNewChild(java.util.List)
	 */
	public LookThroughDataSelection insertNewChild( List validActionsForUnsatisfiedSteps ) throws MetadataException {
		// The list of unsatisfied-step actions passes straight through, and the new child is
		// created inside the wrapped selection.
		return _dataSelection.insertNewChild( validActionsForUnsatisfiedSteps );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#insertNewChild(com.ralnoro.iquery.metadata.business.LookThroughDataSelection)
	 */
	public LookThroughDataSelection insertNewChild( LookThroughDataSelection childToBeLookedThrough ) throws MetadataException {
		// The single-child form wraps the child in a list, as DataSelectionImpl does.
		List aboveTheseKids = new ArrayList();
		// A null child is not rejected here. It is added as a null element of the one-item list.
		aboveTheseKids.add( childToBeLookedThrough );
		// Because the call goes through the list form, the wrapped selection's single-child
		// overload is never reached from this wrapper.
		return _dataSelection.insertNewChild( aboveTheseKids );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#insertResultItemsAt(com.ralnoro.iquery.metadata.business.DataItemInterface, com.ralnoro.iquery.metadata.business.RoleInterface, int)
	 */
	public void insertResultItemsAt( DataItem resultItem, Role role, int index ) throws MetadataException {
		_dataSelection.insertResultItemsAt( resultItem, role, index );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#insertSelectedItemAt(com.ralnoro.iquery.metadata.business.SelectedItemInterface, int)
	 */
	public void insertSelectedItemAt( SelectedItem item, int index ) throws MetadataException {
		_dataSelection.insertSelectedItemAt( item, index );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#isActionSupported(com.ralnoro.iquery.metadata.business.BusinessQueryActionType)
	 */
	public boolean isActionSupported( BusinessQueryActionType value ) {
		// Supported actions are those recorded in the wrapped selection, which setActionSupported
		// also writes to.
		return _dataSelection.isActionSupported( value );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#isValid()
	 */
	public boolean isValid() {
		// Validity is the wrapped selection's alone. Missing create-table settings, such as a null
		// name or schema, do not make this false.
		return _dataSelection.isValid();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#removeChildAndCollapse(com.ralnoro.iquery.metadata.business.LookThroughDataSelection)
	 */
	public void removeChildAndCollapse( LookThroughDataSelection child ) throws MetadataException {
		// Removing and collapsing the child happens in the wrapped selection. Any resulting events
		// come back through propertyChange.
		_dataSelection.removeChildAndCollapse( child );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#removeResultItem(com.ralnoro.iquery.metadata.business.DataItemInterface)
	 */
	public void removeResultItem( DataItem resultItem ) throws MetadataException {
		_dataSelection.removeResultItem( resultItem );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#removeSelectedItem(com.ralnoro.iquery.metadata.business.SelectedItemInterface)
	 */
	public void removeSelectedItem( SelectedItem item ) throws MetadataException {
		_dataSelection.removeSelectedItem( item );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#removeResultItems(java.util.List)
	 */
	public void removeResultItems( List resultItemsList ) throws MetadataException {
		_dataSelection.removeResultItems( resultItemsList );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#removeStep(int, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void removeStep( int index, Role role ) throws MetadataException {
		_dataSelection.removeStep( index, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	public void replaceResource( BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel parentModel ) throws MetadataException {
		// Sets invalidateOther to true and calls this class's four-argument overload, which
		// forwards every argument.
		replaceResource( oldResource, newResource, parentModel, true );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModel, boolean)
	 */
	public void replaceResource( BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel parentModel, boolean invalidateOther ) throws MetadataException {
		// All four arguments reach the wrapped selection unchanged. The three-argument overload
		// above differs only in fixing invalidateOther to true.
		_dataSelection.replaceResource( oldResource, newResource, parentModel, invalidateOther );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setActionSupported(com.ralnoro.iquery.metadata.business.BusinessQueryActionType, boolean)
	 */
	public void setActionSupported( BusinessQueryActionType value, boolean canSupport ) throws MetadataException {
		// The flag is recorded in the wrapped selection and read back by isActionSupported.
		_dataSelection.setActionSupported( value, canSupport );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setEmptyDataFormat(java.lang.String)
	 */
	public void setEmptyDataFormat( String format ) throws MetadataException {
		_dataSelection.setEmptyDataFormat( format );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setFilters(java.util.List)
	 */
	public void setFilters( List filtersList ) throws MetadataException {
		_dataSelection.setFilters( filtersList );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setQueryProperty(com.ralnoro.iquery.metadata.business.BusinessQueryProperty, boolean)
	 */
	public void setQueryProperty( BusinessQueryProperty property, boolean value ) throws MetadataException {
		// Query properties are stored in the wrapped selection and read back through
		// getQueryProperty.
		_dataSelection.setQueryProperty( property, value );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setResultItemRole(com.ralnoro.iquery.metadata.business.DataItemInterface, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void setResultItemRole( DataItem resultItem, Role role ) throws MetadataException {
		_dataSelection.setResultItemRole( resultItem, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setResultItems(java.util.List)
	 */
	public void setResultItems( List newMembersFlat ) throws MetadataException {
		_dataSelection.setResultItems( newMembersFlat );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setSolveOrderPrecedence(java.util.List)
	 */
	public void setSolveOrderPrecedence( List resultItemsToSortBySolveOrder ) throws MetadataException {
		_dataSelection.setSolveOrderPrecedence( resultItemsToSortBySolveOrder );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setSortCriteria(java.util.List, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void setSortCriteria( List sortCriteriaToSet, Role role ) throws MetadataException {
		_dataSelection.setSortCriteria( sortCriteriaToSet, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setSortDirection(com.ralnoro.iquery.metadata.business.BusinessQueryActionType, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void setSortDirection( BusinessQueryActionType direction, Role role ) throws MetadataException {
		_dataSelection.setSortDirection( direction, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setSortOrderPrecedence(java.util.List)
	 */
	public void setSortOrderPrecedence( List sortOrderPrecedence ) throws MetadataException {
		_dataSelection.setSortOrderPrecedence( sortOrderPrecedence );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setSteps(java.util.List, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void setSteps( List stepsToSet, Role role ) throws MetadataException {
		_dataSelection.setSteps( stepsToSet, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setTotalLabel(java.lang.String, com.ralnoro.iquery.metadata.business.RoleInterface, java.lang.String)
	 */
	public void setTotalLabel( String value, Role role, String label ) throws IllegalArgumentException, MetadataException {
		// Any IllegalArgumentException or MetadataException thrown by the wrapped selection
		// reaches the caller unchanged.
		_dataSelection.setTotalLabel( value, role, label );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#setTotalType(java.lang.String, com.ralnoro.iquery.metadata.business.RoleInterface)
	 */
	public void setTotalType( String value, Role role ) throws MetadataException {
		_dataSelection.setTotalType( value, role );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItemInterface)
	 */
	public synchronized void addBusinessItem( BusinessItem businessItem ) throws MetadataException {
		// The synchronized modifier locks this wrapper's monitor, not the wrapped selection's.
		// Callers that use the wrapped object directly are not held back by it.
		_dataSelection.addBusinessItem( businessItem );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addBusinessItem(int, com.ralnoro.iquery.metadata.business.BusinessItemInterface)
	 */
	public synchronized void addBusinessItem( int index, BusinessItem businessItem ) throws MetadataException {
		// What a given index means is decided by the wrapped model's business-item list.
		_dataSelection.addBusinessItem( index, businessItem );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addBusinessRule(com.ralnoro.iquery.metadata.business.BusinessRule)
	 */
	public void addBusinessRule( BusinessRule businessRuleToAdd ) throws MetadataException {
		_dataSelection.addBusinessRule( businessRuleToAdd );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addBusinessRule(int, com.ralnoro.iquery.metadata.business.BusinessRule)
	 */
	public void addBusinessRule( int index, BusinessRule rule ) throws MetadataException {
		_dataSelection.addBusinessRule( index, rule );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addDataSource(com.ralnoro.iquery.metadata.business.DataSourceInterface)
	 */
	public void addDataSource( DataSource dataSource ) throws MetadataException {
		_dataSelection.addDataSource( dataSource );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#addDataSource(int, com.ralnoro.iquery.metadata.business.DataSourceInterface)
	 */
	public void addDataSource( int index, DataSource dataSource ) throws MetadataException {
		_dataSelection.addDataSource( index, dataSource );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#contains(boolean, com.ralnoro.iquery.metadata.business.BusinessModelObject)
	 */
	public boolean contains( boolean deep, BusinessModelObject businessModelObject ) {
		// The deep flag is passed through, so containment is checked only against the wrapped
		// model's contents.
		return _dataSelection.contains( deep, businessModelObject );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#contains(com.ralnoro.iquery.metadata.business.BusinessModelObject)
	 */
	public boolean contains( BusinessModelObject businessModelObject ) {
		return _dataSelection.contains( businessModelObject );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#generateIntraModelID(java.lang.String)
	 */
	public String generateIntraModelID( String prefix ) {
		// Ids are generated from the wrapped model's id space. They are not compared with this
		// wrapper's own _id.
		return _dataSelection.generateIntraModelID( prefix );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getAvailableStoredProcesses()
	 */
	public List getAvailableStoredProcesses() throws MetadataException {
		return _dataSelection.getAvailableStoredProcesses();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getBaseModel()
	 */
	public BusinessModel getBaseModel() {
		// Returns the wrapped selection itself instead of asking it for its base model. The base
		// of this wrapper is therefore the selection directly beneath it.
		return _dataSelection;
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getBaseModelIDs()
	 */
	public List getBaseModelIDs() {
		// Unlike getBaseModel, the ids come from the wrapped selection's own answer, so they
		// describe the models beneath the wrapped selection.
		return _dataSelection.getBaseModelIDs();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getBusinessItemByID(java.lang.String)
	 */
	public BusinessItem getBusinessItemByID( String id ) throws MetadataException {
		return _dataSelection.getBusinessItemByID( id );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getBusinessRuleByID(java.lang.String)
	 */
	public BusinessRule getBusinessRuleByID( String id ) throws MetadataException {
		return _dataSelection.getBusinessRuleByID( id );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getChildren()
	 */
	public List getChildren() {
		return _dataSelection.getChildren();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getDataLocale()
	 */
	public Locale getDataLocale() {
		return _dataSelection.getDataLocale();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getDataSourceByID(java.lang.String)
	 */
	public DataSource getDataSourceByID( String id ) throws MetadataException {
		return _dataSelection.getDataSourceByID( id );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getDescendents()
	 */
	public List getDescendents() {
		return _dataSelection.getDescendents();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getDescription()
	 */
	public String getDescription() {
		return _dataSelection.getDescription();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getFamilyStateDebugString()
	 */
	public String getFamilyStateDebugString() {
		return _dataSelection.getFamilyStateDebugString();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getIdentityString()
	 */
	public String getIdentityString() {
		// The identity string is the wrapped one, so two wrappers over the same selection report
		// the same identity.
		return _dataSelection.getIdentityString();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getLabel()
	 */
	public String getLabel() {
		// The label is the wrapped selection's and is separate from the name set through setName.
		return _dataSelection.getLabel();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getMetadataService()
	 */
	public IntelligentQueryMetadataServiceInterface getMetadataService() {
		return _dataSelection.getMetadataService();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getObjects(boolean, Class)
	 */
	public synchronized List getObjects( boolean includeInherited, Class filteringClass ) {
		// Like the other synchronized forwards, this locks only the wrapper. The inherited flag
		// and class filter are passed unchanged.
		return _dataSelection.getObjects( includeInherited, filteringClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getObjects(int, Class)
	 */
	public List getObjects( int maxNumberToReturn, Class filteringClass ) {
		// The maximum count and the class filter are both applied by the wrapped model.
		return _dataSelection.getObjects( maxNumberToReturn, filteringClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getObjectsBasedOn(com.ralnoro.iquery.metadata.business.BusinessModelObject, Class)
	 */
	public List getObjectsBasedOn( BusinessModelObject byWhatObject, Class filteringClass ) throws MetadataException {
		return _dataSelection.getObjectsBasedOn( byWhatObject, filteringClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getObjectsWithInvalidIDs(Class)
	 */
	public synchronized List getObjectsWithInvalidIDs( Class filteringClass ) {
		// The synchronized modifier locks only this wrapper's monitor. Which ids count as invalid
		// is decided by the wrapped model.
		return _dataSelection.getObjectsWithInvalidIDs( filteringClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getParentBusinessModel()
	 */
	public BusinessModel getParentBusinessModel() {
		// As in getBaseModel, the wrapped selection is reported as the parent model, which places
		// it directly above this wrapper in the model hierarchy.
		return _dataSelection;
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getReasonsUnusable()
	 */
	public List getReasonsUnusable() {
		// Reasons a model is unusable come only from the wrapped selection. The create-table
		// settings contribute none.
		return _dataSelection.getReasonsUnusable();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getResources(Class)
	 */
	public List getResources( Class resourceClass ) {
		return _dataSelection.getResources( resourceClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getServerProperties()
	 */
	public ServerProperties getServerProperties() throws MetadataException {
		return _dataSelection.getServerProperties();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getSession()
	 */
	public SessionContextInterface getSession() {
		// The session belongs to the wrapped selection, because the wrapper holds no session of
		// its own.
		return _dataSelection.getSession();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getStructure()
	 */
	public StructureOfData getStructure() {
		return _dataSelection.getStructure();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getUnresolvedResources()
	 */
	public List getUnresolvedResources() {
		return _dataSelection.getUnresolvedResources();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isDataSourceCompatible(com.ralnoro.iquery.metadata.business.DataSourceInterface)
	 */
	public boolean isDataSourceCompatible( DataSource dataSource ) {
		return _dataSelection.isDataSourceCompatible( dataSource );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isIntraModelIDInUse(java.lang.String)
	 */
	public boolean isIntraModelIDInUse( String id ) {
		// The check covers only ids known to the wrapped model. This class never gives the
		// wrapper's _id to that model.
		return _dataSelection.isIntraModelIDInUse( id );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isLegalID(java.lang.String)
	 */
	public boolean isLegalID( String id ) {
		return _dataSelection.isLegalID( id );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isPersistable()
	 */
	public boolean isPersistable() {
		// Persistability is the wrapped selection's answer. The write methods here log an error on
		// every call whatever this returns.
		return _dataSelection.isPersistable();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isReadOnly()
	 */
	public boolean isReadOnly() {
		// Read-only state lives in the wrapped selection. This wrapper's own setters do not
		// consult it.
		return _dataSelection.isReadOnly();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isUnresolved()
	 */
	public boolean isUnresolved() {
		return _dataSelection.isUnresolved();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isUsableInQuery()
	 */
	public boolean isUsableInQuery() {
		return _dataSelection.isUsableInQuery();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#isValidLabel(java.lang.String)
	 */
	public boolean isValidLabel( String label ) {
		return _dataSelection.isValidLabel( label );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newCompoundFilter()
	 */
	public CompoundFilter newCompoundFilter() throws MetadataException {
		// New model objects are created by the wrapped model, so they belong to its context and
		// not to this wrapper.
		return _dataSelection.newCompoundFilter();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataItem()
	 */
	public RootDataItem newDataItem() throws MetadataException {
		return _dataSelection.newDataItem();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataItemReference(com.ralnoro.iquery.metadata.business.DataItem)
	 */
	public DataItemReference newDataItemReference( DataItem referencedDataItem ) throws MetadataException {
		return _dataSelection.newDataItemReference( referencedDataItem );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataSourceCube(com.ralnoro.iquery.metadata.physical.OlapServer,
	 *		com.ralnoro.iquery.metadata.physical.OlapSchema, com.ralnoro.iquery.metadata.physical.Cube)
	 */
	public DataSourceCube newDataSourceCube( OlapServer olapServer, OlapSchema olapSchema, Cube cube ) throws MetadataException {
		return _dataSelection.newDataSourceCube( olapServer, olapSchema, cube );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataSourceTable(com.ralnoro.iquery.metadata.physical.RelationalServer,
	 *		com.ralnoro.iquery.metadata.physical.RelationalSchema, com.ralnoro.iquery.metadata.physical.Table)
	 */
	public DataSourceTable newDataSourceTable( RelationalServer relationalServer, RelationalSchema relationalSchema, Table table ) throws MetadataException {
		// Server, schema and table are passed unchanged. This is separate from the schema chosen
		// for creation, which stays in _schema.
		return _dataSelection.newDataSourceTable( relationalServer, relationalSchema, table );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataSourceRelationalQuery(com.ralnoro.iquery.metadata.business.BusinessQuery)
	 */
	public DataSourceRelationalQuery newDataSourceRelationalQuery( BusinessQuery businessQuery ) throws MetadataException {
		return _dataSelection.newDataSourceRelationalQuery( businessQuery );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDrillThroughToDetail()
	 */
	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
		return _dataSelection.newDrillThroughToDetail();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newFilterItem()
	 */
	public FilterItem newFilterItem() throws MetadataException {
		return _dataSelection.newFilterItem();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newGoverning()
	 */
	public Governing newGoverning() throws MetadataException {
		return _dataSelection.newGoverning();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newJoin()
	 */
	public Join newJoin() throws MetadataException {
		return _dataSelection.newJoin();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newPrompt()
	 */
	public Prompt newPrompt() throws MetadataException {
		return _dataSelection.newPrompt();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newRunStoredProcess()
	 */
	public RunStoredProcess newRunStoredProcess() throws MetadataException {
		return _dataSelection.newRunStoredProcess();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#removeBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItemInterface)
	 */
	public synchronized List removeBusinessItem( BusinessItem businessItemToRemove ) throws MetadataException {
		// The returned list is the wrapped model's answer, and the removal happens there.
		return _dataSelection.removeBusinessItem( businessItemToRemove );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#removeBusinessRule(com.ralnoro.iquery.metadata.business.BusinessRule)
	 */
	public List removeBusinessRule( BusinessRule businessRuleToRemove ) throws MetadataException {
		return _dataSelection.removeBusinessRule( businessRuleToRemove );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#removeChild(com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	public void removeChild( BusinessModel child ) {
		_dataSelection.removeChild( child );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#removeDataSource(com.ralnoro.iquery.metadata.business.DataSourceInterface)
	 */
	public List removeDataSource( DataSource dataSource ) throws MetadataException {
		return _dataSelection.removeDataSource( dataSource );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface)
	 */
	public void replaceResource( BusinessModelResource oldResource, BusinessModelResource newResource ) throws MetadataException {
		// Sets invalidateOther to true by calling the boolean overload of this class, which
		// forwards to the wrapped selection.
		replaceResource( oldResource, newResource, true );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, com.ralnoro.iquery.metadata.business.BusinessModelResourceInterface, boolean)
	 */
	public void replaceResource( BusinessModelResource oldResource, BusinessModelResource newResource, boolean invalidateOther ) throws MetadataException {
		// Both replaceResource overloads that take no parent model end here.
		_dataSelection.replaceResource( oldResource, newResource, invalidateOther );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#setBusinessItems(java.util.List)
	 */
	public synchronized void setBusinessItems( List businessItemList ) throws MetadataException {
		// The synchronized modifier locks only the wrapper. The item list is replaced in the
		// wrapped model.
		_dataSelection.setBusinessItems( businessItemList );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#setDescription(java.lang.String)
	 */
	public void setDescription( String description ) {
		_dataSelection.setDescription( description );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#setLabel(java.lang.String)
	 */
	public void setLabel( String label ) throws MetadataException {
		_dataSelection.setLabel( label );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#setReadOnly()
	 */
	public void setReadOnly() {
		// Only the wrapped selection is marked read-only. This wrapper's own setters keep working
		// afterward.
		_dataSelection.setReadOnly();
	}

	/**
	 *	@see java.lang.Object#toString()
	 */
	public String toString() {
		// Log and debug text shows the wrapped selection's string, with none of this wrapper's
		// name, flags or schema.
		return _dataSelection.toString();
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataSourceTable(com.ralnoro.iquery.metadata.physical.AccessPathToRelationalDataInterface,
	 *		com.ralnoro.iquery.metadata.physical.Table)
	 */
	public DataSourceTable newDataSourceTable( AccessPathToRelationalData aptrd, Table underlyingTable ) throws MetadataException {
		// This is the access-path form of table creation, forwarded with both arguments unchanged.
		return _dataSelection.newDataSourceTable( aptrd, underlyingTable );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#newDataSourceCube(com.ralnoro.iquery.metadata.physical.AccessPathToOlapDataInterface,
	 *		com.ralnoro.iquery.metadata.physical.Cube)
	 */
	public DataSourceCube newDataSourceCube( AccessPathToOlapData aptod, Cube underlyingCube ) throws MetadataException {
		return _dataSelection.newDataSourceCube( aptod, underlyingCube );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.BusinessModelInterface#getObjectsBasedOn(com.ralnoro.iquery.metadata.physical.PhysicalResourceInterface,
	 *		Class)
	 */
	public List getObjectsBasedOn( PhysicalResource resourceMatch, Class filteringClass ) throws MetadataException {
		// The search by physical resource runs over the wrapped model's objects.
		return _dataSelection.getObjectsBasedOn( resourceMatch, filteringClass );
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#getLastPersistedModelVersion()
	 */
	public ModelVersion getLastPersistedModelVersion() {
		// TODO - this is apparently not needed for CREATE TABLE
		return null;
	}

	/**
	 *	@see com.ralnoro.iquery.metadata.business.DataSelectionInterface#computeModelVersion()
	 */
	public ModelVersion computeModelVersion() {
		// TODO - this is apparently not needed for CREATE TABLE
		throw new UnsupportedOperationException();
	}

	public List getEffectiveDataSources()
			throws MetadataException {
		// The data sources the created table would draw from are the wrapped selection's effective
		// sources.
		return _dataSelection.getEffectiveDataSources();
	}

	public List getEffectiveJoinPath()
			throws MetadataException {
		// The join path is taken from the wrapped selection, so joins for the created table are
		// defined there.
		return _dataSelection.getEffectiveJoinPath();
	}

	// Members of the DataSelection and BusinessModel interfaces that the wrapped selection answers.

	public void addBusinessGroup( BusinessGroup businessGroup ) throws MetadataException { _dataSelection.addBusinessGroup( businessGroup ); }
	/**
	 * Only the wrapped selection is disposed. This wrapper's fields and listener list are left
	 * unchanged.
	 */
	public void dispose() { _dataSelection.dispose(); }
	/**
	 * The includeHidden flag is passed through. The forwarding getAvailableStoredProcesses earlier
	 * in this class has no such flag.
	 */
	public List<StoredProcessInterface> getAvailableStoredProcesses( boolean includeHidden ) throws MetadataException { return _dataSelection.getAvailableStoredProcesses( includeHidden ); }
	public List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException { return _dataSelection.getBusinessItemsNotInMapFolders(); }
	public CascadeRuleSet getCascadeRuleSet() throws MetadataException { return _dataSelection.getCascadeRuleSet(); }
	public Locale getComputationalLocale() { return _dataSelection.getComputationalLocale(); }
	public List<BusinessGroup> getEffectiveGroups() { return _dataSelection.getEffectiveGroups(); }
	/**
	 * The type filter is applied by the wrapped selection to its effective groups.
	 */
	public List<BusinessGroup> getEffectiveGroupsByType( BusinessGroup.Type type ) { return _dataSelection.getEffectiveGroupsByType( type ); }
	public List<BusinessGroup> getEffectiveGroupsContaining( BusinessModelObject bi ) { return _dataSelection.getEffectiveGroupsContaining( bi ); }
	public List<BusinessGroup> getEffectiveGroupsContaining( BusinessModelObject bi, BusinessGroup.Type type ) { return _dataSelection.getEffectiveGroupsContaining( bi, type ); }
	public List<BusinessGroup> getGroups() { return _dataSelection.getGroups(); }
	public List<BusinessGroup> getGroupsContaining( BusinessModelObject bmObject, BusinessGroup.Type type ) { return _dataSelection.getGroupsContaining( bmObject, type ); }
	public MapFolder getMapFolderContaining( BusinessItem item ) throws MetadataException { return _dataSelection.getMapFolderContaining( item ); }
	/**
	 * Prompt values are the wrapped selection's, because the wrapper keeps none of its own.
	 */
	public PromptValuesInterface getPromptValues() { return _dataSelection.getPromptValues(); }
	public List<BusinessQuery> getQueries() throws MetadataException { return _dataSelection.getQueries(); }
	public MapFolder getRootMapFolder() throws MetadataException { return _dataSelection.getRootMapFolder(); }
	public BusinessQueryTotalLocationType getTotalLocation() { return _dataSelection.getTotalLocation(); }
	public BusinessQueryTotalModeType getTotalMode() { return _dataSelection.getTotalMode(); }
	/**
	 * The totaling type for each role is stored in the wrapped selection, and setTotalingType
	 * below writes to it.
	 */
	public TotalingType getTotalingType( Role businessTotalRole ) { return _dataSelection.getTotalingType( businessTotalRole ); }
	public boolean isAxisValuesCoalesced() { return _dataSelection.isAxisValuesCoalesced(); }
	public AssociationMatrix newAssociationMatrix() throws MetadataException { return _dataSelection.newAssociationMatrix(); }
	public AssociationRule newAssociationRule() throws MetadataException { return _dataSelection.newAssociationRule(); }
	public BusinessGroup newBusinessGroup( BusinessGroup.Type type ) throws MetadataException { return _dataSelection.newBusinessGroup( type ); }
	public DataItem newDataItem( PhysicalResource physicalObject ) throws MetadataException { return _dataSelection.newDataItem( physicalObject ); }
	/**
	 * The options object is passed unchanged, so the wrapped model reads whatever settings it
	 * contains.
	 */
	public RootDataItem newDataItem( PhysicalResource physicalResource, Properties options ) throws MetadataException { return _dataSelection.newDataItem( physicalResource, options ); }
	public List<DataItem> newDataItems( DataSource dataSource ) throws MetadataException { return _dataSelection.newDataItems( dataSource ); }
	public List<DataItem> newDataItems( DataSource dataSource, Properties options ) throws MetadataException { return _dataSelection.newDataItems( dataSource, options ); }
	public DataSourceCube newDataSourceCube() { return _dataSelection.newDataSourceCube(); }
	public DataSourceCube newDataSourceCube( String reposName, String serverName, String schemaName, String cubeName ) throws MetadataException { return _dataSelection.newDataSourceCube( reposName, serverName, schemaName, cubeName ); }
	public DataSourceTable newDataSourceTable( String reposName, String serverName, String accessingSchemaName, String tableName ) throws MetadataException { return _dataSelection.newDataSourceTable( reposName, serverName, accessingSchemaName, tableName ); }
	/**
	 * The varargs array is passed on as one array, so the wrapped method sees the same elements in
	 * the same order. A call with no properties passes an empty array.
	 */
	public ExportRule newExportRule( ExportType usage, ExportProperties... properties ) throws MetadataException { return _dataSelection.newExportRule( usage, properties ); }
	public FilterCascadeRule newFilterCascadeRule() throws MetadataException { return _dataSelection.newFilterCascadeRule(); }
	public LasrRule newLasrRule() throws MetadataException { return _dataSelection.newLasrRule(); }
	public LasrRule newLasrRule( LasrType usage ) throws MetadataException { return _dataSelection.newLasrRule( usage ); }
	public RequiredDataSources newRequiredDataSources() throws MetadataException { return _dataSelection.newRequiredDataSources(); }
	public void removeBusinessGroup( BusinessGroup businessGroup ) throws MetadataException { _dataSelection.removeBusinessGroup( businessGroup ); }
	/**
	 * The coalescing flag is stored in the wrapped selection and read back by
	 * isAxisValuesCoalesced.
	 */
	public void setAxisValuesCoalesced( boolean coalescedIndicator ) { _dataSelection.setAxisValuesCoalesced( coalescedIndicator ); }
	public void setComputationalLocale( Locale newLocale ) { _dataSelection.setComputationalLocale( newLocale ); }
	public void setGroups( List<BusinessGroup> groupsList ) throws MetadataException { _dataSelection.setGroups( groupsList ); }
	/**
	 * The queries list is handed to the wrapped model as given.
	 */
	public void setQueries( List<? extends BusinessQuery> queries ) throws MetadataException { _dataSelection.setQueries( queries ); }
	/**
	 * Selected items are replaced in the wrapped selection. Any event it fires is re-announced
	 * through propertyChange.
	 */
	public void setSelectedItems( List<? extends SelectedItem> newSelectedItems ) throws MetadataException { _dataSelection.setSelectedItems( newSelectedItems ); }
	public void setTotalLocation( BusinessQueryTotalLocationType totalLocation ) throws IllegalArgumentException { _dataSelection.setTotalLocation( totalLocation ); }
	public void setTotalMode( BusinessQueryTotalModeType totalMode ) throws IllegalArgumentException { _dataSelection.setTotalMode( totalMode ); }
	public void setTotalingType( TotalingType totalingType, Role businessTotalRole ) throws MetadataException { _dataSelection.setTotalingType( totalingType, businessTotalRole ); }
	/**
	 * Unlike both write methods, toXML logs nothing before returning the wrapped selection's XML,
	 * with indentation set by spacesPerIndentation.
	 */
	public String toXML( int spacesPerIndentation ) throws MetadataException { return _dataSelection.toXML( spacesPerIndentation ); }
	public List getObjectsBasedOn( BusinessQuery query, Class filteringClass ) throws MetadataException { return _dataSelection.getObjectsBasedOn( query, filteringClass ); }
	public DataSourceCube newDataSourceCube( String serverName, String schemaName, String cubeName ) throws MetadataException { return _dataSelection.newDataSourceCube( serverName, schemaName, cubeName ); }
	public DataSourceTable newDataSourceTable( String serverName, String accessingSchemaName, String tableName ) throws MetadataException { return _dataSelection.newDataSourceTable( serverName, accessingSchemaName, tableName ); }
	/**
	 * This access-path overload is separate from the AccessPathToRelationalData form above. Both
	 * forward unchanged.
	 */
	public DataSourceTable newDataSourceTable( AccessPath accessPath, Table underlyingTable ) throws MetadataException { return _dataSelection.newDataSourceTable( accessPath, underlyingTable ); }
}
