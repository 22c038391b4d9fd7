/*
 * Looks up a table's security endpoint and posts a table info request to it over HTTP.
 * getTableInfo walks from the table's access path to a SoftwareServer, then its logical server and
 * repository, then to the table's OMAWrapper and its Root metadata object. It scans that object's
 * extensions for the endpoint name and resolves the value to a URL through a ServiceUrlResolver
 * built on the repository. The request text is posted as JSON with credentials from
 * newHttpCredentials and newHttpAuthScope, and the reply body becomes a TableInfoServiceResponse.
 * Each failing step throws MetadataException with a message built by a getErrorMessage helper from
 * a bundle key and the server.schema.table label.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.util.ServiceUrlResolver;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.webdav.WebDAVStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A security service broker for OMA/OMR-based tables.
 * <p/>
 * The broker reads the table extensions for an {@link OMAWrapper}/{@link Root}
 * metadata representation of the table to find an extension with the following
 * two name variants {"Security Endpoint", "SecurityEndpoint"}. The text value
 * is resolved to a service URL to which the table info request is posted.
 */
final class OMATableExtensionBroker extends AbstractEventBrokerImpl
{
    /**
     * Used only for debug traces, each guarded by isDebugEnabled so the string concatenation is
     * skipped when debug logging is off.
     */
    private final static Logger _logger = LogManager.getLogger(OMATableExtensionBroker.class);

    /**
     * The two accepted extension names; getTableInfo compares with equalsIgnoreCase, so
     * "securityendpoint" or "SECURITY ENDPOINT" also match.
     */
    private final static String EXTENSION_NAME_SECURITY_ENDPOINT = "SecurityEndpoint";
    private final static String EXTENSION_NAME_SECURITY_ENDPOINT_2 = "Security Endpoint";

    /**
     * Hands the session to the base broker; this class keeps no fields of its own, so each
     * getTableInfo call works only from its arguments.
     */
    OMATableExtensionBroker(SessionContextInterface session) throws MetadataException
    {
        super(session);
    }

    /**
     * Answers the base broker with a constant false, whatever the table or request.
     */
    @Override
    protected boolean useEntityKeyForEvent() throws MetadataException
    {
        return false;
    }

    @Override
    protected TableInfoServiceResponse getTableInfo(EventBrokerCredentials credentials, TableInfoServiceRequest request,
                                                    DiscoveryServiceInterface discoveryService, DataSourceTable dsTable)
            throws MetadataException
    {
        // Server, schema and table are read once up front so that every later log line and error
        // message carries the same label.
        AccessPath accessPath = dsTable.getAccessPath();
        com.ralnoro.iquery.metadata.physical.Server server = accessPath.getServer();
        com.ralnoro.iquery.metadata.physical.Schema schema = accessPath.getSchema();
        com.ralnoro.iquery.metadata.physical.Table table = dsTable.getTable();

        // A missing part prints as the word null. Example: server labelled S1, no schema, table
        // labelled T gives "[S1].null.[T]".
        String serverSchemaTableName = (server == null ? "null" : "[" + server.getLabel() + "]") + "." +
                (schema == null ? "null" : "[" + schema.getLabel() + "]") + "." +
                (table == null ? "null" : "[" + table.getLabel() + "]");

        if (_logger.isDebugEnabled())
            _logger.debug("Values found for " + dsTable.getIdentityString() + ": " + serverSchemaTableName);

        // A null server also fails instanceof, so a table with no server gets this message, whose
        // helper then passes null for both label and class name.
        if (!(server instanceof SoftwareServer))
            throw new MetadataException(getErrorMessageNonSoftwareServer(dsTable, server, serverSchemaTableName));

        SoftwareServer softwareServer = (SoftwareServer) server;
        // The logical server is the route to the repository that later turns the endpoint name
        // into a URL.
        LogicalServerInterface lsi = softwareServer.getLogicalServerInterface();
        if (_logger.isDebugEnabled())
            _logger.debug("    LSI = " + lsi);

        if (lsi == null)
            throw new MetadataException(getErrorMessageNoLogicalServer(dsTable, serverSchemaTableName, softwareServer));

        RepositoryInterface repository = null;
        try
        {
            // Any Throwable from getRepository, runtime errors included, is wrapped with its cause
            // kept, so callers only ever see MetadataException from this step.
            repository = lsi.getRepository();
        }
        catch (Throwable e)
        {
            throw new MetadataException(getErrorMessageFailedToRetrieveRepository(dsTable, serverSchemaTableName, lsi, e), e);
        }
        if (_logger.isDebugEnabled())
            _logger.debug("    REP = " + repository);

        // A repository call that returns null is reported apart from one that threw, each with its
        // own bundle key.
        if (repository == null)
            throw new MetadataException(getErrorMessageNoRepository(dsTable, serverSchemaTableName, lsi));

        // A null table also fails this test and is reported as not being an OMAWrapper.
        if (!(table instanceof OMAWrapper))
            throw new MetadataException(getErrorMessageNotAnOMAWrapper(dsTable, serverSchemaTableName));

        OMAWrapper oma = (OMAWrapper) table;
        if (_logger.isDebugEnabled())
            _logger.debug("    OMA = " + oma);

        CMetadata cmd = oma.getOMAObject();
        if (_logger.isDebugEnabled())
            _logger.debug("    CMD = " + cmd);

        if (cmd == null)
            throw new MetadataException(getErrorMessageNoOMAObject(dsTable, serverSchemaTableName));

        // The Root type is required because the extension list below is read through
        // Root.getExtensions.
        if (!(cmd instanceof Root))
            throw new MetadataException(getErrorMessageNotARootMetadataObject(dsTable, serverSchemaTableName, cmd));

        Root omr = (Root) cmd;
        if (_logger.isDebugEnabled())
            _logger.debug("    OMR = " + omr);

        // Stays null when no extension name matches; the check after the loop turns that into the
        // no-endpoint error.
        String sep = null;
        try
        {
            List<Extension> extensions = AssociationListUtil.filteredSnapshot(omr.getExtensions(), Extension.class);

            for (Extension extension : extensions)
            {
                // The first matching extension wins and the loop stops, so a later extension with
                // the other spelling is ignored. An extension with a null name throws here and is
                // wrapped by the catch below.
                if (extension.getName().equalsIgnoreCase(EXTENSION_NAME_SECURITY_ENDPOINT) ||
                        extension.getName().equalsIgnoreCase(EXTENSION_NAME_SECURITY_ENDPOINT_2))
                {
                    // The value is kept as stored, untrimmed; only the emptiness check below trims
                    // it.
                    sep = extension.getValue();
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            // Wraps any failure while reading or scanning the extensions, keeping the original as
            // the cause.
            throw new MetadataException(getErrorMessageFailRetrievingTableExtensions(dsTable, serverSchemaTableName, cmd, e), e);
        }

        if (_logger.isDebugEnabled())
            _logger.debug("    SEP = " + sep);

        // A value of only spaces, such as "  ", counts as missing, just like no match at all.
        if (sep == null || sep.trim().length() == 0)
            throw new MetadataException(getErrorMessageNoSepTableExtensions(dsTable, serverSchemaTableName, cmd));

        // The resolver works against the repository of the table's own logical server, so the same
        // endpoint name may resolve differently per server.
        ServiceUrlResolver suResolver = new ServiceUrlResolver(repository);

        String restServicesUrl = null;
        try
        {
            // Resolution failures of any kind are wrapped together with the endpoint name in the
            // message.
            restServicesUrl = suResolver.getUrl(sep);
        }
        catch (Throwable e)
        {
            throw new MetadataException(getErrorMessageFailRetrievingSepUrl(dsTable, serverSchemaTableName, cmd, sep, e), e);
        }
        if (_logger.isDebugEnabled())
            _logger.debug("    URL = " + restServicesUrl);

        // A resolved URL that is null or blank is rejected before any connection is attempted.
        if (restServicesUrl == null || restServicesUrl.trim().length() == 0)
            throw new MetadataException(getErrorMessageNoSepUrl(dsTable, serverSchemaTableName, cmd, sep));

        //
        //  Serialise the request object.
        //
        String sendText = request.toString();
        // The serialised request is logged only at debug level, before any network work.
        if (_logger.isDebugEnabled())
            _logger.debug("    Request = " + sendText);

        //
        //  Post the request to the security endpoint.
        //
        String respString = null;
        // Declared outside the try so the finally block can release the connection and close the
        // client whichever step fails.
        HttpPost httpPost = null;
        CloseableHttpClient httpClient = null;
        try
        {
            // Built before the client; a port that does not parse throws NumberFormatException,
            // which leaves this method unwrapped because this try has only a finally block.
            AuthScope httpAuthScope = newHttpAuthScope(credentials);
            Credentials httpCredentials = newHttpCredentials(credentials);

            // One credential entry, scoped to the endpoint host and port from the caller's
            // credentials.
            CredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(httpAuthScope, httpCredentials);

            // A new client is created for every call and closed in the finally block, so no
            // connection state carries over between calls.
            httpClient = HttpClientBuilder.create().
                    setDefaultCredentialsProvider(provider).build();

            // Allows redirect chains that revisit a URL to be followed instead of being rejected
            // by the client.
            RequestConfig requestConfig = RequestConfig.custom().setCircularRedirectsAllowed(true).build();

            httpPost = new HttpPost(restServicesUrl);
            // The JSON type is set both as a header and on the entity below.
            httpPost.addHeader("content-type", "application/json");
            httpPost.setConfig(requestConfig);

            InputStreamEntity requestEntity;
            try
            {
                // The body is the UTF-8 bytes of the request text held in memory, so building it
                // only fails on unexpected errors, which are wrapped.
                requestEntity = new InputStreamEntity(new ByteArrayInputStream(sendText.getBytes(StandardCharsets.UTF_8)));
                requestEntity.setContentType("application/json");
            }
            catch (Throwable e)
            {
                throw new MetadataException(getErrorMessageFailCreatingXml(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl, e), e);
            }

            httpPost.setEntity(requestEntity);

            // Starts as SC_OK and is only read after execute has returned; if execute throws, the
            // catch leaves before rc is used.
            int rc = HttpStatus.SC_OK;
            CloseableHttpResponse httpResponse = null;
            try
            {
                // If execute itself throws, httpResponse stays null; if only reading the status
                // throws, it is non-null. The send-failure helper handles both.
                httpResponse = httpClient.execute(httpPost);
                rc = httpResponse.getStatusLine().getStatusCode();
            }
            catch (Throwable e)
            {
                throw new MetadataException(getErrorMessageFailSendingToClient(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl, httpResponse, e), e);
            }

            // Reaching this line means execute returned, so httpResponse is non-null and the
            // status helper can read it. Any code but 200, such as 401 or 500, ends the call here.
            if (rc != HttpStatus.SC_OK ||
                    (httpResponse != null && httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK))
                throw new MetadataException(getErrorMessageNonStatusOkReturnCode(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl, httpResponse));

            //
            //  Now get the payload we are looking for.
            //
            try
            {
                // Reads the whole reply body as text, decoded with the charset the response
                // declares.
                HttpEntity entity = httpResponse.getEntity();
                respString = EntityUtils.toString(entity);
                if (_logger.isDebugEnabled())
                    _logger.debug("    Reply = " + respString);
            }
            catch (Throwable e)
            {
                // Failures reading the body are wrapped with the URL and endpoint name in the
                // message.
                throw new MetadataException(getErrorMessageFailRetrievingResponse(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl, e), e);
            }
        }
        finally
        {
            // Runs on success and on every error path above, including the status check.
            if (httpPost != null)
            {
                httpPost.releaseConnection();
            }
            if (httpClient != null)
            {
                try
                {
                    // A close failure is only logged at debug, so it neither replaces an earlier
                    // MetadataException nor fails a call that already has its reply.
                    httpClient.close();
                }
                catch (IOException e)
                {
                    if (_logger.isDebugEnabled())
                        _logger.debug("    Close failed: " + e);
                }
            }
        }
        // Parsing happens after the finally block, so the connection is already released; the base
        // broker's factory builds the response from the text.
        TableInfoServiceResponse infoResponse = newTableInfoServiceResponse(respString);
        // A reply that does not yield a response object is reported apart from one that carries an
        // error.
        if (infoResponse == null)
            throw new MetadataException(getErrorMessageResponseReturned(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl));

        // The service answered and parsed, but flagged an error; its getError text goes into the
        // message.
        if (infoResponse.isInError())
            throw new MetadataException(getErrorMessageResponseError(dsTable, serverSchemaTableName, cmd, sep, restServicesUrl, infoResponse));

        return infoResponse;
    }

    /**
     * Splits a domain out of the user id when none is given. Example: domain empty, userid
     * "CORP\alice" gives domain "CORP", user "alice" and so NTCredentials.
     */
    private Credentials newHttpCredentials(EventBrokerCredentials credentials)
    {
        String host = credentials.getHost();
        String domain = credentials.getDomain();
        String userid = credentials.getUserid();
        String password = credentials.getPassword();

        // An explicit non-blank domain always wins; the user id is then used unchanged. With no
        // domain, userid must be non-null or indexOf throws.
        if (domain == null || domain.trim().isEmpty())
        {
            int domainIndex = userid.indexOf('\\');
            // Index greater than zero needs at least one character before the backslash, so
            // "\alice" keeps no domain and ends as plain username and password credentials.
            if(domainIndex > 0)
            {
                domain = userid.substring(0,domainIndex);
                // For "CORP\" the domain becomes "CORP" but the user id stays "CORP\" because
                // nothing follows the backslash.
                if(userid.length() > domainIndex + 1)
                {
                    userid = userid.substring(domainIndex + 1);
                }
            }
        }

        Credentials httpCredentials;
        // With a domain, NTCredentials gets the host as its workstation argument; otherwise
        // Basic-style username and password credentials are used.
        if (domain != null && !domain.trim().isEmpty())
            httpCredentials = new NTCredentials(userid, password, host, domain);
        else
            httpCredentials = new UsernamePasswordCredentials(userid, password);

        return httpCredentials;
    }

    private AuthScope newHttpAuthScope(EventBrokerCredentials credentials)
    {
        String host = credentials.getHost();
        // The port arrives as text; null or non-numeric values throw NumberFormatException.
        int port = Integer.parseInt(credentials.getPort());

        //  This AuthScope makes the credentials apply to the given host and port
        //  for any realm.
        AuthScope authScope = new AuthScope(host, port, null);
        return authScope;
    }

    /**
     * Every helper with a metadata object first asks it for its name and falls back to toString if
     * getName throws, so building the message cannot fail on that call. Here the service's own
     * error text is added.
     */
    private MessageFormatter getErrorMessageResponseError(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl, TableInfoServiceResponse infoResponse)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageResponseError.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, infoResponse.getError(), sep, cmdName, cmd.getClass().getName());
    }

    /**
     * Same name fallback; reports that no response object came back from the reply text.
     */
    private MessageFormatter getErrorMessageResponseReturned(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageResponseReturned.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, sep, cmdName, cmd.getClass().getName());
    }

    /**
     * Same name fallback; the caught exception is passed last so the message can show why reading
     * the body failed.
     */
    private MessageFormatter getErrorMessageFailRetrievingResponse(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl, Throwable e)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailRetrievingResponse.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, sep, cmdName, cmd.getClass().getName(), e);
    }

    /**
     * Only called after execute returned, so httpResponse is non-null. The code is passed with its
     * text from WebDAVStatus, e.g. 404 with its matching text.
     */
    private MessageFormatter getErrorMessageNonStatusOkReturnCode(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl, CloseableHttpResponse httpResponse)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNonStatusOkReturnCode.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, sep, cmdName, cmd.getClass().getName(), httpResponse.getStatusLine().getStatusCode(), WebDAVStatus.getStatusText(httpResponse.getStatusLine().getStatusCode()));
    }

    /**
     * Same name fallback; the status code is boxed so null can be passed for both code and text
     * when no response exists.
     */
    private MessageFormatter getErrorMessageFailSendingToClient(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl, CloseableHttpResponse httpResponse, Throwable e)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        // The response is null when the request could not be executed at all.
        Integer statusCode = httpResponse == null ? null : Integer.valueOf(httpResponse.getStatusLine().getStatusCode());
        String statusText = statusCode == null ? null : WebDAVStatus.getStatusText(statusCode.intValue());
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailSendingToClient.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, sep, cmdName, cmd.getClass().getName(), statusCode, statusText, e);
    }

    /**
     * Reports a failure building the request entity, with the URL, endpoint name and cause.
     */
    private MessageFormatter getErrorMessageFailCreatingXml(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, String restServicesUrl, Throwable e)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailCreatingXml.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), restServicesUrl, sep, cmdName, cmd.getClass().getName(), e);
    }

    /**
     * Covers a resolver that returned a null or blank URL; no exception is involved, so none is
     * passed.
     */
    private MessageFormatter getErrorMessageNoSepUrl(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNoSepUrl.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), sep, cmdName, cmd.getClass().getName());
    }

    /**
     * Covers a resolver that threw; the endpoint name and cause go into the message.
     */
    private MessageFormatter getErrorMessageFailRetrievingSepUrl(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, String sep, Throwable e)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailRetrievingSepUrl.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), sep, cmdName, cmd.getClass().getName(), e);
    }

    /**
     * Covers no matching extension, or a blank value, on the Root object.
     */
    private MessageFormatter getErrorMessageNoSepTableExtensions(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNoSepTableExtensions.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), cmdName, cmd.getClass().getName());
    }

    /**
     * Covers a failure while reading or scanning the extension list; the cause is passed last.
     */
    private MessageFormatter getErrorMessageFailRetrievingTableExtensions(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd, Throwable e)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailRetrievingTableExtensions.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), cmdName, cmd.getClass().getName(), e);
    }

    /**
     * The metadata object's actual class name is included so the unexpected type can be seen.
     */
    private MessageFormatter getErrorMessageNotARootMetadataObject(DataSourceTable dsTable, String serverSchemaTableName, CMetadata cmd)
    {
        String cmdName;

        try
        {
            cmdName = cmd.getName();
        }
        catch (Throwable e2)
        {
            cmdName = cmd.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNotARootMetadataObject.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), cmdName, cmd.getClass().getName());
    }

    /**
     * No metadata object to name here, so only the table details are passed.
     */
    private MessageFormatter getErrorMessageNoOMAObject(DataSourceTable dsTable, String serverSchemaTableName)
    {
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNoOMAObject.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName());
    }

    /**
     * Used both for a null table and for a table of another type.
     */
    private MessageFormatter getErrorMessageNotAnOMAWrapper(DataSourceTable dsTable, String serverSchemaTableName)
    {
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNotAnOMAWrapper.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName());
    }

    /**
     * Same fallback pattern as the metadata helpers, applied to the logical server's name.
     */
    private MessageFormatter getErrorMessageNoRepository(DataSourceTable dsTable, String serverSchemaTableName, LogicalServerInterface lsi)
    {
        String lsiName;

        try
        {

            lsiName = lsi.getName();
        }
        catch (Throwable e2)
        {
            lsiName = lsi.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNoRepository.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), lsiName, lsi.getClass().getName());
    }

    /**
     * Adds the exception thrown by getRepository to the logical server details.
     */
    private MessageFormatter getErrorMessageFailedToRetrieveRepository(DataSourceTable dsTable, String serverSchemaTableName, LogicalServerInterface lsi, Throwable e)
    {
        String lsiName;

        try
        {

            lsiName = lsi.getName();
        }
        catch (Throwable e2)
        {
            lsiName = lsi.toString();
        }
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageFailedToRetrieveRepository.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), lsiName, lsi.getClass().getName(), e);
    }

    /**
     * The software server is non-null here, so its label and class name are read directly.
     */
    private MessageFormatter getErrorMessageNoLogicalServer(
            DataSourceTable dsTable,
            String serverSchemaTableName,
            SoftwareServer softwareServer)
    {
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNoLogicalServer.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), softwareServer.getLabel(), softwareServer.getClass().getName());
    }

    /**
     * The server may be null, since a null server also fails the SoftwareServer test; both label
     * and class name are then passed as null.
     */
    private MessageFormatter getErrorMessageNonSoftwareServer(
            DataSourceTable dsTable,
            com.ralnoro.iquery.metadata.physical.Server server,
            String serverSchemaTableName)
    {
        return IQMetadataResourceBundle.getMessageFormatter("OMATableExtensionBroker.ErrorMessageNonSoftwareServer.fmt.txt", serverSchemaTableName, dsTable, dsTable.getIntraModelID(), dsTable.getClass().getName(), server == null ? null : server.getLabel(), server == null ? null : server.getClass().getName());
    }
}
