/* Stand-in for the framework's FactoryConfiguration: the settings of the logical object factory (see README, "Stand-ins"). */
package com.ralnoro.metadata.logical;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The frame that owns the factory's dialogs, the attributes it reads of each object, and the public
 * types it supports (null: all types).
 */
public class FactoryConfiguration
{
	private Frame m_frame;
	private List<String> m_neededAttributes = Collections.emptyList();
	private List<String> m_supportedTypes;

	public void setFrame(Frame frame)
	{
		m_frame = frame;
	}

	Frame getFrame()
	{
		return m_frame;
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
