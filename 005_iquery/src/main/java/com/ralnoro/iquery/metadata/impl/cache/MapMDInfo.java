package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.Date;

/**
 *
 * An immutable class contain the model map text and metadata info
 * (ensures there is no unfiltered supply of internal text out to
 * multiple customers - just a copy)
 *
 * Thread safe supporting cached MapText (see the TextStoreCache class)
 *
 * Implementation notes:
 * 
 * - Equals and hashCode have the same contract that the String class
 *
 * - The textStore cannot be null
 *
 */

public class MapMDInfo {

    /**
     * Every field is set only in the constructors and has no setter. Instances can therefore be
     * shared by cache readers without locking.
     */
    private String _name;
    private String _pathUrl;
    private String _entityKey;
    private String _textStore;
    private long _modDate;

    // Used by IQ TextStoreMgr (see the TextStoreMgr class)
    public MapMDInfo(BriefInformationMap briefInfo, String textStore)
            throws ServiceException, RemoteException {

        // briefInfo must supply a modify date. Its millisecond value is what later staleness
        // checks compare against.
        _name = briefInfo.getName();

        PathUrl pUrl = briefInfo.getPathUrl();
        if (pUrl != null) {
            // The path is optional and kept in its string form. A missing path stays null.
            _pathUrl = briefInfo.getPathUrl().toString();
        } else {
            _pathUrl = null;
        }

        _entityKey = briefInfo.getEntityKey();
        _modDate = briefInfo.getModifyDate().getTime();
        _textStore = textStore;

        // Entries built from a map for caching must carry text, so the text store is required
        // here.
        validate(true);
    }


    public MapMDInfo(String metadataName,
                     String optionalPathUrl,
                     String entityKey,
                     String textStore,
                     long modDate) {

        _name = metadataName;
        _pathUrl = optionalPathUrl;
        _entityKey = entityKey;
        // null becomes "", so validate(false) accepts a missing text store and getTextStore later
        // returns "".
        _textStore = nonNull(textStore);
        _modDate = modDate;

        validate(false);
    }


    public MapMDInfo(MapMDInfo mapMDInfo) {
        _name = mapMDInfo._name;
        _pathUrl = mapMDInfo._pathUrl;
        _entityKey = mapMDInfo._entityKey;
        _textStore = mapMDInfo._textStore;
        _modDate = mapMDInfo._modDate;

        // The fields are immutable strings and a long, so sharing them gives an independent copy.
        validate(false);
    }


    public MapMDInfo(MapMDInfo mapMDInfo, String textStore) {
        // The delegated constructor validates name and key. The text store is then replaced and
        // checked as required.
        this(mapMDInfo);
        _textStore = textStore;

        validate(true);
    }


    /**
     * Name and entity key must be non-null and non-empty. The text store is checked only when
     * requireTextStore is true. Failures throw IllegalArgumentException.
     */
    private void validate(boolean requireTextStore)
        throws IllegalArgumentException {

        if (empty(_name)) {
            throw new IllegalArgumentException("name cannot be empty");
        }

        if (empty(_entityKey)) {
            throw new IllegalArgumentException("entityKey cannot be empty");
        }
        
        if (requireTextStore && empty(_textStore)) {
            throw new IllegalArgumentException("textStore cannot be empty");
        }
    }

    /**
     * Returns true if metadataName is the name of the map metadata
     * entity key of the map and modDate is the model's modified
     * date.
     * 
     * @param metadataName
     * @param entityKey
     * @param modDate 
     */
    public boolean matches(final String metadataName,
                           final String entityKey,
                           final long modDate) {
        // The cheap long comparison runs first. Null metadataName or entityKey throws
        // NullPointerException.
        return
            modDate == _modDate &&
            metadataName.equals(_name) &&
            entityKey.equals(_entityKey);
    }

    public String getName() {
        return _name;
    }

    public String getPathUrl() {
        return _pathUrl;
    }

    public String getEntityKey() {
        return _entityKey;
    }

    public String getTextStore() {
        return nonNull(_textStore);
    }

    public long getModDate() {
        return _modDate;
    }

    // ==================================
    // Equals, hashCode and toString
    // ==================================
    
    /**
     * Has the same syntax and contract that a string has
     */
    public boolean equals(Object obj) {

        if (obj == this) return true;
        if (! (obj instanceof MapMDInfo)) return false;

        MapMDInfo him = (MapMDInfo)obj;
        // The path URL takes no part in equality. Mod date, name, key and text store must all
        // match.
        return
            _modDate == him._modDate &&
            _name.equals(him._name) &&
            _entityKey.equals(him._entityKey) &&
            _textStore.equals(him.getTextStore());
    }

    /**
     * Has the same syntax and contract that a string has
     */
    public int hashCode() {
        // Equal objects always share an entity key, so hashing on the key alone stays consistent
        // with equals.
        return _entityKey.hashCode();
    }


    public String toString() {

        StringBuffer rval = new StringBuffer(300);
        rval.append("MetadataInfo for ").append(_name).append(' ');
        
        if (_pathUrl != null) {
            rval.append('(').append(_pathUrl).append(") ");
        }
        
        rval.append(" [key: ").append(_entityKey).append("]");
        rval.append(", mod date: ");
        // _modDate is epoch milliseconds, rendered through Date.toString.
        rval.append(new Date(_modDate));

        return rval.toString();
    }

    private static boolean empty(String str) {
        return (str == null) || (str.length() == 0);
    }

    private static String nonNull(String s) {
        return (s == null)? "" : s;
    }
}
