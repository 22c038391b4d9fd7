/*
 * Inserts link and news items one row at a time through named prepared inserts, giving a fresh
 * message id to any item that has none. Each item gets its own argument list, whose order must
 * match the placeholders of its insert key. A SQLException on any item is rethrown as a
 * WarrantyException naming that item and stops the loop; rows already inserted for earlier items
 * are not undone here.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.message;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.LinkItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.NewsItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageWriter extends DomainObjectHandler {

  public MessageWriter(SQLUtil sqlUtil, Connection dbx) {
    super(sqlUtil, dbx);
  }

  /**
   * Mutates the passed LinkItem objects: an item that arrives without an id leaves carrying the id
   * it was stored under, so the caller can use it afterwards. An empty list does nothing.
   */
  public void persistLinkItems(List links) throws WarrantyException {
    Iterator i = links.iterator();
    while (i.hasNext()) {
      LinkItem link = (LinkItem) i.next();
      PreparedStatement stmt = null;

      try {
        ArrayList sqlArgs = new ArrayList();
        // The creator is stored through its internal representation rather than as the identity
        // object.
        sqlArgs.add(link.getCreator().getInternalRep());
        sqlArgs.add(link.getCreationDate());
        sqlArgs.add(link.getExpirationDate());
        if (link.getId() == null) {
          ID id = IDHelper.newMessageLinkId();
          link.setId(id);
        }
        sqlArgs.add(link.getId());
        sqlArgs.add(link.getText());
        sqlArgs.add(link.getTitle());
        sqlArgs.add(link.getLink());

        String sqlKey = "parmsl.insert.LINKS";

        getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs.toArray(), null, null, false);
      }
      catch (SQLException e) {
        throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving link item: " + link, e);
      }
      finally {
        getSQLUtil().closeStatement(stmt);
      }
    }
  }

  /**
   * Same flow as persistLinkItems but with news ids; the seven arguments follow the link scheme
   * with importance placed fourth, ahead of the id.
   */
  public void persistNewsItems(List news) throws WarrantyException {
    ArrayList sqlArgs;
    String sqlKey;

    Iterator i = news.iterator();
    while (i.hasNext()) {
      NewsItem newsitem = (NewsItem) i.next();
      PreparedStatement stmt = null;
      try {
        sqlArgs = new ArrayList();
        sqlArgs.add(newsitem.getCreator());
        sqlArgs.add(newsitem.getCreationDate());
        sqlArgs.add(newsitem.getExpirationDate());
        sqlArgs.add(newsitem.getImportance());
        if (newsitem.getId() == null) {
          ID id = IDHelper.newMessageNewsId();
          newsitem.setId(id);
        }
        sqlArgs.add(newsitem.getId());
        sqlArgs.add(newsitem.getText());
        sqlArgs.add(newsitem.getKeyword());

        sqlKey = "parmsl.insert.NEWS";

        getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs.toArray(), null, null, false);
      }
      catch (SQLException e) {
        throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving news item: " + newsitem, e);
      }
      finally {
        getSQLUtil().closeStatement(stmt);
      }
    }
  }
}
