package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A data selection layered on a parent DataSelection. The empty data format, the sort order, the
 * solve order and each query property are inherited from the parent until set at this level. Each
 * reset returns it to inheritance. Result items are limited to items the parent makes available.
 */
public class LookThroughDataSelectionImpl
  extends DataSelectionImpl
  implements LookThroughDataSelection
{

  /** This class's persisted resources are written to this element.  */
  public static final String ELEMENT_LOOK_THROUGH_DATA_SELECTION = "LookThroughDataSelection";

  /**
   * These names appear in persisted documents, so renaming any of them stops earlier documents
   * from reading their flags.
   */
  private static final String ATTR_EMPTY_DATA_FORMAT_MODIFIED = "emptyDataFormatModified";

  private static final String ATTR_SORT_ORDER_PRECEDENCE_MODIFIED = "sortOrderPrecedenceModified";

  private static final String ATTR_SOLVE_ORDER_PRECEDENCE_MODIFIED = "solveOrderPrecedenceModified";

  private static final String ELEMENT_LOOK_THROUGH_BUSINESS_QUERY = "LookThroughBusinessQuery";

  private boolean emptyDataFormatModified;

  private boolean sortOrderPrecedenceModified;

  private boolean solveOrderPrecedenceModified;

  private AggregateEntity aggregateEntity; // lazy-instantiated

  /*
   * Constructor for BusinessBase to execute when another
   * BusinessBase object is set as its parent.
   */ public LookThroughDataSelectionImpl( DataSelectionImpl parent )
  {
    super( parent );
  }

  /*
   * Constructor for BusinessBase to execute when another
   * BusinessBase object is NOT set as its parent
   */
  public LookThroughDataSelectionImpl( SessionContextInterface sc,
                                       IntelligentQueryMetadataServiceInterface iqms )
  {
    super( sc, iqms );
  }

  
  protected void init( )
  {
    super.init( );
	// The map is replaced after super.init so that this level starts with no query-property
	// overrides and inherits them all.
	queryProperties = new HashMap( );
    emptyDataFormatModified = false;
    sortOrderPrecedenceModified = false;
    solveOrderPrecedenceModified = false;
  }

  private DataSelection getParent( )
  {
    return getParentDataSelection( );
  }

  /**
   * Registers interest in parent so it may call back if it needs
   * to be reinitialized.
   */
  public void initialize( DataSelectionImpl sel )
  {
    // The current parent is unhooked before re-initialization. Afterwards this object listens only
    // to sel, never to an earlier parent as well.
    DataSelection parent = getParent( );
    if ( parent != null )
      parent.removeListener( this );
    super.init( sel );
    fireChangeEvent( "Object initialized" );
    sel.addListener( this );
  }

  public List getEffectiveFilters( )
  {
    // The parent's effective filters come first. Filters set at this level are appended, and any
    // already present are skipped.
    List filters = ListFactory.newList( getParent( ).getEffectiveFilters( ) );
    Utils.addButNoDuplicates( filters, super.getFilters( ) );
    return filters;
  }

  public void resetFilters( ) throws MetadataException
  {
    // Only this level's filters are cleared. The parent's filters still apply through
    // getEffectiveFilters.
    super.setFilters( new ArrayList( ) );
  }

  /**
   * Filters count as modified exactly when this level has at least one of its own.
   */
  public boolean areFiltersModified( )
  {
    return super.getFilters( ).size( ) > 0;
  }

  //EMPTY DATA FORMAT
  public String getEmptyDataFormat( )
  {
    // The local value is used only while the modified flag is set; otherwise the parent's value is
    // returned. A parent must be present.
    String format = null;
    
    if ( emptyDataFormatModified )
      format = super.getEmptyDataFormat( );
    else
      format = getParent( ).getEmptyDataFormat( );
    
    return(format);
  }

  public void setEmptyDataFormat( String format ) throws MetadataException
  {
    boolean oldEmptyDataFormatModified;
    // The flag is raised before the superclass call, so code reached from super.setEmptyDataFormat
    // already sees this level as overriding. If that call throws, the old flag is restored and a
    // rejected value does not stop inheritance.
    oldEmptyDataFormatModified = emptyDataFormatModified;
    emptyDataFormatModified = true;
    try
    {
      super.setEmptyDataFormat( format );
    }
    catch ( MetadataException me )
    {
      emptyDataFormatModified = oldEmptyDataFormatModified;
      throw me;
    }    
  }

  public void resetEmptyDataFormat( ) throws MetadataException
  {
    // Only the flag is cleared. The locally stored format is ignored from then on, and write()
    // drops it.
    emptyDataFormatModified = false;
    fireChangeEvent( "The empty data format has changed" );
  }

  public boolean isEmptyDataFormatModified( )
  {
    return (emptyDataFormatModified);
  }

  //QUERY PROPERTY

  public boolean getQueryProperty( BusinessQueryProperty
                                   businessQueryProperty )
  {
    if ( businessQueryProperty == null )
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullQuery.txt" ) );
    // An absent key means the value is inherited from the parent. A stored Boolean, even false, is
    // a local override.
    Boolean value = (Boolean) queryProperties.get( businessQueryProperty );

    boolean b = ( value != null ? value.booleanValue( ) : getParent( )
                  .getQueryProperty( businessQueryProperty ) );

    return b;
  }

  public void resetQueryProperty( BusinessQueryProperty businessQueryProperty )
      throws MetadataException
  {
    if ( businessQueryProperty == null )
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullProperty.txt" ) );
    queryProperties.remove( businessQueryProperty  );
    fireChangeEvent( "A query property has changed" );    
  }

  public boolean isQueryPropertyModified( BusinessQueryProperty
                                          businessQueryProperty )
  {
    if ( businessQueryProperty == null )
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullProperty.txt" ) );
    // This uses the same rule: a property counts as modified exactly when a value is stored for it
    // at this level.
    return queryProperties.get( businessQueryProperty ) != null;    
  }

  /**
   * Invalid to use dataItem as a result item to this Query if the dataItem
   * was not created at this class's level and it was not used by the
   * parent Query.
   */
  public void addResultItem( DataItem item, Role role )
      throws MetadataException
  {
    // A null item is an argument error, while an item that fails validation is a
    // MetadataException. Neither case reaches the superclass.
    if ( item == null )
    {
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullDataItem.txt" ) );
    }

    if ( !isValidToUseAsResultItem( item ) )
    {
      throw new MetadataException( IQMetadataResourceBundle
                                   .getStringResource( "LookThroughDataSelectionBadAddResultItem.txt" ) );
    }

    super.addResultItem( item, role );
  }

  private List getRecursiveDataItemsUsedByParentResultItems( )
  {
    List items = IQObjectConvenience.newList( );
    for ( Iterator it = getParent( ).getResultItems( ).iterator( ); it
        .hasNext( ); )
    {
      DataItem item = (DataItem) it.next( );

      IQObjectConvenience.addButNoDuplicates( items,
                                              item
                                                  .getResources( dataItemClass == null ? dataItemClass = loadClass( "com.ralnoro.iquery.metadata.business.DataItem" )
                                                      : dataItemClass, 65535 ) );
    }
    return items;
  }

  static Class dataItemClass;

  /**
   * Returns true if the dataItem can be used as a resultItem in
   * this query. It test whether this is created by this
   * LookThroughDataSelection (b/c then it is valid to use)
   * If not, it check to see if
   * the dataItem is used as a resultItem by this LookThroughDataSelection's
   * parent. 
   * If not, it recursively searches the
   * resources of the resultItems at the parent LookThroughDataSelection
   * to see if one of them is used by the parent.
   * This is a heavy weight operation.
   **/
  private boolean isValidToUseAsResultItem( DataItem dataItem )
  {
    boolean isValid = false;
    if ( dataItem != null )
    {
      DataSelection parent = getParent( );
      List parentListResultItems = parent.getResultItems( );

      // An item owned by another business model is accepted only if the parent selects it
      // directly, or if it is among the data items reachable from the parent's result items.
      if ( dataItem.getBusinessModel( ) != this )
      {
        //This is not created at this level

        if ( parentListResultItems.contains( dataItem ) )
        {
          //Valid. item used by parent
          isValid = true;
        }
        else
        {
          List recursiveResultItems = getRecursiveDataItemsUsedByParentResultItems( );
          if ( recursiveResultItems.contains( dataItem ) )
          {
            //Valid. item used recursively by parent
            isValid = true;
          }
        }
      }
      else
      {
        //The item is created at this level
        //Valid as long as everyone it is made from is used by the parent
        List dependentItems = dataItem
            .getResources( dataItemClass == null ? dataItemClass = loadClass( "com.ralnoro.iquery.metadata.business.DataItem" )
                : dataItemClass, 0 );

        List myListResultItems = this.getResultItems( );
        boolean valid = true;

        // The loop stops at the first dependent item that is not found. Because valid starts true,
        // an item with no dependent data items is always accepted.
        for ( Iterator it = dependentItems.iterator( ); it.hasNext( )
            && valid; )
        {
          DataItem currDataItem = (DataItem) it.next( );

          if ( myListResultItems.contains( currDataItem ) )
          {
            valid = true;
          }
          else if ( parentListResultItems.contains( currDataItem ) )
          {
            // this was selected at parent level
            valid = true;
          }
          else
          {
            List recursiveResultItems = getRecursiveDataItemsUsedByParentResultItems( );

            if ( recursiveResultItems.contains( currDataItem ) )
            {
              //Valid. item used recursively by parent

              valid = true;

            }
            else
            {
              //Not valid value used at LTDS level not used by parent
              valid = false;
            }
          }
        }
        if ( valid )
        {
          // all dependent items are valid to use as result items
          isValid = true;
        }
      }
    }

    // Every rejection is logged, including a null item, which is logged as "null".
    if ( !isValid )
    {
      Logger
          .error(
                  IQMetadataResourceBundle
                      .getMessageString(
                                         "LookThroughDataSelectionBadDataItem.fmt.txt",
                                         new String[]
                                         { String.valueOf( dataItem ) } ),
                  this );
    }

    return isValid;
  }

  /**
   * Returns true if all the dataitems can be used as result items in
   * this query.
   */
  private boolean isValidToUseAsResultItems( List dataItemList )
  {
    boolean isValidList = true;

    // This stops at the first invalid item, so only that item is logged. An empty list counts as
    // valid.
    for ( Iterator it = dataItemList.iterator( ); it.hasNext( )
        && isValidList; )
    {
      isValidList = isValidToUseAsResultItem( (DataItem) it.next( ) );
    }

    return isValidList;
  }

  /**
   * Invalid to use dataItem as a result item to this Query if the dataItem
   * was not created at this class's level and it was not used by the
   * parent Query.
   */
  public void addResultItems( List dataItemList, Role role )
      throws MetadataException
  {
    if ( dataItemList == null )
    {
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullList.txt" ) );
    }

    // The whole list is checked before anything is added. A single bad item rejects the call and
    // leaves the result items unchanged.
    if ( !isValidToUseAsResultItems( dataItemList ) )
    {
      throw new MetadataException( IQMetadataResourceBundle
                                   .getStringResource( "LookThroughDataSelectionBadAddResultItem.txt" ) );
    }
    super.addResultItems( dataItemList, role );
  }

  /**
   * Invalid to use dataItem as a result item to this Query if the dataItem
   * was not created at this class's level and it was not used by the
   * parent Query.
   */
  public void setResultItems( List dataItemList ) throws MetadataException
  {
    if ( dataItemList == null )
    {
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullList.txt" ) );
    }

    if ( !isValidToUseAsResultItems( dataItemList ) )
    {
      throw new MetadataException( IQMetadataResourceBundle
                                   .getStringResource( "LookThroughDataSelectionBadAddResultItem.txt" ) );
    }
    super.setResultItems( dataItemList );
  }

  /**
   * Invalid to use dataItem as a result item to this Query if the dataItem
   * was not created at this class's level and it was not used by the
   * parent Query.
   */
  public void insertResultItemsAt( DataItem item, Role role, int index )
      throws MetadataException
  {
    if ( item == null )
    {
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullDataItem.txt" ) );
    }
    if ( !isValidToUseAsResultItem( item ) )
    {
      throw new MetadataException( IQMetadataResourceBundle
                                   .getStringResource( "LookThroughDataSelectionBadAddResultItem.txt" ) );
    }
    super.insertResultItemsAt( item, role, index );
  }

  /**
   * Invalid to use dataItem as a result item to this Query if the dataItem
   * was not created at this class's level and it was not used by the
   * parent Query.
   */
  public void insertSelectedItemAt( SelectedItem dataItemResource, int index )
      throws MetadataException
  {
    if ( dataItemResource == null )
    {
      throw new IllegalArgumentException( IQMetadataResourceBundle
                                          .getStringResource( "LookThroughDataSelectionNullDataItem.txt" ) );
    }

    // The check applies to the data item wrapped by the SelectedItem, not to the wrapper itself.
    if ( !isValidToUseAsResultItem( dataItemResource.getItem( ) ) )
    {
      throw new MetadataException( IQMetadataResourceBundle
                                   .getStringResource( "LookThroughDataSelectionBadAddResultItem.txt" ) );
    }
    super.insertSelectedItemAt( dataItemResource, index );
  }

  /**
   * Returns the join result of this and its parent's data selection.
   */
  public EntityInterface getEntity( )
  {
    if ( aggregateEntity == null )
    {
      aggregateEntity = new AggregateEntity( );
    }

    // The same AggregateEntity is reused across calls, so every entity it already holds is removed
    // first. Without this, each call would add another copy of this level's and the parent's
    // entities.
    Object[] entities = aggregateEntity.getEntities( ).keySet( )
        .toArray( );

    for ( int i = 0; i < entities.length; i++ )
    {
      aggregateEntity.removeEntity( (EntityInterface) entities[i] );
    }

    aggregateEntity.addEntity( super.getEntity( ), this.getID( ) );
    // The parent's entity is joined, keyed by the parent's ID, only when a parent exists.
    // Otherwise the aggregate holds this level's entity alone.
    if ( getParent( ) != null )
      aggregateEntity.addEntity( getParent( ).getEntity( ),
                                 getParent( ).getID( ) );
    return aggregateEntity.getEntityInterface( );
  }

  /**
   * Returns only this level's data selection logic.
   */
  public EntityInterface getNonInheritedEntity( )
  {
    // Unlike getEntity, this excludes the parent's entity.
    return super.getInternalEntity( );
  }

  public List getEffectiveSortOrderPrecedence( )
  {
    return getEffectiveSortOrderPrecedence( getLookThroughSortOrderPrecedence( ) );
  }

  /**
   * This walks up a chain of look-through parents until it reaches a level whose sort order is
   * modified, or a parent that is not look-through. The walk uses this private method rather than
   * the public getter, so each ancestor's own modified flag decides.
   */
  private List getLookThroughSortOrderPrecedence( )
  {
    List sortOrderPrecedence = null;    
    if ( sortOrderPrecedenceModified )
      sortOrderPrecedence = super.getSortOrderPrecedence( );
    else
    {
        DataSelection holder = getParent( );
        if ( holder instanceof LookThroughDataSelectionImpl )
          sortOrderPrecedence = ( (LookThroughDataSelectionImpl) holder )
            .getLookThroughSortOrderPrecedence( );
        else
          sortOrderPrecedence = getParent( ).getSortOrderPrecedence( );
    }
    return(sortOrderPrecedence);
  }

  public void setSortOrderPrecedence( List dataItemList )
      throws MetadataException
  {
    boolean oldSortOrderPrecedenceModified;
    oldSortOrderPrecedenceModified = sortOrderPrecedenceModified;
    // The same ordering and rollback apply as for the empty data format.
    sortOrderPrecedenceModified = true;
    try
    {
      super.setSortOrderPrecedence( dataItemList );
    }
    catch ( MetadataException me )
    {
      sortOrderPrecedenceModified = oldSortOrderPrecedenceModified;
      throw me;
    }
  }

  public void resetSortOrderPrecedence( ) throws MetadataException
  {
    sortOrderPrecedenceModified = false;
    fireChangeEvent( "The sort order list has changed" );
  }

  public boolean isSortOrderPrecedenceModified( )
  {
    return (sortOrderPrecedenceModified);
  }

  /**
   * When not modified, the parent's public getter is used. A look-through parent then applies its
   * own fallback in turn.
   */
  public List getSolveOrderPrecedence( )
  {
    List precedenceList;
    if ( solveOrderPrecedenceModified )
      precedenceList = super.getSolveOrderPrecedence( );
    else
      precedenceList = getParent( ).getSolveOrderPrecedence( );
    
    return(precedenceList);
  }

  public void setSolveOrderPrecedence( List dataItemList )
      throws MetadataException
  {
    boolean oldSolveOrderPrecedenceModified;
    oldSolveOrderPrecedenceModified = solveOrderPrecedenceModified;
    // The same ordering and rollback apply as for the empty data format.
    solveOrderPrecedenceModified = true;

    try
    {
      super.setSolveOrderPrecedence( dataItemList );
    }
    catch ( MetadataException me )
    {
      solveOrderPrecedenceModified = oldSolveOrderPrecedenceModified;
      throw me;
    }
  }

  public void resetSolveOrderPrecedence( ) throws MetadataException
  {
    solveOrderPrecedenceModified = false;
    fireChangeEvent( "The solve order has changed" );
  }

  public boolean isSolveOrderPrecedenceModified( )
  {
    return (solveOrderPrecedenceModified);
  }

  /**
   * @param evt
   *                  A PropertyChangeEvent object describing the event source
   *                  and the property that has changed.
   */
  public void propertyChange( PropertyChangeEvent evt )
  {
    Object source = evt.getSource( );

    // Events whose source is not a DataSelection, including a null source, get the inherited
    // handling unchanged.
    if ( source == null || !( source instanceof DataSelection ) )
    {
      super.propertyChange( evt );
      return;
    }
    String eventName = evt.getPropertyName( );

    // Only two kinds of event from a DataSelection source are passed on: this definition-change
    // name and the child-model events below. Any other property change from a parent or other
    // selection is dropped here and never reaches super.propertyChange.
    if ( eventName.equals( "The query's definition has changed and may cause different resultset results since prior to the definition change." ) )
      super.fireChangeEvent( eventName );
    else if ( eventName == "child business model added"
        || eventName == "child business model removed" )
    {
      // A child business model changed on the parent, so drop the cached entity.
      this.aggregateEntity = null;
      super.fireChangeEvent( eventName );
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // BEGIN PERSISTENCE METHODS
  // ///////////////////////////////////////////////////////////////////////////

  protected String getWriteElementName( )
  {
    return ( ELEMENT_LOOK_THROUGH_DATA_SELECTION );
  }

  /**
   * Each modified flag is written only when true. When it is false, the local value that
   * super.write produced is removed, so only the inherited value applies after reading.
   */
  public Element write( Element parentElement, BusinessModelResourceList resources ) throws MetadataException
  {
    errorWhenNotPersistable( );
    
    Element element = super.write( parentElement, resources );

    if ( emptyDataFormatModified )
      IQObjectConvenience.setBooleanAttr( element,
                                          ATTR_EMPTY_DATA_FORMAT_MODIFIED,
                                          emptyDataFormatModified );
    else
      // the inherited value is used, so the local one is not persisted
      IQObjectConvenience.removeAttr( element,
                                      "emptyDataFormat" );

    if ( sortOrderPrecedenceModified )
      IQObjectConvenience.setBooleanAttr( element,
                                          ATTR_SORT_ORDER_PRECEDENCE_MODIFIED,
                                          sortOrderPrecedenceModified );
    else
      IQObjectConvenience
          .removeSubelement( element,
                             "SortOrderPrecedence" );

    if ( solveOrderPrecedenceModified )
      IQObjectConvenience.setBooleanAttr( element,
                                          ATTR_SOLVE_ORDER_PRECEDENCE_MODIFIED,
                                          solveOrderPrecedenceModified );
    else
      IQObjectConvenience
          .removeSubelement( element,
                             "SolveOrderPrecedence" );

    return element;
  }

  protected Element getBusinessQueryElement( Element element )
  {
    Element queryElement = IQObjectConvenience.getFirstSubelementNamed(
                                                           element,
                                                           ELEMENT_LOOK_THROUGH_BUSINESS_QUERY );
    // When there is no LookThroughBusinessQuery subelement, the query data is read from the
    // element itself.
    return ( queryElement == null ? element : queryElement );
  }

  /**
   * A missing flag attribute reads as false, which matches write() emitting only true flags. The
   * value is then inherited.
   */
  protected void read( Element element ) throws MetadataException
  {
    super.read( element );

    emptyDataFormatModified = IQObjectConvenience
        .getBooleanAttr( element,
                         ATTR_EMPTY_DATA_FORMAT_MODIFIED,
                         false );
    sortOrderPrecedenceModified = IQObjectConvenience
        .getBooleanAttr( element,
                         ATTR_SORT_ORDER_PRECEDENCE_MODIFIED,
                         false );
    solveOrderPrecedenceModified = IQObjectConvenience
        .getBooleanAttr( element,
                         ATTR_SOLVE_ORDER_PRECEDENCE_MODIFIED,
                         false );
  }

  protected void getAndSetPropertyValue( Element element, BusinessQueryProperty property )
      throws MetadataException
  {
    // A property is recorded as an override only if its attribute is present. An absent attribute
    // leaves the property inherited from the parent.
    if ( IQObjectConvenience.getAttr( element, property.getPersistedForm( ) ) != null )
    {
      boolean b = IQObjectConvenience.getBooleanAttr( element, property.getPersistedForm( ), false );
      this.queryProperties.put( property, new Boolean( b ) );       
    }

  }

  // ///////////////////////////////////////////////////////////////////////////
  // END PERSISTENCE METHODS
  // ///////////////////////////////////////////////////////////////////////////

  // Loads a class by name, turning a missing class into a NoClassDefFoundError.
  static Class loadClass( String name )
  {
    try
    {
      return Class.forName( name );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage( ) );
    }
  }

}
