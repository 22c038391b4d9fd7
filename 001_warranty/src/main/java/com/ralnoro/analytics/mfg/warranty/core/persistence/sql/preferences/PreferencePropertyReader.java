/*
 * Loads all preference properties stored for one node, selected by the node's id, and returns them
 * as PreferenceProperty objects in row order. Statement handling matches the node reader: the
 * statement is closed in a finally block, any failure is wrapped as SQL_ERROR, and the time from
 * just after execution to the end is written under SQLTime.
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
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreferencePropertyReader extends DomainObjectHandler {

  public PreferencePropertyReader(SQLUtil sqlUtil, Connection dbx) {
    super(sqlUtil, dbx);
  }

  /**
   * Returns null for a null node without querying; otherwise returns a list that is empty when the
   * node has no properties.
   */
  public List fetchProperties(PreferenceNode node) throws WarrantyException {
    ResultSet rs;
    List result = null;
    if (node != null) {
      Statement stmt = null;
      long startRS = -1;
      try {
        stmt = execute(node);
        // Set after execute, so a failure inside execute leaves startRS at -1 for the timing call
        // in finally.
        startRS = System.currentTimeMillis();
        rs = stmt.getResultSet();

        result = loadProperties(rs);

      }
      catch (Exception e) {
        throw new WarrantyException(
        ErrorCode.SQL_ERROR,
        "Problem saving preference node: " + node,
          e);
      }
      finally {
        getSQLUtil().closeStatement(stmt);
        long finish = System.currentTimeMillis();
        QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
      }

      return result;
    }
    return result;
  }

  private Statement execute(PreferenceNode node) throws SQLException {
    SQLUtil sql = getSQLUtil();
    Statement stmt = null;

    stmt =
        sql.executeStatement(
            getSqlConnection(),
            "userdl.select.PREFERENCE_PROPERTY",
            null,
            "userdl.where.PREFERENCE_PROPERTY.NODE_ID.eq",
            new Object[] { node.getNodeId()});
    return stmt;
  }

  /**
   * Each row becomes one property: node id, name and value go through the constructor, while the
   * property id and audit fields are set afterwards. Columns one to eight must follow the select's
   * column order.
   */
  private List loadProperties(ResultSet rs) throws SQLException {
    List preferenceProperties = new ArrayList();
    PreferenceProperty property = null;
    SQLUtil sql = getSQLUtil();
    while (rs.next()) {
      // Create a new property
      ID propertyId = null;
      ID prefNodeId = null;

      propertyId = sql.getIdColumnValue(rs, 1);
      prefNodeId = sql.getIdColumnValue(rs, 2);
      String propName = sql.getStringColumnValue(rs, 3);
      String propValue = sql.getStringColumnValue(rs, 4);
      UserIdentity createdBy = sql.getUserIdentityColumnValue(rs, 5);
      Date created = sql.getDateColumnValue(rs, 6);
      UserIdentity updatedBy = sql.getUserIdentityColumnValue(rs, 7);
      Date updated = sql.getDateColumnValue(rs, 8);
      property = new PreferenceProperty(prefNodeId, propName, propValue);
      property.setPropertyId(propertyId);
      property.setCreatedBy(createdBy);
      property.setCreatedDate(created);
      property.setUpdatedBy(updatedBy);
      property.setUpdatedDate(updated);

      preferenceProperties.add(property);
    }
    return preferenceProperties;
  }
}
