package com.ralnoro.iquery.metadata.impl.cache;

/**
 * The cache behind {@link TextStoreMgr}: map text entries (MapMDInfo) keyed by the map's Entity
 * Key. An entry weighs the length of its text, so the weighted size bounds the characters held.
 * A deactivated cache is emptied and returns nothing until it is activated again.
 */
class TextStoreCache extends CacheBase
{
    private volatile boolean _active = true;

    TextStoreCache()
    {
        super("IQ Map Text Cache");
    }

    void putMapMDInfo(MapMDInfo mapMDInfo)
    {
        if (_active && mapMDInfo != null) {
            putObject(mapMDInfo.getEntityKey(), mapMDInfo);
        }
    }

    MapMDInfo getMapMDInfo(String entityKey)
    {
        MapMDInfo rval = null;
        if (_active && entityKey != null) {
            rval = (MapMDInfo) getObject(entityKey);
        }
        return rval;
    }

    void removeMapMDInfo(String entityKey)
    {
        if (entityKey != null) {
            removeObject(entityKey);
        }
    }

    void activateCache()
    {
        _active = true;
    }

    void deactivateCache()
    {
        _active = false;
        clear();
    }

    @Override
    protected int calcWeightForEntry(Object entry)
    {
        int rval = 0;
        if (entry instanceof MapMDInfo) {
            String text = ((MapMDInfo) entry).getTextStore();
            rval = text == null ? 0 : text.length();
        }
        return rval;
    }
}
