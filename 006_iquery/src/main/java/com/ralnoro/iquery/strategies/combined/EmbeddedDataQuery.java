package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;

import org.w3c.dom.Element;

/**
 * The embedded data of a data selection read from a DualBusinessQuery, queried through an
 * {@link XMLIntelligentQuery}, and the strategy named for the data selection.
 */
class EmbeddedDataQuery
{
    /** The query over the embedded data; null when the document carried none. */
    XMLIntelligentQuery _query = null;

    /** The strategy named by setStrategyClassName; null means the embedded strategy. */
    String _strategyClassName = null;

    /** Keeps the EmbeddedData element, if any, as the data of the data selection with the ID. */
    void setElement(Element embeddedDataElement, String id)
    {
        if (embeddedDataElement != null)
        {
            _query = new XMLIntelligentQuery();
            _query.setElement(embeddedDataElement);
            _query.setID(id);
        }
    }

    String retrieveStrategyClassName()
    {
        return (_strategyClassName != null) ? _strategyClassName : DataSelectionEmbeddedStrategy.class.getName();
    }

    String getFastestStrategy()
    {
        return (_query != null) ? _query.retrieveStrategyClassName() : null;
    }
}
