/*
 * Queries and updates metadata about saved filter subsets through named SQL statements that
 * SQLUtil runs on the inherited connection. Disk usage is totalled per owner: the simple-subset
 * and complex-subset queries both feed one shared map of calculators, and each map entry then
 * becomes a UserDiskUsage. Data set usage for one subset is gathered by three private readers that
 * append report, project and EI analysis usage records to one list, in that order. Each reader,
 * and the pending-delete update, first derives the subset's kind (simple or complex) from its ID
 * to pick the statement key, and any other kind raises IllegalStateException. SQLExceptions are
 * wrapped in WarrantyException with ErrorCode.SQL_ERROR, and statements are closed in finally
 * blocks.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.EIAnalysisFilterSubsetUsage;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetDiskUsageCalculator;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProjectAnalysisFilterSubsetUsage;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ReportAnalysisFilterSubsetUsage;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.UserDiskUsage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends MetadataReader to reuse its SQLUtil, its connection and its analysis type lookup, and
 * keeps no state of its own beyond what the constructor passes up.
 */
public class FilterSubsetHandler extends MetadataReader {
   /**
    * Constructor
    * @param sqlUtil
    * @param dbx 
    */
   public FilterSubsetHandler(SQLUtil sqlUtil, Connection dbx) {
      super( sqlUtil, dbx );
   }

   /**
    * Obtains a list of filter subset usage records for the specified user. If the user is null,
    * the usage records for all users are obtained.
    * 
    * @param user The user the filter subsets belong to.
    * @return a list of UserDiskUsage object instances.
    * @throws WarrantyException if a database access problem occurs.
    */
   public List readUserDiskUsage( UserIdentity user ) throws WarrantyException {

      // Map of UserIdentity -> FilterSubsetDiskUsageCalculator objects.
      Map fsMap = new HashMap();

      // The where key and its parameter are shared by both queries below, so a non-null user
      // limits simple and complex subsets alike to that author; with no user, no where parameters
      // are bound and every owner's rows come back.
      String where = null;
      Object[] whereParam = null;
      Statement stmt = null;

      if( user != null ) {
         where = "userdl.where.DU_WHERE.AUTHOR.eq";
         whereParam = new Object[] { user };
      } else {
         where = "userdl.where.DU_WHERE";
      }

      // Both result sets feed the same map, so an owner with both simple and complex subsets ends
      // up with a single calculator covering both.
      try {

         // Retrieve all simple filter subsets.
         stmt = this.getSQLUtil().executeStatement(
            this.getSqlConnection(), "userdl.select.DU_SFILTERS", null, where, whereParam );
         ResultSet rs = stmt.getResultSet();

         this.processDiskUsageResultSet( rs, fsMap );

         // Closed before the next query reuses stmt; if a query or read fails, the finally block
         // closes whichever statement is current.
         this.getSQLUtil().closeStatement( stmt );

         // Retrieve all complex filter subsets.
         stmt = this.getSQLUtil().executeStatement(
            this.getSqlConnection(), "userdl.select.DU_CFILTERS", null, where, whereParam );
         rs = stmt.getResultSet();

         this.processDiskUsageResultSet( rs, fsMap );

         this.getSQLUtil().closeStatement( stmt );

      } catch( SQLException e ) {
         throw new WarrantyException(
            ErrorCode.SQL_ERROR, "Problem fetching disk usage data", e );
      } finally {
         this.getSQLUtil().closeStatement( stmt );
      }

      // Build one UserDiskUsage per owner from the collected totals.
      List rv = new ArrayList( fsMap.size() );
      // One UserDiskUsage is built per map entry, and the list order follows HashMap iteration,
      // which is unspecified, so callers should not rely on any owner order.
      for( Iterator itr
         = fsMap.entrySet().iterator(); itr.hasNext(); ) {
         Map.Entry entry = (Map.Entry) itr.next();
         UserIdentity owner = (UserIdentity) entry.getKey();
         FilterSubsetDiskUsageCalculator fscalc
            = (FilterSubsetDiskUsageCalculator) entry.getValue();

         UserDiskUsage udu = new UserDiskUsage();
         udu.setOwner( owner );
         udu.setTotalDiskUsage( fscalc.getTotalSizeInBytes() );

         rv.add( udu );
      }

      return rv;
   }

   /**
    * Parses metadata repository result set into a Map containing user identities as keys
    * and FilterSubsetDiskUsageCalculator objects as values.
    * 
    * @param rs The result set returned by the de-metadatafied system.
    * @param fsMap The map of user identities -> FilterSubsetDiskUsageCalculator objects. 
    * @throws SQLException 
    */
   protected void processDiskUsageResultSet( ResultSet rs, Map fsMap ) throws SQLException {
      // Expects columns in the order owner, subset ID, version, size in bytes; rows are grouped
      // through the map, so merging rows of the same user relies on UserIdentity's equals and
      // hashCode.
      while( rs.next() ) {
         UserIdentity owner = this.getSQLUtil().getUserIdentityColumnValue( rs, 1 );
         ID fsId = this.getSQLUtil().getIdColumnValue( rs, 2 );
         String fsVersion = this.getSQLUtil().getStringColumnValue( rs, 3 );
         // getLong returns 0 for an SQL NULL, so a row with no size is passed to the calculator
         // with size 0.
         long fsSize = rs.getLong( 4 );

         // Find or create a FilterSubsetDiskUsageCalculator for
         // the owner user.
         FilterSubsetDiskUsageCalculator fscalc = (FilterSubsetDiskUsageCalculator) fsMap.get( owner );
         if( fscalc == null ) {
            fscalc = new FilterSubsetDiskUsageCalculator();
            fsMap.put( owner, fscalc );
         }

         fscalc.add( fsId, fsVersion, fsSize );
      }
   }

   /**
    * Reads a list of data set usages from the meta data repository.
    * 
    * @param user
    * @param fs The filter subset in question.
    * @return List of report, project and EI analysis usage objects.
    * @throws WarrantyException if a database access problem occurs.
    */
   public List readDataSetUsage( UserIdentity user, FilterSubset fs )
      throws WarrantyException {

      // A single list collects all three kinds of usage, so reports come first, then project
      // analyses, then EI analyses; a failure in any reader throws and the partly filled list is
      // discarded.
      List usage = new ArrayList();

      // Get all the reports this filter subset belongs to.
      this.getReportDataSetUsage( user, fs, usage );

      // Get all the projects this filter subset belongs to.
      this.getProjectDataSetUsage( user, fs, usage );

      // Get all EI analyses this filter subset belongs to.
      this.getEIAnalysisDataSetUsage( user, fs, usage );

      return usage;
   }

   private void getReportDataSetUsage(
      UserIdentity user, FilterSubset fs, List usage ) throws WarrantyException {

      Statement stmt = null;
      String sql = null;
      // The subset's kind is read from its ID: simple and complex select different statement keys,
      // and any other kind, such as a subsetting ID, throws IllegalStateException before any query
      // runs.
      if( DataFilterType.SIMPLE.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql = "userdl.select.DU_REPORT_SDS";
      } else if( DataFilterType.COMPLEX.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql = "userdl.select.DU_REPORT_CDS";
      } else {
         throw new IllegalStateException( "Invalid filter subset ID: " + fs.getId() );
      }

      // All three readers pass the same arguments in the same order: user, subset ID, subset
      // version.
      Object[] args = new Object[] { user, fs.getId(), fs.getVersion() };

      try {

         // Retrieve all reports using the filter subset.
         stmt = this.getSQLUtil().executeStatement(
            this.getSqlConnection(), sql, args, null, null );
         ResultSet rs = stmt.getResultSet();

         // Each row becomes one report usage; columns are name, description, report ID, status and
         // analysis type metadata name.
         while( rs.next() ) {
            String reportName = this.getSQLUtil().getStringColumnValue( rs, 1 );
            String reportDescription = this.getSQLUtil().getStringColumnValue( rs, 2 );
            ID reportId = this.getSQLUtil().getIdColumnValue( rs, 3 );
            AnalysisStatus analysisStatus
               = this.getSQLUtil().getAnalysisStatusColumnValue( rs, 4 );
            String analTypeMetaName
               = this.getSQLUtil().getStringColumnValue( rs, 5 );
            // The analysis type is resolved from its metadata name through MetadataReader rather
            // than read directly from a column.
            AnalysisType analysisType = super.getAnalysisType( analTypeMetaName );

            ReportAnalysisFilterSubsetUsage u = new ReportAnalysisFilterSubsetUsage();
            u.setAnalysisName( reportName );
            u.setReportDescription( reportDescription );
            u.setAnalysisId( reportId );
            u.setAnalysisStatus( analysisStatus );
            u.setAnalysisType( analysisType );
            usage.add( u );
         }

      } catch( SQLException e ) {
         throw new WarrantyException(
            ErrorCode.SQL_ERROR, "Problem fetching report data set usage", e );
      } finally {
         this.getSQLUtil().closeStatement( stmt );
      }
   }

   private void getProjectDataSetUsage(
      UserIdentity user, FilterSubset fs, List usage ) throws WarrantyException {

      Statement stmt = null;
      // Two statements run in turn: the first key depends on the subset's kind, while the second
      // key is the same for simple and complex subsets, and rows from both share one column
      // layout.
      String[] sql = new String[2];
      if( DataFilterType.SIMPLE.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql[0] = "userdl.select.DU_PROJECT_SDS";
         sql[1] = "userdl.select.DU_PROJECT_SUBSETTING";
      } else if( DataFilterType.COMPLEX.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql[0] = "userdl.select.DU_PROJECT_CDS";
         sql[1] = "userdl.select.DU_PROJECT_SUBSETTING";
      } else {
         throw new IllegalStateException( "Invalid filter subset ID: " + fs.getId() );
      }

      Object[] args = new Object[] { user, fs.getId(), fs.getVersion() };

      try {

         // Retrieve all project analyses using the filter subset.
         int len = sql.length;
         // Each pass reuses stmt, closing it at the end of the loop body before the next statement
         // runs; the finally block covers a statement left open by an exception.
         for( int i = 0; i < len; i++ ) {
            stmt = this.getSQLUtil().executeStatement( this.getSqlConnection(), sql[i], args, null, null );
            ResultSet rs = stmt.getResultSet();

            while( rs.next() ) {
               String projectName = this.getSQLUtil().getStringColumnValue( rs, 1 );
               String projectDescription = this.getSQLUtil().getStringColumnValue( rs, 2 );
               String analNodeName = this.getSQLUtil().getStringColumnValue( rs, 3 );
               ID analysisId = this.getSQLUtil().getIdColumnValue( rs, 4 );
               AnalysisStatus analysisStatus = this.getSQLUtil().getAnalysisStatusColumnValue( rs, 5 );
               ID dsId = this.getSQLUtil().getIdColumnValue( rs, 6 );
               // The kind of the data set ID in column 6 decides the subset flag: a SUBSETTING ID
               // marks the usage as a subset analysis, while a simple or complex ID leaves it
               // false.
               DataFilterType dsType = IDHelper.getDataFilterTypeFromFilterId( dsId );

               ProjectAnalysisFilterSubsetUsage u = new ProjectAnalysisFilterSubsetUsage();
               u.setAnalysisName( analNodeName );
               u.setAnalysisId( analysisId );
               u.setAnalysisStatus( analysisStatus );
               u.setProjectName( projectName );
               u.setProjectDescription( projectDescription );
               u.setSubsetAnalysis( DataFilterType.SUBSETTING.equals( dsType ) );
               usage.add( u );
            }

            // Close the SQL statement.
            stmt.close();
         }

      } catch( SQLException e ) {
         throw new WarrantyException(
            ErrorCode.SQL_ERROR, "Problem fetching project data set usage", e );
      } finally {
         this.getSQLUtil().closeStatement( stmt );
      }

      return;
   }

   private void getEIAnalysisDataSetUsage(
      UserIdentity user, FilterSubset fs, List usage ) throws WarrantyException {

      Statement stmt = null;
      String sql = null;
      if( DataFilterType.SIMPLE.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql = "userdl.select.DU_EIANALYSIS_SDS";
      } else if( DataFilterType.COMPLEX.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
         sql = "userdl.select.DU_EIANALYSIS_CDS";
      } else {
         throw new IllegalStateException( "Invalid filter subset ID: " + fs.getId() );
      }

      Object[] args = new Object[] { user, fs.getId(), fs.getVersion() };

      try {

         // Retrieve all EI analyses using the filter subset.
         stmt = this.getSQLUtil().executeStatement( this.getSqlConnection(), sql, args, null, null );
         ResultSet rs = stmt.getResultSet();

         // Column 5 is read as an EIType, and the description goes to the EI-specific setter.
         while( rs.next() ) {
            String eiAnalysisName = this.getSQLUtil().getStringColumnValue( rs, 1 );
            String eiAnalysisDesription = this.getSQLUtil().getStringColumnValue( rs, 2 );
            ID eiAnalysisId = this.getSQLUtil().getIdColumnValue( rs, 3 );
            AnalysisStatus analysisStatus
               = this.getSQLUtil().getAnalysisStatusColumnValue( rs, 4 );
            EIType eiType = this.getSQLUtil().getEITypeColumnValue( rs, 5 );

            EIAnalysisFilterSubsetUsage u = new EIAnalysisFilterSubsetUsage();
            u.setAnalysisName( eiAnalysisName );
            u.setEIAnalysisDescription( eiAnalysisDesription );
            u.setAnalysisId( eiAnalysisId );
            u.setAnalysisStatus( analysisStatus );
            u.setEIType( eiType );
            usage.add( u );
         }

      } catch( SQLException e ) {
         throw new WarrantyException(
            ErrorCode.SQL_ERROR, "Problem fetching EI analysis data set usage", e );
      } finally {
         this.getSQLUtil().closeStatement( stmt );
      }

      return;
   }

   /**
    * Sets the pending delete flag on the specified collection of filter subsets.
    * 
    * @param filterSubsets List of {@link FilterSubset} objects.
    * @param flag The pending delete flag value.
    * @throws WarrantyException 
    */
   public void setFilterSubsetPendingDeleteFlag( List filterSubsets, boolean flag ) throws WarrantyException {

      List sdsList = new ArrayList();
      List cdsList = new ArrayList();

      // Subsets are split by kind into two flat lists that hold each ID followed by its version,
      // so every subset contributes two bind values.
      int nFS = filterSubsets.size();
      for( int i = 0; i < nFS; i++ ) {

         FilterSubset fs = (FilterSubset) filterSubsets.get( i );

         // Do not attempt to set the pending delete flag
         // on a non-persisted filter subset.
         if( fs.getId() == null ||
            ( fs.getVersion() == null || fs.getVersion().length() == 0 ) ) {
            // A subset with no ID, or with a null or empty version, is skipped without error
            // instead of failing the whole batch.
            continue;
         }

         if( DataFilterType.SIMPLE.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
            sdsList.add( fs.getId() );
            sdsList.add( fs.getVersion() );
         } else if( DataFilterType.COMPLEX.equals( IDHelper.getDataFilterTypeFromFilterId( fs.getId() ) ) ) {
            cdsList.add( fs.getId() );
            cdsList.add( fs.getVersion() );
         } else {
            // An unknown kind throws before any update runs, so no subset in the batch is flagged.
            throw new IllegalStateException( "Invalid filter subset ID: " + fs.getId() );
         }
      }

      Statement stmt = null;
      try {
         // An empty list skips its update, so if every subset was skipped no statement runs at
         // all. The flag is the statement's argument and the pairs fill the where clause: for
         // three simple subsets sdsList holds six values, size / 2 gives three fragments joined by
         // OR, and the six values bind to them in order.
         if( !sdsList.isEmpty() ) {
            stmt = this.getSQLUtil().executeStatement(
               this.getSqlConnection(), "userdl.update.FS_PENDING_DELETE_SDS",
               new Object[] { Boolean.valueOf( flag ) },
               this.getSQLUtil().constructMultiFragmentWhereClause(
                  "userdl.update.FS_PENDING_DELETE.WHERE_FRAGMENT", sdsList.size() / 2, " OR " ),
               sdsList.toArray() );
            this.getSQLUtil().closeStatement( stmt );
            // Cleared after closing so that the finally block only closes the complex-subset
            // statement, if one was run.
            stmt = null;
         }

         // Built the same way for complex subsets; this statement is left for the finally block to
         // close.
         if( !cdsList.isEmpty() ) {
            stmt = this.getSQLUtil().executeStatement(
               this.getSqlConnection(), "userdl.update.FS_PENDING_DELETE_CDS",
               new Object[] { Boolean.valueOf( flag ) },
               this.getSQLUtil().constructMultiFragmentWhereClause(
                  "userdl.update.FS_PENDING_DELETE.WHERE_FRAGMENT", cdsList.size() / 2, " OR " ),
               cdsList.toArray() );
         }

      } catch( SQLException e ) {
         throw new WarrantyException(
            ErrorCode.SQL_ERROR, "Problem flagging filter subset(s) for deletion", e );
      } finally {
         this.getSQLUtil().closeStatement( stmt );
      }
   }
}
