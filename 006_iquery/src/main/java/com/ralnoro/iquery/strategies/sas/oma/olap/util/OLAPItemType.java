package com.ralnoro.iquery.strategies.sas.oma.olap.util;

/**
 * The kinds of value kept for a data item, or for the whole query, during MDX generation.
 */
public enum OLAPItemType {
	/** the all member of the item's hierarchy */
	ALL,
	/** filter id to the data item of a pre-filter (DDL) */
	DDLDATAITEMS,
	/** data items that are totaled under a pre-filter */
	DDLDATAITEMTOTALED,
	/** filter id to the expression of a pre-filter (DDL) */
	DDLEXPRESSION,
	/** filter expression to the totaled data item */
	DDLFILTEREXPRESSIONTOTALED,
	/** the pre-filter (DDL) definitions */
	DDLFILTERS,
	/** the dimension name */
	DIMNAME,
	/** the metadata filter of the item */
	FILTER,
	/** the format of a measure */
	FORMAT,
	/** the hierarchy name */
	HIERNAME,
	/** whether the item is accessible */
	ISACCESSIBLE,
	/** whether the item's format differs from the cube's */
	ISFORMATDIFFERENCE,
	/** whether the item is a measure */
	ISMEASURE,
	/** whether the item is visible */
	ISVISIBLE,
	/** the label */
	LABEL,
	/** the MDX filters */
	MDXFILTERS,
	/** the MDX variable bound to the item */
	MDXVARIABLE,
	/** the member name */
	MEMBERNAME,
	/** the name */
	NAME,
	/** the label used in pre-filters */
	PREFILTERLABEL,
	/** prompt roots by data item label */
	PROMPTROOTS,
	/** the MDX of a resource-aware string expression */
	RASENAME,
	/** slicer data items */
	SLICER,
	/** the unique name */
	UNIQUENAME
}
