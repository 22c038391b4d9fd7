/*
 * Writes preference nodes and properties through SQL statements looked up by key, each run by the
 * private execute helper, which turns a SQLException into a WarrantyException with SQL_ERROR and a
 * message given per call, and closes the statement on every path. Deleting a node recurses through
 * PreferenceNodeReader, so a node's descendants are removed before the node, and its property rows
 * are removed before its own row. No commit or rollback is issued here, so whether the deletes
 * done before a failure inside deleteNode persist depends on the connection's settings.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Inserts, updates and deletes preference nodes and properties. Created and updated stamps are
 * the session user and the current time.
 */
public class PreferenceWriter extends DomainObjectHandler {

  public PreferenceWriter(SQLUtil sqlUtil, Connection dbx) {
    super(sqlUtil, dbx);
  }

  /**
   * Inserts the node row. The node's properties are not stored here.
   */
  public void createNode(PreferenceNode node) throws WarrantyException {
    // Insert arguments in placeholder order: node ID, parent node ID, name, path, session user,
    // current time; the ID comes from the caller, and no where key or where arguments are passed.
    execute("userdl.insert.PREFERENCE_NODE", new Object[] { node.getNodeId(), node.getParentNodeId(),
        node.getNodeName(), node.getNodePath(), getSessionInfo().getUserIdentity(), new Date() }, null, null,
        "Problem creating preference node: " + node);
  }

  /**
   * Deletes the node with its properties, its child nodes first (depth first).
   */
  public void deleteNode(PreferenceNode node) throws WarrantyException {
    // The reader shares this writer's SQLUtil and connection, so each lookup of children runs on
    // the same connection as the deletes already done in this call.
    PreferenceNodeReader reader = new PreferenceNodeReader(getSQLUtil(), getSqlConnection());
    List children = reader.fetchChildNodes(node);
    // The null check covers a reader that returns null instead of an empty list; the recursion
    // goes as deep as the node tree.
    for (int i = 0; children != null && i < children.size(); i++) {
      deleteNode((PreferenceNode) children.get(i));
    }
    // Properties go before the node row, so a failure between the two deletes never leaves
    // property rows whose node row is already gone.
    execute("userdl.delete.PREFERENCE_PROPERTY", null, "userdl.where.PREFERENCE_PROPERTY.NODE_ID.eq",
        new Object[] { node.getNodeId() }, "Problem deleting properties of preference node: " + node);
    execute("userdl.delete.PREFERENCE_NODE", null, "userdl.where.PREFERENCE_NODE.NODE_ID.eq",
        new Object[] { node.getNodeId() }, "Problem deleting preference node: " + node);
  }

  public void createProperty(PreferenceProperty property) throws WarrantyException {
    // Same stamp rule as createNode: the caller supplies the property and node IDs, and this
    // method adds the session user and the current time.
    execute("userdl.insert.PREFERENCE_PROPERTY", new Object[] { property.getPropertyId(), property.getNodeId(),
        property.getName(), property.getValue(), getSessionInfo().getUserIdentity(), new Date() }, null, null,
        "Problem creating preference property: " + property.getName());
  }

  /**
   * Updates the value of the property, found by its ID.
   */
  public void updateProperty(PreferenceProperty property) throws WarrantyException {
    // The update count is not checked, so a property ID with no row raises no error here.
    execute("userdl.update.PREFERENCE_PROPERTY", new Object[] { property.getValue(),
        getSessionInfo().getUserIdentity(), new Date() }, "userdl.where.PREFERENCE_PROPERTY.PROPERTY_ID.eq",
        new Object[] { property.getPropertyId() }, "Problem updating preference property: " + property.getName());
  }

  public void deleteProperty(PreferenceProperty property) throws WarrantyException {
    // Removes only the single property row with this ID; the node and its other properties are
    // left as they are.
    execute("userdl.delete.PREFERENCE_PROPERTY", null, "userdl.where.PREFERENCE_PROPERTY.PROPERTY_ID.eq",
        new Object[] { property.getPropertyId() }, "Problem deleting preference property: " + property.getName());
  }

  private void execute(String sqlKey, Object[] sqlArgs, String whereKey, Object[] whereArgs, String problem)
      throws WarrantyException {
    PreparedStatement stmt = null;
    try {
      // sqlArgs fill the statement's own placeholders and whereArgs fill those of the clause named
      // by whereKey; a null key passes no where clause.
      stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs, whereKey, whereArgs, false);
    }
    catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, problem, e);
    }
    finally {
      // Runs on both success and failure, so the SQLException path still closes the statement
      // before the wrapped exception leaves.
      getSQLUtil().closeStatement(stmt);
    }
  }
}
