package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown by {@link SessionContextDependentCache} when an object can not be cached for a session
 * (the session's key or its end listener could not be obtained).
 */
public class SessionContextDependentCacheException extends IQueryException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the localizable message.
     * @param cause the failure reported by the session.
     */
    public SessionContextDependentCacheException(MessageFormatter message, Throwable cause) {
        super(message, cause);
    }
}
