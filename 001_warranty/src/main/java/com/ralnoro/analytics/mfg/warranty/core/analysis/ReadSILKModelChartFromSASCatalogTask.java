package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.CatalogReader;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * Read an AnalysisResult for SILKDataAction result from system of record which is a SAS catalog resource.
 *
 * <p>
 * <B>NOTES:<B>
 * <p>It is expected that the AnalysisID is provided to the task.
 *
 */
public class ReadSILKModelChartFromSASCatalogTask
	extends BaseSASCatalogTask
{
	// private member data
	private ID _analysisId;
	/**
	 * Only the action's locale is used, for parsing.
	 */
	private SILKDataAction _action;

	/**
	 * Constructor for the task.
	 *
	 * @param si
	 *           the session information
	 *
	 * @param analysisId
	 *           the id of the analysis
	 *
	 * @param action
	 *           the action whose locale is used for parsing
	 */
	public ReadSILKModelChartFromSASCatalogTask( SessionInfo si, ID analysisId, SILKDataAction action )
	{
		super( si );

		_analysisId = analysisId;
		_action = action;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralnoro.analytics.mfg.queue.task.BaseTask#doExecute()
	 */
	protected Object doExecute() throws WarrantyException, QueuingException
	{
		AnalysisResult result = null;

		// parse the document as raw XML and return the result
		String resourceName = MiscUtil.getMetaXMLFileName( _analysisId );
		// The catalog is read from the "work" library under the analysis id's internal rep.
		CatalogReader catalogReader = new CatalogReader( "work", _analysisId.getInternalRep(), this );
		String metaXML = (String)catalogReader.read( resourceName );

		// Missing metadata XML gives a null result rather than an error.
		if( metaXML != null )
		{
			try
			{
			  	Document analysisViewDoc = XMLUtil.parse( metaXML, false );	  
				// Parsing uses the action's locale, not the session's, and the same catalog reader
				// is passed on to the parser.
				result = AnalysisViewParser.parse( analysisViewDoc, _action.getLocale(), catalogReader, false, _analysisId );
			}
			catch( SAXException e )
			{
				// Parse and I/O failures both map to the same catalog-read error code.
				throw new WarrantyException( ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e );
			}
			catch (IOException e )
			{
				throw new WarrantyException( ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e );
			}
		}
		return result;
	}
}
