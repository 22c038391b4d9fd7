/*
 * Creates and classifies ID values for the warranty domain by tagging each new identifier with a
 * short type prefix. Every factory method passes its prefix to the inherited
 * generateUniqueInternalIdentifier and wraps the returned string in an ID. The test methods read
 * an ID's internal representation and match it against the same prefixes with startsWith. The
 * filter methods form a round trip: newFilterId chooses a prefix from a DataFilterType, and
 * getDataFilterTypeFromFilterId maps that prefix back to the type.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

/**
 * Helper utilities for ID's used in the Warranty domain.
 */
public final class IDHelper extends com.ralnoro.analytics.mfg.queue.misc.IDHelper {
    /**
     * The prefixes are the only marker of an ID's kind, so changing a value here also changes how
     * IDs that already exist are classified. Some prefixes start with another prefix ("R"/"RC",
     * "AN"/"ANOT", "EI"/"EIS", "PN"/"PNP"), which affects the startsWith tests below.
     */
    private static final String PSC_ID_PREFIX = "PSC";
    private static final String PBOC_ID_PREFIX = "PBOC";
    /**
     * The CLAIM filter type uses this "CSC" prefix, in both newFilterId and
     * getDataFilterTypeFromFilterId.
     */
    private static final String ESC_ID_PREFIX = "CSC";
    private static final String SF_ID_PREFIX = "SF";
    private static final String CF_ID_PREFIX = "CF";
    private static final String SUF_ID_PREFIX = "SUF";
    private static final String ANAL_ID_PREFIX = "AN";
	private static final String ANAL_OPT_TEMPLATE_ID_PREFIX = "ANOT";
    private static final String PROJ_ID_PREFIX = "PR";
    private static final String DNODE_ID_PREFIX = "ND";
    private static final String ANODE_ID_PREFIX = "NA";
    private static final String RPT_ID_PREFIX = "R";
    private static final String RPT_CATEGORY_ID_PREFIX = "RC";
	private static final String NEWS_ID_PREFIX = "NWS";
	private static final String LINK_ID_PREFIX = "LNK";
	private static final String JOB_ID_PREFIX = "J";
	private static final String EI_ID_PREFIX = "EI";
	private static final String EI_SUBSCRIPTION_ID_PREFIX = "EIS";
	private static final String PREFERENCE_NODE_ID_PREFIX = "PN";
	private static final String PREFERENCE_NODE_PROPERTY_ID_PREFIX = "PNP";

    /**
     * Constructor.
     */
    protected IDHelper() {
        super();
    }

    /**
     * Sends each known filter type to its own factory. For example, SIMPLE calls newSimpleFilterId
     * and gets an ID starting with "SF". A null or unlisted type fails every equals test and
     * raises IllegalArgumentException.
     */
    public static ID newFilterId(DataFilterType ftype) {
        if (DataFilterType.PRODUCT.equals(ftype)) {
            return newProductSelectionId();
        } else if (DataFilterType.CLAIM.equals(ftype)) {
            return newEventSelectionId();
        } else if (DataFilterType.SIMPLE.equals(ftype)) {
            return newSimpleFilterId();
        } else if (DataFilterType.COMPLEX.equals(ftype)) {
            return newComplexFilterId();
        } else if (DataFilterType.SUBSETTING.equals(ftype)) {
            return newSubsettingFilterId();
        } else {
            throw new IllegalArgumentException("Unknown filter type: " + ftype);
        }
    }
    
    /**
     * Create a new non-primary subset filter ID
     * 
     * @param ftype The filter type
     * @return A new filter ID
     */
    public static ID newFilterSubsetId(DataFilterType ftype) {
        // DataFilterType decides which types qualify. Types that pass still go through
        // newFilterId, so they must also be handled there or they raise IllegalArgumentException.
        if (DataFilterType.isCompositeDataSelectionType(ftype)) {
            return newFilterId(ftype);
        } else {
            throw new IllegalArgumentException(
                "Filter subset IDs can only be created for simple or combined data selections: " + ftype);
        }
    }
    
    /**
     * Get the data filter type from a non-primary data filter ID.
     * 
     * @param id The filter ID.
     * @return The type ID from the id, or <code>null</code> if the type cannot
     *         be determined.
     */
    public static DataFilterType getDataFilterTypeFromFilterId(ID id) {
        // Throws NullPointerException on a null id. The branch order does not matter because none
        // of the five filter prefixes starts with another one: "SUF" does not start with "SF", and
        // "CSC" does not start with "CF". An ID made with newPBOCId starts with "PBOC", matches
        // none of them and returns null.
        String idStr = id.getInternalRep();
        if (idStr.startsWith(PSC_ID_PREFIX)) {
            return DataFilterType.PRODUCT;
        } else if (idStr.startsWith(ESC_ID_PREFIX)) {
            return DataFilterType.CLAIM;
        } else if (idStr.startsWith(SF_ID_PREFIX)) {
            return DataFilterType.SIMPLE;
        } else if (idStr.startsWith(CF_ID_PREFIX)) {
            return DataFilterType.COMPLEX;
        } else if (idStr.startsWith(SUF_ID_PREFIX)) {
            return DataFilterType.SUBSETTING;
        } else {
            return null;
        }
    }

    /**
     * Create a new project node ID of the specified type.
     * 
     * @param ntype The project node type.
     * @return A new ID.
     */
    public static ID newProjectNodeId(ProjectNodeType ntype) {
        // Only DATA_NODE and ANALYSIS_NODE are accepted. Any other value, including null, raises
        // IllegalArgumentException, so the prefix test in getProjectNodeTypeFromProjectNodeId
        // always matches IDs created here.
        if (ProjectNodeType.DATA_NODE.equals(ntype)) {
            return new ID(generateUniqueInternalIdentifier(DNODE_ID_PREFIX));
        } else if (ProjectNodeType.ANALYSIS_NODE.equals(ntype)) {
            return new ID(generateUniqueInternalIdentifier(ANODE_ID_PREFIX));
        } else {
            throw new IllegalArgumentException("Unknown project node type: " + ntype);
        }
    }

    /**
     * Get the project node type from a project node ID.
     * 
     * @param id The project node ID.
     * @return The project node type from the id, or <code>null</code> if the
     *         type cannot be determined.
     */
    public static ProjectNodeType getProjectNodeTypeFromProjectNodeId(ID id) {
        // Returns null for IDs that start with neither "ND" nor "NA", for example project IDs
        // starting with "PR". isProjectNodeId relies on this null.
        String idStr = id.getInternalRep();
        if (idStr.startsWith(DNODE_ID_PREFIX)) {
            return ProjectNodeType.DATA_NODE;
        } else if (idStr.startsWith(ANODE_ID_PREFIX)) {
            return ProjectNodeType.ANALYSIS_NODE;
        } else {
            return null;
        }
    }
    
    public static boolean isProjectNodeId(ID id) {
        return (getProjectNodeTypeFromProjectNodeId(id) != null);
    }

    /**
     * Unlike the single-argument overload, this returns false on a null id or type instead of
     * throwing. It returns true only when the prefix and the requested type agree, so an "NA" ID
     * checked as DATA_NODE returns false.
     */
    public static boolean isProjectNodeId(ID id, ProjectNodeType nodeType) {
        if ((id == null) || (nodeType == null)) {
            return false;
        }
        String idStr = id.getInternalRep();
        if (idStr.startsWith(ANODE_ID_PREFIX) && ProjectNodeType.ANALYSIS_NODE.equals(nodeType)) {
            return true;
        } else if (idStr.startsWith(DNODE_ID_PREFIX) && ProjectNodeType.DATA_NODE.equals(nodeType)) {
            return true;
        } else {
            return false;
        }
    }

    public static ID newProductSelectionId() {
        return new ID(generateUniqueInternalIdentifier(PSC_ID_PREFIX));
    }

    public static ID newPBOCId() {
        return new ID(generateUniqueInternalIdentifier(PBOC_ID_PREFIX));
    }
    
    public static ID newEventSelectionId() {
        return new ID(generateUniqueInternalIdentifier(ESC_ID_PREFIX));
    }

    public static ID newSimpleFilterId() {
        return new ID(generateUniqueInternalIdentifier(SF_ID_PREFIX));
    }

    public static ID newComplexFilterId() {
        return new ID(generateUniqueInternalIdentifier(CF_ID_PREFIX));
    }

    public static ID newSubsettingFilterId() {
        return new ID(generateUniqueInternalIdentifier(SUF_ID_PREFIX));
    }
    
	public static ID newMessageNewsId() {
		return new ID(generateUniqueInternalIdentifier(NEWS_ID_PREFIX));
	}

	public static ID newMessageLinkId() {
		return new ID(generateUniqueInternalIdentifier(LINK_ID_PREFIX));
	}

	public static ID newJobId() {
		return new ID(generateUniqueInternalIdentifier(JOB_ID_PREFIX));
	}

    /**
     * Create a new analysis ID.
     * 
     * @return A new ID.
     */
    public static ID newAnalysisId() {
        return new ID(generateUniqueInternalIdentifier(ANAL_ID_PREFIX));
    }

	public static ID newAnalysisOptionTemplateId() {
		return new ID(generateUniqueInternalIdentifier(ANAL_OPT_TEMPLATE_ID_PREFIX));
	}

    /**
     * None of these prefix tests check for null, so a null id throws NullPointerException.
     */
    public static boolean isSimpleFilterId(ID id) {
        return id.getInternalRep().startsWith(SF_ID_PREFIX);
    }
    
    public static boolean isComplexFilterId(ID id) {
        return id.getInternalRep().startsWith(CF_ID_PREFIX);
    }

    /**
     * IDs from newAnalysisOptionTemplateId start with "ANOT", so they also pass this "AN" test.
     */
    public static boolean isAnalysisId(ID id) {
        return id.getInternalRep().startsWith(ANAL_ID_PREFIX);
    }

    public static boolean isPBOCId(ID id) {
    	return id.getInternalRep().startsWith(PBOC_ID_PREFIX);
    }

    /**
     * Create a new Project ID.
     * 
     * @return The new ID.
     */
    public static ID newProjectId() {
        return new ID(generateUniqueInternalIdentifier(PROJ_ID_PREFIX));
    }

    public static boolean isProjectId(ID id) {
        return id.getInternalRep().startsWith(PROJ_ID_PREFIX);
    }

    /**
     * Create a new report ID.
     * 
     * @return The new ID.
     */
    public static ID newReportId() {
        return new ID(generateUniqueInternalIdentifier(RPT_ID_PREFIX));
    }
    
    public static ID newEIAnalysisId() {
    	return new ID(generateUniqueInternalIdentifier(EI_ID_PREFIX));
    }
    
    public static ID newEISubscriptionId() {
    	return new ID(generateUniqueInternalIdentifier(EI_SUBSCRIPTION_ID_PREFIX));
    }
    
    /**
     * IDs from newReportCategoryId start with "RC", so they also return true here. Only
     * isReportCategoryId separates the two kinds.
     */
    public static boolean isReportId(ID id) {
        return id.getInternalRep().startsWith(RPT_ID_PREFIX);
    }

    public static ID newReportCategoryId() {
        return new ID(generateUniqueInternalIdentifier(RPT_CATEGORY_ID_PREFIX));    	
    }
    
	/**
	 * Property IDs start with "PNP" and so also begin with this node prefix "PN". No test method
	 * in this class tells the two apart.
	 */
	public static ID newPreferenceNodeId() {
		return new ID(generateUniqueInternalIdentifier(PREFERENCE_NODE_ID_PREFIX));
	}

	public static ID newPreferencePropertyId() {
		return new ID(generateUniqueInternalIdentifier(PREFERENCE_NODE_PROPERTY_ID_PREFIX));
	}

    public static boolean isReportCategoryId(ID id) {
        return id.getInternalRep().startsWith(RPT_CATEGORY_ID_PREFIX);
    }
}
