/*
 * Wraps a remote metadata key so callers can read its keyed columns as Column objects; getColumns
 * fetches the key's association list and converts its entries through getReposObjects, while each
 * subclass supplies the owning table.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class OMAKey extends OMAWrapperImpl implements Key {

	/**
	 * Typed reference to the same remote key passed to the superclass, kept so key-specific calls
	 * such as getKeyedColumns need no cast.
	 */
	private com.ralnoro.metadata.remote.Key key = null;

	public OMAKey(com.ralnoro.metadata.remote.Key omrKey,
			SessionContextInterface session,
			MetadataServerInterface metadataServer) {
		super(omrKey, session, metadataServer);
		this.key = omrKey;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nonnull
	public List<Column> getColumns() throws MetadataException {
		List<Column> columns;
		try {
			AssociationList assocList =  key.getKeyedColumns();
			columns = getReposObjects(assocList, Column.class);
		} catch (RemoteException e) {
			// Both remote and metadata failures are logged, then rethrown as MetadataException, so
			// callers handle a single exception type.
			_logger.error("", e);
			throw new MetadataException(null, e);
		} catch (MdException e) {
			_logger.error("", e);
			throw new MetadataException(null, e);
		}
		return columns;
	}

	@Override
	public abstract Table getTable() throws MetadataException;
}
