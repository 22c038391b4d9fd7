package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The categories of emerging issues. The metadata name is the category's name in the data
 * tables and the analysis (subject) type of its runs; the label comes from the Resources bundle
 * of this package ("EIType.&lt;metadata name&gt;.txt").
 */
public class EIType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final EIType ANALYTICAL = new EIType(1, "EIAnalytic");
	public static final EIType AUTOMATED = new EIType(2, "EIAutomated");
	public static final EIType THRESHOLD = new EIType(3, "EIThreshold");
	public static final EIType NEWMODEL = new EIType(4, "EINewModel");

	private static final EIType[] ALL = { ANALYTICAL, AUTOMATED, THRESHOLD, NEWMODEL };
	/** The categories the warranty application runs itself (New Model runs elsewhere). */
	private static final EIType[] SWA_SPECIFIC = { ANALYTICAL, AUTOMATED, THRESHOLD };
	/** The categories defined and run by users like ad-hoc analyses. */
	private static final EIType[] AD_HOC_LIKE = { ANALYTICAL, THRESHOLD };

	private final String _metadataName;

	private EIType(int ord, String metadataName) {
		super(ord, metadataName);
		_metadataName = metadataName;
	}

	public String getMetadataName() {
		return _metadataName;
	}

	public String getLabel() {
		return toString();
	}

	public static EIType getEITypeFromMetaName(String metaName) {
		return find(ALL, metaName);
	}

	public static EIType getSWASpecificEITypeFromMetaName(String metaName) {
		return find(SWA_SPECIFIC, metaName);
	}

	public static EIType getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(String metaName) {
		return find(AD_HOC_LIKE, metaName);
	}

	/**
	 * True when the analysis type is the emerging issues type's (same metadata name).
	 */
	public static boolean isEIType(AnalysisType analysisType, EIType eiType) {
		return analysisType != null && eiType.getMetadataName().equalsIgnoreCase(analysisType.getInternalRepresentation());
	}

	/**
	 * True when the ordinal value is the type's.
	 */
	public static boolean isOfType(EIType type, int ordinal) {
		return type.getOrdinalValue() == ordinal;
	}

	public static EIType getEITypeFromOrdinalValue(int ordinal) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].getOrdinalValue() == ordinal) {
				return ALL[i];
			}
		}
		return null;
	}

	/**
	 * The type with that metadata name, ignoring case; null when there is none.
	 */
	private static EIType find(EIType[] types, String metaName) {
		if (metaName != null) {
			for (int i = 0; i < types.length; i++) {
				if (types[i]._metadataName.equalsIgnoreCase(metaName.trim())) {
					return types[i];
				}
			}
		}
		return null;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(EIType.class, "EIType." + rbKey + ".txt", locale);
	}
}
