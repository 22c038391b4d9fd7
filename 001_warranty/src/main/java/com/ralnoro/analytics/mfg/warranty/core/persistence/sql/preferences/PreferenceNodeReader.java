/*
 * Reads preference nodes, either one node by its path or all direct children of a given node, and
 * attaches each node's properties by running PreferencePropertyReader on the same connection. Rows
 * from both lookups become PreferenceNode objects through loadNode(ResultSet), and properties are
 * loaded only after the node statement has been closed. The path lookup records its result-reading
 * time under SQLTime through QueueUtil.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreferenceNodeReader extends DomainObjectHandler {

  public PreferenceNodeReader(SQLUtil sqlUtil, Connection dbx) {
    super(sqlUtil, dbx);
  }

  /**
   * Returns null for a null node, otherwise a list, possibly empty, of child nodes with their
   * properties loaded. Each child costs one extra property query, so a node with five children
   * means six selects in total.
   */
  public List fetchChildNodes(PreferenceNode node) throws WarrantyException {
    ResultSet rs;
    List result = null;

    if (node != null) {
      Statement stmt = null;
      try {
        stmt = execute(node);
        rs = stmt.getResultSet();
        result = loadNodes(rs);
      }
      catch (Exception e) {
        // Catching Exception wraps any failure while reading the nodes, including a
        // WarrantyException from loadNode, as SQL_ERROR with this message.
        throw new WarrantyException(
        ErrorCode.SQL_ERROR,
        "Problem selecting child preference node: " + node,
          e);
      }
      finally {
        getSQLUtil().closeStatement(stmt);
      }

      // Called outside the try, so property-loading failures propagate as PreferencePropertyReader
      // throws them instead of being rewrapped with the child-node message.
      loadNodeProperties(result);
    }
    return result;
  }

  private void loadNodeProperties(List result) throws WarrantyException {
    PreferenceNode node = null;
    for (int index = 0; index < result.size(); index++) {
      node = (PreferenceNode) result.get(index);
      loadNodeProperties(node);
    }
  }

  private Statement execute(PreferenceNode node) throws SQLException {
    Statement stmt = null;
    SQLUtil sql = getSQLUtil();

    stmt =
        sql.executeStatement(
            getSqlConnection(),
            "userdl.select.child.PREFERENCE_NODE",
            null,
            "userdl.where.PREFERENCE_NODE.PARENT_NODE_ID.eq",
            new Object[] { node.getNodeId()});
    return stmt;
  }

  private List loadNodes(ResultSet rs) throws SQLException, WarrantyException {
    List result = new ArrayList();
    PreferenceNode node = null;

    while (rs.next()) {
      node = loadNode(rs);
      result.add(node);
    }
    return result;
  }

  /**
   * Column positions one to eight must match both node selects, since the path lookup and the
   * child lookup share this mapper.
   */
  private PreferenceNode loadNode(ResultSet rs) throws SQLException, WarrantyException {
    PreferenceNode node = new PreferenceNode();
    ID nodeId = null;
    ID parentNodeId = null;
    String nodeName = null;
    String nodePath = null;
    UserIdentity createdBy = null;
    Date created = null;
    UserIdentity updatedBy = null;
    Date updated = null;
    SQLUtil sql = getSQLUtil();
    nodeId = sql.getIdColumnValue(rs, 1);
    parentNodeId = sql.getIdColumnValue(rs, 2);
    nodeName = sql.getStringColumnValue(rs, 3);
    nodePath = sql.getStringColumnValue(rs, 4);
    createdBy = sql.getUserIdentityColumnValue(rs, 5);
    created = sql.getDateColumnValue(rs, 6);
    updatedBy = sql.getUserIdentityColumnValue(rs, 7);
    updated = sql.getDateColumnValue(rs, 8);
    node.setNodeId(nodeId);
    node.setParentNodeId(parentNodeId);
    node.setNodeName(nodeName);
    node.setNodePath(nodePath);
    node.setCreatedBy(createdBy);
    node.setCreatedDate(created);
    node.setUpdatedBy(updatedBy);
    node.setUpdatedDate(updated);
    return node;
  }

  /**
   * Returns null when the path is null or no row matches; properties are loaded only for a node
   * that was found.
   */
  public PreferenceNode fetchNode(String nodePath) throws WarrantyException {
    PreferenceNode result = null;
    if (nodePath != null) {
      result = loadNode(nodePath);
      if (result != null) {
        loadNodeProperties(result);
      }
    }
    return result;
  }

  private void loadNodeProperties(PreferenceNode node) throws WarrantyException {
    PreferencePropertyReader reader =
        new PreferencePropertyReader(getSQLUtil(), getSqlConnection());
    List preferenceProperties = reader.fetchProperties(node);
    node.setPreferenceProperties(preferenceProperties);
  }

  private PreferenceNode loadNode(String nodePath) throws WarrantyException {
    ResultSet rs;
    PreferenceNode result = null;
    Statement stmt = null;
    long startRS = -1;

    try {
      stmt = execute(nodePath);
      rs = stmt.getResultSet();
      // The clock starts after execute returns, so the recorded time covers reading the row, not
      // running the query; if execute throws, the start stays -1 and is still written in the
      // finally block.
      startRS = System.currentTimeMillis();
      // Only the first matching row is used; any further rows with the same path are ignored.
      if (rs.next()) {
        result = loadNode(rs);
      }
    }
    catch (Exception e) {
      throw new WarrantyException(
      ErrorCode.SQL_ERROR,
      "Problem  selecting preference node: " + nodePath,
        e);
    }
    finally {
      getSQLUtil().closeStatement(stmt);
      long finish = System.currentTimeMillis();
      QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
    }

    return result;
  }

  private Statement execute(String nodePath) throws SQLException {
    Statement stmt = null;
    SQLUtil sql = getSQLUtil();

    stmt =
        sql.executeStatement(
            getSqlConnection(),
            "userdl.select.PREFERENCE_NODE",
            null,
            "userdl.where.PREFERENCE_NODE.NODE_PATH.eq",
            new Object[] { nodePath});
    return stmt;
  }
}
