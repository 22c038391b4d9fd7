package com.ralnoro.iquery.metadata;

/**
 * Creates the metadata service.
 */
public class IntelligentQueryMetadataServiceFactory
{
    private IntelligentQueryMetadataServiceFactory()
    {
    }

    /**
     * Creates a metadata service that reads the default server properties file.
     * @return the new service
     * @throws MetadataException if the information service is not available or the server
     *         properties cannot be read
     */
    public static IntelligentQueryMetadataServiceInterface newService() throws MetadataException
    {
        return new IntelligentQueryMetadataService();
    }
}
