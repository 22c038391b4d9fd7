package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class contains log utilities.
 *  
 */
public class LogUtils
{
	/**
	 * Every log call in this class is gated by isLogPropterySet, which also requires the INFO
	 * level to be enabled on this logger.
	 */
	public static final Logger _logger = LogManager.getLogger(LogUtils.class);

	/**
	 * Logs the beginning of when we begin the execution of a DataSelection so
	 * that we know when everything started and to allow total execution time to
	 * be measured.
	 */
	public static long logStartTime()
	{
		// Taken before the check so the caller always gets a start time to pass to logEndTime,
		// whether or not logging is on.
		long startTime = System.currentTimeMillis();

		if (isLogPropterySet())
		{
			Calendar cal = Calendar.getInstance();
			java.util.Date date = cal.getTime();
			DateFormat dateFormatter = DateFormat.getDateTimeInstance();
			String time = dateFormatter.format(date);
			_logger.info("Start logIQDataSelection.  Time: " + time + ".  Current system time in milliseconds: <" + startTime + ">");
		}

		return startTime;
	}

	/**
	 * Logs the end of the execution of a DataSelection so that total execution
	 * time can be measured.
	 */
	public static void logEndTime(long startTime, boolean success)
	{
		// startTime is read only on success; on failure only the current time is logged.
		if (isLogPropterySet())
		{
			// We only print the elapsed time if the query executed
			// successfully.
			if (success)
			{
				long endTime = System.currentTimeMillis();
				Calendar cal = Calendar.getInstance();
				java.util.Date date = cal.getTime();
				DateFormat dateFormatter = DateFormat.getDateTimeInstance();
				String time = dateFormatter.format(date);
				// Wall-clock difference: a start of 1000 and an end of 1250 log 250 milliseconds.
				long totalTime = endTime - startTime;
				_logger.info("End logIQDataSelection.  Time: " + time + " total elapsed in milliseconds: <" + totalTime + ">");
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				java.util.Date date = cal.getTime();
				DateFormat dateFormatter = DateFormat.getDateTimeInstance();
				String time = dateFormatter.format(date);
				_logger.info("Error:  Unable to compute the elapsed time because the operation was unsuccessful.  Time: " + time + ".");
			}
		}
	}

	/**
	 * Logs the given DataSelection's query and query tree in XML format.
	 * 
	 * @param businessQuery
	 *            The DataSelection.
	 * @param qc
	 *            A handle to the QueryConnector used in generating the query.
	 */
	public static void dumpXML(BusinessQuery businessQuery, QueryConnector qc)
	{
		if (isLogPropterySet())
		{
			try
			{
				// The timed span covers only physical query generation; with a null qc nothing is
				// generated and the logged time is near zero.
				long beginGenerateTime = System.currentTimeMillis();
				if (qc != null)
				{
					_logger.info("The generated query is:  " + qc.getPhysicalQuery(businessQuery));
				}
				long endGenerateTime = System.currentTimeMillis();
				_logger.info("It took <" + (endGenerateTime - beginGenerateTime) + "> milliseconds to generate the query.");
			}
			catch (IntelligentQueryException e)
			{
				// A failure to generate the query is logged and does not prevent the XML dump
				// below.
				_logger.info("Error:  Unable to log the generated query because " + e.getMessage());
			}

			// Any exception from the persistability check or the XML dump is logged here rather
			// than thrown to the caller.
			try
			{
				// Persistability is tested along the parent chain, because the dump below also
				// writes every ancestor.
				if (isPersistable(businessQuery))
				{
					dumpXMLRecursive(businessQuery, 0);
				}
				else
				{
					_logger.info("Unable to log DataSelection " + businessQuery.getID() + " because it is not persistable.");
				}
			}
			catch (Exception e)
			{
				_logger.info("Error:  Unable to generate XML representing the DataSelection because: " + e.getMessage());
			}
		}
	}

	/**
	 * This method is used to get the query tree for the given DataSelection.
	 * It recursively climbs up the tree until it reaches the root.
	 * 
	 * @param businessQuery
	 *            The DataSelection.
	 * @param level
	 *            The level within the tree we have recursed down to.
	 */
	private static void dumpXMLRecursive(BusinessQuery businessQuery, int level) throws MetadataException, ParserConfigurationException, TransformerException
	{
		// increment the level for each call so that we can tell when we return
		// back to the calling level.
		level++;

		// Recurse to the highest possible parent node.
		BusinessQuery parent = businessQuery.getParentQuery();
		// Recursing before logging makes the root print first and the starting query last. With a
		// parent and a grandparent, the grandparent logs at level 3, the parent at level 2, then
		// the starting query at level 1. Stack depth equals the length of the parent chain.
		if (parent != null)
		{
			dumpXMLRecursive(parent, level);
		}

		_logger.info("IQ query type is: " + businessQuery.getClass().getName() + ".");

		// Now start having the tree print itself out on the way back.
		String dsXML = getDataSelectionXML(businessQuery);
		// Only the outermost call, made with level 0 and raised to 1, reaches level 1, so the
		// header directly precedes the starting query's XML.
		if (level == 1)
		{
			_logger.info("The XML representing your DataSelection is:  ");
		}
		_logger.info("DataSelection: " + dsXML);
	}

	/**
	 * This method is used to check whether the logging property is set.
	 *
	 * @return true if the logIQDataSelection property is set; false otherwise.
	 */
	private static boolean isLogPropterySet()
	{
		boolean returnValue = false;

		// The prefixed property wins. The unprefixed name is read only when the prefixed one is
		// absent, so a prefixed value of "false" disables logging even if the other is "true".
		String logDataSelection =
			System.getProperty("SASQueryServices.logIQDataSelection", null);

		if (logDataSelection == null)
		{
			logDataSelection = System.getProperty("logIQDataSelection");
		}

		// Any value other than "true", ignoring case, disables logging, as does an INFO level that
		// is off. Both properties are re-read on every call, so a change takes effect at the next
		// call.
		if (logDataSelection != null && logDataSelection.equalsIgnoreCase("true") && _logger.isInfoEnabled())
		{
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Returns a String representing the XML <em>pretty</em> print for the given
	 * Query.
	 * 
	 * @param businessQuery
	 *            The DataSelection.
	 * 
	 * @return Returns a String representing the XML <em>pretty</em> print for
	 *         the given DataSelection.
	 */
	private static String getDataSelectionXML(BusinessQuery businessQuery) throws ParserConfigurationException, MetadataException, TransformerException
	{
		String returnString = "";
		Element dsElement = null;

		// In order to get a nice XML pretty print we need to create a DOM.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		// The Query's write method requires that we pass in a parent
		// element. Since we don't have any available we create a temporary
		// one only for generating the XML and never place it in the DOM.
		Element topLevelElement = doc.createElement("Temp_Top_Level_Element");
		dsElement = businessQuery.write(topLevelElement);

		// A null result from write yields an empty string rather than an exception.
		if (dsElement != null)
		{
			returnString = IQModelImplUtilities.toPrettyString(dsElement, 0);
		}

		return returnString;
	}

	/**
	 * Returns true it the given Query is persistable and false otherwise. We
	 * check if the Query contains any occurrence of a DataSourceRelationalQuery
	 * in it or any of its ancestor queries since that is an indication that the
	 * Query is not persistable.
	 * 
	 * @param businessQuery
	 *            The DataSelection we are testing for persistability.
	 * @return Returns true it the given DataSelection is persistable and false
	 *         otherwise.
	 */
	private static boolean isPersistable(BusinessQuery businessQuery) throws MetadataException
	{
		boolean returnValue = true;

		// The following query types are not persistable, so we just print
		// this fact and return only for them.
		if ((businessQuery instanceof SetOperationDataSelection) || (businessQuery instanceof CreateTableDataSelection))
		{
			if (businessQuery instanceof SetOperationDataSelection)
			{
				_logger.info("DataSelection " + businessQuery.getID() + " is an instance of a SetOperationDataSelection.");
			}
			else
			{
				_logger.info("DataSelection " + businessQuery.getID() + " is an instance of a CreateTableDataSelection.");
			}
			// Set operation and create table queries are rejected without looking at their data
			// sources or ancestors.
			returnValue = false;
		}

		// The query is not persistable if it contains any instance of
		// DataSourceRelationalQuery.
		else
		{
			if (queryContainsDSRQ(businessQuery))
			{
				_logger.info("DataSelection " + businessQuery.getID() + " contains a DataSourceRelationalQuery.");
				returnValue = false;
			}
			else
			{
				// Check all the ancestor queries too. An ancestor that
				// contains a DataSourceRelationalQuery indicates that the
				// Query is not persistable.
				if (businessQuery.getParentQuery() != null)
				{
					// Through recursion, any ancestor that is a set operation or create table
					// query, or holds a DataSourceRelationalQuery, makes the result false. The
					// result is true only when every query up to the root passes.
					returnValue = isPersistable(businessQuery.getParentQuery());
				}
			}
		}

		return returnValue;
	}

	/**
	 * Returns true it the given DataSelection contains an instance of a
	 * DataSourceRelationalQuery. If it does it is not persistable.
	 * 
	 * @param businessQuery
	 *            The DataSelection we are testing for containing a
	 *            DataSourceRelationalQuery instance.
	 * @return Returns true it the given DataSelection contains an instance of a
	 *         DataSourceRelationalQuery and false otherwise.
	 */
	private static boolean queryContainsDSRQ(BusinessQuery businessQuery) throws MetadataException
	{
		// An empty list of effective data sources yields false; the loop stops at the first match.
		boolean returnValue = false;

		// Gets all of the effective dataSources on the Query.
		List<DataSource> dataSources = businessQuery.getEffectiveDataSources();

		// Inspect each dataSource to determine if it is an instance of
		// DataSourceRelationalQuery. If it is then this Query is not
		// persistable.
		for (DataSource dataSource: dataSources)
		{
			if (dataSource instanceof DataSourceRelationalQuery)
			{
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}

}
