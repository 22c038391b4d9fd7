package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached state of one query key on an OLAP connection: the ISession it runs on, the
 * pre-filter that was applied to the cube and the filter definition (DDL) behind it.
 */
public class ISessionCacheContainer {

	private ISession _isession;
	private final String _cubeName;
	private PreFilterDLLGeneration _preFilter;
	private List _ddlDefinition;
	private final String _key;
	private final BusinessModel _model;
	private boolean _reapply = false;
	private final Map<Role, String> _totalIndicators = new HashMap<Role, String>();

	/**
	 * Constructor.
	 * 
	 * @param isession the ISession the query runs on
	 * @param cubeName the name of the cube
	 * @param preFilter the pre-filter applied to the cube
	 * @param ddlDefinition the filter definition
	 * @param key the cache key
	 * @param model the business model of the query
	 */
	public ISessionCacheContainer(ISession isession, String cubeName, PreFilterDLLGeneration preFilter,
			List ddlDefinition, String key, BusinessModel model) {
		_isession = isession;
		_cubeName = cubeName;
		_preFilter = preFilter;
		_ddlDefinition = ddlDefinition;
		_key = key;
		_model = model;
	}

	public ISession getISession() {
		return _isession;
	}

	public void setISession(ISession isession) {
		_isession = isession;
	}

	public PreFilterDLLGeneration getPreFilterContainer() {
		return _preFilter;
	}

	public void setPreFilerContainer(PreFilterDLLGeneration preFilter) {
		_preFilter = preFilter;
	}

	public List getDDLDefinition() {
		return _ddlDefinition;
	}

	public void setDDLDefinition(List ddlDefinition) {
		_ddlDefinition = ddlDefinition;
	}

	/**
	 * @return true if a filter definition was applied for this key before
	 */
	public boolean isPreviouslyFilter() {
		return _ddlDefinition != null && !_ddlDefinition.isEmpty();
	}

	public void setReapply(boolean reapply) {
		_reapply = reapply;
	}

	/**
	 * @return true if the filter must be applied again before the query runs
	 */
	public boolean toReapply() {
		return _reapply;
	}

	/**
	 * Records the total type of the query on the given role.
	 */
	public void setTotalIndicator(String totalType, Role role) {
		_totalIndicators.put(role, totalType);
	}

	@Override
	public String toString() {
		return "ISessionCacheContainer[" + _key + ", cube=" + _cubeName + ", model=" + _model
				+ ", filtered=" + isPreviouslyFilter() + ", totals=" + _totalIndicators + "]";
	}
}
