/*
 * Declares the operations of the metadata service. They create new information maps and open
 * existing ones, either from a brief entry or from a path. They also reach the raw metadata and a
 * repository's folder tree, and look up software servers, their properties and schemas. Every
 * method takes the session it acts in and may throw MetadataException.
 */
package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Locale;

/**
 * The metadata service: opens and creates information maps, and finds the servers, schemas and
 * server properties they use. {@link IntelligentQueryMetadataServiceFactory#newService()} makes one.
 */
public interface IntelligentQueryMetadataServiceInterface
{
    FolderInterface getBIPTreeRootFolder(SessionContextInterface session, String reposName)
        throws MetadataException;

    InformationMap newInformationMap(SessionContextInterface session) throws MetadataException;

    /**
     * Overload of the form above that also takes a locale for the new map.
     */
    InformationMap newInformationMap(SessionContextInterface session, Locale locale)
        throws MetadataException;

    /**
     * A map is opened either from its brief entry, here, or from its path, in the form below.
     */
    InformationMap getInformationMap(SessionContextInterface session, BriefInformationMap briefMap)
        throws MetadataException;

    InformationMap getInformationMap(SessionContextInterface session, PathUrl pathToMap)
        throws MetadataException;

    MetadataInterface getMetadataInterface(SessionContextInterface session, PathUrl pathToMap)
        throws MetadataException;

    /**
     * @deprecated Replaced by {@link #getSoftwareServers(SessionContextInterface, List)}.
     */
    @Deprecated
    List getSoftwareServers(SessionContextInterface session, String reposName, List serverTypes)
        throws MetadataException;

    /**
     * Unlike the deprecated form, this takes no repository name. Both lists are raw, so the
     * compiler does not check their element types.
     */
    List getSoftwareServers(SessionContextInterface session, List serverTypes)
        throws MetadataException;

    ServerProperties getPropertiesForServer(SessionContextInterface session, Server server)
        throws MetadataException;

    /**
     * Overload that takes an ID string in place of a Server object.
     */
    ServerProperties getPropertiesForServer(SessionContextInterface session, String id)
        throws MetadataException;

    List<Schema> getSchemas(SessionContextInterface session, String reposName, Class<?> type)
        throws MetadataException;

    /**
     * Takes the same repository and type arguments as getSchemas, plus a label that picks a single
     * schema.
     */
    Schema getSchemaWithLabel(SessionContextInterface session, String reposName, Class<?> type,
        String schemaLabel) throws MetadataException;

    boolean isRepositoryWritable(SessionContextInterface session, String reposName)
        throws MetadataException;
}
