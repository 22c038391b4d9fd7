package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IFormatService;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IOptionServicePackage.DataTypeSeqHolder;
import com.ralnoro.iom.SAS.IOptionServicePackage.GetErrorSeqHolder;
import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMCommon.IServerLocale;
import com.ralnoro.iom.SASIOMCommon.IServerLocaleHelper;
import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.IServerStatusHelper;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMCommon.ISessionControlHelper;
import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.IMDXAdmin;
import com.ralnoro.iom.SASMDX.IMDXAdminHelper;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1Helper;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.IMeasureSet;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ISession_1_1Helper;
import com.ralnoro.iom.SASMDX.ISession_1_2;
import com.ralnoro.iom.SASMDX.ISession_1_2Helper;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.InvalidRow;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;

/**
 * A class of utils for use in running the IOM server.
 */
@SASScope
public final class IOMServerUtils {

    final static org.apache.logging.log4j.Logger _logger = org.apache.logging.log4j.LogManager.getLogger(IOMServerUtils.class);

    /**
     * Connection timing goes to this separate category. The timing calls are made only while its
     * debug level is on.
     */
    final static org.apache.log4j.Logger _perfCLogger = org.apache.log4j.Logger.getLogger("com.ralnoro.iquery.perf.Connections");

    /**
     * This is the SAS system option that is read and set to learn or change the workspace locale.
     */
    private static final String SAS_LOCALE_OPTION_NAME = "LOCALE";

    /**
     * Narrow an IOM CORBA object to a MDX server interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @return A narrowed MDX server interface or null, if the narrow failed.
     */
    public static IMDXServer GetIMDXServer(final org.omg.CORBA.Object iomCorbaObject) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a MDX server interface.");
        }
        return IMDXServerHelper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a ISession_1_1 interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @return A narrowed ISession_1_1 interface or null, if the narrow failed.
     */
    public static ISession_1_1 GetISession_1_1(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a ISession 1.1 interface.");
        }
        return ISession_1_1Helper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a Session admin interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed Session admin interface or null, if the narrow failed.
     */
    public static ISessionControl GetISessionControl(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a ISession control interface.");
        }
        return ISessionControlHelper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a server status interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed server status interface or null, if the narrow failed.
     */
    public static IServerStatus GetIServerStatus(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a MDX admin interface.");
        }
        return IServerStatusHelper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a MDX admin interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed MDX admin interface or null, if the narrow failed.
     */
    public static IMDXAdmin GetIMDXAdmin(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a MDX admin interface.");
        }
        return IMDXAdminHelper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a MDX admin 1.1 interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed MDX admin 1.1 interface or null, if the narrow failed.
     */
    public static IMDXAdmin_1_1 GetIMDXAdmin_1_1(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a MDX admin 1.1 interface.");
        }
        return IMDXAdmin_1_1Helper.narrow(iomCorbaObject);
    }

    /**
     * Narrow an IOM CORBA object to a IWorkspace interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed IWorkspace interface or null, if the narrow failed.
     */
    public static IWorkspace GetIWorkspace(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a IWorkspace interface.");
        }
        return IWorkspaceHelper.narrow(iomCorbaObject);
    }

    /**
     * Get the captions for all relevant locales for the supplied OLAP measure.
     * 
     * @param session - The current metadata session
     * @param metadataServer - The metadata server interface for the current session
     * @param omrMeasure - The metadata measure for which captions will be obtained
     * @param locales - A list of the locales for which captions should be obtained
     * @throws ServiceException
     * @throws RemoteException
     * @throws MetadataException
     * @throws MdException
     * @throws ExecutionException
     * @throws GenericError
     * @throws OLAPException
     * @throws ConnectionFactoryException
     */

    public static LocalizableString getOLAPMeasureCaptions(final SessionContextInterface session,
            final MetadataServerInterface metadataServer,
            final Measure omrMeasure,
            final List<String> locales)
            throws ServiceException, RemoteException, MetadataException, MdException,
            ExecutionException, GenericError, OLAPException, ConnectionFactoryException
    {
        LocalizableString localizedStr = new LocalizablePersistableString();

        // Every cube the measure belongs to is queried in turn, and all of them write into the
        // same LocalizableString.
        List<Cube> cubes = AssociationListUtil.filteredSnapshot(omrMeasure.getCubes(true), Cube.class);
        for (Cube omrCube : cubes) {

            OMACube omaCube = (OMACube) OMAResourceFactory.getReposObject(omrCube, session, metadataServer);
            if (omaCube != null) {
                List<AccessPath> accessPaths = omaCube.getAccessPaths();
                for (AccessPath accessPath : accessPaths) {
                    LogicalServerInterface lsi = accessPath.getLogicalServer();
                    if (lsi != null) {
                        getCaptions(localizedStr, lsi, session, omrCube, omrMeasure, locales);
                        // Per cube, only the first access path that names a logical server is
                        // queried, so each cube opens at most one connection.
                        break; // We want only one access path
                    }
                }
            }
        }

        return localizedStr;
    }

    /**
     * Method getCaptions is the helper method for getOLAPMeasureCaptions
     * 
     * @param localizedStr the returned LocalizableString object
     * @param lsi LogicalServerInterface object
     * @param session SessionContextInterface object
     * @param omrCube the metadata Cube object
     * @param omrMeasure the metadata Measure object
     * @param locales a list of the locales for which captions should be obtained
     * @throws ServiceException
     * @throws RemoteException
     * @throws MetadataException
     * @throws MdException
     * @throws ExecutionException
     * @throws GenericError
     * @throws OLAPException
     * @throws ConnectionFactoryException
     */
    private static void getCaptions(final LocalizableString localizedStr,
            final LogicalServerInterface lsi,
            final SessionContextInterface session,
            final Cube omrCube,
            final Measure omrMeasure,
            final List<String> locales)
            throws ServiceException, RemoteException, MetadataException, MdException,
            ExecutionException, GenericError, OLAPException, ConnectionFactoryException
    {
        String measureUniqueName = omrMeasure.getUniqueName();
        String cubeName = omrCube.getCubeName();

        // Establish a connection
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);

        Locale connectionLocale = LocaleUtilities.getDefaultViewerLocale(session);

        UserContextInterface userContext = ConnectionUtil.getUserContext(session);
        ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(session);

        ConnectionInterface userSessionConnection = null;
        try {

            // The workspace connection is opened in the viewer locale. Captions for the other
            // locales come from the per-locale OLAP sessions below.
            userSessionConnection = recycler.getWorkspaceConnection(lsi, userContext, userSessionPolicy, connectionLocale);

            ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPConnectionInfoUtil.class, userSessionConnection);

            // Get a PFS connection if there is one.
            ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(userSessionConnection);

            OLAPConnectionResource olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);

            // Without an OLAP connection resource, no captions are added and the connection is
            // still closed.
            if (olapConnection != null) {
                // Get the IOM object for the connection
                org.omg.CORBA.Object iomConnectionObject = olapConnection.getObject();
                IMDXServer mdxServer = GetIMDXServer(iomConnectionObject);

                for (String localeString : locales) {
                    Locale loc = ConvertSASLocaleToJavaLocale(localeString);
                    ISession isesssionForOLAPServer = null;
                    try {
                        // One session per requested locale, all on the same connection. Each
                        // session's locale decides which captions MeasureMetadata returns.
                        isesssionForOLAPServer = ConnectionResources.newISession(mdxServer, loc);

                        List<String> olapCaptions = null;
                        try {
                            olapCaptions = getMeasuresFromIom(cubeName, measureUniqueName, isesssionForOLAPServer);
                        } catch (InvalidMask e) {
                            throw new ExecutionException(e);
                        } catch (EmptySet e) {
                            throw new ExecutionException(e);
                        } catch (InvalidRow e) {
                            throw new ExecutionException(e);
                        }

                        // Only the first caption returned is used. A measure with no rows for this
                        // locale adds nothing for it.
                        if (olapCaptions.size() > 0) {
                            String measureCaption = olapCaptions.get(0);
                            localizedStr.setText(measureCaption, loc); // Add the current caption to the returned object
                        }
                    } finally {
                        // Each session is closed and released before the next locale is handled. A
                        // close error is logged so it does not replace an exception already in
                        // flight.
                        try {
                            if (isesssionForOLAPServer != null) {
                                isesssionForOLAPServer.Close();
                                isesssionForOLAPServer._release();
                            }
                        } catch (GenericError e) {
                            ConnectionUtil.LoggerErrorWithObjects(_logger, e, isesssionForOLAPServer);
                        }
                    }

                }

            }

        } finally {
            // The workspace connection is closed on every path, including exceptions from the
            // locale loop.
            ConnectionResources.close(userSessionConnection);
        }
    }

    /**
     * Method translateOLAPMembers uses IOM calls to translate of OLAP members.
     * 
     * @param dataSelection DataSelection object
     * @param currentMembers
     * @param inLocale - Current locale of OLAP members
     * @return list of translated OLAP member names
     */
    public static List<StringExpression> translateOLAPMembers(final DataSelection dataSelection, final List<StringExpression> currentMembers, Locale inLocale) {
        List<StringExpression> returnValues = new ArrayList<StringExpression>();

        // Need to consult a connection for all these methods.
        // The cube should be supplied for informational purposes, but also to try to ensure that the locale is being handled correctly.

        // Get a connection for the cube we are interested in
        RetrievalPolicy policy = new RetrievalPolicy();
        policy.getConnectionConfiguration().setConnectionLifetime(1);

        // Get the olap connection for the current cube.
        OLAPConnectionResource olapConnection;
        DataSourceCube dsCube;
        try {
            olapConnection = OLAPConnectionInfoUtil.getConnection(dataSelection, policy, dataSelection.getComputationalLocale());
            dsCube = null;
        } catch (ExecutionException e1) {
            _logger.error(e1.getLocalizedMessage(), e1);
            // If no connection can be obtained, the members come back untranslated. A failure to
            // find the cube, just below, returns the empty result list instead.
            return currentMembers;
        } catch (MetadataException e1) {
            _logger.error(e1.getLocalizedMessage(), e1);
            return currentMembers;
        } catch (GenerationException e1) {
            _logger.error(e1.getLocalizedMessage(), e1);
            return currentMembers;
        }

        try {
            dsCube = OLAPConnectionInfoUtil.getCube(dataSelection);

        } catch (GenerationException e2) {
            _logger.error(e2.getLocalizedMessage(), e2);
            return returnValues;
        }
        
        Locale computationalLocale = dataSelection.getComputationalLocale();
        
        Locale outLocale = LocaleUtilities.getDefaultViewerLocale(dataSelection.getSession());
        
        // If inLocale is null, get it from the computational locale
        if (inLocale == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Input locale is null. Computational locale is used.");
            }
            Locale computationLocale = dataSelection.getComputationalLocale();
            if (computationLocale != null) {
                inLocale = negotiateValidServerLocale(olapConnection, computationalLocale);
            } else {
                inLocale = negotiateValidServerLocale(olapConnection, Locale.getDefault());
            }
        }

        // The input locale is moved onto a locale the cube actually stores. This can yield null,
        // for example when no cube was found, and then the null branch below leaves the members as
        // they are.
        inLocale = negotiateStoredCubeLocale(dsCube, inLocale, computationalLocale);

        // If there is a viewer locale and an input locale is not for the cube, then translate the members
        if (_logger.isDebugEnabled()) {
            _logger.debug("Out Locale: " + outLocale + " Input Locale: " + inLocale);
        }
        if (outLocale != null && inLocale != null) {
            // If the out locale and the input locale are EXACTLY the same, do not translate members
            if (!(outLocale.toString().equalsIgnoreCase(inLocale.toString()))) {
                if (dataSelection != null) {
                    String cubeName;
                    try {
                        cubeName = dsCube.getCubeName();

                    } catch (MetadataException e2) {
                        _logger.error(e2.getLocalizedMessage(), e2);
                        return returnValues;
                    }
                    // While the output locale and input locale differ
                    // check the cube properties for alternate locales before
                    // sending to the server to prevent unnecessary translation attempts.
                    Locale tempOut = negotiateStoredCubeLocale(dsCube, outLocale, computationalLocale);

                    if (!(tempOut.toString().equalsIgnoreCase(inLocale.toString()))) {
                        outLocale = tempOut;
                        returnValues = translateOLAPMembers(cubeName, currentMembers, inLocale, outLocale, olapConnection);
                    } else {
                        _logger.debug(" No translation because cube alternate locales and input locales were not different.");
                        returnValues = currentMembers;
                    }
                }
            } else {
                _logger.debug(" No translation because there is no difference in input and output Locales.");
                returnValues = currentMembers;
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Viewer and input locale are null.  No locale to build could be found.");
            }
            returnValues = currentMembers;
        }

        return returnValues;
    }

    /**
     * Method translateOLAPMembers uses IOM calls to translate of OLAP members.
     * 
     * @param cubeName String
     * @param currentMembers List<StringExpression>
     * @param inLocale - Current locale of OLAP members
     * @param outLocale - Client locale for which to translate OLAP members
     * @param olapConnection OLAPConnectionResource object
     * @return list of translated OLAP member names
     */
    public static List<StringExpression> translateOLAPMembers(String cubeName, final List<StringExpression> currentMembers, Locale inLocale, Locale outLocale,
            ConnectionInterface olapConnection) {

        // The result starts as a copy of the input, so a connection that is not an
        // OLAPConnectionResource returns the members unchanged. Failures inside return the
        // caller's own list, not this copy.
        List<StringExpression> returnValue = new ArrayList<StringExpression>();
        returnValue.addAll(currentMembers);

        if (olapConnection instanceof OLAPConnectionResource) {
            ISession isesssionForOLAPServer = null;
            try {
                // Get the IOM object for the connection
                org.omg.CORBA.Object iomConnectionObject = olapConnection.getObject();

                IMDXServer mdxServer = GetIMDXServer(iomConnectionObject);

                try {
                    // The session is opened in the output locale, which is the locale
                    // MemberTranslate is asked to produce.
                    isesssionForOLAPServer = ConnectionResources.newISession(mdxServer, outLocale);
                } catch (Exception e){
                    _logger.error(e.getLocalizedMessage(), e);
                    return currentMembers;
                }
                ISession_1_2 obSessionS_1_2 = ISession_1_2Helper.narrow(isesssionForOLAPServer);

                StringSeqHolder membersListTranslated = new StringSeqHolder();
                LongSeqHolder membersStatus = new LongSeqHolder();

                // Set up parameters for members to pass to MemberTranslate
                int ct = 0;
                // current keeps the order of currentMembers. The status and translation arrays
                // returned by the server are read in that same order.
                String[] current = new String[currentMembers.size()];
                for (StringExpression currentMember : currentMembers) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Member Translated: " + currentMember);
                    }
                    try {
                        current[ct] = currentMember.getText();
                        ct++;
                    } catch (MetadataException e1) {
                        _logger.error(e1.getLocalizedMessage(), e1);
                        return currentMembers;
                    }
                }
                try {
                    long start = 0;
                    if (_perfCLogger.isDebugEnabled()) {
                        ExtraLoggingContexts.debugLogConnectionPerformance("> Translating Members with MemberTranslate() ");
                        start = System.currentTimeMillis();
                    }

                    // The server reports which locale it actually used. It may differ from
                    // outLocale and is only logged.
                    String actualLocale = obSessionS_1_2.MemberTranslate(cubeName, inLocale.toString(), outLocale.toString(), current, membersListTranslated, membersStatus);

                    if (_perfCLogger.isDebugEnabled()) {
                        long end = System.currentTimeMillis();
                        ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
                    }

                    if (_logger.isDebugEnabled()) {
                        if (actualLocale != null) {
                            _logger.debug("The actual Locale returned from IOM method call: " + actualLocale);
                        }
                    }
                } catch (GenericError e) {
                    _logger.error(e.getLocalizedMessage(), e);
                    return currentMembers;
                }

                int ctt = 0;
                for (int stat : membersStatus.value) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Translation status: " + stat + "\n");
                    }
                    // One failed member (status -1) abandons the whole translation and returns the
                    // original list, so results are never partly translated.
                    if (stat == -1) {
                        _logger.error("Translation failed on Member: " + currentMembers.get(ctt));
                        return currentMembers;
                    }
                    ctt++;
                }

                // Convert members
                String[] membersTrans = membersListTranslated.value;
                // The copy of the originals is replaced only when the server returned at least one
                // member. An empty reply leaves the untranslated copy as the result.
                if (membersTrans.length > 0) {
                    returnValue.clear();
                }
                for (String currentMember : membersTrans) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Member Translated: " + currentMember);
                    }
                    ExpressionInterface transMem = new StringExpression();
                    ((StringExpression) transMem).setText(currentMember); // Set the current translated member to the text of this StringExpression object
                    ((StringExpression) transMem).setExpressionType(3);
                    returnValue.add((StringExpression) transMem); // Add the translated member to the result
                }
            }
            finally {
                // The session is closed even on the early returns above. A close failure is logged
                // so that it cannot replace the method's result.
                try {
                    if (isesssionForOLAPServer != null){
                        isesssionForOLAPServer.Close();
                    }
                } catch (GenericError e) {
                    _logger.error(e.getLocalizedMessage(), e);
                }
            }
        }
        return returnValue;
    }

    /**
     * Method negotiateStoredCubeLocale checks the locales of a DataSourceCube.
     * 
     * @param dsCube DataSourceCube
     * @param Locale toBeCheckLocale to be matched against available locales in the cube
     * @return found Locale by negotiation
     */
    public static Locale negotiateStoredCubeLocale(final DataSourceCube dsCube, 
            final Locale toBeCheckLocale, final Locale computationLocale) { 
        // Order of precedence for the result: an exact match with a locale stored on the cube,
        // then a match on the first two characters, then the first non-empty stored locale, then
        // the checked locale itself if it is not blank, and finally computationLocale. Null is
        // returned when dsCube is null or reading the metadata fails.
        boolean languageFound = false;
        boolean languagePropertyPresent = false;
        if (dsCube != null) {

            Cube omrCube;
            try {

                if (!(dsCube instanceof DataSourceCube))
                    return null;

                com.ralnoro.iquery.metadata.physical.Cube cube = dsCube.getCube();

                if (cube instanceof OMACube) {

                    OMACube omaCube = (OMACube) cube;
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Cube: " + omaCube.getCubeName());
                    }

                    if (omaCube instanceof OMAResource) {
                        long start = 0;
                        if (_perfCLogger.isDebugEnabled()) {
                            ExtraLoggingContexts.debugLogConnectionPerformance("> Finding Language property metadata. ");
                            start = System.currentTimeMillis();
                        }
                        OMAResource omaResource = (OMAResource) (omaCube);
                        CMetadata remoteMetadataObject = omaResource.getOMAObject();
                        // This records the first non-empty locale in the cube's "Languages"
                        // property set. It becomes the fallback when nothing matches.
                        String defaultLocaleFound = "";
                        if (remoteMetadataObject instanceof Cube) {
                            omrCube = (Cube) remoteMetadataObject;

                            AssociationList cubePropertySet = omrCube.getPropertySets(true);

                            PropertySet languagePropertySet;
                            String name;
                            int bSize = cubePropertySet.size();
                            for (int i = 0; i < bSize; i++) {
                                languagePropertySet = (PropertySet) cubePropertySet.elementAt(i);
                                name = languagePropertySet.getName();
                                // Only a property set named exactly "Languages" is read, and each
                                // Property's default value in it is taken as one locale string.
                                if (name.equals("Languages") && toBeCheckLocale != null) {
                                    languagePropertyPresent = true;
                                    // Loop through languages
                                    AssociationList setProperties = languagePropertySet.getSetProperties(true);
                                    int jSize = setProperties.size();
                                    for (int j = 0; j < jSize; j++) {
                                        Object objProp = setProperties.elementAt(j);
                                        Property language;
                                        if (objProp instanceof Property) {
                                            language = (Property) setProperties.elementAt(j);

                                            String alternateCubeLocale = language.getDefaultValue();
                                            if (_logger.isDebugEnabled()) {
                                                _logger.debug("Cube Locale: " + alternateCubeLocale);
                                            }

                                            if (defaultLocaleFound.isEmpty() && !alternateCubeLocale.isEmpty()) {
                                                defaultLocaleFound = alternateCubeLocale;
                                            }

                                            // The stored string becomes the whole language field
                                            // of the new Locale, so its toString() gives back the
                                            // same text, case aside. The equalsIgnoreCase
                                            // comparisons made by callers still match it.
                                            if (toBeCheckLocale.toString().equalsIgnoreCase(alternateCubeLocale)) {
                                                languageFound = true;
                                                return new Locale(alternateCubeLocale);
                                            }

                                            // Perform more detailed lookup using two bit language identifier
                                            String twoBitCheckLocale = toBeCheckLocale.toString().substring(0, Math.min(2, toBeCheckLocale.toString().length()));
                                            String twoBitAltLocale = alternateCubeLocale.substring(0, Math.min(2, alternateCubeLocale.length()));
                                            if (twoBitCheckLocale.equalsIgnoreCase(twoBitAltLocale)) {
                                                languageFound = true;
                                                return new Locale(alternateCubeLocale);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (_perfCLogger.isDebugEnabled()) {
                            long end = System.currentTimeMillis();
                            ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
                        }
                        
                        // The stored default is used only when the cube really has a "Languages"
                        // set with a non-empty entry and nothing matched. Cubes without that set
                        // keep the requested locale instead.
                        if (!languageFound && !defaultLocaleFound.isEmpty() && languagePropertyPresent) {
                            MessageFormatter mf = IQDataServicesResourceBundle.getMessageFormatter("IOMServerUtils.OLAPLocaleUtilNoMatchingCubeDefault.fmt.txt",
                                    toBeCheckLocale);
                            _logger.error(mf);
                            _logger.error("No matching cube locale found.  Using the default locale stored in cube: " + defaultLocaleFound);
                            return new Locale(defaultLocaleFound);
                        } else if (toBeCheckLocale != null && !(toBeCheckLocale.toString().trim().isEmpty())) {
                            _logger.debug("Not a MLS cube OR no default locale in Cube. " + toBeCheckLocale + " Locale used. ");
                            return toBeCheckLocale;
                        } else {
                            _logger.debug("No input locale found. Computation Locale used. ");
                            return computationLocale;
                        }
                    } else {
                        _logger.error(IQDataServicesResourceBundle.getStringResource("IOMServerUtils.OLAPLocaleUtilNoOMACube.txt"));
                        return computationLocale;
                    }
                } else {
                    _logger.error(IQDataServicesResourceBundle.getStringResource("IOMServerUtils.OLAPLocaleUtilNoOMRCube.txt"));
                    return computationLocale;
                }
            } catch (RemoteException e) {
                _logger.error(e.getLocalizedMessage(), e);
            } catch (MdException e) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    /**
     * Narrow an IOM CORBA object to a IServerLocale interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @returns A narrowed IServerLocale interface or null, if the narrow failed.
     */
    public static IServerLocale GetIServerLocale(final org.omg.CORBA.Object iomCorbaObject) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Narrowing the IOM CORBA object (" + iomCorbaObject + ") to a IServer locale interface.");
        }
        return IServerLocaleHelper.narrow(iomCorbaObject);
    }

    /**
     * Obtain the current server SAS locale for the IOM workspace given a IOM option interface.
     * 
     * @param iOpts A IOM option interface.
     * @returns The server SAS locale. A null is returned, if the server locale cannot be determined.
     * @throws DataServicesException if there an exception thrown from IOM
     */
    public static String GetWorkspaceLocale(final IOptionService iOpts) throws DataServicesException {

        StringSeqHolder values = new StringSeqHolder();
        // A failed read is thrown here. A read that only produced a warning has already been
        // logged and counts as success.
        DataServicesException getFailure = getServerOption(iOpts, SAS_LOCALE_OPTION_NAME, values);
        if (getFailure != null)
            throw getFailure;

        // Null is returned when the server returns no values for the option. Only the first value
        // is used.
        String workspaceLocale = (((values.value != null) && (values.value.length >= 1)) ? values.value[0] : null);
        return workspaceLocale;
    }

    /**
     * Obtain a IOM option interface given an IOM workspace interface.
     * 
     * @param iWorkspace A IOM workspace interface
     * @returns The server IOM option interface. A null is returned, if the interface cannot be determined.
     */
    public static IOptionService GetIOptionService(final IWorkspace iWorkspace) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Finding IOM option service interface of IOM workspace (" + iWorkspace + ").");
        }
        IUtilities iUtil = iWorkspace.Utilities();
        IOptionService iOpts = iUtil.OptionService();

        return iOpts;
    }

    /**
     * Obtain a IOM language service interface given an IOM workspace interface.
     * 
     * @param iWorkspace A IOM workspace interface
     * @returns The server IOM language service interface. A null is returned, if the interface can't be determined.
     */
    public static ILanguageService GetILanguageService(final IWorkspace iWorkspace) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Finding IOM option service interface of IOM workspace (" + iWorkspace + ").");
        }
        return iWorkspace.LanguageService();
    }

    /**
     * Obtain a IOM data service interface given an IOM workspace interface.
     * 
     * @param iWorkspace A IOM workspace interface
     * @returns The server IOM data service interface. A null is returned, if the interface can't be determined.
     */
    public static IDataService GetIDataService(final IWorkspace iWorkspace) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("Finding IOM data service interface of IOM workspace (" + iWorkspace + ").");
        }
        return iWorkspace.DataService();
    }

    /**
     * Obtain a IOM format service interface given an IOM workspace interface.
     * 
     * @param iWorkspace A IOM workspace interface
     * @returns The server IOM format service interface. A null is returned, if the interface can't be determined.
     */
    public static IFormatService GetIFormatService(final IWorkspace iWorkspace) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("Finding data service of IOM workspace (" + iWorkspace + ").");
        }
        IUtilities iUtil = iWorkspace.Utilities();
        IFormatService iFormats = iUtil.FormatService();

        return iFormats;
    }

    /**
     * Change a SAS locale string into a Java Locale object.
     * 
     * @param sasLocale SAS locale string to be converted
     * @returns null if the string is null or blank
     */
    public static Locale ConvertSASLocaleToJavaLocale(String sasLocale) {
        // A null or blank SAS locale returns null instead of a Locale with an empty language.
        if ((sasLocale == null) || (sasLocale.trim().length() == 0)) {
            return null;
        }

        sasLocale = sasLocale.trim();

        String language = "";
        String country = "";
        String variant = "";
        // The string is split on whitespace, hyphen or underscore into at most three parts, so
        // anything beyond the country stays in the variant. Example: "en_US_POSIX_X" gives
        // language "en", country "US", variant "POSIX_X". The country's case is passed on as
        // given.
        String[] parts = sasLocale.split("[\\s\\-\\_]", 3);
        if (parts.length > 0) {
            language = parts[0];
            if (language.length() == 2) {
                language = language.toLowerCase(); // Ensure that the first part of the language code is in lower case. This makes sure we don't modify
                                                   // variant language codes like "en_US_POSIX"
            }
            if (parts.length > 1) {
                country = parts[1];
                if (parts.length > 2) {
                    variant = parts[2];
                }
            }
        }
        Locale javaLocale = new Locale(language, country, variant);

        return javaLocale;
    }

    /**
     * Change the SAS LOCALE of the IOM workspace associated with the connection and bring back the new SAS LOCALE (normally this is the same as asked for) in Java syntax.
     * 
     * @param[in] connection The IOM connection.
     * @param[in] connectionLocale The desired locale to change to or a null, if the request is to obtain the current SAS locale. NOTE: If the desired locale
     *            cannot be set, reworked alternatives of it are tried before failing.
     * @returns The new server SAS locale in Java syntax or null if there is no workspace.
     * @throws DataServicesException if there are problems
     */
    public static Locale ChangeServerLocale(final ConnectionInterface connection, final Locale connectionLocale) throws DataServicesException {

        org.omg.CORBA.Object iomConnectionObject = connection.getObject();
        IServerLocale iServerLocale = IServerLocaleHelper.narrow(iomConnectionObject);
        IWorkspace iWorkspace = GetIWorkspace(iomConnectionObject);
        Locale outLocale;

        if (iWorkspace == null) {
            // Error
            outLocale = null;
        } else {
            IOptionService iOpts = GetIOptionService(iWorkspace);
            String workspaceLocale = GetWorkspaceLocale(iOpts);

            if (connectionLocale == null) {
                outLocale = ConvertSASLocaleToJavaLocale(workspaceLocale);
            } else {
                String desiredLocale = connectionLocale.toString();

                // When the workspace already holds the desired locale, ignoring case, no
                // SetOptions call is made at all.
                if (!workspaceLocale.equalsIgnoreCase(desiredLocale)) {
                    // Try it as-is first.
                    DataServicesException setFailure1 = setServerOption(iOpts, SAS_LOCALE_OPTION_NAME, desiredLocale, workspaceLocale);
                    // Only a failed as-is set starts the reworked attempts. The tryAgain chain
                    // stops at the first rework the server accepts. The two server-assisted
                    // attempts (6 and 7) run only when the connection also offers IServerLocale.
                    // If every attempt fails, the exception from the first, as-is attempt is the
                    // one thrown.
                    if (setFailure1 != null) {
                        List<String> tried = new ArrayList<String>();
                        // Entries in tried are stored upper-cased so repeat checks ignore case.
                        // Recording the as-is value here keeps a rework that rebuilds the same
                        // string, such as "en_US" from language "en" and country "US", from being
                        // sent twice.
                        tried.add(desiredLocale.toUpperCase());

                        // Setting the supplied locale failed, so try reworked
                        // alternatives, including replacements for archaic
                        // language codes that are in wide use in common JVM environments.
                        if (!tryAgain1(connectionLocale, iOpts, workspaceLocale, tried) && !tryAgain2(connectionLocale, iOpts, workspaceLocale, tried)
                                && !tryAgain3(connectionLocale, iOpts, workspaceLocale, tried) && !tryAgain4(connectionLocale, iOpts, workspaceLocale, tried)
                                && !tryAgain5(connectionLocale, iOpts, workspaceLocale, tried) && iServerLocale != null
                                // Try using IOM to find a valid re-worked language code. This should return
                                // the "closest" locale supported by SAS.
                                && !tryAgain6(connectionLocale, iServerLocale, iOpts, workspaceLocale, tried)
                                && !tryAgain7(connectionLocale, iServerLocale, iOpts, workspaceLocale, tried)) {

                            throw setFailure1;
                        }
                    }
                }

                // Get current locale
                String finalWorkspaceLocale = GetWorkspaceLocale(iOpts);
                // The locale is read back rather than taken from the request. The value actually
                // set may be a reworked alternative, and the server may store it in its own form.
                // This also covers the case where no set was needed because the locale already
                // matched.
                outLocale = ConvertSASLocaleToJavaLocale(finalWorkspaceLocale);
            }
        }

        return outLocale;
    }

    /**
     * Try to set the SAS locale option to the given locale, unless it is null, equal to the current workspace locale or already tried.
     */
    private static boolean tryLocale(final IOptionService iOpts, final String workspaceLocale, final List<String> tried, final String newLocale) {
        boolean setOk = false;
        // A candidate is skipped when it is null, when it already equals the workspace locale
        // ignoring case, or when it was tried before. It is added to tried before the set call, so
        // a rejected value is never retried by a later rework.
        if (newLocale != null && !newLocale.equalsIgnoreCase(workspaceLocale) && !tried.contains(newLocale.toUpperCase())) {
            tried.add(newLocale.toUpperCase());
            DataServicesException setFailure1 = setServerOption(iOpts, SAS_LOCALE_OPTION_NAME, newLocale, workspaceLocale);
            if (setFailure1 == null) {
                // Get current locale
                loggerSetOk(iOpts, newLocale);

                setOk = true;
            }
        }
        return setOk;
    }

    private static void loggerSetOk(final IOptionService iOpts, final String rebuiltLocale) {
        String finalWorkspaceLocale;
        try {
            finalWorkspaceLocale = GetWorkspaceLocale(iOpts);
        } catch (DataServicesException e) {
            // The locale just attempted is reported in the warning if reading the workspace locale
            // back fails.
            finalWorkspaceLocale = rebuiltLocale;
        }
        MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.SetServerLocaleRecoveredFromFailure.fmt.txt", finalWorkspaceLocale);
        _logger.warn(mf.toString());
    }

    /**
     * Try again. - Rework locale #1 Split the language code on separators and rebuild it from its first part and the country.
     */
    private static boolean tryAgain1(final Locale connectionLocale, final IOptionService iOpts, final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;
        String lang = connectionLocale.getLanguage();
        String country = connectionLocale.getCountry();

        // Java's getLanguage() normally holds a single code, so parts is usually just that code. A
        // language field built with separators, such as "en-gb" with an empty country, splits to
        // "en" and "gb" and is rebuilt as "en_gb".
        String[] parts = lang.split("[;_\\s\\-]", 4);
        if (parts.length > 0) {
            // The second language part fills in the country only when the Locale's own country is
            // blank. A non-blank country is always kept.
            if (country != null && parts.length > 1 && country.trim().length() == 0) {
                // Good parts available
                country = parts[1];
            }
            lang = parts[0];

            String rebuiltLocale = lang + ((country != null && country.length() > 0) ? ("_" + country) : "");
            setOk = tryLocale(iOpts, workspaceLocale, tried, rebuiltLocale);
        }

        return setOk;
    }

    /**
     * Try again. - Rework locale #2
     */
    private static boolean tryAgain2(final Locale connectionLocale, final IOptionService iOpts, final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;
        String lang = connectionLocale.getLanguage();
        String country = connectionLocale.getCountry();

        String[] parts = lang.split("[;_\\s\\-]", 4);
        // This rework applies only when the language field has three or more parts and there is a
        // non-blank country that differs from the second part. The rebuilt value drops that
        // country in favour of the embedded one: language "de-at-x" with country "CH" gives
        // "de_at".
        if (parts.length > 2 && country != null && country.trim().length() != 0 && !country.trim().equalsIgnoreCase(parts[1].trim())) {
            // Good parts available
            lang = parts[0];
            country = parts[1];

            String rebuiltLocale = lang + ((country != null && country.length() > 0) ? ("_" + country) : "");
            setOk = tryLocale(iOpts, workspaceLocale, tried, rebuiltLocale);
        }
        return setOk;
    }

    /**
     * Try again. - Rework locale #3 Replace a deprecated ISO-639 language code with its current equivalent.
     */
    private static boolean tryAgain3(final Locale connectionLocale, final IOptionService iOpts, final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;
        String lang = connectionLocale.getLanguage();
        String country = connectionLocale.getCountry();
        // fixupLangCode returns null for codes outside its table, and then nothing is attempted.
        // Example: "iw" with country "IL" is retried as "he_IL".
        String lang2 = fixupLangCode(lang);
        if (lang2 != null) {
            String rebuiltLocale = lang2 + ((country != null && country.length() > 0) ? ("_" + country) : "");
            setOk = tryLocale(iOpts, workspaceLocale, tried, rebuiltLocale);
        }

        return setOk;
    }

    /**
     * Try again. - Rework locale #4
     */
    private static boolean tryAgain4(final Locale connectionLocale, final IOptionService iOpts, final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;
        // The display name depends on the JVM's default locale, so the same Locale can produce
        // different candidates on differently configured hosts.
        String languageName = connectionLocale.getDisplayLanguage();
        setOk = tryLocale(iOpts, workspaceLocale, tried, languageName);

        return setOk;
    }

    /**
     * Try again. - Rework locale #5
     */
    private static boolean tryAgain5(final Locale connectionLocale, final IOptionService iOpts, final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;

        String lang = connectionLocale.getLanguage();

        String[] parts = lang.split("[;_\\s\\-]", 4);
        if (parts.length > 0) {
            lang = parts[0];
        }

        // fixupLanguage knows only four codes and returns null for the rest; tryLocale then skips
        // the attempt and reports false.
        String languageName = fixupLanguage(lang);
        setOk = tryLocale(iOpts, workspaceLocale, tried, languageName);

        return setOk;
    }

    /**
     * Try again. - Rework locale #6 Ask the server for a valid locale close to the desired one.
     */
    private static boolean tryAgain6(final Locale connectionLocale, final IServerLocale iServerLocale, final IOptionService iOpts, final String workspaceLocale,
            final List<String> tried) {
        boolean setOk = false;
        String desiredLocale = connectionLocale.toString();
        String validLocale;
        try {
            validLocale = GetValidLocaleFromServer(iServerLocale, desiredLocale);
        } catch (DataServicesException e) {

            // Default the valid locale here.
            MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.GetValidLocaleFromServerWarning.fmt.txt", desiredLocale, e);
            _logger.warn(mf.toString());

            validLocale = null;
        }
        // validLocale is null when the server call fails or the server rejects the parameter.
        // tryLocale treats null as "nothing to try".
        setOk = tryLocale(iOpts, workspaceLocale, tried, validLocale);

        return setOk;
    }

    /**
     * Try again. - Rework locale #7 Rebuild the locale from its language and country parts and ask the server for a valid locale close to it.
     */
    private static boolean tryAgain7(final Locale connectionLocale, final IServerLocale iServerLocale, final IOptionService iOpts,
            final String workspaceLocale, final List<String> tried) {
        boolean setOk = false;
        String desiredLocaleOrig = connectionLocale.toString();
        // The rework splits the full toString(), not just the language. It keeps only the first
        // two parts, so "en_US_POSIX" becomes "en_US" before the server is asked for a close
        // match.
        String[] parts = desiredLocaleOrig.split("[;_\\s\\-]", 4);
        if (parts.length > 0) {
            String lang = parts[0];
            String country = (parts.length > 1 ? parts[1] : "");
            String rebuiltLocale = lang + ((country != null && country.length() > 0) ? ("_" + country) : "");
            // Asking again is pointless when the rebuilt value is the original string (tryAgain6
            // already asked about it) or already matches the workspace locale.
            if (!rebuiltLocale.equalsIgnoreCase(workspaceLocale) && !tried.contains(rebuiltLocale) && !rebuiltLocale.equals(desiredLocaleOrig)) {
                String validLocale;
                try {
                    validLocale = GetValidLocaleFromServer(iServerLocale, rebuiltLocale);

                } catch (DataServicesException e) {

                    // Default the valid locale here.
                    MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.GetValidLocaleFromServerWarning.fmt.txt", rebuiltLocale, e);
                    _logger.warn(mf.toString());

                    validLocale = null;
                }
                setOk = tryLocale(iOpts, workspaceLocale, tried, validLocale);
            }
        }
        return setOk;
    }

    /**
     * Check with the server on the validity of the string locale representation and return the locale the server considers valid.
     */
    public static String GetValidLocaleFromServer(final IServerLocale iServerLocale, final String desiredLocale) throws ExecutionException {
        String validLocale = null;
        try {
            // BAD_PARAM is only warned about, and null is returned. A GenericError from the server
            // is rethrown as ExecutionException, so callers must handle both a null result and an
            // exception.
            validLocale = iServerLocale.ValidateLocale(desiredLocale);

        } catch (BAD_PARAM e) {
            // Report but do not fail. It could be dealt with later.
            MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.GetValidLocaleFromServerWarning.fmt.txt", desiredLocale, e);
            _logger.warn(mf.toString());
        } catch (GenericError e) {
            throw new ExecutionException(e);
        }
        return validLocale;
    }

    /**
     * Failures are returned, not thrown, so that callers like ChangeServerLocale can decide
     * whether to try again. A null result means the get worked, and the values holder has been
     * filled by GetOptions.
     */
    private static DataServicesException getServerOption(final IOptionService iOpts, final String optionName, final StringSeqHolder values) {
        String[] optionNames = { optionName };
        DataTypeSeqHolder types = new DataTypeSeqHolder();
        BooleanSeqHolder isStartupOnly = new BooleanSeqHolder();
        BooleanSeqHolder isPortable = new BooleanSeqHolder();

        GetErrorSeqHolder errorGetCodes = new GetErrorSeqHolder();
        LongSeqHolder errorIndices = new LongSeqHolder();
        StringSeqHolder errorMsgs = new StringSeqHolder();

        try {
            iOpts.GetOptions(optionNames, types, isPortable, isStartupOnly, values, errorIndices, errorGetCodes, errorMsgs);
        } catch (GenericError g) {
            return new DataServicesException(g);
        }

        MessageFormatter retErrorMsg = null;
        // Did the get work
        if ((errorIndices.value != null) && (errorIndices.value.length > 0)) {
            // errorIndices points into errorMsgs and errorGetCodes. Only one option is requested,
            // so only the first reported index is examined.
            int errIndex = errorIndices.value[0];
            String errMsg = errorMsgs.value[errIndex];
            int errCode = errorGetCodes.value[errIndex].value();

            // Code 0 means the option was read but the server attached a message; that case is
            // only logged as a warning. Any other code becomes the returned failure.
            if (errCode == 0) {
                MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.GetServerOptionOkWithWarning.fmt.txt", optionName, errMsg);
                _logger.warn(mf.toString());
            } else {
                retErrorMsg = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.GetServerOptionFailedError.fmt.txt", optionName, errMsg);
                _logger.error(retErrorMsg.toString());
            }
        }
        if (retErrorMsg != null) {
            return new DataServicesException(retErrorMsg);
        }
        return null;
    }

    /**
     * Get a server option using the IOM interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @param[in] optionName The name of the server option.
     * @returns The server option. A null is returned, if the server option cannot be determined.
     * @throws DataServicesException if the GetOptions call fails
     */
    public static String GetServerOption(final org.omg.CORBA.Object iomCorbaObject, final String optionName) throws DataServicesException {
        IWorkspace iWorkspace = GetIWorkspace(iomCorbaObject);
        if (iWorkspace == null) {
            return null;
        }
        IOptionService iOpts = GetIOptionService(iWorkspace);

        StringSeqHolder values = new StringSeqHolder();
        DataServicesException e = getServerOption(iOpts, optionName, values);
        if (e != null) {
            throw e;
        }
        // Null is returned both when the server gives no value array and when the array is empty.
        return ((values.value == null) ? null : ((values.value.length == 0) ? null : values.value[0]));
    }

    /**
     * Set a server option using IOM interface.
     * 
     * @param[in] iomCorbaObject The generic CORBA object obtained from the ObjectSpawner.
     * @param[in] optionName The name of the server option to change.
     * @param[in] optionValue The value to change to.
     * @returns A value of true, if the option was set. Otherwise false, if there is no IOM workspace.
     * @throws DataServicesException if the setServerOption call fails
     */
    public static boolean SetServerOption(final org.omg.CORBA.Object iomCorbaObject, final String optionName, final String optionValue) throws DataServicesException {

        IWorkspace iWorkspace = GetIWorkspace(iomCorbaObject);
        if (iWorkspace == null) {
            // False is returned only when the object is not a workspace. A rejected set is thrown,
            // and a set that only produced a warning still returns true.
            return false;
        }
        IOptionService iOpts = GetIOptionService(iWorkspace);
        DataServicesException e = setServerOption(iOpts, optionName, optionValue, null);
        if (e != null) {
            throw e;
        }

        return true;
    }

    /**
     * This follows the same return-instead-of-throw rule as getServerOption. A null oldValue
     * selects the "set" message texts, and a non-null one selects the "change" texts, which also
     * name the previous value.
     */
    private static DataServicesException setServerOption(final IOptionService iOpts, final String optionName, final String optionValue, final String oldValue) {
        String[] optionNames = { optionName };
        String[] newValues = { optionValue };

        SetErrorSeqHolder errorSetCodes = new SetErrorSeqHolder();
        LongSeqHolder errorIndices = new LongSeqHolder();
        StringSeqHolder errorMsgs = new StringSeqHolder();

        try {
            iOpts.SetOptions(optionNames, newValues, errorIndices, errorSetCodes, errorMsgs);
        } catch (GenericError g) {
            return new DataServicesException(g);
        }

        MessageFormatter retErrorMsg = null;
        // Did the set work
        if ((errorIndices.value != null) && (errorIndices.value.length > 0)) {
            int errIndex = errorIndices.value[0];
            String errMsg = errorMsgs.value[errIndex];
            int errCode = errorSetCodes.value[errIndex].value();

            // Code 0 means the option was set with a warning and counts as success. The caller
            // sees null, as if nothing had been reported.
            if (errCode == 0) {
                MessageFormatter mf = null;
                if (oldValue == null) {
                    mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.SetServerOptionOkWithWarning.fmt.txt", optionName, optionValue, errMsg);
                } else {
                    mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.ChangeServerOptionOkWithWarning.fmt.txt", optionName, oldValue, optionValue,
                            errMsg);
                }
                _logger.warn(mf.toString());
            }

            else {

                if (oldValue == null) {
                    retErrorMsg = IQMetadataResourceBundle
                            .getMessageFormatter("IOMServerUtils.SetServerOptionFailedError.fmt.txt", optionName, optionValue, errMsg);
                } else {

                    retErrorMsg = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.ChangeServerOptionFailedError.fmt.txt", optionName, oldValue,
                            optionValue, errMsg);
                }
                _logger.error(retErrorMsg.toString());
            }
        }
        if (retErrorMsg != null) {
            return new DataServicesException(retErrorMsg);
        }

        return null;
    }

    /**
     * We want to be able to warn users if they do something that mostly acceptable at the present time but may not be later. Knowing the list of archaic
     * deprecated ISO-639s is one way to do this for language codes.
     * 
     * There is also newer language IDs that are possible...
     */
    private final static String[] fromLanguages = { "iw", "ji", "in", "no" };

    private final static String[] toLanguages = { "he", "yi", "id", "nb" };

    private final static Map<String, MessageFormatter> fixupLangToCodeNames = new HashMap<String, MessageFormatter>();

    private final static Map<String, String> fixupLangFromToCodes = new HashMap<String, String>();

    private final static boolean[] measureFieldInclusion;
    static {

        // fromLanguages and toLanguages are paired by index, so both arrays must keep the same
        // length and order.
        for (int i = 0; i < IOMServerUtils.fromLanguages.length; i++) {
            String from = IOMServerUtils.fromLanguages[i];
            String to = IOMServerUtils.toLanguages[i];

            IOMServerUtils.fixupLangFromToCodes.put(from, to);
            try {
                MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.ConvertingLangCode." + to + ".ToName.txt");
                IOMServerUtils.fixupLangToCodeNames.put(from, mf);
            } catch (Exception e) {
                // A missing name resource is stored as null. fixupLangCode then puts an empty name
                // into its warning instead of failing.
                IOMServerUtils.fixupLangToCodeNames.put(from, null);
            }
        }

        // Fields requested from MeasureMetadata; all but the seventh are included.
        measureFieldInclusion = new boolean[] { true, true, true, true, true, true, false, true, true, true, true, true, true };
    }

    private static String fixupLangCode(final String lang) {
        // The lookup is case-sensitive and keyed by the deprecated code. Null is returned for
        // anything else, and a warning is logged for each conversion.
        String lang2 = IOMServerUtils.fixupLangFromToCodes.get(lang);
        if (lang2 != null) {
            MessageFormatter toName = IOMServerUtils.fixupLangToCodeNames.get(lang);

            MessageFormatter msF = IQMetadataResourceBundle.getMessageFormatter("IOMServerUtils.ConvertingLangCodeForSAS.fmt.txt", lang, lang2, (toName == null ? ""
                    : toName.toString()));
            _logger.warn(msF);

        }
        return lang2;
    }

    private static String fixupLanguage(final String lang) {
        String language2 = null;

        // The comparisons ignore case and return null for any other language code.
        if (lang.equalsIgnoreCase("gv")) {
            _logger.debug("The Locale's language name for 'Manx' (gv) in SAS is 'MaxGaelic'.");
            language2 = "ManxGaelic";
        } else if (lang.equalsIgnoreCase("nb")) {
            _logger.debug("The Locale's language name for 'Norwegian Bokmal' (nb) in SAS is 'NorwegianBokmal'.");
            language2 = "NorwegianBokmal";
        } else if (lang.equalsIgnoreCase("nn")) {
            _logger.debug("The Locale's language name for 'Norwegian Nynorsk' (nn) in SAS is 'NorwegianNynorsk'.");
            language2 = "NorwegianNynorsk";
        } else if (lang.equalsIgnoreCase("sh")) {
            _logger.debug("The Locale's language name for 'Serbian Latin' (sh) in SAS is 'SerbianLatin'.");
            language2 = "SerbianLatin";
        }
        return language2;
    }

    /**
     * Check with the server on the validity of the string locale representation and return the valid locale as a Java Locale, or null if it cannot be
     * determined.
     */
    public static Locale negotiateValidServerLocale(final ConnectionInterface connection, final Locale connectionLocale) {

        Locale validLocale = null;
        org.omg.CORBA.Object iomConnectionObject = connection.getObject();
        if (iomConnectionObject == null) {
            _logger.warn("Could not find CORBA object for IOM connection=" + connection);
        } else {
            long start = 0;
            if (_perfCLogger.isDebugEnabled()) {
                ExtraLoggingContexts.debugLogConnectionPerformance("> Getting Service Locale object with" + "IServerLocaleHelper.narrow(iomConnectionObject) ");
                start = System.currentTimeMillis();
            }
            IServerLocale iServerLocale = IServerLocaleHelper.narrow(iomConnectionObject);
            if (_perfCLogger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
            }
            if (iServerLocale == null) {
                _logger.warn("Could not find IServerLocale interface for CORBA object='" + iomConnectionObject + "', IOM connection=" + connection);
            } else {

                // Any exception here, including one from a null connectionLocale, is only logged
                // as a warning and leaves the result null. Null is also returned when the
                // connection has no CORBA object or no IServerLocale interface.
                try {
                    // Call the validate/inform server.
                    String validLocaleString = GetValidLocaleFromServer(iServerLocale, connectionLocale.toString());
                    validLocale = ConvertSASLocaleToJavaLocale(validLocaleString);
                } catch (Exception e) {
                    _logger.warn(e);
                }
            }
        }
        return validLocale;
    }

    /**
     * Uses an IOM session to get measures from an olap cube
     * 
     * @param cubeName - the name of the cube for which measures should be retrieved
     * @param measureUniqueName - unique name of the measure to retrieve
     * @param isesssionForOLAPServer - A connection from the OLAP Server
     * @return The captions of the specified measure
     */
    private static List<String> getMeasuresFromIom(String cubeName, String measureUniqueName, ISession isesssionForOLAPServer) throws InvalidMask, EmptySet,
            GenericError, InvalidRow {

        // Setup query arguments
        String catalogNameFilter = "";
        String schemaNameFilter = "";
        String nameFilter = "";
        String uniqueNameFilter = measureUniqueName;

        // Make the query request
        IMeasureSet measureSet = isesssionForOLAPServer.MeasureMetadata("", "", cubeName, "", uniqueNameFilter, IOMServerUtils.measureFieldInclusion);

        // Set up the return parameters
        StringSeqHolder pCatalogName = new StringSeqHolder();
        StringSeqHolder pSchemaName = new StringSeqHolder();
        StringSeqHolder pCubeName = new StringSeqHolder();
        StringSeqHolder pName = new StringSeqHolder();
        StringSeqHolder pUniqueName = new StringSeqHolder();
        StringSeqHolder pCaption = new StringSeqHolder();
        StringSeqHolder pUnits = new StringSeqHolder();
        StringSeqHolder pDesc = new StringSeqHolder();
        UUIDSeqHolder pGUID = new UUIDSeqHolder();
        LongSeqHolder pAggregator = new LongSeqHolder();
        LongSeqHolder pDataType = new LongSeqHolder();
        ShortSeqHolder pPrecision = new ShortSeqHolder();
        ShortSeqHolder pScale = new ShortSeqHolder();

        // Retrieve return values
        int startRow = 0;
        int numToRead = (-1); // -1 reads all rows
        // Every field holder must be passed even though only captions are read. The result is
        // empty when no measure matches the filter.
        long nRows = measureSet.ReadRows(0, numToRead, pCatalogName, pSchemaName, pCubeName, pName, pUniqueName, pCaption, pGUID, pAggregator, pDataType, pPrecision,
                pScale, pUnits, pDesc);

        // Translate the CORBA value of pCaption to a String array.
        // NOTE: It is not necessary to obtain the other fields in this instance.
        String[] caption = hldToString(pCaption);

        // Create the list to return
        List<String> measures = new ArrayList<String>();
        // The caption array from hldToString is copied into a new list, which the caller uses
        // positionally.
        measures.addAll(Arrays.asList(caption));

        return measures;
    }

    /**
     * Utility method to convert a StringSeqHolder object to a String array.
     * 
     * @param arr A StringSeqHolder object to be converted
     * @return An String array containing the elements of the StringSeqHolder object.
     */
    private static String[] hldToString(StringSeqHolder arr) {
        String[] newarr = new String[arr.value.length];
        for (int i = 0; i < arr.value.length; i++) {
            newarr[i] = arr.value[i];
        }
        return newarr;
    }

}
