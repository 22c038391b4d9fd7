/* Stand-in for the vendor platform's temporary file service (see README, "Stand-ins"). */
package com.ralnoro.io.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Creates temporary files that are deleted when the JVM ends. */
public final class FileCleanup {
	private static final FileCleanup INSTANCE = new FileCleanup();

	private FileCleanup() {
	}

	public static FileCleanup getInstance() {
		return INSTANCE;
	}

	public File newTemporaryFile() {
		return newTemporaryFile(0);
	}

	/** A new empty temporary file; kind is kept in the file name to tell the users' files apart. */
	public File newTemporaryFile(int kind) {
		try {
			File f = File.createTempFile("ralnoro" + kind + "_", ".tmp");
			f.deleteOnExit();
			return f;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
