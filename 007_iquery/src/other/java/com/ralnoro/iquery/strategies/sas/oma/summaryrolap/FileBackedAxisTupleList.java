/*
 * A file-backed list of axis tuples. Each time a chunk is loaded back from storage, the list sets
 * its own axis on every tuple in that chunk.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.Chunk;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Axis;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Tuple;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.OLAPException;

import java.io.IOException;

public class FileBackedAxisTupleList extends BasicFileBackedList
{

	private Axis _axis;

	/**
	 * Leaves _axis null, so any tuples loaded through an instance built this way get a null axis.
	 */
	private FileBackedAxisTupleList() throws IOException
	{}

	public FileBackedAxisTupleList(final int chunkSizeInBytes, final Axis axis) throws IOException
	{
		super(chunkSizeInBytes);
		_axis = axis;
	}

	protected Chunk performLoad(final int position) throws IOException, ClassNotFoundException
	{
		final Chunk chunk = super.performLoad(position);
		final int size = chunk.getSize();
		for (int i = 0; i < size; i++)
		{
			final Tuple tuple = (Tuple) chunk.get(i);
			// Null entries are skipped and left as they are.
			if (tuple != null)
			{
				try
				{
					tuple.setAxis(_axis);
				}
				catch (final OLAPException e)
				{
					Logger.error("", getClass(), e);
					// Logs the OLAPException and rethrows it unchecked, because performLoad
					// declares only IOException and ClassNotFoundException.
					throw new RuntimeException(e);
				}
			}
		}
		return chunk;
	}

}
