package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.table.FetchEmbeddedTableMetadataAndAllRowsTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.LibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;

/**
 * Base of the commands that read the Emerging Issues alert organizers (run groups, analytical
 * reports, threshold alerts) of one EI category from its table in the EIOUT schema. The
 * subclasses queue the prepared task, which stores the table metadata as itcParamTableMetadata
 * and all its rows as itcParamTableFullData, and turn these into alert organizers.
 */
public abstract class BaseFetchEIAlertOrganizerDescriptorsCommand extends BaseCommand {

  /**
   * Reads the organizer table's metadata and all its rows; subclasses queue it once in preprocess
   * and clear the field.
   */
  protected FetchEmbeddedTableMetadataAndAllRowsTask _taskFetchTableMetadataAndRows;

  /**
   * @param si the session
   * @param tableName the organizer table in the EIOUT schema; it also names its embedded column
   *          metadata
   */
  protected BaseFetchEIAlertOrganizerDescriptorsCommand(SessionInfo si, String tableName) {
    super(si);
    if (tableName == null) {
      throw new IllegalArgumentException("null alert organizer table name");
    }
    LibraryDescriptor libDescr = new DefaultLibraryDescriptor(Schema.getSchemaName(si, Schema.EIOUT),
        Schema.EIOUT.getName(si));
    TableDescriptor td = new DefaultTableDescriptor(libDescr, tableName, tableName);
    _taskFetchTableMetadataAndRows = new FetchEmbeddedTableMetadataAndAllRowsTask(si, td, tableName, null);
  }
}
