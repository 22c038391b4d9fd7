package com.ralnoro.iquery.execution2;

/**
 * Column metadata of a result set as older result set classes of the embedded data hand it out
 * (they hand out none).
 */
public interface ResultSetColumnMetaData {
}
