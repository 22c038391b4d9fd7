package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Reads the data selections of a query document: plain and look-through data selections, and
 * dual business queries that carry embedded data next to their data selection. The reading is
 * CloneDataSelectionFactory's.
 */
public final class CombinedDataSelectionFactory {

	private CombinedDataSelectionFactory() {
	}

	/**
	 * Reads the data selection of a DataSelection, LookThroughDataSelection or DualBusinessQuery
	 * element.
	 * @param element the element
	 * @param modelMap the models read so far, by reference; models read here are added to it
	 * @param service the metadata service
	 * @param session the session
	 * @return the data selection read
	 * @throws MetadataException if the element is of another kind or cannot be read
	 */
	public static DataSelection readDataSelection(Element element, HashMap modelMap,
		IntelligentQueryMetadataServiceInterface service, SessionContextInterface session) throws MetadataException {
		return CloneDataSelectionFactory.readDataSelection(element, service, session, modelMap);
	}
}
