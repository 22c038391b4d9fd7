package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.io.Serializable;

/**
 * Where the graphics of one emerging issue alert are kept: the report whose catalog holds them,
 * the unique defined entity and attribute type that make up the entry name, and whether the
 * baseline graphic is wanted.
 */
public class EICatalogAttributes implements Serializable
{
	private static final long serialVersionUID = 1L;

	private EIType _eiType;
	private String _alertKey;
	private String _reportId;
	private String _uniqueDefinedEntity;
	private String _attributeType;
	private boolean _baseline;

	/**
	 * Attributes of the given type only; the rest is set later (threshold alerts need just the
	 * report ID).
	 */
	public EICatalogAttributes(EIType eiType)
	{
		_eiType = eiType;
	}

	/**
	 * @param eiType the emerging issue type of the alert
	 * @param alertKey the alert key as text
	 * @param reportId the ID of the report whose catalog holds the graphics
	 * @param uniqueDefinedEntity the unique defined entity as text
	 * @param attributeType ProductionPeriod or ClaimPeriod
	 * @param baseline true when the baseline graphic is wanted
	 */
	public EICatalogAttributes(EIType eiType, String alertKey, String reportId, String uniqueDefinedEntity,
			String attributeType, boolean baseline)
	{
		_eiType = eiType;
		_alertKey = alertKey;
		_reportId = reportId;
		_uniqueDefinedEntity = uniqueDefinedEntity;
		_attributeType = attributeType;
		_baseline = baseline;
	}

	public EIType getEIType()
	{
		return _eiType;
	}

	public String getAlertKey()
	{
		return _alertKey;
	}

	public String getReportId()
	{
		return _reportId;
	}

	public void setReportId(String reportId)
	{
		_reportId = reportId;
	}

	public String getUniqueDefinedEntity()
	{
		return _uniqueDefinedEntity;
	}

	public String getAttributeType()
	{
		return _attributeType;
	}

	public boolean getBaseline()
	{
		return _baseline;
	}

	public void setGetBaseline(boolean baseline)
	{
		_baseline = baseline;
	}

	public String toString()
	{
		return "EICatalogAttributes[" + _eiType + ", alert " + _alertKey + ", report " + _reportId + ", entity "
				+ _uniqueDefinedEntity + ", " + _attributeType + (_baseline ? ", baseline" : "") + "]";
	}
}
