package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResultFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.LibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.NewModelTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns lists of EIAlertOrganizer objects containing information about the
 * available alert run groups.
 * 
 */
public class TeradataReader extends DomainObjectHandler {
	public TeradataReader(final SQLUtil sqlUtil, final Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Returns a list of all EIAlertOrganizer objects that exist in separate
	 * run groups, EIAlertOrganizer objects being used as containers for the
	 * various information fields returned. Note that execution ID here is a
	 * misnomer since here it is likely a run ID.
	 * 
	 * @return A list
	 * @throws WarrantyException
	 */
	public List readRunGroups() throws WarrantyException {
		return readRunGroups(null);
	}

	/**
	 * Select the various alert run groups from the database, using a run - group
	 * - selection SQL key, and select the columnar attributes from each row of
	 * the returned result set. Note that executionId is a misnomer since
	 * likely run id here.
	 * 
	 * @param runGroupIds
	 *            List of ID objects representing IDs of run groups to be
	 *            selected. List may be null or empty, in which case the list of
	 *            returned organizers will reflect all of the available
	 *            alert run groups.
	 * @return A list of EIAlertOrganizer objects
	 * @throws WarrantyException
	 */
	public List readRunGroups(final List runGroupIds) throws WarrantyException {
		List runGroups = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// A null or empty list selects every run group, using a where key without an IN list.
			// Otherwise the IDs are bound into an IN clause.
			if ((runGroupIds != null) && (runGroupIds.size() != 0)) {
				stmt = getSQLUtil()
						.executePreparedStatement(
								getSqlConnection(),
								"teradata.select.rungroups",
								null, // sql param args; null for a select
								"teradata.rungroups.where",
								new Object[] { runGroupIds }, // where args
								true); // use SQL IN
			} else { // do not pass run group IDs if the list is empty
				stmt = getSQLUtil()
						.executePreparedStatement(
								getSqlConnection(),
								"teradata.select.rungroups",
								null, // sql param args; null for a select
								"teradata.rungroupsAll.where",
								null, // where args
								false); // do not use SQL IN
			}
			rs = stmt.getResultSet();
			// Column 1 holds the run ID, column 2 the name and column 3 the run date.
			while (rs.next()) {
				final ID execId = getSQLUtil().getIdColumnValue(rs, 1);
				final String name = getSQLUtil().getStringColumnValue(rs, 2);
				final Date date = rs.getDate(3);
				final EIAlertOrganizer eiao = new EIAlertOrganizer(execId,
						EIType.NEWMODEL, name, date, 0, 0);
				runGroups.add(eiao);
			}
		} catch (Exception e) {
			throw new WarrantyException(
					"Failed to retrieve Teradata run groups", e);
		} finally {
			// The result set is closed before its statement.
			close(rs);
			close(stmt);
		}

		return runGroups;
	}

	/**
	 * Returns the header identified by the given run group ID.
	 * 
	 * @param runGroupId
	 *            The run group ID for which the header is to be returned; cannot be null
	 * @return An EIHeaderInformation object
	 * @throws WarrantyException
	 */
	public EIHeaderInformation readRunGroupHeader(final ID runGroupId) throws WarrantyException {
		EIHeaderInformation header = null;

		final List runGroupIds = new ArrayList();
		runGroupIds.add(runGroupId);

		// Only the first organizer is used. When the run group is not found, null is returned and
		// no status or count query runs.
		final List runGroups = readRunGroups(runGroupIds);
		if ((runGroups != null) && (runGroups.size() > 0)) {
			final EIAlertOrganizer eiao = (EIAlertOrganizer)runGroups.get(0);
			final String status = getRunGroupStatus(runGroupId);
			final Integer count = getRunGroupAlertCount(runGroupId);
			header = new EIHeaderInformation(runGroupId, eiao.getRunDate(), status, count.intValue());
		}

		return header;
	}

	/**
	 * Get a Tree containing hierarchy nodes for a single requested alert run group.
	 * These can be filtered using a user Id, in which case only the nodes which are
	 * assigned to the supplied user will be returned.
	 * 
	 * @param runGroupId
	 *            The run group ID for which the hierarchy information is to be returned
	 * @param userId
	 *            The user ID identifying the user for whom the hierarchy nodes
	 *            which are assigned to him or her are to be returned. If null,
	 *            all nodes will be returned.
	 * @return A Tree containing NewModelHierarchyNode objects
	 * @throws WarrantyException
	 */
	public Tree getRunGroupHierarchyTree(final ID runGroupId, final String userId) throws WarrantyException {

		// create the empty Tree operating root
		final Tree hierarchy = new HashTree();
		Statement stmt = null;
		ResultSet rs = null;
		// I hold these Nodes during setup so I have a quick lookup for the parent code.
		final Map builder = new HashMap();
		try {
			// Add an hidden root container.
			final NewModelHierarchyNode hiddenRoot = new NewModelHierarchyNode(runGroupId, new ID("Hidden"), "Hidden");
			hierarchy.add(hiddenRoot);

			// A null user ID selects the whole hierarchy of the run group. Otherwise a second key
			// is used that also binds the user ID.
			if (userId == null) {
				stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "teradata.select.hierarchyForRunGroup",
								new Object[] { runGroupId }, null, null, false);
			} else {
				stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "teradata.select.hierarchyForRunGroupUser",
						new Object[] { runGroupId, userId }, null, null, false);
			}
			rs = stmt.getResultSet();

			// Read every row of the result, adding in appropriate nodes.
			while (rs.next()) {
				final ID code = getSQLUtil().getIdColumnValue(rs, 1);
				String description = getSQLUtil().getStringColumnValue(rs, 2);
				final ID parentCode = getSQLUtil().getIdColumnValue(rs, 3);
				// A missing description falls back to the code's internal representation, so every
				// node gets a label.
				if (description == null) {
					description = code.getInternalRep();
				}
				// create the node
				final NewModelHierarchyNode newNode = new NewModelHierarchyNode(runGroupId, code, description);
				builder.put(code, newNode);
				// find the parent node, if any
				final NewModelHierarchyNode parentNode;
				if (parentCode != null) {
					parentNode = (NewModelHierarchyNode)builder.get(parentCode);
				} else {
					parentNode = null;
				}
				// Add the node, specific underneath a parent or the hidden
				// root.
				if (parentNode == null) {
					hierarchy.add(hiddenRoot, newNode);
				} else {
					hierarchy.add(parentNode, newNode);
				}
			}
		} catch (Exception e) {
			throw new WarrantyException(
					"Failed to retrieve Teradata hierarchy for hierarchy ID " + runGroupId, e);
		} finally {
			close(rs);
			close(stmt);
		}

		return hierarchy;
	}

    public TableMetadata getAlertTableMetadata(final NewModelHierarchyNode node, final NewModelResultFilter resultFilter) throws WarrantyException {
        long startRS = -1;
        TableMetadata tableMeta = null;
        Statement stmt = null;
        try {
            String tableName = null;
            String sqlKey = null;
            String whereClauseKey = null;

            // The run group ID's internal representation must parse as a long. A non-numeric value
            // throws NumberFormatException, which is wrapped below.
            final Long runGroupId = new Long(Long.parseLong(node.getRunGroupId().getInternalRep()));
            // The order of these arguments must match the placeholders of the chosen where-clause
            // key. For MY_RESULTS the user name comes first, ahead of the run group ID and node
            // ID.
            Object[] whereClauseArgs = null;
            // A node with no ID is treated as the root, and resultFilter is never consulted on
            // this path. Otherwise the filter must be ALL_RESULTS or MY_RESULTS. Any other value,
            // including null, ends as a WarrantyException through the catch below.
            if (node.getNodeId() == null) {
                tableName = "EWS_WEIB_RESULTS";
                sqlKey = "teradata.select.allAlerts";
                whereClauseKey = "teradata.where.rootNodeAlerts";
                whereClauseArgs = new Object[]{runGroupId};
            } else if (resultFilter.equals(NewModelResultFilter.ALL_RESULTS)) {
                tableName = "EWS_WEIB_RESULTS";
                sqlKey = "teradata.select.allAlerts";
                whereClauseKey = "teradata.where.allAlerts";
                whereClauseArgs = new Object[]{runGroupId, node.getNodeId()};
            } else if (resultFilter.equals(NewModelResultFilter.MY_RESULTS)) {
                tableName = "VIEW_MY_RESULTS";
                sqlKey = "teradata.select.myAlerts";
                whereClauseKey = "teradata.where.myAlerts";
                whereClauseArgs = new Object[]{getSessionInfo().getUserUniqueName(), runGroupId, node.getNodeId()};
            } else {
                throw new IllegalArgumentException("Invalid New Model result filter: " + resultFilter);
            }

            stmt = getSQLUtil().executeStatement(getSqlConnection(),
                    sqlKey,
                    null, // sql param args; null for a select
                    whereClauseKey,
                    whereClauseArgs);
            // Timing starts only after the statement has executed. If execution fails, the summary
            // index records a start of -1.
            startRS = System.currentTimeMillis();
            final ResultSet rs = stmt.getResultSet();

            final String[] keyColumns = { "SEGMENT_ID" };
            final String[] invisibleColumns = {"DESCRIPTION", "CODE", "EXECUTION_ID", "PARENT_CODE"};
            final LibraryDescriptor lb = new DefaultLibraryDescriptor("SAS_ANALYSIS", "SAS_ANALYSIS");
            final TableDescriptor td = new NewModelTableDescriptor(lb, tableName, tableName, node);
            // The same where-clause key and arguments used for the query are turned into text
            // here, and that text is passed to the table metadata along with the result set.
            String whereClause = stripInitialWhere(getSQLUtil().getSqlString(whereClauseKey));
            //FIXME Make sure the where clause is not empty or null - we need to have it!
            whereClause = getSQLUtil().constructWhereClauseString(whereClause, whereClauseArgs);
            final TableMetadataReader tableMetaReader = new TableMetadataReader(getSQLUtil(), getSqlConnection());
            tableMeta = tableMetaReader.createTableMetadataFromResultSet(td, rs, whereClause, keyColumns, invisibleColumns, true);
        } catch (Exception e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.close();
            throw new WarrantyException("Failed to read table metadata for New Model results", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            final long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
        }
        return tableMeta;
    }

    private String stripInitialWhere(final String whereClause) {
        // This builds "WHERE " (six characters), searched for without regard to case. For example,
        // "where A = ? AND B = ?" becomes "A = ? AND B = ?".
        String searchForWhere = " WHERE ".trim().toUpperCase() + " ";
        String stripped = whereClause;
        final String trimmed = whereClause.trim();
        if (trimmed.toUpperCase().startsWith(searchForWhere)) {
            stripped = trimmed.substring(searchForWhere.length());
        }
        return stripped;
    }

	/**
	 * Returns the text description indicating the status of the run group
	 * denoted by the given run group ID.
	 * 
	 * @param runGroupId
	 * @return A String containing the status of the given run group
	 * @throws WarrantyException
	 */
	private String getRunGroupStatus(final ID runGroupId) throws WarrantyException {
		String status = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					"teradata.select.runGroupStatus",
					new Object[] { runGroupId }, // sql param args
					null, // where clause key
					null, // where args
					false); // do not use SQL IN
			rs = stmt.getResultSet();
			// Returns null when the query yields no row.
			if (rs.next()) {
				status = getSQLUtil().getStringColumnValue(rs, 1);
			}
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve Teradata run groups", e);
		} finally {
			close(rs);
			close(stmt);
		}
		
		return status;
	}

	/**
	 * Returns the number of alerts found in the run group denoted by the given
	 * run group ID.
	 * 
	 * @param runGroupId
	 * @return An Integer value of the number of alerts
	 * @throws WarrantyException
	 */
	private Integer getRunGroupAlertCount(final ID runGroupId) throws WarrantyException {
		Integer count = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
					"teradata.select.runGroupAlertCount",
					new Object[] { runGroupId }, // sql param args
					null, // where clause key
					null, // where args
					false); // do not use SQL IN
			rs = stmt.getResultSet();
			if (rs.next()) {
				count = (Integer)getSQLUtil().getIntegerColumnValue(rs, 1);
			}
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve Teradata run groups", e);
		} finally {
			close(rs);
			close(stmt);
		}
		
		return count;
	}
	
	/**
	 * Closes the given ResultSet. 
	 * 
	 * @param rs The ResultSet to be closed
	 */
	private void close(final ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			// close quietly
		}
		
	}

	/**
	 * Closes the given Statement.
	 * 
	 * @param stmt The Statement to be closed
	 */
	private void close(final Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			// close quietly
		}		
	}

}
