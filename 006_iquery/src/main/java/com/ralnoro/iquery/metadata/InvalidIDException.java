package com.ralnoro.iquery.metadata;

/**
 * Thrown when an identifier is missing, malformed or not unique.
 */
public class InvalidIDException
    extends MetadataException
{
    /**
     * Constructor using a message.
     */
    public InvalidIDException(String msg)
    {
        super(msg);
    }
}
