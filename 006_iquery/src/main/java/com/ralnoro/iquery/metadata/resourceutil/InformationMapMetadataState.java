package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>This is a Helper class for determining and setting the metadata states of information maps
 */
public class InformationMapMetadataState {
    // Error Conditions
    public static final int IM_VALID_STATE = 1; // Valid state check
    /**
     * Each state is a distinct power of two, so several can be OR-ed into one int. The valid bit
     * is 1, errors use 2 to 128, and warnings use 4096 to 16384.
     */
    public static final int IM_ERROR_STATE_NO_TEXTSTORE = 2; // Error state if there is no TextStore
    // when retrieving the metadata
    public static final int IM_ERROR_STATE_NOT_IN_FOLDER = 4; // Error state if the map is not in
    // a folder
    public static final int IM_ERROR_STATE_DUPLICATE_IN_FOLDER = 8; // Error state if there are
    // duplicates in the same
    // folder
    public static final int IM_ERROR_STATE_NO_NAME = 16; // Error state if there is no map name
    public static final int IM_ERROR_STATE_TEXTSTORE_NO_DATA = 32; // Error state there is no data
    // in the textstore data
    // used to retrieve
    // metadata
    public static final int IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED = 64; // Error state that the
    // textstore could not be
    // retrieved
    public static final int IM_ERROR_STATE_INVALID_SMART_OBJECT = 128; // The transform could not be
    // retrieved

    // Warning Conditions
    public static final int IM_WARN_STATE_NO_TX_SOURCES = 4096; // Warning state for no source
    // transforms
    public static final int IM_WARN_STATE_NO_PUBLICTYPE_SET = 8192; // Warning State for empty public type
    public static final int IM_WARN_STATE_NO_USAGEVERSION_SET = 16384; // Warning state for setting
    // the usage version

    private int _state = IM_VALID_STATE; // The current state of the information map

    // States combined into the warning and error masks
    private static int[] warningStates = { IM_WARN_STATE_NO_PUBLICTYPE_SET, IM_WARN_STATE_NO_TX_SOURCES,
            IM_WARN_STATE_NO_USAGEVERSION_SET };

    /**
     * Only states listed here form errorMask. An error constant left out would not clear the valid
     * bit and would not be found by getInvalidMaps.
     */
    private static int[] errorStates = { IM_ERROR_STATE_DUPLICATE_IN_FOLDER, IM_ERROR_STATE_NO_NAME,
            IM_ERROR_STATE_NO_TEXTSTORE, IM_ERROR_STATE_NOT_IN_FOLDER, IM_ERROR_STATE_TEXTSTORE_NO_DATA,
            IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED, IM_ERROR_STATE_INVALID_SMART_OBJECT };

    /**
     * Worked values: warnMask = 4096|8192|16384 = 28672 and errorMask = 2|4|8|16|32|64|128 = 254.
     * The valid bit is in neither mask.
     */
    private static final int warnMask;
    private static final int errorMask;

    static {
        // The arrays are declared above this block, so they are already set when the masks are
        // built.
        int intmask = 0;

        for (int i = 0; i < warningStates.length; ++i) {
            intmask |= warningStates[i];
        }

        warnMask = intmask;

        int intmask1 = 0;

        for (int i = 0; i < errorStates.length; ++i) {
            intmask1 |= errorStates[i];
        }

        errorMask = intmask1;
    }

    /**
     * Retrieves the states from Brief Information maps
     * 
     * @param maps - The maps to retrieve states for
     * @param stateToCheck - The state that we are interested in checking
     * @return - A map of maps to their desired check states
     * @throws IllegalArgumentException - Thrown   if any maps are <code>null</code>
     * @throws ServiceException - Thrown if a service state has been compromised in retrieving state.
     * @throws MdException - If there is any underlyig OMA issues
     * @throws RemoteException - If there is any underlying type of communication issue.      
     */
    private static Map<BriefInformationMap, InformationMapMetadataState> getStateMaps(
            final List<? extends BriefInformationMap> maps, final int stateToCheck)
            throws IllegalArgumentException, RemoteException, ServiceException, MdException {

        Map<BriefInformationMap, InformationMapMetadataState> allMaps 
            = new HashMap<BriefInformationMap, InformationMapMetadataState>();

        Map<BriefInformationMap, InformationMapMetadataState> returnValue 
            = new HashMap<BriefInformationMap, InformationMapMetadataState>();

        // The paths are kept per call, so duplicates are only found within the list given.
        Map<String, BriefInformationMap> knownInformationMapPaths 
            = new HashMap<String, BriefInformationMap>(); // Used to determine whether the InformationMap has been seen already

        for (BriefInformationMap bMap : maps) {
            // A null element throws after earlier maps were checked, and no partial result is
            // returned.
            if (bMap != null) {
                // Retrieve the information map state for the current brief information map.
                InformationMapMetadataState state = retrieveBriefInformationMapState(allMaps, knownInformationMapPaths, bMap);

                // If the same map object is listed twice, it matches its own path and both passes
                // mark it as a duplicate.
                allMaps.put(bMap, state);
            } else {
                throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
                        .getMessageFormatter("InformationMapMetadataState.nullMap.msg.txt"));
            }
        }

        // Determine based on stateToCheck the appropriate maps to return
        for (Map.Entry<BriefInformationMap, InformationMapMetadataState> entry : allMaps.entrySet()) {
            // Selection waits until every map is checked, because a later duplicate adds the
            // duplicate bit to an earlier map's state.
            BriefInformationMap bMap = entry.getKey();

            if (!returnValue.containsKey(bMap)) {
                InformationMapMetadataState state = entry.getValue();

                // Any matching bit selects a map. With errorMask that means any error; with
                // IM_VALID_STATE it means no error, warnings allowed.
                if (state.isStateSet(stateToCheck)) {
                    returnValue.put(bMap, state);
                }
            }
        }

        return returnValue;

    }

    /**
     * Returns the invalid brief information maps.  This methods performs a series of validation to the states
     * of the underlying information maps.
     * 
     * @param maps - A list of brief information maps  
     * @return The brief information maps keyed to their <code>InformationMapMetadataState</code>. 
     * @throws IllegalArgumentException - Thrown   if any maps are <code>null</code>
     * @throws IllegalStateException - Thrown if the map cannot retrieve state 
     * @throws ServiceException - Thrown if a service state has been compromised in retrieving state.
     * @throws MdException - If there is any underlyig OMA issues
     * @throws RemoteException - If there is any underlying type of communication issue.  
     */
    public static Map<BriefInformationMap, InformationMapMetadataState> getInvalidMaps(
            final List<? extends BriefInformationMap> maps) throws RemoteException, MdException, IllegalStateException,
            ServiceException {
        return getStateMaps(maps, errorMask);
    }

    /**
     * Returns the brief information maps that have warning states associated with them.  This methods performs a 
     * series of validation to the states
     * of the underlying information maps.
     * 
     * @param maps - A list of brief information maps  
     * @return The brief information maps keyed to their <code>InformationMapMetadataState</code>. 
     * @throws IllegalArgumentException - Thrown   if any maps are <code>null</code>
     * @throws IllegalStateException - Thrown if the map cannot retrieve state 
     * @throws ServiceException - Thrown if a service state has been compromised in retrieving state.
     * @throws MdException - If there is any underlyig OMA issues
     * @throws RemoteException - If there is any underlying type of communication issue.  
     */
    public static Map<BriefInformationMap, InformationMapMetadataState> getWarningMaps(
            final List<? extends BriefInformationMap> maps) throws RemoteException, MdException, IllegalStateException,
            ServiceException {
        return getStateMaps(maps, warnMask);
    }

    /**
     * Returns the valid brief information maps.  This methods performs a series of validation to the states
     * of the underlying information maps.
     * 
     * @param maps - A list of brief information maps  
     * @return The brief information maps keyed to their <code>InformationMapMetadataState</code>. 
     * @throws IllegalArgumentException - Thrown   if any maps are <code>null</code>
     * @throws IllegalStateException - Thrown if the map cannot retrieve state 
     * @throws ServiceException - Thrown if a service state has been compromised in retrieving state.
     * @throws MdException - If there is any underlyig OMA issues
     * @throws RemoteException - If there is any underlying type of communication issue. 
     */
    public static Map<BriefInformationMap, InformationMapMetadataState> getValidMaps(
            final List<? extends BriefInformationMap> maps) throws RemoteException, MdException, IllegalStateException,
            ServiceException {
        return getStateMaps(maps, IM_VALID_STATE);
    }

    /**
     * Retrieves the <code>InformationMapMetadataState</code> for a given information map.
     * 
     * @param allKnownBriefInformationMaps - Map of all known brief information maps. Contains the returned state
     * @param knownInformationMapPaths - A map of all the known InformationMapPaths that exist in the OMR
     *                                        
     * @param bMap - the Brief Information Map to determine the metadata state on
     * 
     * @return The metadata state of the information map
     * @throws RemoteException If any communication issue with the server
     * @throws MdException If any access issue to the underlying metadata state
     * @throws ServiceException - Thrown if a service state has been compromised in retrieving state.
     * 
     */
    private static InformationMapMetadataState retrieveBriefInformationMapState(
            final Map<BriefInformationMap, InformationMapMetadataState> allKnownBriefInformationMaps,
            final Map<String, BriefInformationMap> knownInformationMapPaths, final BriefInformationMap bMap) throws RemoteException,
            MdException, ServiceException {

        // A new state starts out valid.
        InformationMapMetadataState state = new InformationMapMetadataState();

        Transformation tx = null;

        try {
            // Any failure to get or cast the entity leaves tx null, and all other checks are
            // skipped.
            tx = (Transformation) bMap.getRepositoryEntity();
        } catch (Exception e) {
            // If there is no Transformation, the invalid smart object state is set below
        }

        if (tx == null) {
            state.addState(IM_ERROR_STATE_INVALID_SMART_OBJECT);
        } else {
            checkAttributeStates(bMap, state);
            checkStoredTextStates(state, tx);
            checkTransformationSourcesStates(state, tx);

            // The folder check runs last and is the only check that changes another map's state.
            checkContainingFolderStates(allKnownBriefInformationMaps, knownInformationMapPaths, bMap, state, tx);

        }

        return state;
    }

    private static void checkContainingFolderStates(
            final Map<BriefInformationMap, InformationMapMetadataState> allKnownBriefInformationMaps,
            final Map<String, BriefInformationMap> knownInformationMapPaths, final BriefInformationMap bMap,
            final InformationMapMetadataState state, final Transformation tx) throws RemoteException, MdException,
            ServiceException {
        List<Tree> trees = AssociationListUtil.filteredSnapshot(tx.getTrees(false), Tree.class);

        if (trees.isEmpty()) { // Will return true only if the filteredSnapshot returned nothing
            // Parents are consulted only when there are no Trees.
            List parents = bMap.getParents();
            // No folder is set so report the state IM_ERROR_STATE_NOT_IN_FOLDER
            if (parents.size() == 0) {
                state.addState(IM_ERROR_STATE_NOT_IN_FOLDER);
            }
        } else {
            // We have Tree results so we can determine the folder from the path URL
            // Determine and set to true duplicate folder state, if appropriate
            PathUrl pathURL = bMap.getPathUrl();

            // A map without a path URL is neither checked for duplicates nor recorded.
            if (pathURL != null) {
                String path = pathURL.toString();
                // see if this path appeared before
                BriefInformationMap existingMap = knownInformationMapPaths.get(path);

                // The first map seen keeps the path entry, so every later map with the same path
                // is compared against it.
                if (existingMap != null) {
                    // possible duplicate, so store this one and set the duplicate error condition
                    state.addState(IM_ERROR_STATE_DUPLICATE_IN_FOLDER);

                    InformationMapMetadataState returnedMapState = allKnownBriefInformationMaps.get(existingMap);

                    if (returnedMapState != null) {
                        returnedMapState.addState(IM_ERROR_STATE_DUPLICATE_IN_FOLDER);
                    } else {
                        // Since the existing state has never been added as an error (to the returnedMapState map), add it here
                        returnedMapState = new InformationMapMetadataState();
                        // Worked value: a fresh state of 1 given 8 clears the valid bit and
                        // becomes 8.
                        returnedMapState.addState(IM_ERROR_STATE_DUPLICATE_IN_FOLDER);
                        allKnownBriefInformationMaps.put(existingMap, returnedMapState);
                    }
                } else {
                    // unique
                    knownInformationMapPaths.put(path, bMap);
                }
            }

        }
    }

    private static void checkAttributeStates(final BriefInformationMap bMap, final InformationMapMetadataState state)
            throws RemoteException {
        // No name is set so report the state IM_ERROR_STATE_NO_NAME
        if (bMap.getName().length() == 0) {
            state.addState(IM_ERROR_STATE_NO_NAME);
        }

        Transformation tx = (Transformation) bMap.getRepositoryEntity();
        String publicType = tx.getPublicType();

        if (publicType.length() == 0) {
            state.addState(IM_WARN_STATE_NO_PUBLICTYPE_SET);
        }

        double usageVersion = tx.getUsageVersion();

        // A usage version of zero or below counts as unset.
        if (usageVersion <= 0) {
            state.addState(IM_WARN_STATE_NO_USAGEVERSION_SET);
        }
    }

    private static void checkTransformationSourcesStates(final InformationMapMetadataState state, final Transformation tx)
            throws RemoteException, MdException {
        // Any source object counts; the filter is Object, so no type is excluded.
        List<Object> txSources = AssociationListUtil.filteredSnapshot(tx.getTransformationSources(), Object.class);

        if (txSources.isEmpty()) {
            state.addState(IM_WARN_STATE_NO_TX_SOURCES);
        }
    }

    private static void checkStoredTextStates(InformationMapMetadataState state, final Transformation tx) throws RemoteException {
        List<TextStore> sourceCode = null;

        // Only MdException is turned into a state; RemoteException still propagates.
        try {
            sourceCode = AssociationListUtil.filteredSnapshot(tx.getSourceCodes(), TextStore.class);
        } catch (MdException e) {
            // If the TextStore cannot be retrieved, mark this as error
            state.addState(IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED);
        }

        // Check that a TextStore exists and has data
        if (sourceCode != null) {
            // This runs only when the snapshot was obtained, so NOT_RETRIEVED never combines with
            // NO_TEXTSTORE or NO_DATA.
            if (sourceCode.isEmpty()) {
                state.addState(IM_ERROR_STATE_NO_TEXTSTORE);
            } else {
                // Only the first TextStore is examined.
                TextStore store = sourceCode.get(0);
                String storedText = store.getStoredText();

                if (storedText.length() <= 0) {
                    state.addState(IM_ERROR_STATE_TEXTSTORE_NO_DATA);
                }
            }
        }
    }

    /**
     * Adds a state to this set. Adding an error state clears the valid state.
     * 
     * @param iValue - The new state
     */
    public void addState(int iValue) {
        // If there is a change from valid state to an error condition, reset the valid state flag
        if ((errorMask & iValue) != 0 && (_state & IM_VALID_STATE) != 0) {
            _state &= ~IM_VALID_STATE;
        }

        // Warnings leave the valid bit, so 1 plus 4096 gives 4097. An error then clears it: 4097
        // plus 2 gives 4098. Adding IM_VALID_STATE sets the bit again, because it is not in
        // errorMask.
        _state |= iValue;
    }

    /**
     * Resets the state to valid
     */
    public void resetState() {
        // This drops every error and warning bit.
        _state = IM_VALID_STATE;
    }

    /**
     * Determines if any of the given state flags are set in this InformationMapMetadataState
     *
     * 
     * @param inState - The state flags to test
     * @return A boolean indicating if any of the flags are set
     */
    public boolean isStateSet(final int inState) {
        boolean returnValue = false;

        // This is an any-of test, so passing a mask matches when a single flag in it is set.
        if ((_state & inState) != 0) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Returns a <code>String</code> representation of this object
     * 
     * @return The <code>String</code> represantation of this object
     */
    public String toString() {
        String output = ""; // Default to no state

        // Only the bare valid bit prints VALID. A valid map with warnings, such as 4097, takes the
        // else branch and prints only " NO_TX_SOURCES_SET ".
        if (_state == IM_VALID_STATE) {
            output = "VALID";
        } else {

            if ((_state & IM_ERROR_STATE_NO_NAME) != 0) {
                output = output + " NO_NAME ";
            }

            if ((_state & IM_ERROR_STATE_NO_TEXTSTORE) != 0) {
                output = output + " NO_TEXTSTORE ";
            }

            if ((_state & IM_ERROR_STATE_TEXTSTORE_NO_DATA) != 0) {
                output = output + " NO_TEXTSTORE_CONTENT ";
            }

            if ((_state & IM_ERROR_STATE_TEXTSTORE_NOT_RETRIEVED) != 0) {
                output = output + " ERROR_RETRIEVING_TEXTSTORE ";
            }

            if ((_state & IM_ERROR_STATE_NOT_IN_FOLDER) != 0) {
                output = output + " NOT_IN_FOLDER ";
            }

            if ((_state & IM_ERROR_STATE_DUPLICATE_IN_FOLDER) != 0) {
                output = output + " DUPLICATE_IN_FOLDER ";
            }

            if ((_state & IM_ERROR_STATE_INVALID_SMART_OBJECT) != 0) {
                output = output + " INVALID_SMARTOBJECT ";
            }

        }

        // Warnings are appended in both branches.
        if ((_state & IM_WARN_STATE_NO_TX_SOURCES) != 0) {
            output = output + " NO_TX_SOURCES_SET ";
        }

        if ((_state & IM_WARN_STATE_NO_PUBLICTYPE_SET) != 0) {
            output = output + " NO_PUBLICTYPE_SET ";
        }

        if ((_state & IM_WARN_STATE_NO_USAGEVERSION_SET) != 0) {
            output = output + " NO_USAGEVERSION_SET ";
        }

        return output;

    }

    /**
     * Determines if the <code>InformationMapMetadataState</code> corresponds to an Error state
     * 
     * @param inState - The state to test
     * 
     * @return A boolean indicating if the <code>InformationMapMetadataState</code> is an Error state.
     */
    public static boolean isErrorState(final int inState) {
        boolean returnValue = false;

        // A state lacking the valid bit is an error even without error bits. So 0 and 4096 are
        // errors, while 4097 is not.
        if ((inState & errorMask) != 0) {
            returnValue = true;
        } else {
            returnValue = !isValidState(inState);
        }

        return returnValue;
    }

    /**
     * Determines if the <code>InformationMapMetadataState</code> corresponds to an Valid state
     *
     * @param inState - The state to test
     * 
     * @return A boolean indicating if the <code>InformationMapMetadataState</code> is a Valid state
     */
    public static boolean isValidState(final int inState) {
        boolean returnValue = true;

        // Warning bits do not affect this, so 4097 is valid.
        if ((inState & IM_VALID_STATE) != 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Determines if the <code>InformationMapMetadataState</code> corresponds to an Warning state
     *
     * @param inState - The state to test
     * 
     * @return A boolean indicating if the <code>InformationMapMetadataState</code> is a Warning state
     */
    public static boolean isWarningState(final int inState) {
        boolean returnValue = false;

        // This is independent of validity, so a state can be both valid and warning.
        if ((inState & warnMask) != 0) {
            returnValue = true;
        }

        return returnValue;
    }

}
