package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.anno.NotNull;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Factory class for creating OLAPDataSet instances. This differs from some existing
 * factories in it stores one factory per data selection, in the data selection's strategy
 * properties, instead of keeping one static factory.</p>
 * 
 */
public class OLAPDataSetFactory
{
    /**
     * OLAPDataSet.DATASET_FACTORY
     * 
     * This is the key under which the factory is stored in the strategy properties.
     * @see DataSelection#getStrategyProperties() 
     */
    private static final Object DATASET_FACTORY_PROPERTY_NAME = OLAPDataSetFactory.class.getName() + ".DATASET_FACTORY";
    
    /**
     * Logger for this class  
     */
    private static final Logger _logger = LogManager.getLogger(OLAPDataSetFactory.class);

    /**
     * Returns a factory for a data selection. The factory will be shared between all
     * data sets for the data selection.
     * 
     * @param dataSelection A data selection to retrieve a factory for
     * 
     * @return Returns a factory for a data selection
     * 
     * @throws ExecutionException Throw if dataSelection isn't a DataSelectionImpl
     * 
     * @see DataSelectionImpl
     */
    public static OLAPDataSetFactory getFactory(DataSelection dataSelection) throws ExecutionException
    {
        // One factory is cached per data selection under DATASET_FACTORY_PROPERTY_NAME and created
        // on first request, so repeated calls for the same data selection return the same
        // instance.
        OLAPDataSetFactory dataSetFactory = null;
        // Only DataSelectionImpl exposes the strategy properties that hold the cached factory.
        if (dataSelection instanceof DataSelectionImpl == false)
        {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataSetFactory.getDataSet.DataSelectionImpl.txt"));
        }
        Map<Object,OLAPDataSetFactory> strategyProperties = ((DataSelectionImpl) dataSelection).getStrategyProperties();
        // A missing map is created and stored back on the data selection, so the factory put below
        // is found by later calls.
        if (strategyProperties == null)
        {
            strategyProperties = new HashMap<Object,OLAPDataSetFactory>();
            ((DataSelectionImpl) dataSelection).setStrategyProperties(strategyProperties);
        }
        dataSetFactory = strategyProperties.get(DATASET_FACTORY_PROPERTY_NAME);
        if (dataSetFactory == null)
        {
            dataSetFactory = new OLAPDataSetFactory();
            strategyProperties.put(DATASET_FACTORY_PROPERTY_NAME,dataSetFactory);            
        }
        return dataSetFactory;
    }
    

    /**
     * Get the data set for the query. The computational locale passed in is not used; the
     * default computational locale of the data selection is used instead.
     * 
     * @param dataSelection The data selection requesting the data set
     * @param logicalServer The logical server for the data set
     * @param queryString The query string for the data set
     * @param contextID Integer context identifier for the data set
     * @param retrievalPolicy Retrievel policy for the data set
     * @param computationalLocale Ignored
     * 
     * @return An OLAPDataSetInterface for the data
     * 
     * @throws ExecutionException If any problems occur
     * 
     */
    public OLAPDataSetInterface getDataSet(DataSelection dataSelection,
                                           LogicalServerInterface logicalServer,
                                           String queryString,
                                           Integer contextID,
                                           RetrievalPolicy retrievalPolicy,
                                           Locale computationalLocale) throws ExecutionException
    {
        // computationalLocale is dropped here; the five-argument overload substitutes the data
        // selection's default computational locale.
        return getDataSet(dataSelection,logicalServer, queryString,contextID, retrievalPolicy);
    }
    
    /**
     * Get the data set for the query, using the default computational locale of the data selection.
     * 
     * @param dataSelection The data selection requesting the data set
     * @param logicalServer The logical server for the data set
     * @param queryString The query string for the data set
     * @param contextID Integer context identifier for the data set
     * @param retrievalPolicy Retrievel policy for the data set
     * 
     * @return An OLAPDataSetInterface for the data
     * 
     * @throws ExecutionException If any problems occur
     *  
     */
    public OLAPDataSetInterface getDataSet(DataSelection dataSelection,
                                           LogicalServerInterface logicalServer,
                                           String queryString,
                                           Integer contextID,
                                           RetrievalPolicy retrievalPolicy) throws ExecutionException
    {
    	Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
    	// A null label map makes the query statement be set without labels.
    	return getDataSet(dataSelection, logicalServer, queryString, contextID, retrievalPolicy,computationalLocale,null);
    }

    /**
     * Get the data set, creating it and establishing the connection reference.
     * 
     * @param dataSelection The data selection requesting the data set
     * @param logicalServer A reference to the logical server where the dataset will reside
     * @param queryString The query to execute against the logical server
     * @param contextID Integer context identifier for the data set
     * @param retrievalPolicy Retrieval policy for the query
     * @param computationalLocale The locale used to obtain the connection resource
     * @param labelNameMap Label to name map for the query statement, or null
     *
     * @return The resultsSet based upon the query
     * 
     * @throws ExecutionException If any problems occur
     */
    public OLAPDataSetInterface getDataSet(DataSelection dataSelection,
                                           LogicalServerInterface logicalServer,
                                           String queryString,
                                           Integer contextID,
                                           RetrievalPolicy retrievalPolicy,
                                           Locale computationalLocale,
                                           Map<String, String> labelNameMap) throws ExecutionException
    {
        // A null context ID is passed on as 0.
        int contextTypeValue = contextID != null ? contextID.intValue() : 0;
        ConnectionConfiguration connectionConfiguration = retrievalPolicy.getConnectionConfiguration();
        
        // Only for a lifetime of 0 is the connection handed to the data set and closed on failure.
        // Otherwise the connection is neither attached to the data set nor closed here.
        int connectionLifetime = connectionConfiguration.getConnectionLifetime();
        // a lifetime of 0 means the connection is acquired and released with the data set
        boolean aquireRelease = (connectionLifetime == 0);
        
        /*
         *  The constructor that will be passed to the connection resource getISession() function.  In this
         *  case we are constructing a generation statement that may have connection request preferences attached
         *  to it.
         */
        String constructor = "GENERATION";
        
        IQOLAPDataSet olapDataSet = null;
        OLAPConnectionResource connectionResource = null;
        boolean isOk = false;
        try
        {
            // This calls OLAPConnectionInfoUtil's method, not the static method of the same name
            // in this class.
            connectionResource =
            OLAPConnectionInfoUtil.getOLAPConnectionResource(
                            dataSelection, logicalServer, retrievalPolicy, computationalLocale);
            
            ConnectionInterface pfsConnection = aquireRelease ? connectionResource.getConnection() : null;
            
            
            Locale connectionLocale = connectionResource.getConnectionLocale(dataSelection);
            ISession isession = connectionResource.getISession(dataSelection, constructor, connectionLocale);
                        
            olapDataSet = ConnectionResources.newOLAPDataSet(isession,
                                                            contextTypeValue,
                                                            pfsConnection);
            if (dataSelection != null)
            {
                olapDataSet.setBusinesModel(dataSelection);
            }
            olapDataSet.setRelatedConnection(connectionResource);
            connectionResource.addOlapDataSet(isession, olapDataSet, connectionLocale);
            
            /*
             * Now that we have created the olap data set and tied into the connection resource we set the locale of the connection on the data set.
             */ 
            olapDataSet.setLocale(connectionLocale);
                        
            // Null and empty maps both take the two-argument setQueryStatement; only a non-empty
            // map is passed on.
            if (labelNameMap != null)
            {
            	if (labelNameMap.size() > 0)
            		olapDataSet.setQueryStatement(queryString, null, labelNameMap);
            	else
            		olapDataSet.setQueryStatement(queryString, null);            		
            }
            else
            	olapDataSet.setQueryStatement(queryString, null );
           
            // With a null query the data set is still created, registered and returned, just not
            // executed.
            if (queryString != null)
            {
                olapDataSet.executeQuery();
            }
            // Set only after every step succeeded. Any exception before this, including unchecked
            // ones, leaves it false, so the finally block releases what was created.
            isOk = true;
        }
        catch( OLAPException e )
        {
            // Only these two checked exceptions are wrapped; anything else propagates unchanged
            // after the cleanup in finally.
            MessageFormatter msg = 
                getArrayMessageFormatter("OLAPDataSetFactory.getDataSet.CreationFailed.txt", queryString, e);

            throw new ExecutionException(msg, e );
        }
        catch( GenerationException e )
        {
            MessageFormatter msg = 
                getArrayMessageFormatter("OLAPDataSetFactory.getDataSet.CreationFailed.txt", queryString, e);

            throw new ExecutionException(msg, e );
        }
        finally
        {
            // On success nothing is closed here: the returned data set stays open with its
            // connection.
            if (!isOk)
            {
                /*
                 *  If not OK then we need to clean up the created olap data set and release the connection we created
                 *  and added to the olap data set.
                 */
                if (aquireRelease && connectionResource != null)
                {
                    ConnectionResources.close(connectionResource);                
                }
                if (olapDataSet != null)
                {
                    ConnectionResources.close(olapDataSet);                
                }
            }
        }
        
        return olapDataSet;
    }
    
    /**
     * @param messageBundleName Property name from the resource bundle to be used in the construction of the message
     * @param queryString The query string to be used as one of the parameters 
     * @param e The exception that is the cause of the message
     * 
     * @return The constructed MessageFormatter
     */
    private MessageFormatter getArrayMessageFormatter(String messageBundleName, String queryString, Exception e) 
    {
        String msg = IQDataServicesResourceBundle.getStringResource(messageBundleName);
        // The message arguments use the exception returned by getRootException when it is non-null
        // and differs from e; otherwise e itself. The log entry always records e.
        Throwable t = ChainedException.getRootException(e);
        Object msgArgs2[];
        if ((e != t) && (t != null))
        {
            msgArgs2 = new Object[]{msg, queryString, t};
        }
        else
        {
            msgArgs2 = new Object[]{msg, queryString, e};
        }
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        // This logs at error level on every call, so each wrapped failure is logged here before it
        // is thrown.
        _logger.error(msg + ":" + queryString, e);
        return msF;
    }

    /**
     * Set the system property to the value of the file to write the OLAP statements into or to System.out|System.err
     * Examples : -DSASQueryServices.writeOLAPStatements=c:\foo.txt, -DSASQueryServices.writeOLAPStatement=System.err </br>
     * to System.out to see the statements as they are executed.
     * 
     * @param olapStatementString The value of the String to write out
     */
    public static void writeOutStatment(String olapStatementString)
    {
        // The SASQueryServices property wins; IQ.writeOLAPStatements is read only when it is
        // unset. "System.err" and "System.out" match case-insensitively, and any other value is
        // treated as a file path.
        String writeSasStatements = System.getProperty("SASQueryServices.writeOLAPStatements");

        if (writeSasStatements == null)
        {
            writeSasStatements = System.getProperty("IQ.writeOLAPStatements");
        }
        if (writeSasStatements != null)
        {
            if (writeSasStatements.equalsIgnoreCase("System.err"))
            {
                System.err.println(olapStatementString);
            }
            else if (writeSasStatements.equalsIgnoreCase("System.out"))
            {
                System.out.println(olapStatementString);
            }
            else
            {
                try
                {
                    // Append mode. The file is reopened and closed for every statement, so output
                    // accumulates across calls and runs.
                    OutputStream out = new FileOutputStream(writeSasStatements, true);

                    PrintStream ps = new PrintStream(out);

                    ps.println(olapStatementString);
                    ps.close();
                    out.close();                    
                }
                catch (IOException io)
                {
                    // An IOException from opening or closing the file is reported on standard
                    // error and not thrown; write errors are absorbed by PrintStream.
                    System.err.println("IO exception writing log to filename '" + writeSasStatements + "', " + io);
                }
            }
        }
    }
    
    /**
     * Finds the connection for the data selection, registers a cancel query listener for it
     * and returns it as an OLAP connection resource.
     * 
     * @param dataSelection
     * @param logicalServer
     * @param retrievalPolicy
     * @param connectionLocale
     * @return the OLAP connection resource
     * @throws ExecutionException
     */
    @NotNull
    public static OLAPConnectionResource getOLAPConnectionResource(DataSelection dataSelection,
                                                                LogicalServerInterface logicalServer,
                                                                RetrievalPolicy retrievalPolicy,                        
                                                                Locale connectionLocale) throws ExecutionException
    {
        // dataSelection must not be null. Its session selects the connection recycler and user
        // context used to find the connection.
        SessionContextInterface sessionContext = dataSelection.getSession();
        ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);
        OLAPConnectionResource connectionResource = null;
        
        UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);
        
        ConnectionInterface connection =
        ConnectionUtil.findConnection(recycler,
                                      dataSelection,
                                      logicalServer,
                                      userContext, 
                                      retrievalPolicy,
                                      connectionLocale);
        
    
        
        // The cancel listener is registered against the connection as found, before any decorator
        // is unwrapped.
        CancelQuerySupport.CancelQueryListener postConnectionListener = new ConnectionCancelQueryListener(dataSelection,true,connection);
        
        CancelQuerySupport.registerQueryListener(dataSelection, postConnectionListener, connection);
        
        if (connection instanceof UserSessionConnectionDecorator)
        {        	
        	// Only one decorator level is removed.
        	connection = ((UserSessionConnectionDecorator)connection).getComponent();
        }
        
        ConnectionUtil.LoggerDebugConnectionObtained(_logger,OLAPDataSetFactory.class,connection);
        // Throws ClassCastException if the remaining connection is not an OLAPConnectionResource;
        // the cancel listener is already registered by then.
        connectionResource = (OLAPConnectionResource)connection;
        return connectionResource;
    }
    
}// end class OLAPDataSetFactory
