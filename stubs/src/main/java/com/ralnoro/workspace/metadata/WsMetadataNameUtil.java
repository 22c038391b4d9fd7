/* Stand-in for the workspace framework's WsMetadataNameUtil: valid and unique names for new metadata objects (see README, "Stand-ins"). */
package com.ralnoro.workspace.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Tree;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Object names: at most 60 characters, not blank, unique per type within a folder.
 */
public class WsMetadataNameUtil
{
	private static final int MAX_LENGTH = 60;
	private static final AtomicInteger s_counter = new AtomicInteger();

	private WsMetadataNameUtil()
	{
	}

	/**
	 * @return the name, trimmed and cut to 60 characters, made unique among the folder's objects of
	 * the type by appending " (2)", " (3)", ...; null when the name is blank.
	 */
	public static String getValidName(String name, Tree folder, String type) throws MdException, RemoteException
	{
		if (name == null || name.trim().length() == 0)
			return null;
		String base = name.trim();
		if (base.length() > MAX_LENGTH)
			base = base.substring(0, MAX_LENGTH);
		String candidate = base;
		for (int n = 2; folder != null && exists(folder, candidate, type); n++)
		{
			String suffix = " (" + n + ")";
			candidate = (base.length() + suffix.length() > MAX_LENGTH ? base.substring(0, MAX_LENGTH - suffix.length()) : base) + suffix;
		}
		return candidate;
	}

	private static boolean exists(Tree folder, String name, String type) throws MdException, RemoteException
	{
		for (Object o : folder.getMembers())
		{
			CMetadata m = (CMetadata)o;
			if (type.equals(m.getCMetadataType()) && name.equalsIgnoreCase(m.getName()))
				return true;
		}
		return false;
	}

	/** @return a new name for an object of the type, e.g. "PhysicalTable_3". */
	public static String getUniqueNameForType(String type)
	{
		return type + "_" + s_counter.incrementAndGet();
	}
}
