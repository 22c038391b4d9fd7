/*
 * Loads message data for display: link items, news items and warehouse refresh entries, each read
 * from a named select through the SQLUtil inherited from MetadataReader. Every method runs its
 * statement on the shared connection, reads the result set by fixed column positions, builds one
 * client object per row and returns the objects in row order as a raw List. A SQLException while
 * reading is rethrown as a WarrantyException with SQL_ERROR. The statement is passed to
 * closeStatement in a finally block whether or not reading succeeds.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.message;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.LinkItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageImportanceType;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.NewsItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageReader extends MetadataReader {

  public MessageReader(SQLUtil sqlUtil, Connection dbx) {
    super(sqlUtil, dbx);
  }

  /**
   * Returns every row the LINKS select yields under its validity where key; an empty result gives
   * an empty list, not null. Column positions one to seven must stay in step with that select's
   * column order.
   */
  public List readLinkItems() throws WarrantyException {
    ArrayList links = new ArrayList();
    Statement stmt = null;
    try {
      stmt =
          getSQLUtil()
              .executeStatement(
                  getSqlConnection(), "parmsl.select.LINKS", null, "parmsl.where.LINKS.valid", null);
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {
        UserIdentity creator = getSQLUtil().getUserIdentityColumnValue(rs, 1);
        Date creationDate = getSQLUtil().getDateColumnValue(rs, 2);
        Date expirationDate = getSQLUtil().getDateColumnValue(rs, 3);
        ID id = getSQLUtil().getIdColumnValue(rs, 4);
        String text = getSQLUtil().getStringColumnValue(rs, 5);
        String title = getSQLUtil().getStringColumnValue(rs, 6);
        String link = getSQLUtil().getStringColumnValue(rs, 7);
        // Columns 5, 6 and 7 map to text, title and link, the same order the constructor takes
        // them.
        LinkItem linkItem =
            new LinkItem(text, title, link, creationDate, expirationDate, creator, id);
        links.add(linkItem);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching links", e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    return links;
  }

  /**
   * Same pattern as readLinkItems for the NEWS select, with importance at column 4 moving id, text
   * and title one position later.
   */
  public List readNewsItems() throws WarrantyException {
    ArrayList news = new ArrayList();
    String selectSQL = "parmsl.select.NEWS";
    Statement stmt = null;
    try {
      stmt =
          getSQLUtil()
              .executeStatement(
                  getSqlConnection(), selectSQL, null, "parmsl.where.NEWS.valid", null);
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {
        UserIdentity creator = getSQLUtil().getUserIdentityColumnValue(rs, 1);
        Date creationDate = getSQLUtil().getDateColumnValue(rs, 2);
        Date expirationDate = getSQLUtil().getDateColumnValue(rs, 3);
        MessageImportanceType importance = getSQLUtil().getMessageImportanceTypeColumnValue(rs, 4);
        ID id = getSQLUtil().getIdColumnValue(rs, 5);
        String text = getSQLUtil().getStringColumnValue(rs, 6);
        String title = getSQLUtil().getStringColumnValue(rs, 7);
        // Text comes from column 6 and title from column 7, but the constructor takes title first,
        // so the arguments are swapped relative to the column order.
        NewsItem newsItem =
            new NewsItem(title, text, importance, creationDate, expirationDate, creator, id);
        news.add(newsItem);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching news", e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    return news;
  }

  /**
   * Reuses NewsItem as a carrier for refresh timestamps: title and text are empty, importance is
   * NORMAL and creator is null. No where key is passed, so row order is whatever the select itself
   * defines.
   */
  public List readWarehouseRefreshItems() throws WarrantyException {
    ArrayList news = new ArrayList();
    Statement stmt = null;
    try {
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.WAREHOUSE_REFRESH", null, null, null);
      ResultSet rs = stmt.getResultSet();
      // at most the configured number of refresh entries is returned
      int max = Configuration.ETL_MESSAGE_COUNTER.getNumericValue();
      int count = 0;
      // rs.next() is evaluated before the count test, so the cursor advances once more after the
      // last entry taken; with a limit of 3 and five rows, rows one to three are returned. A limit
      // of zero or less returns an empty list.
      while (rs.next() && count < max) {
        count++;
        ID id = getSQLUtil().getIdColumnValue(rs, 1);
        Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 2);
        Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 3);
        // The warehouse refresh date goes in the creation-date position and the ETL refresh date
        // in the expiration-date position, so callers read them back through those getters.
        NewsItem newsItem =
            new NewsItem(
                "",
                "",
                MessageImportanceType.NORMAL,
                warehouseRefreshDate,
                etlRefreshDate,
                null,
                id);
        news.add(newsItem);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching news", e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    return news;
  }
}
