package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for reading the mapcoordinates SAS catalog in the
 * USERTL library, populating a list of MapCoordinates objects with the map
 * xml strings read from the catalog entries.
 *
 */

public class CacheMapDataXmlFromSASCatalogTask extends BaseSASCatalogTask {
	/*
	 * Fields
	 */
	private ID _mapDataCacheId = null;
	/**
	 * Library and catalog names are read once, when the class loads, and shared by all instances.
	 */
	private static String usertlLibname = Configuration.USERTL_SCHEMA.getValue();
	private static String catalogName = "mapcoordinates";
	
	public CacheMapDataXmlFromSASCatalogTask(SessionInfo si, ID mapDataCacheId) {
		super(si);
		_mapDataCacheId = mapDataCacheId;
	}

	@Override
	protected Object doExecute() throws WarrantyException, QueuingException {
		List<MapCoordinates> mappings = new ArrayList<MapCoordinates>(1);
		// The meta entry lists each map as a File element with "id" and "name" attributes. The
		// name is the catalog entry that holds that map's data.
		String metaXmlFileName = "mapdata_metag.xml";
		
		// Any failure in this block becomes one WarrantyException: a read failure, a parse failure
		// or a missing entry.
		try {
			
			// read the meta catalog entry into a string
			
			String mapMetaXml = readCatalogEntry(usertlLibname, catalogName, metaXmlFileName);

			// now parse the meta xml into a document
			
			Document metaMapDocument = XMLUtil.parse(mapMetaXml,false);
			
			Element mapDataNode = metaMapDocument.getDocumentElement();
			
			List<Element> mapFileElements = XMLUtil.getChildElementsByName(mapDataNode, "File");
			
			// extract the mappings
			
			mappings = getMappings(mapFileElements);
			// populate the map data strings from each matching catalog entry name
			
			populateMapDataXml(mappings);
			
			return(mappings);
		}
	
		catch(Exception ex)
		{
			// wrap/rethrow the exception...
			
			throw new WarrantyException("unable to read map data from catalog entry [usertl.mapcoordinates]",ex);
		}
	}
	
		
	/**
	 * With an id set, this returns at most one mapping, the first File whose id attribute equals
	 * the id's internal rep, or an empty list when none match. Without an id, it returns every
	 * File in document order.
	 */
	private List<MapCoordinates> getMappings(List<Element> mapFileElements) {
		Element fileElement = null;
		String mapId = null;
		String mapFileName = null;
		MapCoordinates map = null;
		List<MapCoordinates> mappings = new ArrayList<MapCoordinates>(1);

		for( int elementIndex = 0; elementIndex < mapFileElements.size(); elementIndex++ ) {
			// extract individual mapId for query filtering
			fileElement = mapFileElements.get(elementIndex);
			mapId = fileElement.getAttribute("id");
			mapFileName = fileElement.getAttribute("name");
			if (_mapDataCacheId != null) {
				if (_mapDataCacheId.getInternalRep().equals(mapId)) {
					map = new MapCoordinates(new ID(mapId), mapFileName);
					mappings.add(map);
					return mappings;
				}
			}
			else {
				map = new MapCoordinates(new ID(mapId), mapFileName);
				mappings.add(map);
			}
		}			
		return mappings;
	}

	/**
	 * Reads one catalog entry per mapping, in list order; the first failed read stops the loop and
	 * fails the task.
	 */
	private void populateMapDataXml(List<MapCoordinates> mappings) 
		throws FileNotFoundException, IOException, QueuingException {
		for( int index = 0; index < mappings.size(); index++ ) {
			MapCoordinates map = mappings.get(index);

			// now read this catalog entry
			
			String mapDataXml = super.readCatalogEntry(usertlLibname, catalogName, map.getMapFileName());
			map.setMapCoordinatesDataXml(mapDataXml);
		}
    }
}
