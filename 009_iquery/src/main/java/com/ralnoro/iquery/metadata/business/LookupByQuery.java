package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;

import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;

/**
  *
  * LookupByQuery object represents one of the result list options possible for BusinessModel
  * objects. It mean that while looking at items that can be displayed, a query would be
  * used to build up result list.
  *
  */

public class LookupByQuery extends Lookup{

    public static final String ELEMENT_LOOKUP_QUERY = "LookupByQuery";

    private static final String ELEMENT_LOOKUP_BUSINESS_QUERY = "LookupBusinessQuery";
    /**
     * Stays null until setQuery is called; the no-arg constructor leaves it unset.
     */
    private BusinessQuery lookupQuery = null;

    public LookupByQuery(){
    }

    public LookupByQuery(BusinessQuery query)
    throws MetadataException {
        this();
        setQuery(query);
    }

    public void setQuery(BusinessQuery query)
    throws MetadataException {
        // A null query is rejected, so once a query is set getQuery never returns null.
        if ( query == null )
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(
                "LookupByQueryQueryNull.txt"));
        this.lookupQuery = query;
    }

    public BusinessQuery getQuery() {
        return this.lookupQuery;
    }

    @Override
    protected String getDefinitionElementName() {
        return LookupByQuery.ELEMENT_LOOKUP_QUERY;
    }

    /**
     * Always throws, so this kind cannot be written.
     */
    @Override
    protected void writeDefinition( Element thisElement, WritingContext writingContext) throws MetadataException
    {
        throw new MetadataException(IQMetadataResourceBundle.getStringResource(
            "LookupByQueryPersistenceNotSupported.txt"));
    }

    /**
     * Always throws. The readers never create this class, since its tag maps to nothing.
     */
    @Override
    protected void readDefinitionV1( Element parentElement, ReadingContext readingContext) throws MetadataException
    {
        throw new MetadataException(IQMetadataResourceBundle.getStringResource(
            "LookupByQueryPersistenceNotSupported.txt"));
    }

    public String toString() {
       return LookupByQuery.ELEMENT_LOOKUP_QUERY;
    }

}
