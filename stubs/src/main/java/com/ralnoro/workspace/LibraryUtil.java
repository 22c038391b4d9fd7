/* Stand-in for the workspace framework's LibraryUtil: the LIBNAME statement that assigns a library's libref (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Directory;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;

import java.rmi.RemoteException;

/**
 * Library helpers.
 */
public class LibraryUtil
{
	private LibraryUtil()
	{
	}

	/**
	 * @return "libname LIBREF "folder";" for a library whose first using package is a directory,
	 * else "libname LIBREF;", each ending in a newline.
	 */
	public static String getAccessPath(SASLibrary library) throws MdException, RemoteException
	{
		StringBuilder stmt = new StringBuilder("libname ").append(library.getLibref());
		AssociationList packages = library.getUsingPackages(true);
		if (!packages.isEmpty() && packages.get(0) instanceof Directory)
			stmt.append(" \"").append(((Directory)packages.get(0)).getDirectoryName().replace("\"", "\"\"")).append('"');
		return stmt.append(";\n").toString();
	}
}
