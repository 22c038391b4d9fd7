package com.ralnoro.iquery.execution.util;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupHashUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
     * @throws ServiceException if the service object cannot be made
     * @throws RemoteException if the metadata server cannot be reached
     */
    public static StoredProcess2Interface createStoredProcessFromMetadata(
            StoredProcessInterface storedProcess, DataSelection dataSelection) throws ServiceException, RemoteException {
        // The service object is bound to the data selection's session.
        StoredProcess2Interface serviceStoredProcess = null;
        serviceStoredProcess = storedProcess.newServiceObject(dataSelection.getSession());
        return serviceStoredProcess;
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

    /**
     * Name of the user info entry that marks the prompt values of a stored process inside the prompt
     * values of a query: its value is the ID of the run stored process rule the sub tree belongs to.
     */
    private static final String SP_VALUE_REF = "spValueRef";

    /**
     * Returns the stored process sub trees of the prompt values of a query: the delegates marked
     * with the ID of a run stored process rule.
     *
     * @param promptValues the prompt values of the query, may be null
     * @return a new, modifiable list of the sub trees, in delegate order; empty when there are none
     */
    public static List<PromptValuesInterface> retrieveStoredProcessPromptValues(PromptValuesInterface promptValues) {
        List<PromptValuesInterface> spPromptValues = new ArrayList<PromptValuesInterface>();
        if (promptValues != null) {
            for (PromptValuesInterface delegate : promptValues.getPromptValuesDelegates()) {
                if (delegate.getMutableUserInfo().get(SP_VALUE_REF) != null) {
                    spPromptValues.add(delegate);
                }
            }
        }
        return spPromptValues;
    }

    /**
     * Returns the prompt values of one stored process inside the prompt values of a query: the
     * delegate marked with the ID of the run stored process rule.
     *
     * @param runStoredProcess the rule that runs the stored process
     * @param promptValues the prompt values of the query, may be null
     * @return the sub tree of the stored process, or null when the query holds none for it (or the
     *         rule has no valid ID)
     */
    public static PromptValuesInterface retrieveStoredProcessPromptValues(RunStoredProcess runStoredProcess,
            PromptValuesInterface promptValues) {
        try {
            String id = runStoredProcess.getID();
            for (PromptValuesInterface spPromptValues : retrieveStoredProcessPromptValues(promptValues)) {
                if (spPromptValues.getMutableUserInfo().get(SP_VALUE_REF).equals(id)) {
                    return spPromptValues;
                }
            }
        }
        catch (InvalidIDException e) {
            // a rule without a valid ID was never linked to a sub tree
        }
        return null;
    }

    /**
     * Tells whether the metadata of a stored process was written after the given time.
     *
     * @param storedProcess the metadata Stored Process instance
     * @param timestamp a time, in milliseconds since the epoch, at which the stored process was known
     * @return true when its modification date is later than the time, or unknown
     * @throws RemoteException if the modification date cannot be read
     */
    public static boolean hasStoredProcessBeenUpdated(StoredProcessInterface storedProcess, long timestamp)
            throws RemoteException {
        Date modifyDate = storedProcess.getModifyDate();
        return modifyDate == null || modifyDate.getTime() > timestamp;
    }
}
