package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;
import java.util.List;

/**
 * What a client needs to add analysis nodes under a data node: the data node and its data filter,
 * the warranty type, the execution type, and the analysis types that may be added.
 */
public class AnalysisNodeFactory implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _projectId;
	private ID _parentDataNodeId;
	private ID _dataFilterId;
	private WarrantyType _warrantyType;
	private AnalysisExecutionType _executionType;
	private List<AnalysisTypeInfo> _analysisTypeInfo;

	public AnalysisNodeFactory(ID projectId, ID parentDataNodeId, ID dataFilterId, WarrantyType warrantyType,
			AnalysisExecutionType executionType, List<AnalysisTypeInfo> analysisTypeInfo) {
		_projectId = projectId;
		_parentDataNodeId = parentDataNodeId;
		_dataFilterId = dataFilterId;
		_warrantyType = warrantyType;
		_executionType = executionType;
		_analysisTypeInfo = analysisTypeInfo;
	}

	/**
	 * An analysis type that may be added, the names of its nodes already in use under the data
	 * node, and the format of default node names.
	 */
	public static class AnalysisTypeInfo implements Serializable {
		private static final long serialVersionUID = 16448L;

		private AnalysisType _analysisType;
		private boolean _enabled;
		private boolean _visible;
		private List _currentlyUsedNames;
		private String _nameFormat;

		public AnalysisTypeInfo(AnalysisType analysisType, boolean enabled, boolean visible, List currentlyUsedNames,
				String nameFormat) {
			_analysisType = analysisType;
			_enabled = enabled;
			_visible = visible;
			_currentlyUsedNames = currentlyUsedNames;
			_nameFormat = nameFormat;
		}
	}
}
