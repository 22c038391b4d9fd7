package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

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
	 * A new analysis node of the type under the data node, named with the type's first default
	 * name not in use there. Its analysis works on the data node's data filter and warranty type
	 * and is saved only, not run; its options are still to be set.
	 * @throws IllegalArgumentException when the type is not one that may be added
	 */
	public AnalysisNode createAnalysisNode(AnalysisType type, Locale locale) {
		AnalysisTypeInfo info = null;
		for (AnalysisTypeInfo i : _analysisTypeInfo) {
			if (i._enabled && i._analysisType.equals(type)) {
				info = i;
			}
		}
		if (info == null) {
			throw new IllegalArgumentException("Analysis type not allowed here: " + type);
		}
		String name;
		int n = 1;
		do {
			name = MessageFormat.format(info._nameFormat, new Object[] { type.getLabel(), Integer.toString(n++) });
		} while (info._currentlyUsedNames.contains(name));

		Analysis analysis = new Analysis();
		analysis.setAnalysisType(type);
		analysis.setWarrantyType(_warrantyType);
		analysis.setExecutionType(_executionType);
		analysis.setDataFilterId(_dataFilterId);
		analysis.setStatus(AnalysisStatus.NOT_READY);
		analysis.setBatchType(AnalysisBatchType.SAVE_ONLY);
		analysis.setAutoUpdateType(AutoUpdateType.NONE);
		analysis.setLocale(locale);
		AnalysisNode node = new AnalysisNode(null, _projectId, _parentDataNodeId, name);
		node.setAnalysis(analysis);
		return node;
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
