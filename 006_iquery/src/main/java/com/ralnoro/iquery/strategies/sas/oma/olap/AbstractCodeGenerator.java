package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;

import java.util.Locale;
import java.util.Map;

/**
 * The base of the code generators (MDX and SQL). It holds the settings the calling strategy
 * passes on before generation: the computational locale, the stored process names and the
 * MLS lookups.
 */
public abstract class AbstractCodeGenerator implements CodeGenerationInterface, OverrideLocaleInterface,
		OverrideStpNamesInterface, OverrideMLSLookupsInterface {

	private Locale _computationalLocale = null;
	private StpNames _stpNames = null;
	private Map<String, MLSLookup> _mlsLookups = null;

	@Override
	public Locale getComputationalLocale() {
		return _computationalLocale;
	}

	@Override
	public void setComputationalLocale(Locale overrideComputationalLocale) {
		_computationalLocale = overrideComputationalLocale;
	}

	@Override
	public StpNames getStpNames() {
		return _stpNames;
	}

	@Override
	public void setStpNames(StpNames stpNames) {
		_stpNames = stpNames;
	}

	@Override
	public Map<String, MLSLookup> getMLSLookups() {
		return _mlsLookups;
	}

	@Override
	public void setMLSLookups(Map<String, MLSLookup> mlsLookupsByColumnName) {
		_mlsLookups = mlsLookupsByColumnName;
	}
}
