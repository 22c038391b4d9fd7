package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the distinct data source tables and SAS libraries that a query uses. Both lists only
 * grow, so reusing an instance keeps the entries from earlier calls.
 */
public class MetadataDataSource {
  protected List /* DataSourceTable */ uniqueDataSources = new ArrayList();
  protected List uniqueLibs = new ArrayList();
  protected SoftwareServer _serverToUse;

  /**
   * This method is responsible for determining which data sources are involved in the query and initializing data structures accordingly.
   * @param dsTmp which holds the selected metadata for the entire query
   * @throws MetadataException if unable to read meta data needed for query.
   * @throws GenerationException if unable to validate the data
   */
  public void initializeDataForModel(DataSelection dsTmp) throws MetadataException, GenerationException {
    // Owning tables of the result columns are added first, then the selection's effective data
    // sources. Duplicates are skipped by equals().
    List resultItems = dsTmp.getEffectiveResultItems();
    for (int i = 0; i < resultItems.size(); i++) {
      _initializeDataForModel((DataItem) resultItems.get(i));
    }
    List dataSources = dsTmp.getEffectiveDataSources();
    for (int i = 0; i < dataSources.size(); i++) {
      Object ds = dataSources.get(i);
      if (!uniqueDataSources.contains(ds)) {
        uniqueDataSources.add(ds);
      }
    }
    // This check runs only after both sources are merged, so an empty list here means neither one
    // supplied a table.
    if (uniqueDataSources.size() == 0) {
      throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NoData.txt"));
    }
    // Every table must pass the SAS-library check before the join path is generated.
    examineDataSources(uniqueDataSources);
    
    JoinGenerationInterface jgi = new JoinGeneration();
    jgi.setDataSelection(dsTmp);
    List joins = jgi.generateJoinPath();
    // The second pass adds libraries for tables that the join path brings in, but not those tables
    // themselves. If the join list is non-empty, _serverToUse is replaced by its first table's
    // server.
    examineDataSources(extractDataSourcesFromJoins(joins));
  }
  
  /**
   * Given a list of joins and data source tables, extract all data sources from them and return the resulting list.
   * @param joins list of joins and data source tables
   * @return list of data sources
   */
  protected static List extractDataSourcesFromJoins(final List /* Join */ joins) {
    // The result may hold duplicates, because every join adds both of its sides. Any entry that is
    // neither a table nor a Join raises a ClassCastException.
    final List list = new ArrayList();
    
    for (Iterator it = joins.iterator(); it.hasNext();) {
      final Object next = it.next();
      if (next instanceof DataSourceTable) {
        list.add(next);
        continue;
      }
      final Join join = (Join) next;
      list.add(join.getLeftDataSource());
      list.add(join.getRightDataSource());
    }
    
    return list;
  }
  
  private void examineDataSources(List /* DataSourceTable */ tabs) throws GenerationException {

    // An empty list leaves _serverToUse and uniqueLibs unchanged.
    if (tabs.size() == 0) {
      return;
    }
    
    Object tab = tabs.get(0);
    if (! (tab instanceof DataSourceTable )) {
      throw new IllegalArgumentException("Unknown class: " + tab.getClass());
    }
    
    // Only the first table decides the server. The other tables' servers are not compared with it.
    _serverToUse = ((DataSourceTable) tabs.get(0)).getServer();
    
    for (Iterator it = tabs.iterator(); it.hasNext(); ) {
      Object curr = it.next();
      DataSourceTable currDS = (DataSourceTable) curr;
      // Tables that are not relational queries must come from SAS libraries.
      if (!(currDS instanceof DataSourceRelationalQuery)) {
        RelationalSchema rs = currDS.getAccessPath().getRelationalSchema();
        if (! (rs instanceof SASLibrary)) {
          throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));
        }
        // A library shared by several tables is listed once.
        if (!uniqueLibs.contains(rs)) {
          uniqueLibs.add(rs);
        }
      }          
    }    
  }
  
  /**
   * Filled on first use by _initializeDataForModel and reused afterwards.
   */
  static Class qualifiedColumnClass;
  
  /**
   * This method is responsible for determining which data sources are involved in the query and initializing data structures accordingly.
   * @param dataItem which holds the selected metadata for the entire query
   * @throws MetadataException if unable to read meta data needed for query.
   * @throws GenerationException if unable to generate XML from the data
   */
  public void _initializeDataForModel(DataItem dataItem) throws MetadataException, GenerationException {
    List runtimeColumns =  dataItem.getResources(qualifiedColumnClass == null ? (qualifiedColumnClass = classForName("com.ralnoro.iquery.metadata.business.QualifiedColumn")) : qualifiedColumnClass, 65535);
    
    for (Iterator it = runtimeColumns.iterator(); it.hasNext();) {
      final Column column = (Column) it.next();
      
      final Table table = column.getOwningTable();
      // A column whose owner is not a DataSourceTable aborts the scan. Tables added before it stay
      // in uniqueDataSources.
      if (! (table instanceof DataSourceTable )) {
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource._initializeDataForModel.InvalidData.txt"));
      }
      DataSourceTable ds = (DataSourceTable) table;
      if (!uniqueDataSources.contains(ds)) {
        uniqueDataSources.add(ds);
      }
    }
  }
  
  public LogicalServer getLogicalServer() throws RemoteException, MdException, MetadataException {
    // _serverToUse stays null until examineDataSources has seen a non-empty list, so this throws a
    // NullPointerException before that.
    return _serverToUse.getLogicalServer();
  }
  
  public List getLibraryList() {
    // Returns the live list, not a copy.
    return uniqueLibs;
  }
  
  public List getLibraryAllocationStatements() throws MetadataException {
    List allocLines = new ArrayList();
    
    for (Iterator it = uniqueLibs.iterator(); it.hasNext();) {
      SASLibrary library = (SASLibrary) it.next();
      // Preassigned libraries need no libname statement, so they are left out.
      if (!library.isPreassigned()) {
        allocLines.add(library.getLibnameStatement());
      }
    }
    return allocLines;
  }
  
  public List getUniqueDataSources() {
    return uniqueDataSources;
  }
  

  /**
   * Return the Class object for the specified name, wrapping a found ClassNotFoundException
   * in a NoClassDefFoundError.
   * @param name The name of the class to lookup.
   * @return Class object for the named class.
   */
  static Class classForName(String name) {
    Class clazz;
    try {
      clazz = Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error so the lazy lookup expression needs no try
      // block.
      throw new NoClassDefFoundError(e.getMessage());
    }
    return clazz;
  }


  
}
