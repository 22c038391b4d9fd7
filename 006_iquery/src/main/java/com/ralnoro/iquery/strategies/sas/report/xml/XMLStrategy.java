/*
 * Answers data retrieval requests for a query whose data is embedded as an XML element, producing
 * either a multidimensional or a tabular result. retrieveResultSet casts the query to
 * XMLIntelligentQuery and rejects it if it reports any reasons it is not valid. It then chooses
 * the OLAP or the relational builder from the query's input structure. The OLAP builder stores its
 * result on the query and hands that stored object back on later calls, while the relational
 * builder creates a new XMLResultSet on each call. getResultSetStructure and the instruction made
 * by createInstructions both go through retrieveResultSet, so they share its caching and its
 * errors.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Retrieval strategy for embedded XML data.
 * 
 * @see StrategyInterface
 * @see InstructionInterface
 */
public class XMLStrategy implements StrategyInterface, InstructionInterface {
	/**
	 * Default constructor.
	 */
	public XMLStrategy() {
		super();
	}

	/**
	 * Retrieve a result set for the given IntelligentQuery.
	 * 
	 * @return ResultSetInterface The result set for the passed in model.
	 * @throws DataRetrievalException
	 *             If there are translation issues, or other errors that occur,
	 *             while calling the data service
	 * 
	 */
	public ResultSetInterface retrieveResultSet(BusinessQuery bq, RetrievalPolicy retrievalPolicy)
			throws DataRetrievalException {
		// Variables
		ResultSetInterface returnResultSetInterface = null;

		// Cast
		XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery) bq;

		// Validate request
		List<Reason> reasons = xmlIQI.getReasonsNotValid();
		// Validation runs before any data is built, so an invalid query never reaches either
		// builder or its cached data.
		if (!reasons.isEmpty()) {
			MessageFormatter baseMessage = IQDataServicesResourceBundle
					.getMessageFormatter("XMLStrategy.retrieveResultSet.IsValid.txt");
			// All reasons go into one formatted message and are also attached to the exception, so
			// callers can read each one.
			MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
			DataRetrievalException dse = new DataRetrievalException(reasonListFormatter, reasons);
			throw dse;
		}

		// OLAP
		if (xmlIQI.getInputStructure().isOLAP()) {
			// The branch is chosen from the query's input structure, not from the element's
			// content.
			returnResultSetInterface = createOLAPResultSetInterface(xmlIQI);
		}

		// Relational
		else {
			returnResultSetInterface = createRelationalResultSetInterface(xmlIQI);
		}

		return returnResultSetInterface;
	}

	/**
	 * createOLAPResultSetInterface
	 * 
	 * @parameter XMLIntelligentQuery
	 * @return ResultSetInterface
	 * @throws DataRetrievalException
	 */
	private ResultSetInterface createOLAPResultSetInterface(XMLIntelligentQuery xmlIQI) throws DataRetrievalException {
		// Variables
		org.w3c.dom.Element embeddedDataElement = null;
		EmbeddedOLAPDataReadROM embeddedOLAPDataReadROM = null;
		OLAPDataSetInterface returnOLAPDataSetInterface = null;
		EmbeddedOLAPDataResultSet embeddedOLAPDataResultSet = null;
		ResultSetInterface returnResultSetInterface = null;

		// Check if EmbeddedOLAPData exist in xmlIQI
		if (xmlIQI.getEmbeddedOLAPData() != null) {
			// A result already stored on the query is returned as is, so repeated calls skip
			// parsing the element again.
			returnResultSetInterface = xmlIQI.getEmbeddedOLAPData();
		}

		// Create EmbeddedOLAPData
		else {
			// Check if Element is available
			if (xmlIQI.getElement() == null) {
				// With no stored result and no element there is nothing to read, so retrieval
				// fails here before any parsing.
				throw new DataRetrievalException(IQDataServicesResourceBundle
						.getMessageFormatter("XMLStrategy.createOLAPResultSetInterface.OLAPDataSetInterface.txt"));
			}

			// Get Element
			embeddedDataElement = xmlIQI.getElement();

			// Create OLAPDataSetInterface
			try {
				embeddedOLAPDataReadROM = new EmbeddedOLAPDataReadROM(embeddedDataElement);
			} catch (ExecutionException e) {
				// Reader failures are rewrapped with the original as cause, so callers only handle
				// DataRetrievalException.
				throw new DataRetrievalException(IQDataServicesResourceBundle
						.getMessageFormatter("XMLStrategy.createOLAPResultSetInterface.EmbeddedOLAPDataReadROM.txt"), e);
			}

			// Create ResultSet
			returnOLAPDataSetInterface = embeddedOLAPDataReadROM.getOLAPDataSet();

			// Create EmbeddedOLAPDataResultSet
			embeddedOLAPDataResultSet = new EmbeddedOLAPDataResultSet();

			// Set EmbeddedOLAPData
			xmlIQI.setEmbeddedOLAPData(embeddedOLAPDataResultSet);

			// Set ResultSet
			embeddedOLAPDataResultSet.setResultSet(returnOLAPDataSetInterface);

			// Set ResultSet Date
			embeddedOLAPDataResultSet.setResultSetDate(embeddedOLAPDataReadROM.getResultSetDate());

			// Set Element
			embeddedOLAPDataResultSet.setElement(embeddedDataElement);

			// Set Return Value
			returnResultSetInterface = embeddedOLAPDataResultSet;
		}

		return returnResultSetInterface;
	}

	/**
	 * createRelationalResultSetInterface
	 * 
	 * @parameter XMLIntelligentQuery
	 * @return ResultSetInterface
	 * @throws DataRetrievalException
	 */
	private ResultSetInterface createRelationalResultSetInterface(XMLIntelligentQuery xmlIQI)
			throws DataRetrievalException {
		// Variables
		EmbeddedData embeddedData = null;
		ResultSet resultSet = null;
		EmbeddedDataResultSet embeddedDataResultSet = null;

		// Check if EmbeddedData already exists
		if (xmlIQI.isEmbeddedDataCreated()) {
			// Existing EmbeddedData is reused, but a new XMLResultSet and a new wrapper are still
			// built below on every call.
			embeddedData = xmlIQI.getEmbeddedData();
		}

		// Create new EmbeddedData
		else {
			// Check if Element is available
			if (xmlIQI.getElement() == null) {
				// The same rule applies as on the OLAP path: no existing data and no element means
				// nothing can be read.
				throw new DataRetrievalException(IQDataServicesResourceBundle
						.getMessageFormatter("XMLStrategy.createRelationalResultSetInterface.DataRetrievalException.txt"));
			}

			// Create EmbeddedData
			embeddedData = new EmbeddedData(xmlIQI.getElement());
		}

		// Create ResultSet
		try {
			resultSet = new XMLResultSet(embeddedData);
		} catch (SQLException e) {
			// The deepest cause is logged for diagnosis, or the exception itself when no root is
			// found. The thrown exception still keeps the original as its cause.
			Throwable t = ChainedException.getRootException(e);
			if (t == null)
				t = e;
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error(e.getMessage(), t);
			}
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("XMLStrategy.createRelationalResultSetInterface.SQLException.txt"), e);
		}

		// Create EmbeddedDataResultSet
		embeddedDataResultSet = new EmbeddedDataResultSet();

		// Set Resultset
		embeddedDataResultSet.setResultSet(resultSet);

		// Set Date
		embeddedDataResultSet.setResultSetDate(embeddedData.getResultSetDate());

		// Return
		return embeddedDataResultSet;
	}

	/**
	 * isOLAPEmbedded
	 * 
	 * @parameter Element
	 */
	static boolean isOLAPEmbedded(org.w3c.dom.Element embeddedDataElement) {
		// Lets package code test an element for OLAP form with the reader's own validation, so the
		// test and the parser agree.
		return EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement);
	}

	/*
	 * Get Physical Query
	 */
	@Override
	public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
		// Embedded data needs no query text, so every business query gets the same fixed label.
		return "Embedded Data";
	}

	/*
	 * getResultSetStructure
	 */
	@Override
	public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
			throws IntelligentQueryException {
		// Variables
		String returnValue = null;
		// The structure is found by really retrieving the result with no policy. For OLAP data
		// this call therefore also builds and stores the result on the query.
		ResultSetInterface resultSet = null;

		// Cast
		XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery) businessQuery;

		// Retrieve ResultSet
		resultSet = retrieveResultSet(xmlIQI, null);

		// Tabular
		if (resultSet instanceof EmbeddedDataResultSet) {
			// Only the relational wrapper counts as tabular, and any other result type is reported
			// as MultiDimensional.
			returnValue = "Tabular";
		}

		// Multi Dimensional
		else {
			returnValue = "MultiDimensional";
		}

		return returnValue;
	}

	/* createInstructions */
	@Override
	public ExecutionInstructionInterface createInstructions(final DataSelection bq, EntityInterface entity)
			throws DataRetrievalException {
		// Only XML queries are accepted; any other data selection ends in IllegalStateException
		// rather than DataRetrievalException.
		if (bq instanceof XMLIntelligentQuery) {
			// Declared final so that the anonymous instruction below can use it in getText.
			final XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery) bq;
			ExecutionInstructionInterface returnExecutionInstructionInterface = new ExecutionInstructionInterface() {

				@Override
				public void setExecutionContext(ExecutionContext context) {
					_context = context;
				}

				@Override
				public ExecutionContext getExecutionContext() {
					return _context;
				}

				@Override
				public String getID() {
					return _id;
				}

				@Override
				public void setID(String id) {
					_id = id;
				}

				// All the work happens in getResult, so execution has nothing to prepare.
				@Override
				public void execute() throws ExecutionException {
					// Nothing to do here
				}

				@Override
				public ResultSetInterface getResult() {
					try {
						// Each call retrieves again. A failure is rethrown unchecked because this
						// override declares no checked exception.
						return retrieveResultSet(bq, null);
					} catch (DataRetrievalException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				public String toString() {
					try {
						// Printing the instruction serialises the whole query as XML, and any
						// failure surfaces as IllegalStateException.
						return getText();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}

				// Context and identifier are only stored and returned, and nothing else in this
				// instruction reads them.
				ExecutionContext _context = null;
				String _id = null;

				@Override
				public String getText() throws GenerationException, MetadataException {
					// The query is written under a throwaway root named Embedded_Data in a new
					// document, and then only the returned element is printed.
					Element bogusParent = IQModelImplUtilities.newDocumentWithElementName("Embedded_Data");
					org.w3c.dom.Element element = xmlIQI.write(bogusParent);
					StringBuffer buf = new StringBuffer();
					// The declaration line and a newline are put here, before the pretty-printed
					// element text.
					buf.append("<?xml version='1.0' encoding='UTF-8'?>");
					buf.append('\n');
					buf.append(IQModelImplUtilities.toPrettyString(element, 3));
					String exportedXml = buf.toString();
					return exportedXml;
				}
			};
			return returnExecutionInstructionInterface;
		} else {
			throw new IllegalStateException("data selection parameter is not an XMLIntelligentQuery");
		}
	}

	// Internal logger
	private static final Logger _logger = LogManager.getLogger(XMLStrategy.class);

}
