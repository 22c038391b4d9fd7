/*
 * Removes data filters from the database together with the rows, child tables and links that
 * depend on them. A call by ID reads the filter and passes it to the object overload, which picks
 * an SQL delete key by filter type. Before the row delete, it clears the link of any filter based
 * on this one and fires update events for those filters. After the row delete, it drops the type's
 * child tables. A composite filter that has a subset component is sent to
 * deleteDataFilterComponents, which deletes its components depth-first and then calls back for the
 * composite itself. Every statement runs on the connection held by the DomainObjectHandler base,
 * and each deleted filter that is in the filter workspace is added to the caller's collection.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The SQL implementation for destroying data filters.
 *
 */
public class DataFilterDestructor
    extends DomainObjectHandler
 {

  /**
   * All statements issued by this handler run on the given connection through the given SQL
   * helper, so deletions share whatever transaction that connection is in.
   */
  public DataFilterDestructor(SQLUtil sqlUtil, Connection dbx) {
     super(sqlUtil, dbx);
  }

  /**
   * Deletes the data filter.
   *
   * @param fid identifier of the data filter.
   *
   */
  public void deleteDataFilter(ID fid
                              ,Collection<SmartObjectInfo> deletedFilterSmartObjectInfo) throws WarrantyException {

    // A null ID is a caller error, but an ID whose filter cannot be read (reader returns null) is
    // silently ignored and nothing is deleted.
    if (fid == null) {
      throw new IllegalArgumentException("null data filter ID");
    }
    DataFilter f = getDataFilterReader().readDataFilter(fid);
    if (f != null) {
      deleteDataFilter(f, deletedFilterSmartObjectInfo);
    }
  }

  /**
   * Deletes the data filter.
   *
   * @param f data filter.
   *
   */
  public void deleteDataFilter(DataFilter f, Collection<SmartObjectInfo> deletedFilterSmartObjectInfo) throws WarrantyException {
    
    // Composites that still hold a subset component are handed to deleteDataFilterComponents; that
    // method clears the subset ID before calling back here, so the second pass skips this branch
    // and deletes the row normally.
    if(DataFilterType.isCompositeDataSelectionType(f.getType()) && ((CompositeDataSelection)f).getSubsetDataSelectionComponentId() != null) {
      deleteDataFilterComponents(f.getId(), deletedFilterSmartObjectInfo);
      return;
    }
    
    // Each branch sets a statement key that SQLUtil resolves to SQL; any type outside these five
    // is rejected before anything runs.
    String sqlKey = null;
    ID pbocId = null;
    if ( f.getType().equals( DataFilterType.PRODUCT ) ) {
      // Links from other filters are cleared before the row goes, so no filter is left based on a
      // deleted one and listeners are told of the change.
      clearBasedOnDataFilterLinkage(f.getId());
      sqlKey = "userdl.delete.PSC";
      List<ID> idList = new ArrayList<>(1);
      idList.add(f.getId());
      // The build option component ID is fetched here and used only after the product filter row
      // is deleted; when several IDs come back, only the first is kept.
      idList = getDataFilterReader().getProductBuildOptionIdentifiers(idList);    // if PBOC then this will contain PBOC id kept for later deletion
      if ( idList!=null && (!idList.isEmpty()) ) {
        pbocId = idList.get(0);
      }
    }
    else if ( f.getType().equals( DataFilterType.CLAIM ) ) {
      clearBasedOnDataFilterLinkage(f.getId());
      sqlKey = "userdl.delete.ESC";
    }
    else if ( f.getType().equals( DataFilterType.SIMPLE ) ) {
      clearBasedOnDataFilterLinkage(f.getId());
      sqlKey = "userdl.delete.SDS";
    }
    else if ( f.getType().equals( DataFilterType.COMPLEX ) ) {
      clearBasedOnDataFilterLinkage(f.getId());
      sqlKey = "userdl.delete.CDS";
    }
    else if ( f.getType().equals( DataFilterType.SUBSETTING ) ) {
      clearBasedOnDataFilterLinkage(f.getId());
      sqlKey = "userdl.delete.SUBSETTING";
    }
    else {
      throw new IllegalArgumentException("unknown data filter type: "+f.getType());
    }
    Statement stmt = null;
    try {
      // The delete key is paired with the ID-equals where clause bound to the filter ID; the
      // statement is closed in finally even when the SQLException is rewrapped as SQL_ERROR.
      stmt = getSQLUtil().executeStatement(getSqlConnection()
                                           ,sqlKey
                                           ,null
                                           ,"userdl.where.ID.eq"
                                           ,new Object[]{ f.getId() } );
    }
    catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem deleting data filter: "+f.getId(), e);
    }
    finally {
      getSQLUtil().closeStatement(stmt);
    }
    // Child cleanup runs only after the row delete succeeds; SIMPLE and COMPLEX filters have no
    // child tables here.
    if ( f.getType().equals( DataFilterType.PRODUCT ) ) {
      deleteDataSelectionChildTable(f.getId());       // drop PSC_attributes table
      if ( pbocId != null ) {
        deleteProductBuildOptionComponent(pbocId);    // delete the persisted PBOC
      }
    }
    else if ( f.getType().equals( DataFilterType.CLAIM ) ) {
      deleteDataSelectionChildTable(f.getId());       // drop ESC_attributes table
    }
    else if ( f.getType().equals( DataFilterType.SUBSETTING ) ) {
      deleteSubettingDataFilterChildTables(f.getId());// drop Subsetting_DrillInfo and Subsetting_DataTypeOptions tables
    }
    
    // The collection is optional; in a composite cascade each component that reaches this line
    // adds its own entry.
    if(deletedFilterSmartObjectInfo != null && f.isInFilterWorkspace()) {
      deletedFilterSmartObjectInfo.add(SmartObjectInfo.dataFilter2SmartObjectInfo(f));
    }
  }
  
  /**
   * Deletes the data filter component.
   * If the composite data filter id is passed in, this method will delete the components first and then the composite filter itself.
   *
   * @param filterId identifier of the data filter.
   *
   */
  public void deleteDataFilterComponents(ID filterId, Collection<SmartObjectInfo> deletedFilterSmartObjectInfo) throws WarrantyException {
    
    // The type is taken from the ID itself, so only composites are read from storage in this
    // method.
    DataFilterType dataFilterType = IDHelper.getDataFilterTypeFromFilterId(filterId);
    
    // Anything that is neither a data selection type nor SUBSETTING is treated as composite. For a
    // composite with components A and B and subset component S, the order is A, B, S, then the
    // composite.
    if(!DataFilterType.isDataSelectionType(dataFilterType) && !DataFilterType.SUBSETTING.equals(dataFilterType)) {
      //composite 
      DataFilter f = getDataFilterReader().readDataFilter(filterId);
      //delete all its common components
      List<ID> componentIds = ((CompositeDataSelection)f).getDataFilterIds();
      // Each component goes back through this method, so nested composites are deleted
      // depth-first.
      for(int i = 0, len = componentIds.size(); i < len; i++) {
        ID compId = componentIds.get(i);
        deleteDataFilterComponents(compId, deletedFilterSmartObjectInfo);
      }
      
      //then delete its suf component
      ID sufCompId = ((CompositeDataSelection)f).getSubsetDataSelectionComponentId();
      if(sufCompId != null) {
        // The subset component is deleted and its ID is then cleared on the in-memory filter, so
        // the deleteDataFilter call below does not route straight back here.
        deleteDataFilterComponents(sufCompId, deletedFilterSmartObjectInfo);
        ((CompositeDataSelection)f).setSubsetDataSelectionComponentId(null);
      }
      
      //then delete the composite filter itself
      deleteDataFilter(f, deletedFilterSmartObjectInfo);
    }
    else {
      //simple/claim/product/subsetting data selection, it will be deleted for real
      deleteDataFilter(filterId, deletedFilterSmartObjectInfo);
    }
   
  }
  /**
   * Deletes the child table for the persisted product build options component and removes from Product_BuildOptionComponent table.
   *
   * @param pbocId identifier of the persisted product build options component.
   *
   */
  public void deleteProductBuildOptionComponent(ID pbocId) throws WarrantyException {

    // The ID must be non-null and recognised by IDHelper as a build option component ID, or
    // IllegalArgumentException is thrown before any SQL runs.
    if ( pbocId == null || !IDHelper.isPBOCId(pbocId) ) {
      throw new IllegalArgumentException("Null or invalid product build option component identifier: "+pbocId);
    }
    Statement stmt = null;
    try {
      // delete record from the Product_BuildOptionComponent table
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.delete.PBOC", new Object[]{pbocId}, null, null);
      // The first statement is closed and nulled so that finally closes only the statement that is
      // still open.
      getSQLUtil().closeStatement(stmt);
      stmt = null;

      // drop the child table
      String sql = getSQLUtil().getChildTableSQL(pbocId, "userdl.drop.PBO_ChildTable");
      // The drop statement is built by getChildTableSQL from the component ID and run on a plain
      // Statement.
      stmt = getSqlConnection().createStatement();
      stmt.executeUpdate(sql);
    }
    catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem deleting product build options component: "+pbocId, e);
    }
    finally {
      getSQLUtil().closeStatement(stmt);
    }
  }

  /**
   * Both subsetting child tables are dropped on one statement, the drill info table first; a
   * failure on the first skips the second.
   */
  private void deleteSubettingDataFilterChildTables(ID sufId) throws WarrantyException {

    Statement stmt = null;
    try{
      stmt = getSqlConnection().createStatement();
      getSQLUtil().executeSql(stmt,"userdl.drop.Subsetting_DrillInfo", new Object[]{sufId}, false);
      getSQLUtil().executeSql(stmt,"userdl.drop.Subsetting_DataTypeOptions", new Object[]{sufId}, false);
    }catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem deleting subsetting data filter child tables: "+sufId, e);
    }
    finally {
      getSQLUtil().closeStatement(stmt);
    }
    
  }
  
  
  /**
   * The child table name comes from createDSChildTableName for the filter ID and is substituted
   * into the drop template; the finished SQL goes to executeStatement with no values or where
   * clause.
   */
  private void deleteDataSelectionChildTable(ID fid) throws WarrantyException {
    Statement stmt = null;
    try {
      String sql = getSQLUtil().getChildTableSQL(getSQLUtil().createDSChildTableName(fid), "userdl.drop.PorESC_attributes"); 
      stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
    }
    catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem deleting data selection child table: "+fid, e);
    }
    finally {
      getSQLUtil().closeStatement(stmt);
    }
  }

  /**
   * Wraps the single ID in a list and takes the filter type from the ID for the collection form.
   */
  private void clearBasedOnDataFilterLinkage(ID fid) throws WarrantyException {
    List<ID> fids = new ArrayList<>(1);
    fids.add(fid);
    clearBasedOnDataFilterLinkage(IDHelper.getDataFilterTypeFromFilterId(fid), fids);
  }

  /**
   * The type picks the select and update keys; any other type leaves selectSql null and the method
   * does nothing.
   */
  private void clearBasedOnDataFilterLinkage(DataFilterType basedOnDSFType, Collection<ID> basedOnDSIds) throws WarrantyException {

    String selectSql = null;
    String updateSql = null;
    if ( DataFilterType.PRODUCT.equals(basedOnDSFType) ) {
      selectSql = "userdl.select.PSC.ID";
      updateSql = "userdl.update.PSC_Linkage";
    }
    else if ( DataFilterType.CLAIM.equals(basedOnDSFType) ) {
      selectSql = "userdl.select.ESC.ID";
      updateSql = "userdl.update.ESC_Linkage";
    }
    else if ( DataFilterType.SIMPLE.equals(basedOnDSFType) ) {
      selectSql = "userdl.select.SDS.ID";
      updateSql = "userdl.update.SDS_Linkage";
    }
    else if ( DataFilterType.COMPLEX.equals(basedOnDSFType) ) {
      selectSql = "userdl.select.CDS.ID";
      updateSql = "userdl.update.CDS_Linkage";
    }
    else if ( DataFilterType.SUBSETTING.equals(basedOnDSFType) ) {
        selectSql = "userdl.select.SUBSETTING.ID";
        updateSql = "userdl.update.SUBSETTING_Linkage";
      }
    if ( selectSql != null ) {
      Statement stmt = null;
      try {
        // first find the identifiers of all the filters that have linkage to the ones being deleted
        stmt = getSQLUtil().executeStatement(getSqlConnection()
                                             ,selectSql
                                             ,null
                                             ,"userdl.where.WSLINK.in"
                                             ,new Object[]{basedOnDSIds});
        // Collects the IDs of filters whose link points at any of the given IDs; rows with a null
        // ID are skipped.
        ResultSet rs = stmt.getResultSet();
        List<ID> idsToDelete = new ArrayList<>();
        while (rs.next()){
          ID id = getSQLUtil().getIdColumnValue(rs, 1);
          if ( id != null ) {
            idsToDelete.add(id);
          }
        }
        // now clear the linkage of those filters
        if ( (updateSql != null) && (!idsToDelete.isEmpty()) ) {
          // The select statement is closed before its variable is reused, so the finally block
          // closes only the update statement.
          getSQLUtil().closeStatement(stmt);
          stmt = null;
          // One update sets the link column to null for every found ID, using the ID-in where
          // clause.
          stmt = getSQLUtil().executeStatement(getSqlConnection()
                                               ,updateSql
                                               ,new Object[]{null}
                                               ,"userdl.where.ID.in"
                                               ,new Object[]{idsToDelete});
          Iterator<ID> itr = idsToDelete.iterator();
          while( itr.hasNext() ) {
              ID id = itr.next();
              // Each unlinked filter's descriptor is read again after the update, so the fired
              // events carry the cleared link.
              DataFilterDescriptor f = getDataFilterDescriptorReader().readDataFilterDescriptor(id);
              getDataFilterWriter().fireUpdateEvents(f);
          }
        }
      }
      catch (SQLException e) {
        // Any SQL failure in the select, update or event step is reported with the whole list of
        // IDs being unlinked.
        throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem breaking linkage to : "+basedOnDSIds, e);
      }
      finally {
        getSQLUtil().closeStatement(stmt);
      }
    }
  }

}
