package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.SQLGeneration;

/**
 * This class is a root composite which handles advanced functionality associated with Grand Total 
 * and Rank operations to support specifications and reporting for iQuery data retrieval
 * and OMAQE generation.   
 *
 */
public class RelationalPostProcessGeneration extends SQLGeneration 
{

	
	/**
	 * Constructor
	 * 
	 * @param model The DataSelection upon which this generation run will be performed.
	 */
	public RelationalPostProcessGeneration(DataSelection model) 
	{
		// _factory is assigned after super() returns, so this factory replaces any factory set by
		// the superclass constructor.
		super();
		// Set the SQLFactory used for previous and future code generation.
		_factory = new RelationalPostProcessFactory(model);
	}
	
	
	
	/**
	 * Check the given DataSelection for data model structure such that
     * it is a valid model for SAS postprocessing composite.
	 * 
	 * @param model The DataSelection to verify
	 * @throws GenerationException If the model has more than one ranked item.
	 */
	protected void checkValid(DataSelection model) throws GenerationException
	{
		// Base validation runs first, so its errors are reported before the ranked item count is
		// checked.
		super.checkValid( model );

        // Only a single ranked item is supported.
        if (DataRetrievalUtil.getRankedItemCount(model) > 1)
        {
            String msg = IQDataServicesResourceBundle.getStringResource("RelationalPostProcessGeneration.checkValid.RankedItemsCount.txt");
         
    		throw new GenerationException(msg);
        }
        
	}
	
    
    /**
     * Returns true for rank, grand total, or fraction-of-grand-total comparison items. It can
     * throw GenerationException through isModelGrandTotal.
     */
    public static boolean canHandle (DataSelection model) throws GenerationException
    {
        // the composite is used when the following conditions are met
        // 1) model needs rank
        // 2) model needs grand total
        // 3) fraction of total function present
        return RelationalRankAndTotalGeneration.isModelRankOrTotal(model)
                || FractionOfTotalUtil.checkGrandTotalComparisonItems(model);
    }

}
