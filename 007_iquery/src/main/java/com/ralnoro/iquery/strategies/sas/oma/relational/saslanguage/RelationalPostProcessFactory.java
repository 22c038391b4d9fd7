package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank.SQLSASEmptyOrderBy;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFOrderBy;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFRankOrderBy;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFSelect;

public class RelationalPostProcessFactory extends SQLSASFactory
{
	
    /**
     * createSQLSelect and createSQLOrderBy decide from this constructor model, not from the
     * DataSelection passed to createSQLComposite.
     */
    private DataSelection _model = null;
    
    public RelationalPostProcessFactory(DataSelection model)
    {
        _model = model; 
        
    }


    /**
     * Creates a RelationalPostProcessComposite for the given DataSelection.
     * 
     * @param dataSelection
     *            The DataSelection defining the composite.
     * @returns The new SQLComposite matching the definition provided by the DataSelection.
     */
    public SQLCompositeAbstract createSQLComposite(DataSelection dataSelection) throws GenerationException
    {
		// The composite receives this factory, so the select and order-by it builds come from the
		// choices made below.
		// The post-processing steps the query needs are decided once, here, for both the processor
		// and the composite.
		boolean hasRankings = DataRetrievalUtil.isModelRanked(dataSelection);
		boolean hasFoTs = FractionOfTotalUtil.checkGrandTotalComparisonItems(dataSelection);
		boolean hasSortsOnHiddenAggregates = RelationalSortingStep.isModelSortedByHiddenAggregates(dataSelection);
		boolean hasTotals = DataRetrievalUtil.isModelGrandTotal(dataSelection);
		boolean hasDetails = DataRetrievalUtil.isModelDetailed(dataSelection);
		RelationalDataSelectionProcessor drp = new RelationalDataSelectionProcessor(dataSelection,
			hasRankings, hasFoTs, hasSortsOnHiddenAggregates, hasTotals, hasDetails);
        SQLSASComposite composite = new RelationalPostProcessComposite(
			hasRankings, hasFoTs, hasSortsOnHiddenAggregates, hasTotals, hasDetails);
        composite.setSQLFactory(this);
        composite.setDataSelection(dataSelection);
        composite.setDataSelectionProcessor(drp);
        return composite;
    }

    /**
     * Creates a new custom SQLSelect.
     * 
     * @return SQLSelect the new select object
     */
    public SQLComponentAbstract createSQLSelect() 
    {
        SQLComponentAbstract result = null;

        if ( FFGeneration.isUnformattedDataNeeded(_model) ) 
        {
            result = new SQLSASFFSelect();
        } 
        else 
        {
            result = super.createSQLSelect();
        }
        // The factory is set on both branches, so nested components built by the select also come
        // from this factory.
        result.setSQLFactory(this);
        return result;
    }

    
    public SQLComponentAbstract createSQLOrderBy() 
    {
        SQLOrderByAbstract sqlOrderBy = null;
        
        // if model has rank or grand total comparison items
        if ( DataRetrievalUtil.isModelRanked(_model) || FractionOfTotalUtil.checkGrandTotalComparisonItems(_model) )
        {
            if( FFGeneration.isUnformattedDataNeeded(_model) )
            {
                sqlOrderBy = new SQLSASFFRankOrderBy();
            }
            else
            {
                sqlOrderBy = new SQLSASEmptyOrderBy();
            }

        }
        else if( FFGeneration.isUnformattedDataNeeded(_model) )
        {
            sqlOrderBy = new SQLSASFFOrderBy();
        }
        else
        {
            // The cast assumes the superclass order-by is an SQLOrderByAbstract; anything else
            // throws ClassCastException.
            sqlOrderBy = (SQLOrderByAbstract) super.createSQLOrderBy();
        }
        
        sqlOrderBy.setSQLFactory(this);
        return sqlOrderBy;
        
    }
    
}
