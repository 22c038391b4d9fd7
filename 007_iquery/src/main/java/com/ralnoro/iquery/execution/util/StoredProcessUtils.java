package com.ralnoro.iquery.execution.util;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupHashUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides convenient static utility methods to handle Stored Process related work.
 */
public class StoredProcessUtils {

    /**
     * This method creates a map of the Stored Processes (with associated data) within a data selection.
     *
     * @param dataSelection The DataSelection to get the Stored Processes for
     * @return A Map of the Stored Processes, with the key being the entity key of the stored process, and the value
     *         being an array which contains the following objects:
     *         <ul>
     *         <li>A reference to the metadata Stored Process instance</li>
     *         <li>A reference to the DMO EntityInterface instance of the data selection</li>
     *         </ul>
     * @throws DataRetrievalException if problems occur while trying to create the stored process instances or
     *             their data.
     */
    public static Map getStoredProcessesForDataSelection(DataSelection dataSelection) throws DataRetrievalException {
        // If there are none defined at all, return the empty map
        Map returnedTable = new LinkedHashMap();
        StoredProcessInterface spi = null;
        LogicalServerInterface estInterface = null;
        List storedProcesses = dataSelection.getBusinessModel().getObjects(true, RunStoredProcess.class);
        // With no stored processes the empty map is returned and no service object is created.
        if (!storedProcesses.isEmpty()) {
            // Traverse through the business objects and add their stored process info to the map
            EntityInterface dataSelectionEntity = dataSelection.getEntity();
            // LinkedHashMap keeps the order of the business objects. A repeated entity key
            // replaces the earlier value but keeps its first position.
            for (Iterator iter = storedProcesses.iterator(); iter.hasNext();) {
                RunStoredProcess spBmo = (RunStoredProcess) iter.next();
                spi = spBmo.getStoredProcess().getStoredProcessInterface();
                try {
                    // Get the server once, from the first stored process
                    if (estInterface == null) {
                        // Only the first stored process gets a service object created. A
                        // ServiceException or RemoteException from it, from getServer or from
                        // getEntityKey aborts the whole map.
                        com.ralnoro.services.storedprocess.StoredProcessInterface serviceStoredProcess = createStoredProcessFromMetadata(
                                spi, dataSelection);
                        estInterface = serviceStoredProcess.getServer();
                    }
                    // createDescription relies on this layout: index 0 is the metadata stored
                    // process and index 1 is the data selection entity. Every value shares the
                    // same entity.
                    returnedTable
                            .put(spi.getEntityKey(), new Object[]{spi, dataSelectionEntity});
                }
                catch (ServiceException exc) {
                    throw new DataRetrievalException(
                            exc,
                            IQDataServicesResourceBundle
                                    .getStringResource("StoredProcessHandler.populateStoredProcessMap.ServiceException.txt"));
                }
                catch (RemoteException exc) {
                    throw new DataRetrievalException(
                            exc,
                            IQDataServicesResourceBundle
                                    .getStringResource("StoredProcessHandler.populateStoredProcessMap.RemoteException.txt"));
                }

            }
        }
        return returnedTable;
    }

    /**
     * It creates a service Stored Process from the specified metadata Stored Process instance,
     * along with the Session of the specified DMO Data Selection.
     *
     * @param storedProcess metadata Stored Process instance for which to create the service storedprocess
     * @param dataSelection Data Selection which will be active at run time
     * @return an SP Service Instance
     * @throws DataRetrievalException if anything goes wrong
     */
    public static com.ralnoro.services.storedprocess.StoredProcessInterface createStoredProcessFromMetadata(
            StoredProcessInterface storedProcess, DataSelection dataSelection) throws DataRetrievalException {
        // The service object is bound to the data selection's session. Both failure kinds are
        // wrapped with the same message.
        try {
            com.ralnoro.services.storedprocess.StoredProcessInterface serviceStoredProcess = null;
            serviceStoredProcess = storedProcess.newServiceObject(dataSelection.getSession());
            return serviceStoredProcess;
        }
        catch (ServiceException se) {
            throw new DataRetrievalException(se, IQDataServicesResourceBundle
                    .getStringResource("StoredProcessHandler.createStoredProcessFromMetadata.txt"));
        }
        catch (RemoteException re) {
            throw new DataRetrievalException(re, IQDataServicesResourceBundle
                    .getStringResource("StoredProcessHandler.createStoredProcessFromMetadata.txt"));
        }
    }

    /**
     * This method creates a description text for a given Stored Process Map.
     *
     * @param storedProcessMap the Stored Process Map values to create a description for (see
     *            {@link #getStoredProcessesForDataSelection(DataSelection)}).
     * @return the created description text.
     * @throws DataRetrievalException if problems occur while getting metadata info for the Stored Process instances.
     */
    public static String createDescription(Collection storedProcessMap) throws DataRetrievalException {

        // The argument is the values collection of the map, not the map itself. Each element must
        // be an Object[] laid out as above or a ClassCastException follows. An empty collection
        // gives "".
        String spKey = null;
        StringBuffer spDescription = new StringBuffer();

        try {
            // We stuff all the unique keys into one string
            // See makeUniqueStoredProcessKey

            for (Iterator iter = storedProcessMap.iterator(); iter.hasNext();) {

                Object[] spRecord = (Object[]) iter.next();
                StoredProcessInterface spInterface = (StoredProcessInterface) spRecord[0];
                EntityInterface dsInterface = (EntityInterface) spRecord[1];
                // Key parts: the SP entity key and the non-bygroup value pairs of the entity

                String[] keyArray = StoredProcessUtils.makeUniqueStoredProcessKey(dsInterface, spInterface);

                // Parts are appended with no separator and in collection order. Keys "K1" and "K2"
                // with texts "T1" and "T2" give "K1T1K2T2".
                for (int x = 0; x < keyArray.length; x++) {
                    spKey = keyArray[x];
                    spDescription.append(spKey);
                }
            }
        }
        catch (ServiceException se) {
            // The cause's own message becomes the wrapper's text.
            throw new DataRetrievalException(se, se.getMessage());
        }
        catch (RemoteException re) {
            throw new DataRetrievalException(re, re.getMessage());
        }

        return spDescription.toString();
    }

    /**
     * This method returns the key parts for the combination
     * of the StoredProcess entity key with the entity's value pairs
     *
     * @param dataSelectionEntity The entity whose non-bygroup value pairs are part of the key
     * @param storedProcess The StoredProcess to create a key for
     * @return the StoredProcess entity key followed by the entity's non-bygroup value pairs as text
     */
    public static String[] makeUniqueStoredProcessKey(EntityInterface dataSelectionEntity, StoredProcessInterface storedProcess)
            throws ServiceException, RemoteException, DataRetrievalException {

        // The result always has two elements: the entity key first, then the non-bygroup value
        // pairs of the entity.
        String processID = storedProcess.getEntityKey();

        String[] structuredKey = new String[2];

        structuredKey[0] = processID;
        structuredKey[1] = ByGroupHashUtil.extractNonBygroupValuePairsAsText(dataSelectionEntity);

        return structuredKey;
    }
}
