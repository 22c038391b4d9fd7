/* Stand-in for the workspace framework's WorkspaceFile: a settings file (key=value properties) read into memory and saved back (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a properties file. The constructor reads the file when it exists; {@link #save()}
 * writes the settings to the current file name.
 */
public class WorkspaceFile
{
	private final Properties m_props = new Properties();
	private String m_fileName;
	private String m_sourceFileName;

	public WorkspaceFile(String fileName)
	{
		m_fileName = fileName;
		File f = new File(fileName);
		if (f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				m_props.load(in);
				m_sourceFileName = fileName;
			}
			catch (IOException e)
			{
				Workspace.getDefaultLogger().error("Cannot read " + fileName, e);
			}
		}
	}

	/** @return the file the settings were read from, or null when none was read. */
	public String getSourceFileName()
	{
		return m_sourceFileName;
	}

	public String getFileName()
	{
		return m_fileName;
	}

	/** The file that {@link #save()} writes to. */
	public void setFileName(String fileName)
	{
		m_fileName = fileName;
	}

	public void setPropertyString(String key, String value)
	{
		m_props.setProperty(key, value);
	}

	public String getPropertyString(String key, String defaultValue)
	{
		return m_props.getProperty(key, defaultValue);
	}

	/** @return the key's value as a number, or the default when it is missing or not a number. */
	public int getPropertyInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(m_props.getProperty(key, "").trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void save() throws IOException
	{
		File f = new File(m_fileName);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f))
		{
			m_props.store(out, null);
		}
	}
}
