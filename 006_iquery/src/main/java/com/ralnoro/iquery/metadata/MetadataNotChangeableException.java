package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown on an attempt to change an object that is read-only. It is unchecked, so that setters
 * which declare no exception can refuse a change.
 */
public class MetadataNotChangeableException
    extends IQueryServicesRuntimeException
{
    private static final long serialVersionUID = 1L;

    /** The subreason code of the refusal (see {@link com.ralnoro.iquery.metadata.business.Reason}). */
    private final int _subReason;

    public MetadataNotChangeableException(String msg, int subReason)
    {
        super(msg);
        _subReason = subReason;
    }

    public MetadataNotChangeableException(MessageFormatter msg, int subReason)
    {
        super(msg);
        _subReason = subReason;
    }

    @Override
    public String toString()
    {
        return super.toString() + " [" + _subReason + "]";
    }
}
