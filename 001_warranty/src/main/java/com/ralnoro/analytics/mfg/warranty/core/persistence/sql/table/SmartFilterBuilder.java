/*
 * Prepares a list of cascading filter fields so that each field's lookup table carries a SQL
 * condition built from the values chosen in the fields before it. build sorts the fields by
 * sequence number and walks them in order. For each field it sets the accumulated condition on the
 * field's lookup, then swaps in a copy whose pagination is recomputed from a fresh row count.
 * Afterwards it validates all fields through InputFieldValueValidator and removes current values
 * reported invalid. The fields in the passed list are changed in place.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.InputFieldValueValidator;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldSeqNoComparator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.ValidatedInputFields;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmartFilterBuilder extends MetadataReader
{
    public SmartFilterBuilder(SQLUtil sqlUtil, Connection dbx) 
    {
        super(sqlUtil, dbx);
    }
    
    public void build(List smartFilter) throws WarrantyException
    {
        // make sure filter fields are sorted
        Collections.sort(smartFilter, new InputFieldSeqNoComparator());
        
        // Holds the condition from fields already visited. It is set on a field's lookup before
        // that field's own values are appended, so the first field gets an empty clause and field
        // n sees only fields 1 to n-1.
        StringBuffer whereClause = new StringBuffer();
        int len = smartFilter.size();
        for(int i=0; i<len; i++)
        {
            InputField f = (InputField) smartFilter.get(i);
            LookupTableMetadata lookupToAdjust = f.getLookupTable();
            // The existing lookup is changed before copying, so the copy made by updatePagination
            // carries this clause through getWhereClause.
            lookupToAdjust.setWhereClause(whereClause.toString());
        
            LookupTableMetadata newOne = adjustLookupTableMetadata(lookupToAdjust);
            f.setLookupTable(newOne);
            
            List currValues = f.getCurrentValues();
            int nCurrValues = currValues.size();
            // A field with no current values adds nothing, so it neither filters later fields nor
            // produces an empty IN list.
            if(nCurrValues > 0)
            {
                // Conditions are joined with AND. After a character field with two values and a
                // numeric field with one, the clause reads like C1 IN ('a','b') AND C2 IN (5),
                // with C1 and 'a' as returned by getLookUpTableColumnName and getLookUpTableValue.
                if(whereClause.length()>0)
                {
                    whereClause.append(" AND ");
                }
                
                TableColumnMetadata column = null;
                LookupTableMetadata lookup = f.getLookupTable();
                // The column in the condition is the lookup's value column, read from the copy
                // just installed on the field.
                column = lookup.getColumnMetadata(lookup.getValueColumnIndex());
                
                // Character fields wrap the column name with SQLUtil.getLookUpTableColumnName and
                // quote each value; numeric fields use the bare column name and unquoted values.
                if(f.isCharacterField())
                {
                    whereClause.append(SQLUtil.getLookUpTableColumnName(column.getName()));
                }
                else
                {
                    whereClause.append(column.getName());
                }
                
                // The exclusion flag turns the field's condition from IN into NOT IN.
                if(f.getExclusionFlag())
                {
                    whereClause.append(" NOT IN (");
                }
                else
                {
                    whereClause.append(" IN (");
                }
                
                for(int j=0; j<nCurrValues; j++)
                {
                    if(j>0)
                    {
                        whereClause.append(",");
                    }
                    
                    InputFieldValue value = (InputFieldValue) currValues.get(j);
                    
                    if(f.isCharacterField())
                    {
                        whereClause.append("'");
                        // The value's string form is passed, with the session locale, through
                        // getLookUpTableValue before it is placed between single quotes.
                        whereClause.append(SQLUtil.getLookUpTableValue(value.getActualValue().toString(), getSessionInfo().getLocale()));
                        whereClause.append("'");
                    }
                    else
                    {
                        // Non-character values must parse as a BigDecimal. Otherwise build ends
                        // with IllegalArgumentException, later fields keep their old lookups, and
                        // validation never runs.
                        whereClause.append(toNumericLiteral(value.getActualValue()));
                    }
                }
                whereClause.append(")");
            }
        }
        
        // Validation runs only after every lookup has been adjusted, on the already sorted list.
        ValidatedInputFields validated = validate(smartFilter);
        Map invalidFieldsMap = validated.getInvalidFieldValues();
        
        Iterator itr = invalidFieldsMap.keySet().iterator();
        while(itr.hasNext())
        {
            ID fieldId = (ID) itr.next();
            InputField f = InputFieldHolder.findInputField(fieldId, smartFilter);
            // Ids reported by the validator that match no field in the list are skipped.
            if(f == null)
            {
                continue;
            }
            
            List invalidValues = (List) invalidFieldsMap.get(fieldId);
            int len1 = invalidValues.size();
            for(int i=0; i<len1; i++)
            {
                InputFieldValue value = (InputFieldValue) invalidValues.get(i);
                // For each invalid value, every current value for which isValid, given that
                // value's actual value and label, returns false is removed. Removal goes through
                // the iterator, so deleting during the walk does not raise
                // ConcurrentModificationException.
                Iterator currValues = f.getCurrentValues().iterator();
                while(currValues.hasNext())
                {
                    InputFieldValue cv = (InputFieldValue) currValues.next();
                    if(!cv.isValid(
                        InputFieldType.isCharacterType(f.getType()), 
                        value.getActualValue(), 
                        value.getLabel()))
                    {
                        currValues.remove();
                    }
                }
            }
        }
    }

    /**
     * Checks that the value's string form parses as a BigDecimal: " 12.5 " passes after trimming,
     * "12a" throws. The string returned is the untrimmed original.
     */
    private static String toNumericLiteral(Object actualValue)
    {
        String str = actualValue.toString();
        try
        {
            new BigDecimal(str.trim());
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("invalid numeric value: " + str);
        }
        return str;
    }

    /**
     * Counts the lookup's rows with no table filter and builds pagination from that count and the
     * configured page size. The same pagination goes to both the lookup and its label table.
     */
    private LookupTableMetadata adjustLookupTableMetadata(LookupTableMetadata oldLookupTable) throws WarrantyException
    {
        int rowCount = getCount(oldLookupTable, null);
        int maxRowsPerPage = Configuration.getPageSize(oldLookupTable.getTableDescriptor());
        Pagination pagination =  new DefaultPagination(rowCount,maxRowsPerPage);
        
        LookupTableMetadata newLookupTable = updatePagination(oldLookupTable, pagination);
        // The label table copy gets the value lookup's pagination, not one computed from the label
        // table's own row count.
        newLookupTable.setLabelTable(updatePagination(oldLookupTable.getLabelTable(), pagination));
        
        return newLookupTable;
    }
    
    /**
     * Makes a new LookupTableMetadata with the given pagination. It carries over the descriptor,
     * columns, where clause, label table, column order and visibility, and table actions; the old
     * object is not changed.
     */
    private LookupTableMetadata updatePagination(LookupTableMetadata oldLookupTable, Pagination pagination) 
    {
        LookupTableMetadata lookupTable = new LookupTableMetadata(oldLookupTable.getTableDescriptor(),
               oldLookupTable.getColumnMetadata(), pagination, oldLookupTable.getWhereClause());
        lookupTable.setLabelTable(oldLookupTable.getLabelTable());
        lookupTable.setColumnOrderAndVisibility(oldLookupTable.getColumnOrderAndVisibility());
        lookupTable.setTableActions(oldLookupTable.getTableActions());
        
        return lookupTable;
    }
    
    /**
     * Pairs the list with the validator's map of invalid values keyed by field id, as consumed by
     * build.
     */
    protected ValidatedInputFields validate(List smartFilter) throws WarrantyException
    {
        InputFieldValueValidator validator = new InputFieldValueValidator(getSQLUtil(), getSqlConnection());
        Map invalidFields = validator.validate(smartFilter,false);
        return new ValidatedInputFields(smartFilter, invalidFields);
    }
}
