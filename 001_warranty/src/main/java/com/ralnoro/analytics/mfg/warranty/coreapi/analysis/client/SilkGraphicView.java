/*
 * Carries the chart settings of one graph over a data resource. The constructor passes the view
 * XML ID and data ID up to GraphView and fixes the two map IDs; everything else is filled in
 * afterwards through setters, each of which only stores its argument. Only chart type, grid, bar
 * labels, bar reversal, Y axis variables, view port bounds and the map cache ID are read back
 * through getters here. AnalysisResult sets the data of such a view from its resources by data ID
 * when none is attached, and EmergingIssuesView reuses this class with both map IDs null.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of a data resource drawn by the graph factory, with its chart settings: chart type,
 * grid, the Y axis variables (by role), tool tips, view port, bar reversal, group index
 * variables, and for link charts the node and link columns. A map chart refers to cached map
 * coordinates.
 */
public class SilkGraphicView extends GraphView {
	private static final long serialVersionUID = 16448L;

	/**
	 * Both map IDs are final and set only by the constructor; only the cache ID has a getter.
	 */
	private final ID _mapDataId;
	private final ID _mapDataCacheId;
	private ID _dummyLinkDataId;
	private boolean _applySortOrder;
	private boolean _useGrid;
	private boolean _allowMultipleGraphs = true;
	private boolean _copyLineAndMarkerAttributes = true;
	private boolean _selectable = true;
	private String _chartType;
	private String _dataModelId;
	private boolean _showLabelsOnBars = true;
	/**
	 * Starts at NONE, and the setter stores whatever it is given, null included.
	 */
	private DataRangeMergeType _dataRangeMergeType = DataRangeMergeType.NONE;
	/**
	 * Null until setYAxisVariables is called.
	 */
	private VariableList _yAxisVariables;
	private String _defaultRoleVarName;
	private boolean _hasMatureImmatureVars;
	/**
	 * Begins as an empty map, but setMatureImmatureVars stores its argument as given, null
	 * included.
	 */
	private Map _matureImmatureVars = new HashMap();
	private List _groupIndexVarNames;
	private boolean _groupIndexVarPresent;
	private boolean _reverseBars;
	private String _axisToReverseOnBars;
	/**
	 * Both view port bounds start at 0 until their setters are called.
	 */
	private int _viewPortMin;
	private int _viewPortMax;
	private List _toolTipVariableNames;
	/**
	 * These three link settings start out true.
	 */
	private boolean _turnOffAllLinks = true;
	private boolean _directedLinks = true;
	private boolean _highlightLinksOnSelection = true;
	private String _thresholdSliderColumnName;
	private boolean _thresholdScaleOn;
	/**
	 * Starts at -1 until setCopyThresholdLimit is called.
	 */
	private int _copyThresholdLimit = -1;
	/**
	 * The node and link column names below start null, and each is set only through its own
	 * setter.
	 */
	private String _nodeIdColumnName;
	private String _nodeShapeColumnName;
	private String _nodeColorColumnName;
	private String _nodeXColumnName;
	private String _nodeYColumnName;
	private String _linkIdColumnName;
	private String _linkValueColumnName;
	private String _linkWidthColumnName;
	private String _fromNodeIdColumnName;
	private String _toNodeIdColumnName;

	public SilkGraphicView(ID xmlViewId, ID dataId, ID mapDataId, ID mapDataCacheId) {
		// GraphView keeps the view XML ID and passes the data ID on to DataView, where
		// AnalysisResult looks it up to attach the data.
		super(xmlViewId, dataId);
		_mapDataId = mapDataId;
		_mapDataCacheId = mapDataCacheId;
	}

	/** The ID of the map coordinates cached for a map chart, or null. */
	public ID getMapDataCacheId() {
		return _mapDataCacheId;
	}

	public void setDummyLinkDataId(ID id) {
		_dummyLinkDataId = id;
	}

	public void setApplySortOrder(boolean b) {
		_applySortOrder = b;
	}

	public boolean useGrid() {
		return _useGrid;
	}

	public void setUseGrid(boolean b) {
		_useGrid = b;
	}

	public void setAllowMultipleGraphs(boolean b) {
		_allowMultipleGraphs = b;
	}

	public void setCopyLineAndMarkerAttributes(boolean b) {
		_copyLineAndMarkerAttributes = b;
	}

	public void setSelectable(boolean b) {
		_selectable = b;
	}

	public String getChartType() {
		return _chartType;
	}

	public void setChartType(String chartType) {
		_chartType = chartType;
	}

	public void setDataModelId(String id) {
		_dataModelId = id;
	}

	public boolean isShowLabelsOnBars() {
		return _showLabelsOnBars;
	}

	public void setShowLabelsOnBars(boolean b) {
		_showLabelsOnBars = b;
	}

	public void setDataRangeMergeType(DataRangeMergeType t) {
		_dataRangeMergeType = t;
	}

	/** The variables drawn on the Y axis, or null for all numeric variables. */
	public VariableList getYAxisVariables() {
		return _yAxisVariables;
	}

	public void setYAxisVariables(VariableList vars) {
		// Kept by reference. The role travels with the list, since VariableList carries its own
		// role.
		_yAxisVariables = vars;
	}

	public void setDefaultRoleVarName(String name) {
		_defaultRoleVarName = name;
	}

	public void setHasMatureImmatureVars(boolean b) {
		_hasMatureImmatureVars = b;
	}

	public void setMatureImmatureVars(Map m) {
		_matureImmatureVars = m;
	}

	public void setGroupIndexVarNames(List names) {
		_groupIndexVarNames = names;
	}

	public void setGroupIndexVarPresent(boolean b) {
		_groupIndexVarPresent = b;
	}

	public boolean isReverseBars() {
		return _reverseBars;
	}

	public void setReverseBars(boolean b) {
		_reverseBars = b;
	}

	public void setAxisToReverseOnBars(String axis) {
		_axisToReverseOnBars = axis;
	}

	/** The first and last row (0-based) shown when the view has a view port. */
	public int getViewPortMin() {
		return _viewPortMin;
	}

	public void setViewPortMin(int min) {
		_viewPortMin = min;
	}

	public int getViewPortMax() {
		return _viewPortMax;
	}

	public void setViewPortMax(int max) {
		_viewPortMax = max;
	}

	public void setToolTipVariableNames(List names) {
		_toolTipVariableNames = names;
	}

	public void setTurnOffAllLinks(boolean b) {
		_turnOffAllLinks = b;
	}

	public void setDirectedLinks(boolean b) {
		_directedLinks = b;
	}

	public void setHighlightLinksOnSelection(boolean b) {
		_highlightLinksOnSelection = b;
	}

	public void setThresholdSliderColumnName(String n) {
		_thresholdSliderColumnName = n;
	}

	public void setThresholdScaleOn(boolean b) {
		_thresholdScaleOn = b;
	}

	public void setCopyThresholdLimit(int n) {
		_copyThresholdLimit = n;
	}

	public void setNodeIdColumnName(String n) {
		_nodeIdColumnName = n;
	}

	public void setNodeShapeColumnName(String n) {
		_nodeShapeColumnName = n;
	}

	public void setNodeColorColumnName(String n) {
		_nodeColorColumnName = n;
	}

	public void setNodeXColumnName(String n) {
		_nodeXColumnName = n;
	}

	public void setNodeYColumnName(String n) {
		_nodeYColumnName = n;
	}

	public void setLinkIdColumnName(String n) {
		_linkIdColumnName = n;
	}

	public void setLinkValueColumnName(String n) {
		_linkValueColumnName = n;
	}

	public void setLinkWidthColumnName(String n) {
		_linkWidthColumnName = n;
	}

	public void setFromNodeIdColumnName(String n) {
		_fromNodeIdColumnName = n;
	}

	public void setToNodeIdColumnName(String n) {
		_toNodeIdColumnName = n;
	}

	/**
	 * Variable names with the role they are drawn in.
	 */
	public static class VariableList extends ArrayList {
		private static final long serialVersionUID = 16448L;

		/**
		 * The role is fixed at construction. ArrayList equality and hashCode compare only the
		 * elements, so two lists with the same names but different roles are equal.
		 */
		private final String _role;

		/**
		 * Starts empty, and names are added through the inherited ArrayList methods.
		 */
		public VariableList(String role) {
			_role = role;
		}

		public String getRole() {
			return _role;
		}
	}
}
