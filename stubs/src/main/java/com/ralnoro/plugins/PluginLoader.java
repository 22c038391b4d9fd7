/* Stand-in for the framework's PluginLoader: finds the plug-in jars in the plug-in folders and loads them with one class loader (see README, "Stand-ins"). */
package com.ralnoro.plugins;

import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Plug-ins are the jar files of the plug-in folders; a plug-in's name is its file name without
 * ".jar". A jar that cannot be read is left out and gets the message "jar_version_error".
 */
public class PluginLoader
{
	private static final WAdminResource s_bundle = new WAdminResource(PluginLoader.class);
	private final List<String> m_dirs = new ArrayList<String>();
	private final Map<String, List<String>> m_messages = new HashMap<String, List<String>>();
	private final List<URL> m_jars = new ArrayList<URL>();
	private ClassLoader m_loader = PluginLoader.class.getClassLoader();

	/** A loader without plug-in folders. */
	public PluginLoader()
	{
	}

	public PluginLoader(List dirs)
	{
		for (Object dir : dirs)
			m_dirs.add(String.valueOf(dir));
	}

	/**
	 * Reads the plug-in folders.
	 * @throws InvalidPluginDirectoryException when a folder does not exist.
	 */
	public void initializePlugins() throws InvalidPluginDirectoryException
	{
		for (String dir : m_dirs)
		{
			File folder = new File(dir);
			if (!folder.isDirectory())
			{
				Workspace.getDefaultLogger().warn("Plug-ins: no folder " + folder.getAbsolutePath());
				throw new InvalidPluginDirectoryException(dir);
			}
			File[] files = folder.listFiles();
			int count = 0;
			for (File f : files == null ? new File[0] : files)
			{
				if (!f.getName().toLowerCase().endsWith(".jar"))
					continue;
				String name = f.getName().substring(0, f.getName().length() - 4);
				try (JarFile jar = new JarFile(f))
				{
					m_jars.add(f.toURI().toURL());
					count++;
				}
				catch (IOException e)
				{
					addMessage(name, "jar_version_error");
				}
			}
			Workspace.getDefaultLogger().info("Plug-ins: " + count + " read from " + folder.getAbsolutePath());
		}
		if (!m_jars.isEmpty())
			m_loader = new URLClassLoader(m_jars.toArray(new URL[m_jars.size()]), PluginLoader.class.getClassLoader());
	}

	private void addMessage(String plugin, String key)
	{
		List<String> keys = m_messages.get(plugin);
		if (keys == null)
			m_messages.put(plugin, keys = new ArrayList<String>());
		keys.add(key);
	}

	/** @return the class loader of the plug-ins. */
	public ClassLoader getClassLoader()
	{
		return m_loader;
	}

	/** Shows the plug-in's message of the key in the messages window, if the plug-in has it. */
	public void displayPluginMessage(String plugin, String key)
	{
		List<String> keys = m_messages.get(plugin);
		if (keys != null && keys.contains(key))
			Workspace.getWorkspace().getMessagesWindow().addMessage(s_bundle.formatString("PluginLoader." + key + ".fmt.txt", plugin), 1);
	}
}
