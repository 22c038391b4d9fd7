package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when a resource is used whose references to other metadata could not be resolved.
 */
public class MetadataUnresolvedException
    extends MetadataException
{
    /** The resource whose references are unresolved. */
    private final transient BusinessModelResource _unresolved;

    /**
     * @param unresolved the resource whose references are unresolved
     * @param msg the message
     */
    public MetadataUnresolvedException(BusinessModelResource unresolved, String msg)
    {
        super(msg);
        _unresolved = unresolved;
    }

    /**
     * @param unresolved the resource whose references are unresolved
     * @param msg the message
     */
    public MetadataUnresolvedException(BusinessModelResource unresolved, MessageFormatter msg)
    {
        this(unresolved, msg == null ? null : msg.toString());
    }

    /**
     * @return the resource whose references are unresolved
     */
    public BusinessModelResource getUnresolvedResource()
    {
        return _unresolved;
    }
}
