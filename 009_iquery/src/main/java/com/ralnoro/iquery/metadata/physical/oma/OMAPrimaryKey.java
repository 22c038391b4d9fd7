/*
 * Gives a repository unique key the PrimaryKey type; it adds no behaviour, and the constructor
 * only passes its arguments to the unique-key superclass.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.metadata.remote.UniqueKey;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

public class OMAPrimaryKey
        extends OMAUniqueKey
        implements PrimaryKey {

    public OMAPrimaryKey(UniqueKey key,
                         SessionContextInterface sci,
                         MetadataServerInterface metadataServer) {
        super(key,
                sci, metadataServer);
    }
}
