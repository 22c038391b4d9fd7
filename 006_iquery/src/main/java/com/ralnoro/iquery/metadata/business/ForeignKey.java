package com.ralnoro.iquery.metadata.business;

import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.MdException;
import java.rmi.RemoteException;
import java.util.List;

/**
 * A foreign key.
 */
public interface ForeignKey
{
    List getColumnPairs();

    DataTable getTable() throws RemoteException, MdException;

    UniqueKey getUniqueKey();

    void setUniqueKey(UniqueKey key);
}
