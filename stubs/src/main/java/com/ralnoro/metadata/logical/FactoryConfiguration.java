/* Stand-in for the framework's FactoryConfiguration: the settings of the logical object factory (see README, "Stand-ins"). */
package com.ralnoro.metadata.logical;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The attributes the factory reads of each object, and the public types it supports (null: all
 * types). The frame that owns its dialogs is not kept: the factory opens none here.
 */
public class FactoryConfiguration
{
	private List<String> m_neededAttributes = Collections.emptyList();
	private List<String> m_supportedTypes;

	public void setFrame(Frame frame)
	{
	}

	public void setNeededAttributes(String[] attributes)
	{
		m_neededAttributes = new ArrayList<String>(Arrays.asList(attributes));
	}

	List<String> getNeededAttributes()
	{
		return m_neededAttributes;
	}

	public void setSupportedPublicTypes(List types)
	{
		m_supportedTypes = new ArrayList<String>();
		for (Object type : types)
			m_supportedTypes.add(String.valueOf(type));
	}

	/** @return the supported public types, or null when all are. */
	List<String> getSupportedPublicTypes()
	{
		return m_supportedTypes;
	}
}
