/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdModelUtil, makes LIBNAME generators. */
package com.ralnoro.metadata.remote;

import com.ralnoro.metadata.Util;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Library statements from the library's metadata: Libref, Engine (BASE when unset),
 * IsPreassigned, IsDBMSLibname; the paths are the DirectoryName of the Directory objects in
 * UsingPackages; a database library's options are the PropertyName=DefaultValue pairs of its
 * LibraryConnection's Properties, then schema= from a DatabaseSchema in UsingPackages.
 */
public final class MdModelUtil implements MdLibGenInterface {
	private final boolean encodePasswords;
	private final boolean ignorePreassigned;
	private final boolean readonly;

	private MdModelUtil(boolean encodePasswords, boolean ignorePreassigned, boolean readonly) {
		this.encodePasswords = encodePasswords;
		this.ignorePreassigned = ignorePreassigned;
		this.readonly = readonly;
	}

	/**
	 * @param resolver who asks (not used: the libraries carry their options)
	 * @param prompt the prompt text for missing credentials (not used)
	 * @param encodePasswords write PASSWORD options encoded ({@link Util#safeEncrypt})
	 * @param genFileNameForXMLLibs (XML libraries take their path as the file name here)
	 * @param ignorePreassigned write the statement for a preassigned library too
	 * @param readonly add access=readonly
	 */
	public static MdLibGenInterface getInstance(CredentialResolver resolver, String prompt, boolean encodePasswords,
		boolean genFileNameForXMLLibs, boolean ignorePreassigned, boolean readonly) {
		return new MdModelUtil(encodePasswords, ignorePreassigned, readonly);
	}

	public static MdLibGenInterface getInstance(CredentialResolver resolver, String prompt, boolean encodePasswords,
		boolean genFileNameForXMLLibs) {
		return new MdModelUtil(encodePasswords, false, false);
	}

	public static MdLibGenInterface getInstance(UserContextInterface user, String prompt, boolean encodePasswords,
		boolean genFileNameForXMLLibs, boolean ignorePreassigned, boolean readonly) {
		return new MdModelUtil(encodePasswords, ignorePreassigned, readonly);
	}

	public static MdLibGenInterface getInstance(UserContextInterface user, String prompt, boolean encodePasswords,
		boolean genFileNameForXMLLibs) {
		return new MdModelUtil(encodePasswords, false, false);
	}

	public String genLibname(SASLibrary library) throws RemoteException, MdException {
		String libref = library.getLibref();
		if (libref == null || libref.isEmpty()) {
			throw new MdException("library " + library.getName() + " has no libref");
		}
		if (library.getIsPreassigned() != 0 && !ignorePreassigned) {
			return "";
		}
		String engine = library.getEngine() == null || library.getEngine().isEmpty() ? "BASE" : library.getEngine();
		StringBuilder stmt = new StringBuilder("libname ").append(libref).append(' ').append(engine);
		if (library.getIsDBMSLibname() != 0) {
			stmt.append(' ').append(genConnectionOptions(library));
		} else {
			List<String> paths = new ArrayList<>();
			for (Object o : library.getUsingPackages().toArray()) {
				if (o instanceof Directory && ((Directory) o).getDirectoryName() != null) {
					paths.add('"' + ((Directory) o).getDirectoryName().replace("\"", "\"\"") + '"');
				}
			}
			if (paths.size() == 1) {
				stmt.append(' ').append(paths.get(0));
			} else if (!paths.isEmpty()) {
				stmt.append(" (").append(String.join(" ", paths)).append(')');
			}
		}
		if (readonly) {
			stmt.append(" access=readonly");
		}
		return stmt.append(';').toString();
	}

	public String genConnectionOptions(SASLibrary library) throws RemoteException, MdException {
		List<String> options = new ArrayList<>();
		SASClientConnection connection = library.getLibraryConnection();
		if (connection != null) {
			for (Object o : connection.getProperties().toArray()) {
				if (o instanceof Property && ((Property) o).getPropertyName() != null && ((Property) o).getDefaultValue() != null) {
					String name = ((Property) o).getPropertyName();
					String value = ((Property) o).getDefaultValue();
					if (encodePasswords && name.toLowerCase().contains("password")) {
						value = Util.safeEncrypt(value);
					}
					options.add(name + "=" + (value.matches("[\\w.{}+/=-]*") ? value : '"' + value.replace("\"", "\"\"") + '"'));
				}
			}
		}
		for (Object o : library.getUsingPackages().toArray()) {
			if (o instanceof DatabaseSchema && ((DatabaseSchema) o).getSchemaName() != null) {
				options.add("schema=" + ((DatabaseSchema) o).getSchemaName());
			}
		}
		return String.join(" ", options);
	}
}
