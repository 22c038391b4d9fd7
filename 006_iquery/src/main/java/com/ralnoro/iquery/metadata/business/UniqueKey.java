package com.ralnoro.iquery.metadata.business;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.MdException;
import java.rmi.RemoteException;

/**
 * A unique key.
 */
public interface UniqueKey
{
    AssociationList getForeignKeys() throws RemoteException, MdException;

    DataTable getTable() throws RemoteException, MdException;
}
