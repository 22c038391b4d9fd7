package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the default values of data selection attributes: the current values of each given
 * attribute become its stored default value list (comma separated, as the reader splits it) and
 * its exclusion flag the stored default exclusion flag.
 */
public class DataSelectionAttributeMetadataWriter extends DomainObjectHandler {

    public DataSelectionAttributeMetadataWriter(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * @param dataType the data type the attributes belong to
     * @param attributes the data selection attributes (InputField) whose current values become the
     *            defaults
     */
    public void updateDefaultValues(DataType dataType, List attributes) throws WarrantyException {
        if (dataType == null) {
            throw new IllegalArgumentException("null data type");
        }
        if (attributes == null) {
            return;
        }
        Iterator itr = attributes.iterator();
        while (itr.hasNext()) {
            InputField field = (InputField) itr.next();
            String defaults = getSQLUtil().createStringListColumnValue(AnalysisOptionMetadataWriter.getActualValues(field));
            PreparedStatement stmt = null;
            try {
                stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
                                                             "parmsl.update.FilterAttributes.DEFAULTVALUE",
                                                             new Object[] {defaults, SQLUtil.createBooleanSQLColumnValue(field.getExclusionFlag())},
                                                             "parmsl.where.DSAtttrId.eq",
                                                             new Object[] {field.getId()},
                                                             false);
            } catch (SQLException e) {
                throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating default values of data selection attribute: " + field.getName(), e);
            } finally {
                getSQLUtil().closeStatement(stmt);
            }
        }
    }
}
