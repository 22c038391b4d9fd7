package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionReadingContext;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A look-through data selection read from a DualBusinessQuery: its definition plus the embedded data of an
 * earlier run, kept in an {@link EmbeddedDataQuery}.
 */
public class LookThroughDataSelectionWithEmbedded extends LookThroughDataSelectionImpl implements DataSelectionWithEmbeddedInterface
{
    private final EmbeddedDataQuery _embedded = new EmbeddedDataQuery();

    public LookThroughDataSelectionWithEmbedded()
    {
        super();
    }

    public LookThroughDataSelectionWithEmbedded(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service)
    {
        super(session, service);
    }

    /**
     * Reads the definition of this data selection from its element, in the V1 or V2 format that
     * the element's version names, and keeps the embedded data element.
     *
     * @param dataSelectionElement the LookThroughDataSelection element
     * @param embeddedDataElement the EmbeddedData element; may be null
     * @param reuseModels the models read so far, by reference
     */
    public void read(Element dataSelectionElement, Element embeddedDataElement, Map reuseModels) throws MetadataException
    {
        if (checkModelVersion(IQModelImplUtilities.getModelVersionAttr(dataSelectionElement, "ver")))
        {
            ReadingContextV2 readingContext = new ReadingContextV2(this, embeddedDataElement);
            readingContext.setModelsToReuse(reuseModels);
            readV2(dataSelectionElement, readingContext);
        }
        else
        {
            readV1(dataSelectionElement, new DataSelectionReadingContext(this, reuseModels));
            _embedded.setElement(embeddedDataElement, getID());
        }
    }

    @Override
    protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException
    {
        super.postPopulationProcessing(readingContext);
        _embedded.setElement(readingContext.getEmbeddedDataElement(), getID());
    }

    /**
     * The element name that V2 reading maps back to this class.
     */
    @Override
    protected String getDefinitionElementName()
    {
        return "LookThroughDataSelectionWithEmbedded";
    }

    @Override
    public String retrieveStrategyClassName()
    {
        return _embedded.retrieveStrategyClassName();
    }

    @Override
    public void setStrategyClassName(String strategyClassName)
    {
        _embedded._strategyClassName = strategyClassName;
    }

    @Override
    public String getFastestStrategy()
    {
        return _embedded.getFastestStrategy();
    }

    @Override
    public String getFreshestStrategy()
    {
        return super.retrieveStrategyClassName();
    }

    @Override
    public BusinessQuery getXMLIntelligentQuery()
    {
        return _embedded._query;
    }
}
