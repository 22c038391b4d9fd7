package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when a resource is used whose references to other metadata could not be resolved. It is
 * unchecked, so that any use of an unresolved object can refuse.
 */
public class MetadataUnresolvedException
    extends IQueryServicesRuntimeException
{
    private static final long serialVersionUID = 1L;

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
        super(msg);
        _unresolved = unresolved;
    }

    /**
     * @return the resource whose references are unresolved
     */
    public BusinessModelResource getUnresolvedResource()
    {
        return _unresolved;
    }
}
