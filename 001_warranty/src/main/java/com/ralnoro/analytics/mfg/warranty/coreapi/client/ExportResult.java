/*
 * Pairs an exported file's name with its bytes. The array is stored and returned as given, not
 * copied, so changes made through either reference are shared.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;

/**
 * An exported file: its name and contents.
 */
public class ExportResult implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _fileName;
	private byte[] _contents;

	public ExportResult(String fileName, byte[] contents) {
		_fileName = fileName;
		_contents = contents;
	}

	public String getFileName() {
		return _fileName;
	}

	public byte[] getContents() {
		return _contents;
	}
}
