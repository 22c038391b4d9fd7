package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.SimpleQueryConnector;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.Guid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This strategy is used on a BusinessQuery whose type is DataSelectionWithEmbeddedInterface.
 * The strategy will call another strategy indicated in the BusinessQuery to perform the
 * work of resolving data. It may use the SimpleQueryConnector.
 * The class name of the strategy to be used is obtained from the translator
 * DataSelectionWithEmbeddedInterface.
 */   
public class DataSelectionEmbeddedStrategy implements StrategyInterface, InstructionInterface,
OverrideLocaleInterface,OverrideMLSLookupsInterface,OverrideStpNamesInterface
{
    Locale _computationLocale = null;
    private StpNames _stpNames = null;
    private Map<String,MLSLookup> _mlsLookups = null;
    
    private static final Logger _logger = LogManager.getLogger(DataSelectionEmbeddedStrategy.class);

    @Override
    public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery,
            RetrievalPolicy retrievalPolicy) throws IntelligentQueryException
    {
        // Rejects anything that is not a DataSelectionWithEmbeddedInterface, so the casts below
        // cannot fail. It also rejects any query that reports reasons for being invalid.
        checkValid(businessQuery);

        // always generate a connector
        SimpleQueryConnector queryConnector = new SimpleQueryConnector();
        // Overrides go on the connector before retrieval so the delegated strategy receives them.
        // Null values are passed on as they are.
        queryConnector.setComputationalLocale(getComputationalLocale());
        queryConnector.setStpNames(getStpNames());
        queryConnector.setMLSLookups(getMLSLookups());

        // The strategy class name on this object is changed during selection and must be put back
        // in the finally block, even when retrieval throws.
        DataSelectionWithEmbeddedInterface ds=(DataSelectionWithEmbeddedInterface)businessQuery;
        // set aside information about the current values, they will be restored at the end
        // also note that the DS will change with the strategy, so use as needed.
        String previousStrategy=ds.retrieveStrategyClassName();
        // Null tells selectBusinessQueryToUse that nothing has been chosen yet.
        BusinessQuery businessQueryToUse=null;
        ResultSetInterface rs;
        try
        {

            businessQueryToUse=selectBusinessQueryToUse(retrievalPolicy, ds,
                businessQueryToUse);

            // above operations determined how to in fact resolve, now do it
            // using the specified strategy class
            // always get the freshest, as we have already selected what to do off
            // the policy
            RetrievalPolicy alwaysFreshest=new RetrievalPolicy(retrievalPolicy);
            // The caller's policy has already been applied in selectBusinessQueryToUse. The copy
            // is forced to 0 so the caller's policy object is left unchanged.
            alwaysFreshest.setPolicyValue(0); // always get latest
            // The connector works on a list, so the single chosen query is wrapped.
            List tempList=new ArrayList();
            tempList.add(businessQueryToUse);
            Map resultMap = queryConnector.retrieveQueryResultMap(tempList,
                alwaysFreshest);
            // The result is looked up by the data selection's ID even when the embedded query was
            // resolved. rs is null if the map holds no entry under that ID.
            rs = (ResultSetInterface) resultMap.get(ds.getID());
        
            // apply the effective computational locale and stp names to the result set
            Locale effectiveComputationLocale = GenerationUtil
                .getEffectiveComputationalLocale(businessQueryToUse, this);
            // Result sets that cannot be updated are returned without the locale and stp names
            // applied.
            if (rs instanceof ResultSetUpdateInterface)
            {
                ((ResultSetUpdateInterface)rs).setComputationalLocale(effectiveComputationLocale);
                // These are the stp names given to the connector from getStpNames() above.
                StpNames stpNames = queryConnector.getStpNames();
                ((ResultSetUpdateInterface) rs).setStpNames(stpNames);
            }
        }
        finally
        {
            // restore parameters to DS
            ds.setStrategyClassName(previousStrategy);
        }

        // By this point the previous strategy class name has already been restored.
        return rs;
    }   

    /**
     * Selects the business query to resolve, based on the retrieval policy,
     * and sets the matching strategy class on the data selection.
     * 
     * @param retrievalPolicy the retrieval policy to consider
     * @param ds the data selection with embedded query
     * @param businessQueryToUse the initial business query, normally null
     * @return the business query to resolve
     */
    private BusinessQuery selectBusinessQueryToUse(
        RetrievalPolicy retrievalPolicy,
        DataSelectionWithEmbeddedInterface ds,
        BusinessQuery businessQueryToUse)
    {
        // NOTE that fastest is the only thing for which the embedded IQ is used.
        
        // with fastest, if we have an IQ then, use it
        if(retrievalPolicy.getPolicyValue()==1)
        {
            // fastest strategy
            String strategyClass=ds.getFastestStrategy();
            // With no fastest strategy, businessQueryToUse stays as passed in, and the freshest
            // branch below handles it when that is null.
            if(strategyClass!=null)
            {
                // The strategy name is set before the query is fetched. The caller restores the
                // old name.
                ds.setStrategyClassName(strategyClass);
                // This may be null. For example, with policy 1, a fastest strategy and no embedded
                // query, the freshest branch below overwrites this strategy name and the data
                // selection itself is used.
                businessQueryToUse=ds.getXMLIntelligentQuery();
            }
        }
        // below is true if we want the latest or don't have a fastest embedded
        if(retrievalPolicy.getPolicyValue()==0
            ||
        businessQueryToUse==null)
        {
            // freshest strategy
            String strategyClass = ds.getFreshestStrategy();
            // A policy other than 0 or 1 also lands here when the caller passes null.
            ds.setStrategyClassName(strategyClass);     
            businessQueryToUse=ds;
        }
        // This is never null when called with null, because at worst the data selection itself is
        // returned.
        return businessQueryToUse;
    }

    /**
     * Checks that the business query is of the supported type and valid.
     * 
     * @param businessQuery the business query to check
     * @throws IntelligentQueryException if the query has the wrong type or is not valid
     */
    private void checkValid(BusinessQuery businessQuery)
        throws IntelligentQueryException
    {
        // The type check comes first because every caller casts to this type right after.
        if(!(businessQuery instanceof DataSelectionWithEmbeddedInterface))
        {
            throw new IntelligentQueryException(IQDataServicesResourceBundle.getMessageFormatter("DataSelectionEmbeddedStrategy.checkValid.wrongquerytype.txt"));
        }

        // check if query is valid or not
        List<Reason> reasons = businessQuery.getReasonsNotValid();
        // An empty list means the query is valid.
        if (!reasons.isEmpty())
        {
            // Reasons are logged in the business model's default viewer locale.
            Locale viewerLocale = LocaleUtilities
                .getDefaultViewerLocale(businessQuery.getBusinessModel());

            // log each reason as error (in the viewer locale)
            for (Reason reason : reasons)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(reason.getReasonString(viewerLocale));
                }
            }

            // create a new IntelligentQueryException with localized message
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("DataSelectionEmbeddedStrategy.checkValid.invalidquery.txt");
            // The exception message lists every reason, and the reason list is also attached to
            // the exception.
            MessageFormatter reasonListFormatter = Reason
                .getMessageFormatter(baseMessage, reasons, true);
            IntelligentQueryException iqe=new IntelligentQueryException(reasonListFormatter, reasons);
            throw iqe;
        }
    }

    /**
     * Get physical query from strategy.
     * 
     * @param businessQuery the business query
     * @return the physical query
     * 
     * @exception IntelligentQueryException if query connector (or
     *                IntelligentQueryService) fails to get physical query
     * 
     * @see QueryConnector#getPhysicalQuery(BusinessQuery)
     */
    @Override
    public String getPhysicalQuery(BusinessQuery businessQuery)
        throws IntelligentQueryException
    {
        checkValid(businessQuery);

        String queryString;
        DataSelectionWithEmbeddedInterface ds=(DataSelectionWithEmbeddedInterface)businessQuery;
        // set aside information about the current values, they will be restored at the end
        // also note that the DS will change with the strategy, so use as needed.
        String previousStrategy=ds.retrieveStrategyClassName();
        
        // Always uses the freshest strategy, because this call has no retrieval policy to choose
        // by.
        ds.setStrategyClassName(ds.getFreshestStrategy());     
        BusinessQuery freshestBQ=ds;
        
        try
        {
            SessionContextInterface session = ds.getSession();

            // The connector is created for the data selection's session and closed in the inner
            // finally block.
            QueryConnector qc = (QueryConnector)IQDataServices.newQueryConnector(
                session,
                0,
                0);
            try
            {
                queryString = qc.getPhysicalQuery(freshestBQ);
            }
            finally
            {
                try
                {
                    // An exception thrown while closing is wrapped, and it takes the place of any
                    // exception from getPhysicalQuery.
                    IQDataServices.closeQueryConnector(qc, session, null);
                }
                catch (Exception e)
                {
                    throw new IntelligentQueryException(e);
                }
            }
        }
        finally
        {
            // restore parameters to DS
            ds.setStrategyClassName(previousStrategy);
        }

        return queryString;

    }

    /**
     * Chooses the query to describe with the same rules as retrieveResultSet, but passes the
     * caller's policy through unchanged.
     */
    @Override
    public String getResultSetStructure(BusinessQuery businessQuery,RetrievalPolicy retrievalPolicy)
    throws IntelligentQueryException
    {
        String returnValue=null;

        QueryConnector queryConnector=(QueryConnector)
            IQDataServices.newQueryConnector(
                businessQuery.getBusinessModel().getSession(),
                -1,
                -1);

        DataSelectionWithEmbeddedInterface ds=(DataSelectionWithEmbeddedInterface)businessQuery;
        // set aside information about the current values, they will be restored at the end
        // also note that the DS will change with the strategy, so use as needed.
        String previousStrategy=ds.retrieveStrategyClassName();
        BusinessQuery businessQueryToUse=null;
        try
        {
            
            businessQueryToUse=selectBusinessQueryToUse(retrievalPolicy, ds,
                businessQueryToUse);

            returnValue=queryConnector.getResultSetStructure(businessQueryToUse);
        }
        finally
        {
            // restore parameters to DS
            ds.setStrategyClassName(previousStrategy);
            try
            {
                IQDataServices.closeQueryConnector(queryConnector,
                    businessQuery.getBusinessModel().getSession(), null);
            }
            catch (Exception e)
            {
                throw new IntelligentQueryException(e);
            }
        }

        return returnValue;
    }
    
    @Override
    public Locale getComputationalLocale()
    {
        return _computationLocale;
    }

    @Override
    public void setComputationalLocale(Locale overrideComputationalLocale)
    {
        this._computationLocale = overrideComputationalLocale;
    }
    
    /**
     * Builds instructions straight from the factory-chosen code generator, not through the
     * delegated strategy.
     */
    @Override
    public ExecutionInstructionInterface createInstructions(DataSelection bq, EntityInterface entity)
    throws IQueryServicesException
    {
        checkValid(bq);

        // use the factory to construct instructions
        CodeGenerationFactory generationFactory=new CodeGenerationFactory();
        
        // The GUID makes the instruction ID unique for each call.
        String id = "_ID_" + Guid.makeGuid();
        CodeGenerationInterface codeGenerator = generationFactory.selectCodeGenerator(bq,null);
        // TODO in the SimpleQueryConnector we set the locale before we call with the BQ
        //      can that be relevant?
        //      also, we do this for SAS OMA strategies, too, which directly create code generators
        //              do we need to do it? 

        if(codeGenerator instanceof OverrideLocaleInterface)
        {
            ((OverrideLocaleInterface)codeGenerator).setComputationalLocale(getComputationalLocale());
        }
        
        // Each override is passed only to generators that implement the matching interface.
        // Generators that don't implement it keep their own defaults.
        if(codeGenerator instanceof OverrideStpNamesInterface)
        {
            ((OverrideStpNamesInterface)codeGenerator).setStpNames(getStpNames());
        }       
        
        if(codeGenerator instanceof OverrideMLSLookupsInterface)
        {
            ((OverrideMLSLookupsInterface)codeGenerator).setMLSLookups(getMLSLookups());
        }
        
        ExecutionInstructionInterface instruction = codeGenerator.generateInstructions(bq, id);
        return instruction;

    }   

    @Override
    public StpNames getStpNames()
    {
        return _stpNames;
    }

    @Override
    public void setStpNames(StpNames stpNames)
    {
        this._stpNames = stpNames;
    }
    

    @Override
    public Map<String, MLSLookup> getMLSLookups()
    {
        return _mlsLookups;
    }

    @Override
    public void setMLSLookups(Map<String,MLSLookup> mlsLookupsByColumnName)
    {
        // The map is stored as given, not copied.
        _mlsLookups=mlsLookupsByColumnName;
    }

}
