package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Creates steps from xml.
 */
public class StepFactory {

	/**
	 * Create a Step object based on the xml passed in.  If no step can
	 * be created, null will be returned.
	 *
	 * @param stepElement element from the step subelement which might have
	 *    some children.
	 * @param idMap   map of String id -> BusinessModelResource
	 * @param businessModel the model that the new step is part of
	 *
	 */
	public static StepInterface read( Element stepElement,
									  Map idMap,
									  BusinessModel businessModel)
											throws MetadataException {

		// Dispatches on the element's tag name; an unrecognised tag leaves step null and the
		// caller gets null.
		StepInterface step = null;
		String tagName = stepElement.getTagName();

		if (tagName.equals("CompoundStep"))	{
			step = CompoundStep.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("BusinessQueryRankFilter")) {
			step = BusinessQueryRankFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("DataItemDataBasedFilter")) {
			step = DataItemDataBasedFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("BusinessQueryDataBasedFilter")) {
			step = BusinessQueryDataBasedFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("DataItemMemberFilter")) {
			step = DataItemMemberFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("DataItemMemberPropertiesFilter")) {
			step = DataItemMemberPropertiesFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("DataItemNavigationFilter")) {
			// The navigation filter and the time filters below are read without the business
			// model, unlike the readers above.
			step = DataItemNavigationFilter.read( stepElement, idMap);
		}
		else
		// Both rank filters declare the shared DataItemRankFilter tag; in a relational model it
		// holds a relational rank filter, which the next branch reads.
		if (tagName.equals("DataItemOLAPRankFilter") ||
			(tagName.equals("DataItemRankFilter") && !businessModel.getStructure().isRelational())) {
			step = com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter.read( stepElement, idMap, businessModel);
		}
		else
		if (tagName.equals("DataItemRelationalRankFilter") ||
			tagName.equals("DataItemRankFilter")) {
			step = com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter.read( stepElement, idMap);
		}
		else
		if (tagName.equals("DataItemTimeFirstLastPeriodsFilter")) {
			step = DataItemTimeFirstLastPeriodsFilter.read( stepElement, idMap);
		}
		else
		if (tagName.equals("DataItemTimeNParallelPeriodsFilter")) {
			step = DataItemTimeNParallelPeriodsFilter.read( stepElement, idMap);
		}
		else
		if (tagName.equals("DataItemTimeNPeriodsFilter")) {
			step = DataItemTimeNPeriodsFilter.read( stepElement, idMap);
		}
		else
		if (tagName.equals("DataItemTimeRangeFilter")) {
			step = DataItemTimeRangeFilter.read( stepElement, idMap);
		}

		return step;
	}


	/**
	 * Create a copy of the step.
	 *
	 * @param stepToCopy the step to copy.
	 * @param businessModel the model that the new step is part of
	 *
	 */
	public static StepInterface copyStep( StepInterface stepToCopy,
										  BusinessModel businessModel)
											throws MetadataException {

		// The copy is made by writing the step into a freshly created document and passing it back
		// through read with a new, empty id map.
		StepInterface copiedStep = null;
		Element subElement = null;

		try {
		/* create a document to serialize the step into */
			subElement = DOMUtilities.newDocumentWithElementName("bogus");
		} catch(ParserConfigurationException e) {
			// A parser setup failure is reported as a MetadataException whose message names the
			// step being copied.
			throw new MetadataException(e,IQMetadataResourceBundle.getMessageString("StepFactory.CannotCloneStep.fmt.txt", new String[] {stepToCopy.toString()}));
		}
			
		/* write out the step */
		stepToCopy.write(subElement, new BusinessModelResourceList(businessModel));
		
		/* read in new step */
		Element writtenElement = (Element) subElement.getElementsByTagName("*").item(0);
		copiedStep = (writtenElement == null) ? null : read(writtenElement, new HashMap(), businessModel);

		return copiedStep;
	}


}
