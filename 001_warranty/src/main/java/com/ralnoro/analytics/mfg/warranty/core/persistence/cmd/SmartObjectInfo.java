/*
 * Holds the database key, object name and optional owning person name that describe one smart
 * object to create. Static helpers build such specs from IDs or data filters. Fields are set only
 * by the constructors.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SmartObjectInfo
    {
    private String _databaseKey;
    private String _objectName;
    private String _owningPersonName;
    
    /**
     * Leaves the owning person null.
     */
    public SmartObjectInfo(String databaseKey, String objectName)
	{
	_databaseKey = databaseKey;
	_objectName = objectName;
	}

    public SmartObjectInfo(String databaseKey, String objectName, String owningPersonName)
	{
	_databaseKey = databaseKey;
	_objectName = objectName;
	_owningPersonName = owningPersonName;
	}

    public String getDatabaseKey()
	{
	return _databaseKey;
	}

    public String getObjectName()
	{
	return _objectName;
	}

    public String getOwningPersonName()
	{
	return _owningPersonName;
	}
    
    /**
     * Keeps the input order and size, and each entry gets only a key from the ID's internal
     * representation and a null name. An empty input gives an empty list, while a null input
     * throws NullPointerException at size().
     */
    public static Collection<SmartObjectInfo> idCollection2SmartObjectInfoCollection(Collection<ID> collectionOfIds)
	{
	List<SmartObjectInfo> smartObjInfo = new ArrayList<SmartObjectInfo>(collectionOfIds.size());
	Iterator<ID> itr = collectionOfIds.iterator();
	while (itr.hasNext())
	    {
	    ID id = itr.next();
	    SmartObjectInfo info = SmartObjectInfo.id2SmartObjectInfo(id);
	    smartObjInfo.add(info);
	    }
	
	return smartObjInfo;
	}
    
    public static SmartObjectInfo dataFilter2SmartObjectInfo(DataFilter f)
	{
	String databaseKey = f.getId().getInternalRep();
    	// An unnamed filter takes its database key as the object name; for example, key K with a
    	// null name yields name K.
    	String objectName = (f.getName() != null) ? f.getName() : databaseKey;
	
	return new SmartObjectInfo(databaseKey, objectName);
	}

    public static SmartObjectInfo id2SmartObjectInfo(ID id)
	{
	String databaseKey = id.getInternalRep();
	return new SmartObjectInfo(databaseKey, null);
	}
    
    }
