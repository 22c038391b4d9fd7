/*
 * Reads the analysis options XML from the SAS work catalog, optionally copies it into the job log,
 * stores it in the shared MetadataCache and returns it as a string for the caller to parse. The
 * five constructor values play no part in the read. They only go to the cache along with the XML.
 * Failures while logging stay inside writeXMLToLog, while any failure in reading or caching
 * becomes a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.Locale;

/**
 * ReadAnalysisOptionsXMLFromSASCatalogTask.
 */
public class ReadAnalysisOptionsXMLFromSASCatalogTask extends BaseSASCatalogTask
{

	private Locale locale;

	private com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionsRetrievalMode mode;

	private ID dataSourceId;

	private ID dataSelectionId;
	
	private AnalysisType analysisType;

	public ReadAnalysisOptionsXMLFromSASCatalogTask(SessionInfo si, Locale locale, AnalysisOptionsRetrievalMode mode,
			ID dataSourceId, AnalysisType analysisType, ID dataSelectionId)
	{
		super(si);
		this.locale = locale;
		this.mode = mode;
		this.dataSourceId = dataSourceId;
		this.analysisType = analysisType;
		this.dataSelectionId = dataSelectionId;
	}

	public String getResultName()
	{
		return "itcInputFieldViewXml"; //$NON-NLS-1$
	}

	public Object doExecute() throws WarrantyException, QueuingException
	{
		// read from work catalog. Caller needs to parse the returned String representation of the Document (XML)
		String inputFieldViewXML = null;
		try
		{
			// read the input field view xml
			{
				// The library, member and entry names are fixed, so every instance reads the same
				// catalog entry whatever its constructor values.
				inputFieldViewXML = readCatalogEntry("work", "aoxml", "aoxml.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// The XML is copied to the job log only when XML capture is enabled.
			if (LogCaptureUtil.isCaptureXMLEnabled())
			{
				writeXMLToLog(inputFieldViewXML);
			}

			// Caching happens before the return, so a failure here also fails the task even though
			// the XML was already read.
			MetadataCache.instance().setAnalysisOptionsXML(mode, locale, dataSourceId,
					dataSelectionId, analysisType, inputFieldViewXML);

			return inputFieldViewXML;

		}
		catch (Exception e)
		{
			throw new WarrantyException("Failed to read analysis options XML from work catalog", e); //$NON-NLS-1$
		}
	}

	/**
	 * No failure leaves this method: a pretty-print error falls back to the raw string, and any
	 * other exception is only printed.
	 */
	private void writeXMLToLog(String inputFieldViewXML)
	{
		// for debugging purpose
		try
		{
			getOwningJob().logJobComment("XML from CREATEAOXML: "); //$NON-NLS-1$

			String logXml = inputFieldViewXML;
			
			try
			{
				logXml = XMLUtil.prettyPrint(inputFieldViewXML);
			}
			catch (Exception e)
			{
				// recover from throw from XMLUtil.prettyPrint
				// cause: inputFieldViewXML might contain invalid char(s).
				_logger.error("Failed to pretty-print analysis options XML for logging", e); //$NON-NLS-1$
			}
			
			// When HTML is not stripped from the log, the XML is escaped and wrapped in pre tags
			// so it shows as text; the same check is repeated afterwards to close the tag.
			if (! AppCon.getQueueConfig().getQueueStripSASLogHtml())
			{
				logXml = SASLogRetriever.escapeXMLSyntaxForHTMLOutput(logXml);
				getOwningJob().logJobComment("<pre>"); //$NON-NLS-1$
			}
			getOwningJob().logJobComment(logXml);
			if (! AppCon.getQueueConfig().getQueueStripSASLogHtml())
			{
				getOwningJob().logJobComment("</pre>"); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
