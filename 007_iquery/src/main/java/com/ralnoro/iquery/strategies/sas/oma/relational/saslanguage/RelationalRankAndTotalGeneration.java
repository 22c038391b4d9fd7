package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.relational.SQLGeneration;

/**
 * This class is a root composite which handles advanced functionality associated with Grand Total 
 * and Rank operations to support specifications and reporting for iQuery data retrieval
 * and OMAQE generation.   
 *
 */
public class RelationalRankAndTotalGeneration extends SQLGeneration 
{

	
	/**
	 * Constructor
	 * 
	 * @param model The DataSelection upon which this generation run will be performed.
	 */
	public RelationalRankAndTotalGeneration(DataSelection model) 
	{
		super();
		// Set the SQLFactory used for previous and future code generation.
		_factory = new RelationalPostProcessFactory(model);
	}
	
	
	
	/**
	 * Check the given DataSelection for data model structure such that
     * it is a valid model for SAS rank and total composite.
	 * 
	 * @param model The DataSelection to verify
	 * @throws GenerationException If the model has more than one ranked item.
	 */
	protected void checkValid(DataSelection model) throws GenerationException
	{
        super.checkValid( model );
        
        // Only a single ranked item is supported.
        if (RelationalRankAndTotalGeneration.getRankedItemCount(model) > 1)
        {
            String msg = IQDataServicesResourceBundle.getStringResource("RelationalRankAndTotalGeneration.checkValid.RankedItemsCount.txt");
         
    		throw new GenerationException(msg);
        }
	}
	
	
    /**
     * Helper method used for checking if any governing applies grand total to the model
     * 
     * @param model The DataSelection to verify for grandtotal
     * @return true if any gt governing exists
     */
    public static boolean isGrandTotal(DataSelection model)
    {
        // These static helpers only delegate to DataRetrievalUtil, so changing a rule there
        // changes every caller here.
        return DataRetrievalUtil.isGrandTotal(model);
    }
    
    
    /**
     * Helper method used for checking if role has grand total
     * 
     * @param role The Role to evaulate for grand total
     * @return true if role has grand total requested.
     */
    public static boolean isGrandRole(Role role)
    {
        return DataRetrievalUtil.isGrandRole(role);
    }
    
    public static boolean isModelGrandTotal(DataSelection model) 
       throws GenerationException    
    {
        return DataRetrievalUtil.isModelGrandTotal(model);
    }
    
    public static int getRankedItemCount(DataSelection model)    
    {
        return DataRetrievalUtil.getRankedItemCount(model);
    }
    
    public static boolean isModelRanked(DataSelection model) 
    {
        return DataRetrievalUtil.isModelRanked(model);
    }
    
    public static boolean isModelRankOrTotal(DataSelection model)    
       throws GenerationException    
    {
        // Because the || short-circuits, isModelGrandTotal and its GenerationException are reached
        // only when the model is not ranked.
        return isModelRanked(model) || isModelGrandTotal(model);
    }
}
