package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;

import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class returns an EmbeddedDataResultSet or an EmbeddedOLAPDataResultSet for embedded data.
 */
public class XMLStrategy implements StrategyInterface
{
    /**
      * Throws a DataRetrievalException if the query is not valid or its data cannot be read.
      */
    public ResultSetInterface retrieveResultSet(BusinessQuery xmlQuery, RetrievalPolicy retrievalPolicy) throws DataRetrievalException
    {
        ResultSetInterface rsInterface = null;
        // Only an XMLIntelligentQuery is accepted. Any other BusinessQuery fails here with a
        // ClassCastException.
        XMLIntelligentQuery theQuery = (XMLIntelligentQuery)xmlQuery;
        // Validity is checked before the input structure is read, so an invalid query never
        // reaches either builder.
        if (!theQuery.isValid())
        {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.retrieveResultSet.IsValid.txt"));
        }

        if (theQuery.getInputStructure().isOLAP()) //This dataset is OLAP
        {
            rsInterface = createOLAPResultSetInterface(theQuery);
        }
        else
        {
            rsInterface = createRelationalResultSetInterface(theQuery);
	    }
        
        return rsInterface;
    }
    
    
    /**
     * Given the XMLIntelligentQuery, creates a EmbeddedOLAPDataResultSet with just the OLAP data set (no metadata)
     * @param theQuery
     * @return EmbeddedOLAPDataResultSet
     */
    private ResultSetInterface createOLAPResultSetInterface(XMLIntelligentQuery theQuery) throws DataRetrievalException
    {        
        EmbeddedOLAPDataResultSet olapDataResultSet;

        // A result built on an earlier call is returned unchanged, with the same data set, date
        // and element.
        if (theQuery.getEmbeddedOLAPData() != null)// This dataset was already processed and converted to an embeddedOLAPDataResultSet
        {
            olapDataResultSet = theQuery.getEmbeddedOLAPData();
        }
        else
        {
            if (theQuery.getElement() != null)
            {
                Element e = theQuery.getElement();
                
                EmbeddedOLAPDataReadROM ed = null;
                try
                {
                    ed = new EmbeddedOLAPDataReadROM(e);
                }
                catch (ExecutionException ex)
                {
                    throw new DataRetrievalException(ex, IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.EmbeddedOLAPDataReadROM.txt"));
                }
                OLAPDataSet dataSet = ed.getOLAPDataSet();
                
                // build the EmbeddedOLAPDataResultSet objects
                EmbeddedOLAPDataResultSet edrs = new EmbeddedOLAPDataResultSet();
                
                // store the EmbeddedOLAPDataResultSet in the IntelligentQuery, this will prevent it from being created multiple times.
                theQuery.setEmbeddedOLAPData(edrs);
                
            // The result has already been cached in the query before its data set is attached. It
            // is the same object, so it is complete by the time this method returns.
            edrs.setResultSet(dataSet);
            
            edrs.setResultSetDate(ed.getResultSetDate());
            edrs.setElement(e);
            olapDataResultSet = edrs;
        }
        else
        {
        	// There is neither a cached result nor an element, so there is nothing to read.
        	throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.OLAPDataSetInterface.txt"));
            }
        }
                
        return olapDataResultSet;
    }

    
    /**
     * Given the XMLIntelligentQuery, creates an EmbeddedDataResultSet
     * @param theQuery
     * @return EmbeddedDataResultSet
     */
    private ResultSetInterface createRelationalResultSetInterface(XMLIntelligentQuery theQuery) throws DataRetrievalException
    {
        EmbeddedDataResultSet rsInterface = null;
        XMLResultSet rs= null;
        EmbeddedData ed = null;
    // This dataset was already processed and converted to an embeddedDataResultSet
    if (theQuery.isEmbeddedDataCreated()) 
    {
        ed = theQuery.getEmbeddedData();
    }
    // Process the raw XML document
    else
    {
        if (theQuery.getElement() != null)
    	{
            ed = new EmbeddedData(theQuery.getElement());
    	}
        else
  		{
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.DataRetrievalException.txt"));
  		}
    }

    // build the EmbeddedDataResultSet objects
    try
    {
        // A new XMLResultSet is made on every call, even when the EmbeddedData is reused. Each
        // returned result set therefore has its own cursor, starting before the first row.
        rs = new XMLResultSet(ed);
    }
    catch (SQLException e)
    {
        throw new DataRetrievalException(e,IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.SQLException.txt"));
    }

    rsInterface = new EmbeddedDataResultSet();
    rsInterface.setResultSet(rs);

    rsInterface.setResultSetDate(ed.getResultSetDate());

        return rsInterface;
    }
    
    /**
     * 
     * @param suppliedElement Element
     * @return boolean true for OLAP and false for SQL
     */
    static boolean isOLAPEmbedded(Element suppliedElement)
    {
    	// getElementsByTagName searches all descendants, so an Axes element at any depth marks the
    	// data as OLAP.
    	NodeList axesList = suppliedElement.getElementsByTagName("Axes");
        boolean olapData = false;
        if(axesList.getLength() > 0)
        {
            olapData = true;
}
        return olapData;
    }
    
    /**
     * There is no physical query for embedded data; always returns "Embedded Data".
     */
    public String getPhysicalQuery(BusinessQuery query) throws IntelligentQueryException
    {
        return "Embedded Data";
    }
    
    
    /**
     * Return the result set structure "Tabular" or "MultiDimensional"
     */
    public String getResultSetStructure(BusinessQuery query, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException
    {
        String rsStructure = null;
        // The structure is found by retrieving the data itself, with a null policy, so an invalid
        // query throws here. Any result that is not an EmbeddedDataResultSet is reported as
        // MultiDimensional.
        ResultSetInterface rsInterface = retrieveResultSet((XMLIntelligentQuery)query, null);
        if ( rsInterface instanceof EmbeddedDataResultSet)//This is tabular data
	    {
            rsStructure = "Tabular";
	    }
        else
        {
            rsStructure = "MultiDimensional";
        }
        
        return rsStructure;
    }
}
