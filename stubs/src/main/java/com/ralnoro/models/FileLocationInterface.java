/* Stand-in for the vendor platform's file location value contract (see README, "Stand-ins"). */
package com.ralnoro.models;

/** A value that names a file. */
public interface FileLocationInterface {
	String getFileLocation();
}
