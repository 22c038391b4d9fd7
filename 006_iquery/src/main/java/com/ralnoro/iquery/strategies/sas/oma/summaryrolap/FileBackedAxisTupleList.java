/*
 * Keeps axis tuples in a list whose chunks are stored on disk by the base class. When a chunk is
 * read back, each non-null tuple in it is attached to the axis this list was built with. After
 * that, the tuples are handed to callers with their axis already set.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.Chunk;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Axis;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Tuple;
import com.ralnoro.storage.olap.OLAPException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileBackedAxisTupleList extends BasicFileBackedList {
	/**
	 * Axis given to every tuple of a loaded chunk; set once by the public constructor.
	 */
	private Axis _axis;

	private static final Logger _logger = LogManager.getLogger(FileBackedAxisTupleList.class);

	/**
	 * Hidden by design
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private FileBackedAxisTupleList() throws IOException {
	}

	/**
	 * Constructs this list with the configurable chunk size and a reference to the Axis that contains these tuples
	 * @param chunkSize
	 * @param axis
	 * @throws IOException
	 */
	public FileBackedAxisTupleList(int chunkSize, Axis axis) throws IOException {
		super(chunkSize);
		_axis = axis;
	}

	@Override
	protected Chunk performLoad(int newChunkNumber) throws IOException,
			ClassNotFoundException {
		// The base class reads the chunk, then the axis is set on each of its tuples in place.
		Chunk loadedChunk = super.performLoad(newChunkNumber);
		int tupleCount = loadedChunk.getSize();
		for (int i = 0; i < tupleCount; i++) {
			Tuple tuple = (Tuple) loadedChunk.get(i);
			// Null slots are skipped and returned as null.
			if (tuple != null) {
				try {
					tuple.setAxis(_axis);
				} catch (OLAPException e) {
					_logger.error("Could not set the Axis", e);

					// A failure aborts the whole chunk load as an unchecked exception, so callers
					// need not handle OLAPException.
					throw new IQueryServicesRuntimeException("Could not set the Axis", e);
				}
			}
		}
		return loadedChunk;
	}

}
