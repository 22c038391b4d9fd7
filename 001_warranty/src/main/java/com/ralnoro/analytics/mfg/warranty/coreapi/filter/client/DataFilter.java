package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * A data filter: a stored definition that selects warranty data. Subclasses add what each kind
 * holds.
 */
public abstract class DataFilter extends DataFilterDescriptor {
	private static final long serialVersionUID = 16448L;

	private Collection _referencedBy;

	protected DataFilter(DataFilterType type, WorkspaceFlag wsFlag) {
		super(wsFlag);
		setType(type);
	}

	public void setReferencedBy(Collection referencedBy) {
		_referencedBy = referencedBy;
	}

	/**
	 * A deep copy of this filter (including its filter subset information) flagged for the given
	 * workspace.
	 */
	public DataFilter clone(WorkspaceFlag wsFlag) {
		DataFilter copy;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			copy = (DataFilter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		catch (IOException e) {
			throw new IllegalStateException("cannot copy data filter " + getId(), e);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException("cannot copy data filter " + getId(), e);
		}
		copy.setWorkspaceFlag(wsFlag);
		return copy;
	}
}
