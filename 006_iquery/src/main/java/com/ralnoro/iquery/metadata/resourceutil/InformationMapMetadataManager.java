package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for updating the metadata states of information maps
 */
public class InformationMapMetadataManager {

    /**
     * Constructor for the InformationMapMetadataManager
     */
    public InformationMapMetadataManager(SessionContextInterface session) {
        // The session supplies the servers that are searched and the context used to read a map.
        _session = session;    // The local session from which the searching is performed
    }

    /**
     * Used to return only the Information Maps that have correct metadata descriptions
     * 
     * @return The returned maps
     * @throws MetadataException Thrown if there is a problem getting the metadata
     */
    public List getAllValidInformationMaps() throws MetadataException {
        // The maps come from HashMap keys, so the list order is unspecified.
        List returnValue = new ArrayList();
        Map allValid = getMapOfAllValidInformationMaps();
        returnValue.addAll(allValid.keySet());
        return returnValue;
    }

    /**
     * Used to return only the Information Maps that have correct metadata descriptions
     * 
     * @return The returned maps
     * @throws MetadataException Thrown if there is a problem getting the metadata
     */
    public Map getMapOfAllValidInformationMaps() throws MetadataException {
        Map returnValue = new HashMap();
        FilterComponent filterComponent = new FilterComponent("TransformRole", 0, "InformationMap");

        String template = INFOMAP_METADATA_FETCH_TEMPLATE;

        try {

            // Every server in the user context is searched; with no servers, the result is empty.
            List OMRServers = _session.getUserContext().getServers();
            Iterator iter = OMRServers.iterator();

            while (iter.hasNext()) {
                ServerInterface server = (ServerInterface) iter.next();
                List maps = IQModelImplUtilities.generalSearch(server, 16384, template,
                        "Transformation", filterComponent);
                // Validation runs on each server's list separately, so duplicate-path detection
                // only compares maps found on the same server.
                Map vmaps = InformationMapMetadataState.getValidMaps(maps);
                // A map key returned by more than one server keeps the state from the last server.
                returnValue.putAll(vmaps);
            }

            return returnValue;

        } catch (java.rmi.RemoteException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (IllegalStateException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (ServiceException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (MdException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        }

    }

    /**
     * Returns only information maps that have an invalid OMA state
     *
     * @param includeWarnings - A flag to include warnings likewise as invalid maps
     * @return - The Collection of invalid maps.
     * @throws MetadataException Thrown if there is a problem getting the metadata
     */
    public Map getAllInvalidInformationMaps(final boolean includeWarnings) throws MetadataException {
        Map returnValue = new HashMap();
        FilterComponent filterComponent = new FilterComponent("TransformRole", 0, "InformationMap");

        String template = INFOMAP_METADATA_FETCH_TEMPLATE;

        try {

            List OMRServers = _session.getUserContext().getServers();
            // This is replaced on every server pass and only holds that server's result.
            Map fetchedInvalid = null;
            Iterator iter = OMRServers.iterator();

            while (iter.hasNext()) {
                ServerInterface server = (ServerInterface) iter.next();
                List maps = IQModelImplUtilities.generalSearch(server, 16384, template,
                        "Transformation", filterComponent);
                fetchedInvalid = InformationMapMetadataState.getInvalidMaps(maps);

                // Warning entries are put first and invalid entries after them. A map with both
                // errors and warnings therefore keeps the state object from the error pass. Each
                // pass re-reads the metadata of every map.
                if (includeWarnings) {
                    Map fetchedWarning = InformationMapMetadataState.getWarningMaps(maps);
                    returnValue.putAll(fetchedWarning);
                }

                returnValue.putAll(fetchedInvalid);
            }
            return returnValue;
        } catch (java.rmi.RemoteException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetInValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (IllegalStateException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetInValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (ServiceException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetInValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (MdException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetInValid.msg.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        }
    }

    /**
     * Updates the TransformationSources list of a given information map's underlying metadata.
     *
     * @param bMap - BriefInformationMap - The map to be updated
     * @param service - IntelligentQueryMetadataServiceInterface - The service used to connect to physical sources
     * @throws MetadataException - If anything fails.
     */
    public void updateTranformationSources(final BriefInformationMap bMap,
            final IntelligentQueryMetadataServiceInterface service) throws MetadataException {
        // This does exactly what updateAllInvalidMetadata does.
        updateAllInvalidMetadata(bMap, service);
    }

    /**
     * Updates all the invalid  OMA state of a given information map's underlying metadata.
     *
     * @param bMap - BriefInformationMap - The map to be updated
     * @param service - IntelligentQueryMetadataServiceInterface - The service used to connect to physical sources
     * @throws MetadataException - If anything fails.
     */
    public void updateAllInvalidMetadata(BriefInformationMap bMap, IntelligentQueryMetadataServiceInterface service)
            throws MetadataException {
        // The map is read anew through the service under this session. Saving it then writes its
        // metadata back.
        InformationMapFactory.Results results = InformationMapImpl2.readInNewMap(bMap, service, _session, false, true);

        InformationMap _map = results.getMap();
        _map.save(IQMetadataResourceBundle.getStringResource("InformationMapMetadataManager.updateMetadata.msg.txt"));
    }

    /**
     * Returns a map of the Brief Information Maps to their metadata states.
     * 
     * @param generatedMaps - A list of brief information maps  
     * @return - The brief information maps keyed to their <code>InformationMapMetadataState</code>.
     * @throws MetadataException - Thrown if there is a problem getting the metadata
     */
    public Map getMetadataStateOfMaps(List generatedMaps) throws MetadataException {
        Map returnValue = new HashMap();

        try {

            // The three passes each re-run every check over the whole list, so duplicates are
            // detected across all of generatedMaps. An error always clears the valid bit, so the
            // invalid and valid results never share a map. Warnings leave the valid bit, so a map
            // can be both valid and warned.
            Map fetchedInvalid = InformationMapMetadataState.getInvalidMaps(generatedMaps);
            Map fetchedWarning = InformationMapMetadataState.getWarningMaps(generatedMaps);
            Map fetchedGood = InformationMapMetadataState.getValidMaps(generatedMaps);

            // The put order decides which state object a map keeps: warning, then invalid, then
            // valid. A valid map with warnings ends with its entry from the valid pass. Every
            // non-null map appears once, because a state either keeps the valid bit or holds an
            // error.
            returnValue.putAll(fetchedWarning);
            returnValue.putAll(fetchedInvalid);
            returnValue.putAll(fetchedGood);

            return returnValue;
        } catch (java.rmi.RemoteException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetState.mgs.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (IllegalStateException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetState.mgs.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (ServiceException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetState.mgs.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        } catch (MdException e) {
            MessageFormatter mf = IQMetadataResourceBundle
                    .getMessageFormatter("InformationMapMetadataState.unableToGetState.mgs.txt");
            MetadataException me = new MetadataException(mf, e);
            throw me;
        }

    }

    private SessionContextInterface _session = null;

    // Fetches the associations that InformationMapMetadataState reads
    private static final String INFOMAP_METADATA_FETCH_TEMPLATE = "<Templates>" + "<Transformation>"
            + "<TransformationSources/>" +
                    "<Trees/>" +
                "</Transformation>" + "</Templates>";

}
