/*
 * Turns a data selection into an execution instruction by way of SQL. generateInstructions first
 * rejects an invalid selection through checkValid. It then has the factory build an SQL composite
 * and hands it this generator's computational locale, stored process names and MLS lookups.
 * Finally it prepares and writes the composite's SQL and wraps the text in an instruction. The
 * composite is configured before prepareSQL runs, and writeSQL comes after preparation.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.strategies.sas.oma.olap.AbstractCodeGenerator;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLGeneration  extends AbstractCodeGenerator implements CodeGenerationInterface
{
    protected SQLSASFactory _factory = null;

    private final static Logger _logger = LogManager.getLogger(SQLGeneration.class);
    
    /**
     * Constructor of this class
     */
    public SQLGeneration()
    {
        _factory = new SQLSASFactory();
    }

    @Override
    public ExecutionInstructionInterface generateInstructions(DataSelection selection, String uniqueID)
            throws GenerationException
    {
        // Throws before any composite is built, so an invalid selection never reaches SQL
        // preparation.
        checkValid(selection);

        SQLCompositeAbstract sqlComposite = _factory.createSQLComposite(selection);
        sqlComposite.setComputationalLocale(getComputationalLocale());
        sqlComposite.setStpNames(getStpNames()); 
        sqlComposite.setMLSLookups(getMLSLookups());
        
        List<ExportRule> exportRules = selection.getEffectiveRules(ExportRule.class);
        // Only the first effective export rule is consulted; with no rules the export stays null
        // and the view check below is skipped.
        Export export = exportRules.isEmpty() ? null : exportRules.get(0).getExport();
        
        if (export != null && 
                export.getUsage() == ExportType.LASR_RESULT_SET &&
                export.isViewOnly() == true)
        {
            // The temporary table becomes a view only when all three conditions hold, and this is
            // set before prepareSQL so preparation sees it.
            sqlComposite.getDataSelectionProcessor().setTempTableIsView(selection,true);
        }

        sqlComposite.prepareSQL();

        String writeSQL = sqlComposite.writeSQL();
        ExecutionInstructionInterface instruction = sqlComposite.createInstruction(writeSQL);
        
        return instruction;
    }

    /**
     * Utility method to check the validity of the data selection
     *
     * @param selection  the underlying data selection
     * @throws GenerationException if it is not valid
     */
    protected void checkValid(DataSelection selection) throws GenerationException
    {
        List<Reason> reasons = selection.getReasonsNotValid();
       // A null or empty reason list counts as valid, and the method returns without effect.
       if (reasons != null && reasons.size() > 0)
       {
           String reasonMessage = null;
           // Reasons are logged one by one in the viewer's default locale only when error logging
           // is on, but the exception below is thrown either way.
           if (_logger.isEnabled(Level.ERROR))
           {
                Locale viewerLocale
                    = LocaleUtilities.getDefaultViewerLocale(selection);

                for (Reason reason : reasons)
                {
                    reasonMessage = reason.getReasonString(viewerLocale);
                    _logger.error(reasonMessage);
                }
            }
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("SQLGeneration.checkValid.invalid.txt");
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage,
                                                                             reasons,
                                                                             false);
            // The exception carries both the formatted message listing the reasons and the reason
            // list itself.
            GenerationException e = new GenerationException(reasonListFormatter,
                                                    reasons);
            
            throw e;
        }
    }
}
