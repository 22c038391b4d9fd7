/*
 * Checks a data selection before SQL generation and throws a GenerationException that carries the
 * selection's reasons when it is not valid. When the summary ROLAP generation logger has error
 * logging enabled, each reason is first logged in the viewer's default locale. A valid selection
 * returns without side effects.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSelectionValidationUtil
{
    private static final Logger _logger = LogManager.getLogger(DataSelectionValidationUtil.class);
    /**
     * Logs through the summary ROLAP generation logger's category rather than this class's, so the
     * reasons appear with that generation's output.
     */
    private static final Logger _rolapLogger = LogManager.getLogger(SummaryROLAPGeneration.class);


    public static void checkValid( DataSelection dataSelection )
            throws GenerationException 
    {
        if(!dataSelection.isValid())
        {
            List<Reason> reasons = dataSelection.getReasonsNotValid();

            // Checking the level first skips the locale lookup and reason formatting when error
            // logging is off.
            if( _rolapLogger.isEnabled(Level.ERROR) )
            {
                Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(dataSelection);
                for(Reason reason : reasons)
                {
                    String reasonMessage = reason.getReasonString(viewerLocale);
                    _rolapLogger.error(reasonMessage);
                }
            }
            
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter( "SQLGeneration.checkValid.invalid.txt" );
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
            // The exception keeps the reason list as well as the formatted message, so callers can
            // inspect the individual reasons.
            GenerationException e = new GenerationException(reasonListFormatter, reasons);
            throw e;
        }
    }

}
