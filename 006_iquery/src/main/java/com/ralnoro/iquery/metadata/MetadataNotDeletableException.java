package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Thrown on an attempt to delete an object that cannot be deleted, for example because other
 * objects still use it. The reasons name the objects in the way.
 */
public class MetadataNotDeletableException
    extends MetadataException
{
    /**
     * @param msg the message
     * @param subReason the subreason code (see {@link com.ralnoro.iquery.metadata.business.Reason})
     * @param reasons the reasons why the object cannot be deleted
     */
    public MetadataNotDeletableException(MessageFormatter msg, int subReason, List reasons)
    {
        super(msg);
        setReasons(reasons);
    }
}
