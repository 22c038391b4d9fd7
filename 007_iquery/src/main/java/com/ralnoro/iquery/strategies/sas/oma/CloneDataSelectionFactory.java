package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Creates clones of DataSelections. A clone may be a normal DataSelection or a
 * DataSelectionWithEmbedded, which is an extension of the normal DataSelection
 * which includes data embedded in another data source.
 *
 */
public class CloneDataSelectionFactory {

	// XML Metadata tags
	public static final String ELEMENT_DUAL_BUSINESSQUERY		= "DualBusinessQuery";
	public static final String ELEMENT_EMBEDDED_DATA       		= "EmbeddedData";
   	/**
   	 * Marker placed in clone IDs; see createCloneDataSelection.
   	 */
   	private static final String CLONE_DATASELECTION_PREFIX      = "CLONE_ROLAP";
   	   	
    /**
     * Shared by every clone this class makes, so clone numbers keep increasing across calls and
     * across source selections.
     */
    private static int cloneID = 1;

    private static synchronized int nextCloneID() {
        return cloneID++;
    }



	/**
	 * Given a DataSelection, create a clone of this DataSelection.
	 *
	 * @param dataSelection the DataSelection to clone
	 * @return the cloned DataSelection
	 * @throws GenerationException
	 */
    public static DataSelection createCloneDataSelection(DataSelection dataSelection) throws GenerationException {

        // Use this map to ensure we use the same children model objects.
		HashMap businessModelMap = new HashMap();
		
		// Add the businessModel and its base model
		if (dataSelection instanceof com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl) {

			// Seeding the map with the existing business model and its base model, keyed by
			// reference info, lets the clone be read back against those same instances. Any other
			// DataSelection type starts with an empty map.
			businessModelMap.put(dataSelection.getBusinessModel().getReferenceInfo(), dataSelection.getBusinessModel());
			businessModelMap.put(dataSelection.getBusinessModel().getBaseModel().getReferenceInfo(), dataSelection.getBusinessModel().getBaseModel());
		}
		
		DataSelection cloneDataSelection = null;
		DocumentBuilder documentBuilder = null;
		
		// Get a DOM document builder
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            documentBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.ParserConfigurationException.txt"));
        }
        //   Create the document and an output element
        Document dataDocument = documentBuilder.newDocument();
        
        // Throwaway parent for write(). Only the returned element is read back, so this tag does
        // not end up in the clone.
        Element tempRootElement = dataDocument.createElement("ThisShouldNotShowUpInAReport");
        Element outputElement  = null;

		try {
		
		    // Serialize the DataSelection
            outputElement = dataSelection.write(tempRootElement);

        } catch (Exception e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.serialize.txt"));
        }
        
        // Create a clone data selection from this XML
        try {
        	// The clone is made by serializing to DOM and reading it back, so anything write()
        	// does not emit is not carried over.
        	cloneDataSelection = readDataSelection(outputElement,
                								   dataSelection.getMetadataService(),
                								   dataSelection.getSession(),
                								   businessModelMap);
            // For example, ID "Q1" becomes "Q1_CLONE_ROLAP_1" and the next clone becomes
            // "Q1_CLONE_ROLAP_2". The counter advances only when the read has succeeded.
            cloneDataSelection.setID(dataSelection.getID() + "_" + CLONE_DATASELECTION_PREFIX + "_" + nextCloneID());

        } catch (Exception e) {
            throw new GenerationException(e,IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.DataSelectionCreationError.txt"));
        }
           

		return cloneDataSelection;

    }

	/**
	 * Create a DataSelection from the given Metadata Element.  This may create
	 * a standard DataSelection, an embedded DataSelection, or an embedded
	 * LookThroughDataSelection
	 *
	 * @param element XML element with metadata information to create a
	 * DataSelection (XML serialization of the DataSelection)
	 * @param service IntelligentQueryMetadataServiceInterface
	 * @param session SessionContextInterface
	 * @param modelMap map of reference info to business models to reuse
	 * @return DataSelection
	 * @throws MetadataException
	 */

	public static DataSelection readDataSelection(Element element,
											      IntelligentQueryMetadataServiceInterface service,
											      SessionContextInterface session,
											      HashMap modelMap) throws MetadataException {

		DataSelection dataSelection = null;

		//	If there is no metadata then the element is null,
		//	so throw an exception
		if (element == null) {
			throw new IllegalArgumentException (IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.readDataSelection.elementIsNull.txt"));
		}

        // Tag names are matched exactly, case included.
        String elementName = element.getTagName();

        // If this DataSelection is a standard DataSelection or a
        // LookthroughDataSelection (but no embedded data is expected to be present)
        if (elementName.equals("DataSelection") ||
            elementName.equals("LookThroughDataSelection")) {

			dataSelection = DataSelectionFactory.readDataSelection(element,
			                                                       modelMap,
			                                                       service,
			                                                       session);
		// Embedded data on its own is not a valid DataSelection.
        } else if (elementName.equals(ELEMENT_EMBEDDED_DATA)) {
			throw new MetadataException(IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.readDataSelection.embeddedDataSelection.txt"));

		// A dual business query holds a DataSelection and its embedded data
		} else if (elementName.equals(ELEMENT_DUAL_BUSINESSQUERY)) {

			// getElementsByTagName searches all descendants, not just direct children. item(0) is
			// null when there is no EmbeddedData, and that null is passed on to read.
			Element embeddedDataElement = (Element)element.getElementsByTagName(ELEMENT_EMBEDDED_DATA).item(0);

		    	//check if it's LookThrough or not
			NodeList nl = element.getElementsByTagName("LookThroughDataSelection");

			// LookThroughDataSelection is checked first, so a dual query that holds both kinds is
			// read as look-through.
			if (nl.getLength() > 0) {
				Element primary = (Element) nl.item(0);
				LookThroughDataSelectionWithEmbedded lt =   new LookThroughDataSelectionWithEmbedded(session, service);

				lt.read(primary, embeddedDataElement, modelMap);
	            		dataSelection = lt;

			} else {

				// If the dual query has no DataSelection descendant, primary is null here.
				Element primary = (Element) element.getElementsByTagName("DataSelection").item(0);
				DataSelectionWithEmbedded ds = new DataSelectionWithEmbedded(session, service);
				ds.read(primary, embeddedDataElement, modelMap);
	            		dataSelection = ds;
			}
		} else {
			throw new MetadataException(IQDataServicesResourceBundle.getMessageString("CloneDataSelectionFactory.readDataSelection.invalidElement.fmt.txt", new Object[] { elementName }));
        }
     return dataSelection;
    }

    /**
     * Copy a DataSelection from the bottom up: the selection itself (its items, filters and rules)
     * is written out and read back, while the business model it is built on is reused, not
     * copied. The copy keeps the ID of the original; changes made to it leave the original as it
     * was.
     *
     * @param dataSelection the DataSelection to copy
     * @return the copy
     * @throws MetadataException if the selection cannot be written or read back
     */
    public static DataSelection copyBottomUp(DataSelection dataSelection) throws MetadataException {
        return dataSelection.copy();
    }

    /**
     * Remove any old clone datasets that exist for the relational representation.
     * 
     * @param relationalDataSelection
     */
	public static void removeOldClonesOfRelational(DataSelection relationalDataSelection) {
		
		// A null selection leaves the model tree unchanged.
		if (relationalDataSelection == null) { return; }

		BusinessModel relationalModel = relationalDataSelection.getParentBusinessModel();

		if (relationalModel != null) {
			
			// Climbs to the root business model so that clones anywhere in the tree are found.
			while (relationalModel.getParentBusinessModel() != null) {
				relationalModel = relationalModel.getParentBusinessModel();
			}
			
			// Removes the model of this ID and the models named from it with a "_" suffix. For
			// example, ID "M1" matches "M1" and "M1_CLONE", but not "M10".
			removeClonedChildren(relationalModel, relationalDataSelection.getBusinessModel().getID());
		}
		
		

	}

	private static void removeClonedChildren(BusinessModel relationalModel,
											 String cloneID) {
		Iterator childIter = relationalModel.getChildren().iterator();
		
		while (childIter.hasNext()) {
			BusinessModel child = (BusinessModel)childIter.next();
			
			// Descends before the removal check, so a child's subtree is pruned even when that
			// child is itself then removed.
			removeClonedChildren(child, cloneID);
			
			if (child.getID().equals(cloneID) || child.getID().startsWith(cloneID + "_")) {
				relationalModel.removeChild(child);				
			}
		}

	}

}
