package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Provides a data step for the total label on a table with totals.
 */
public class DataStepTotalLabel extends AbstractSASStatement
{
    private String _summaryTableName = null;

    /**
     * When true the totals row is written first; otherwise it is the last row read.
     */
    private boolean _totalsAtTop = false;
    
    /**
     * Creates the class for adding the total label column
     *  
     */
    public DataStepTotalLabel(DataSelection dataSelection,
            String baseTableName, String summaryTableName,
            boolean totalsAtTop) throws GenerationException
    {
        super(dataSelection, baseTableName);

        _summaryTableName = summaryTableName;
        _totalsAtTop = totalsAtTop;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        _stringBuff.append(generateTotalLabelDataStep());
    }
    
    /**
     * Generate the statement that creates the "(Totals)" column needed for a
     * tabular view. The dimensional value and the total label always come in
     * the same column.
     */
    private String generateTotalLabelDataStep() throws GenerationException
    {
        return generateTotalLabelStatement();
    }

    /**
     * Generate the statement that creates the "(Totals)" column needed for a
     * tabular view. The dimensional value and the total label always come in
     * the same column.
     * 
     * First the macro variables totlabel, totcolumn and maxlen are set, and a
     * data _null_ step computes maxlen from the column's format width or
     * length and the length of the total label.
     * 
     * Then a data step rebuilds the table with a DIR_TOT column holding the
     * formatted column value, or the total label on the totals row, and
     * renames DIR_TOT back to the original column name.
     */
    private String generateTotalLabelStatement() throws GenerationException
    {
        // The grand total label for the column role becomes the text written on the totals row.
        String label = _dataSelection.getTotalLabel(Role.COLUMN, BusinessQuery.GRANDTOTAL);
        // The selection is expected to hold an item getTotalLabelItem accepts, since its result is
        // used directly below.
        DataItem totalLabelDataItem = getTotalLabelItem(_dataSelection);
        String varString = totalLabelDataItem.getResultSetID();
        String columnLabel = totalLabelDataItem.getLabel();
        
        StringBuffer returnBuffer = new StringBuffer();
        String labelLiteral = GenerationUtil.generateQuotedLiteral(label);
        String varnameLiteral = getDataSelectionProcessor().generateDataStepVar(varString);
        String columnLabelLiteral = GenerationUtil.generateQuotedLiteral(columnLabel);
        String summarytablename = _summaryTableName;
        String tablename = _baseTableName;
        // The data _null_ step reads no rows. The "_n_ = 0" SET never executes but makes the
        // column's attributes known, and STOP ends after the first pass. maxlen is the wider of
        // display width and label length, e.g. width 5 and an 8-character label give 8.
        returnBuffer.append("\n%let totlabel=").append(labelLiteral).append(";")
                .append("\n%let totcolumn=%str(").append(varnameLiteral).append(");")
                .append("\n%let maxlen = 0;")
                .append("\ndata _null_;")
                .append("\n  if _n_ = 0 then set ").append(tablename).append(";")
                .append("\n  if _n_ = 1 then")
                .append("\n    do;")
                .append("\n      _format_ = vformat(&totcolumn);")
                .append("\n      if _format_ ne '' then")
                .append("\n        width = vformatw(&totcolumn);")
                .append("\n      else")
                .append("\n        width = vlength(&totcolumn);")
                .append("\n      maxlen = max(width, length(&totlabel));")
                .append("\n      call symput('maxlen',maxlen);")
                .append("\n      stop;")
                .append("\n    end;")
                .append("\nrun;");
        
        // Renaming DIR_TOT back keeps the original column name in the output, now holding
        // character text.
        returnBuffer.append("\nDATA ").append(tablename).append("(rename=(DIR_TOT=&totcolumn));");
        // Variables are placed in order of first appearance, so declaring DIR_TOT where the label
        // column sits keeps it in that column's position.
        returnBuffer.append("\n  if _n_ = 0 then do;");
        // Declare the output columns, and the length and label of the total
        // label column, without reading any rows.
        boolean totalLabelColumnFound = false;
        List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();
        Iterator<SelectedItem> itemsIt = selectedItems.iterator();
        while (itemsIt.hasNext())
        {
            SelectedItem selectedItem = itemsIt
                    .next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();

            String rsid = item.getResultSetID();
            // Only the first matching item becomes DIR_TOT; the flag keeps a repeat of the item
            // from declaring it twice.
            if (!totalLabelColumnFound && item.equals(totalLabelDataItem))
            {
                returnBuffer.append("\n    set " + _baseTableName + "(keep= &totcolumn);")
                            .append("\n    length DIR_TOT $&maxlen;").append("\n    label DIR_TOT=")
                            .append(columnLabelLiteral).append(";");
                totalLabelColumnFound = true;
                continue;
            }
            else
            {
                // Only add columns for output items
                boolean isOutputResultItem = Role.isOutputResultRole(_dataSelection,role);
                if (isOutputResultItem)
                {
                    returnBuffer.append("\n    set " + _baseTableName + "(keep= ").append(getDataSelectionProcessor().generateDataStepVar(rsid)).append(");");
                }
            }
        }
        returnBuffer.append("\n  end;\n");
        returnBuffer.append("\n   set ");
        // With totals at top the summary table is read first and in=tots marks its rows. Otherwise
        // it follows the base rows, and eof marks the last row read.
        if (_totalsAtTop)
        {
            if (summarytablename != null && summarytablename.trim().length() > 0)
                returnBuffer.append(summarytablename).append("(in=tots) ");
            returnBuffer.append(tablename);
        }
        else
        {
            returnBuffer.append(tablename);
            if (summarytablename != null && summarytablename.trim().length() > 0)
                returnBuffer.append(" ").append(summarytablename);
            returnBuffer.append(" end=eof");
        }
        // Formatted values are left-aligned for character columns and right-aligned for numeric
        // ones. A column with no format is filled with asterisks.
        returnBuffer.append(";").append("\n  _format_ = vformat(&totcolumn);")
                .append("\n  if _format_ ne '' then").append("\n    do;")
                .append("\n      if vtype(&totcolumn) = 'C' then")
                .append("\n        do;")
                .append("\n          DIR_TOT = putc(&totcolumn, _format_);")
                .append("\n          DIR_TOT = kleft(DIR_TOT);")
                .append("\n        end;").append("\n      else")
                .append("\n        do;")
                .append("\n          DIR_TOT = putn(&totcolumn, _format_);")
                .append("\n          DIR_TOT = kright(DIR_TOT);")
                .append("\n        end;").append("\n    end;")
                .append("\n  else")
                .append("\n    DIR_TOT = repeat('*', &maxlen);");
        //add end-of-grid logic
        if (_totalsAtTop)
        {
            // Without a summary table, the first base row takes the label instead.
            if (summarytablename != null && summarytablename.trim().length() > 0)
                returnBuffer.append("\n  if tots then");
            else
                returnBuffer.append("\n  if _n_ = 1 then");
        }
        else
        {
            returnBuffer.append("\n  if eof then");
        }
        // The matching row gets the label in place of its value, aligned like the column's data;
        // every other row is output unchanged. Dropping the original column and _format_ leaves
        // the name free for the rename of DIR_TOT.
        returnBuffer.append("\n    do;").append("\n      DIR_TOT = &totlabel;")
                .append("\n      if vtype(&totcolumn) = 'C' then")
                .append("\n        DIR_TOT = kleft(DIR_TOT);").append("\n      else")
                .append("\n        DIR_TOT = kright(DIR_TOT);").append("\n      output;")
                .append("\n    end;").append("\n  else").append("\n    output;")
                .append("\n  drop &totcolumn _format_;").append("\nrun;");
        return returnBuffer.toString();
    }

    /**
     * Returns the first output item that is a category, or a character detail
     * item, whose column carries the Totals label.
     * 
     * @param dataSelection
     *                The data selection to search.
     * @return The item, or <code>null</code> if there is none.
     */
    public static DataItem getTotalLabelItem(DataSelection dataSelection)
    {
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        Iterator<SelectedItem> itemsIt = selectedItems.iterator();
        while (itemsIt.hasNext())
        {
            SelectedItem selectedItem = itemsIt
                    .next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();
            DataItemActionType usage = item.getUsage();
            // Calling equals on the constant tolerates a null usage. The type test matches the one
            // in FunctionCallOptimizer.isCharacterType.
            boolean isDetailCharacter = ((Object) DataItemActionType.USAGE_DETAIL)
                    .equals(usage)
                    && (item.getExpressionType() == 3);
            boolean isCategory = ((Object) DataItemActionType.USAGE_CATEGORY).equals(usage);
            boolean isOutputResultItem = Role.isOutputResultRole(dataSelection,role);
            if ((isCategory || isDetailCharacter) && isOutputResultItem)
                return item;
        }
        // No output item is a category or a character detail item.
        return null;
    }
}
