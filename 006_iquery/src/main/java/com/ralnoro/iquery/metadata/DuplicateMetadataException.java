package com.ralnoro.iquery.metadata;

/**
 * Thrown when an object would duplicate the identity or name of another in the same model.
 */
public class DuplicateMetadataException
    extends MetadataException
{
    /**
     * @param msg the message
     * @param subReason the subreason code (see {@link com.ralnoro.iquery.metadata.business.Reason})
     */
    public DuplicateMetadataException(String msg, int subReason)
    {
        super(msg);
    }
}
