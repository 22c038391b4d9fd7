package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation.AxisInformation;
import com.ralnoro.storage.olap.TupleElementType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the names, unique names and labels used for the ROLAP metadata elements.
 */
public final class ROLAPNamesUtil {
    /**
     * Logger for this class.
     */
    static final Logger _logger = LogManager.getLogger(ROLAPNamesUtil.class);
    
    static final char PREFIX_BRACE = '['; // all non-quoted identifiers
    static final char SUFFIX_BRACE = ']';
    static final String UNIQUE_NAME_DELIM = "."; // identifiers use a period to delimit the parts of its unique name
    static final String AGGREGATE_TUPLE_NAME_PREFIX = "";  // data provider aggregates do not have special prefix
    static final String PREFIX_AMP = "&";       // element names beginning with an ampersand are total/subtotal elements
    /**
     * Because escapeAmp puts a space before any data name starting with "&", a member name
     * starting with "&T" or "&S" can only come from these total and subtotal prefixes.
     */
    static final String SUBTOTAL_TUPLE_NAME_PREFIX = "&S";
    static final String TOTAL_TUPLE_NAME_PREFIX = "&T";

    static final String HIERARCHY_PREFIX = "H_";
    static final String DIMENSION_PREFIX = "D_";

    static final String MEASURES_LEVEL_NAME  = "MeasuresLevel";
    static final String MEASURES_DIM_NAME  = "Measures";
    static final String MEASURES_HIER_NAME  = "Measures";

    static final String ALL_LEVEL_LABEL_PREFIX = "All ";
    /**
     * Column "c1" gives the all-level name "All L_c1".
     */
    static final String ALL_LEVEL_PREFIX = "All " + "L_";
    static final String MEMBER_LEVEL_LABEL_PREFIX = "";
    /**
     * Column "c1" gives the member-level name "L_c1", apart from the all member "All H_c1".
     */
    static final String MEMBER_LEVEL_PREFIX = "L_";
    static final String ALL_MEMBER_LABEL_PREFIX = "";
    static final String ALL_MEMBER_PREFIX = "All " + "H_";
    
    
    /**
     * Tuples reuse member naming, so a tuple's unique name is the same as its member's.
     */
    static String getTupleUniqueName(final boolean isGrouped, final NamedNode node, final String allMemberUniqueName, final String tupleName) {
        return getMemberUniqueName(isGrouped, node, allMemberUniqueName, tupleName);
    }
    
    static String getTupleName(final NamedNode node) {
        return getMemberName(node);
    }
    
    /**
     * Returns the unique name for a Member, appending its parent levels based
     *  on isGrouped.
     */
    static String getMemberUniqueName(final boolean isGrouped, final NamedNode node,
                                  final String allMemberUniqueName,
                                  final String name)
    {
       final String result;
       // Grouped members carry their ancestor chain in the unique name. Ungrouped members sit
       // directly under the all member.
       if (isGrouped) {
          final NamedNode parent = node.getParent();
          result = getMemberUniqueName(allMemberUniqueName, parent, name);
       } 
       else {
          result = getMemberUniqueName(allMemberUniqueName, name);
       }
       return result;
    }
    
	static public String getDimensionName(final String columnName) {
	    return DIMENSION_PREFIX + columnName;
	}
	
	static String getDimensionUniqueName(final String dimensionName) {
	    return formatUniqueName(dimensionName);
	}
	
    static String getHierarchyName(final String columnName) {
        return HIERARCHY_PREFIX + columnName;
    }
    
    static String getHierarchyUniqueName(final String dimensionName, final String hierarchyName) {
        return formatUniqueName(dimensionName, hierarchyName);
    }
	
    static String getAllLevelName(final String columnName) {
        return ALL_LEVEL_PREFIX + columnName;
    }
    
    static String getAllLevelUniqueName(final String hierarchyName, final String levelName) {
        return formatUniqueName(hierarchyName, levelName);
    }
	
	static String getAllMemberName(final String columnName) {
	    return ALL_MEMBER_PREFIX + columnName;
	}
	
	/**
	 * For rsid "c1" this returns "[H_c1].[All H_c1]", the root that member unique names are built
	 * on.
	 */
	static public String getAllMemberUniqueName(final String rsid) {
	    String parentHierarchyName = getHierarchyName(rsid);
	    String allMemberName = getAllMemberName(rsid);
	    return getMemberUniqueName(parentHierarchyName, allMemberName);
	}
	
    static String getMemberLevelName(final String columnName) {
        return MEMBER_LEVEL_PREFIX + columnName;
    }
    
    static String getMemberLevelUniqueName(final String hierarchyName, final String levelName) {
        return formatUniqueName(hierarchyName, levelName);
    }
	
    static String getMeasuresLevelUniqueName(final String hierarchyName, final String levelName) {
        return formatUniqueName(hierarchyName, levelName);
    }

    
    static String getMeasureUniqueName(final String measuresMember, final String attrName) {
        return formatUniqueName(measuresMember, attrName);
    }

    static String getTupleLabel(final NamedNode node) {
        return node.getLabel();
    }
    
    /**
     * A TOTAL node named "2020" gives "&T2020". A plain node named "&A" gives " &A". A null name
     * becomes the text "null" through string concatenation.
     */
    static String getMemberName(final NamedNode node) {
        final TupleElementType type = node.getType();
        final String name = node.getName();
        final String namePrefix = getTotalNamePrefix(type);
        String memberName = namePrefix + escapeAmp(name);
        return memberName;
    }

    
    /**
     * Returns the unique name for a Member.
     */
    static String getMemberUniqueName(final String parentUniqueName,
                                      final String name)
    {
       return formatUniqueName(parentUniqueName, name);
    }

    /**
     * Returns the unique name for a Member.
     */
    static public String getMemberUniqueName(final String rootParentUniqueName,
                                       final NamedNode parentNode,
                                       final String name)
    {
       final String result;
       // With no parent, the member hangs directly off the root, for example "[H_c1].[All
       // H_c1].[x]".
       if (null == parentNode) {
           result  = getMemberUniqueName(rootParentUniqueName, name);
       
       } else { // calcluate the parent
           final NamedNode grandparentNode = parentNode.getParent();
           final String parentUniqueMemberName;
           // A parent with no parent of its own is the top of the tree and is not added to the
           // name; the root takes its place. For chain top, A, then name "b", the result is
           // root.[A].[b].
           if (null == grandparentNode) {
               parentUniqueMemberName = rootParentUniqueName;    
           } 
           else {
               // Recurse upward first, so ancestor names appear outermost-first.
               final String parentsMemberName = getMemberName(parentNode);
               parentUniqueMemberName = getMemberUniqueName(rootParentUniqueName, grandparentNode, parentsMemberName);
           }
           result = getMemberUniqueName(parentUniqueMemberName, name);
       }
       return result;
    }

    
    static String getParentMemberUniqueName(final NamedNode node, final String allMemberUniqueName) {
        final NamedNode parent = node.getParent();
        final String result;
        // A node without a parent has the all member as its parent. Otherwise the parent's name is
        // rebuilt from its own ancestors.
        if (null != parent) {
            final String parentName = getMemberName(parent);
            final NamedNode greatParent = parent.getParent();
            result = getMemberUniqueName(allMemberUniqueName, greatParent, parentName);
        } else {
            result = allMemberUniqueName;
        }
        return result;
    }
    
    
    /**
     * Returns the uniquename associated with the list of name parts, separated
     * by periods.  Each name part is delimited in braces, e.g. [foo].[bar]
     * <p/>
     * The following rules are applied:
     * <ol>
     * <li>each name part will be braced (if it isn't already).</li>
     * <li>the separator between the name parts will be '.'</li>
     * </ol>
     *
     * @param nameParts the list of name parts
     *
     * @return the unique name to be used
     */
    static String formatUniqueName(final String... nameParts) {

        String separator = "";
        final StringBuffer buf = new StringBuffer();

        // With no parts the result is "". A null part becomes "[null]" and an empty part becomes
        // "[]".
        for (String namePart : nameParts) {

            // Only the last character is checked: a part ending in ']' is treated as already
            // braced and kept as is, so "[H_a].[All H_a]" can be passed whole. Example:
            // ("[H_a].[All H_a]", "b") gives "[H_a].[All H_a].[b]".
            if ((namePart != null) &&
                    (namePart.length() > 0) &&
                    (namePart.charAt(namePart.length() - 1) == SUFFIX_BRACE)) {
                buf.append(separator).append(namePart);
            } else {
                buf.append(separator).append(PREFIX_BRACE).append(namePart).append(SUFFIX_BRACE);
            }

            // The delimiter is set after the first part, so there is no leading period.
            separator = UNIQUE_NAME_DELIM;
        }

        return buf.toString();
    }
    
    
    /**
     * A null name is returned unchanged. "&Tx" becomes " &Tx".
     */
    static String escapeAmp(final String elementName) {
        String result = elementName;
        if ( elementName != null && elementName.startsWith(PREFIX_AMP) ) {
            // escape elements that begin with amp to not clash with the data provider special elements
            result = " " + elementName;
        }
        return result;
    }
    
    /**
     * A null or any other type compares unequal to both constants and gets no prefix.
     */
    static String getTotalNamePrefix(final TupleElementType elementType) {
        String result = AGGREGATE_TUPLE_NAME_PREFIX;
        if ( TupleElementType.TOTAL.equals(elementType) ) {
            result = TOTAL_TUPLE_NAME_PREFIX;
        } else if (TupleElementType.SUBTOTAL.equals(elementType)) {
            result = SUBTOTAL_TUPLE_NAME_PREFIX;
        }
        return result;
    }
    
    /**
     * This method returns the dimension label that should appear in the dimension's metadata.
     */
    static String getDimensionLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def, final String hierarchyLabel) {
        // The dimension label is the hierarchy label passed in. The other arguments are not used.
        String dimensionLabel = hierarchyLabel;
        return dimensionLabel;
    }
    
    /**
     * This method returns the hierarchy label that should appear in the dimension's metadata.
     */
    static String getHierarchyLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def, final String memberLevelLabel) {
        // The hierarchy label is the member-level label passed in, so dimension, hierarchy and
        // member level share one label.
        final String hierarchyLabel = memberLevelLabel;
        return hierarchyLabel;
    }
        
    /**
     * Prefixes "All " to whatever the HIERARCHY label will be.
     */
    static String getAllLevelLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def, final String hierarchyLabel) {
        // A found label gets "All " in front, e.g. "Region" becomes "All Region". When nothing is
        // found, hierarchyLabel is returned without the prefix.
        return formatLabel(ALL_LEVEL_LABEL_PREFIX, def, axisInformation, columnName, node, hierarchyLabel);
    }

    /**
     * Returns the label of the all member.
     */
    static String getAllMemberLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def, final String hierarchyLabel) {
        return formatLabel(ALL_MEMBER_LABEL_PREFIX, def, axisInformation, columnName, node, hierarchyLabel);
    }
    
    /**
     * Returns the label of the member level, defaulting to the column name.
     */
    static String getMemberLevelLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def) {
        // The prefix is empty, so the label found is used as is, with the column name as the final
        // fallback.
        return formatLabel(MEMBER_LEVEL_LABEL_PREFIX, def, axisInformation, columnName, node, columnName);
    }
    
    /**
     * Returns the label for the member.
     */
    static public String getMemberLabel(NamedNode node) {
        return node.getLabel();
    }
    
    
    /**
     * Returns the Measures dimension's "label"
     */
    static String getMeasuresDimensionLabel(final String measuresDimensionName) {
        return measuresDimensionName;
    }
    
    static String getMeasuresHierarchyLabel(final String measuresHierarchyName) {
        return measuresHierarchyName;
    }
    
    public static String getMeasuresLevelLabel(final String measuresLevelName) {
        return measuresLevelName;
    }
    
    /**
     * Returns the measure's label that will be displayed in the dimensions metadata.
     */
    static String getMeasureLabel(final AxisInformation axisInformation, final NamedNode node, final String columnName, final ResultColumnDef def, final String memberName) {
        // A null prefix leaves every source label untouched.
        return formatLabel(null, def, axisInformation, columnName, node, memberName);
    }
    
    
    
    /**
     * Returns the label for the dimension, hierarchy or level.  
     */
    static String formatLabel(String prefix, final ResultColumnDef def, final AxisInformation axisInformation, final String columnName, final NamedNode node, final String memberLabel) {
        // Lookup order: the column definition's label, then the data item label for the column,
        // then the node's own label, then memberLabel. axisInformation and node must be non-null
        // whenever the column definition gives no label. The result is null if every source is
        // null.
        String label = null;
        if ( def != null ) {
            label = def.getLabel();
        }
        
        if ( label == null ) {
            ROLAPBuilderInformation builderInfo = axisInformation.getROLAPBuilderInformation();
            label = builderInfo.getDataItemLabel(columnName);
            if (label == null) {
                label = node.getLabel();
                if (label == null) {
                    // The fallback label is the only one that never gets the prefix.
                    label = memberLabel;
                } else {
                    // prefix it since we are using the member label directly
                    if(prefix != null)  
                    {
                        label = prefix + label;
                    }
                }
            } else {
                // the label defined on the data item gets the prefix
                if(prefix != null)
                {
                    label = prefix + label;
                }
            }
         } else {
            // the label defined on the resultColumnDef gets the prefix too
            if(prefix != null)
            {
                label = prefix + label;
            }
         }
        return label;
    }

    
}
