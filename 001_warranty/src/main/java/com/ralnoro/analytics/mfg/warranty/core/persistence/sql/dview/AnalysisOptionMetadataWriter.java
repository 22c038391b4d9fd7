package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the default values of analysis options: the current values of each given option become
 * its stored defaults for the analysis type and warranty type. The cached analysis options are
 * cleared afterwards so that the new defaults are read back.
 */
public class AnalysisOptionMetadataWriter extends DomainObjectHandler {

    public AnalysisOptionMetadataWriter(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }

    /**
     * @param wrtyType the warranty type the options belong to
     * @param analType the analysis type the options belong to
     * @param options the analysis options (InputField) whose current values become the defaults
     */
    public void updateDefaultValues(WarrantyType wrtyType, AnalysisType analType, List options) throws WarrantyException {
        if (wrtyType == null || analType == null) {
            throw new IllegalArgumentException("null warranty type or analysis type");
        }
        if (options == null) {
            return;
        }
        Iterator itr = options.iterator();
        while (itr.hasNext()) {
            InputField field = (InputField) itr.next();
            String defaults = getSQLUtil().createStringListColumnValue(getActualValues(field));
            PreparedStatement stmt = null;
            try {
                stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),
                                                             "parmsl.update.AnalysisOptions.DEFAULTVALUES",
                                                             new Object[] {defaults},
                                                             "parmsl.where.ID.and.analysisType.and.warrantyType.eq",
                                                             new Object[] {field.getId(), analType, wrtyType},
                                                             false);
            } catch (SQLException e) {
                throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating default values of analysis option: " + field.getName(), e);
            } finally {
                getSQLUtil().closeStatement(stmt);
            }
        }
        MetadataCache.instance().clearAnalysisOptions();
    }

    /**
     * The actual values of the field's current values, nulls left out.
     */
    static List getActualValues(InputField field) {
        List values = new ArrayList();
        List current = field.getCurrentValues();
        if (current != null) {
            Iterator itr = current.iterator();
            while (itr.hasNext()) {
                InputFieldValue value = (InputFieldValue) itr.next();
                if (value != null && value.getActualValue() != null) {
                    values.add(value.getActualValue());
                }
            }
        }
        return values;
    }
}
