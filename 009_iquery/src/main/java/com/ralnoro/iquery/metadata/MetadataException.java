package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.ResourceMessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the class for the exception that the Intelligent Query Metadata
 * runtime can return.
 */
public class MetadataException extends IQueryException {
    /** 
     * Default constructor.
     */
    public MetadataException () {
    }
    
    /** 
     * Constructor using a message.
     */
    public MetadataException (String msg) {
        super(msg);
    }
    
    /**
     * Constructor using a Throwable and a string message.
     */
    public MetadataException(Throwable rootCause, String message) {
        // message may be null; the service passes null when the root cause alone describes the
        // failure.
        super (rootCause, message);
    }

    /**
     * Constructor using a Throwable.
     */
    public MetadataException(Throwable rootCause) {
        super(rootCause);
    }

    /**
     * Constructor using a message that is formatted in the locale asked for.
     */
    public MetadataException(MessageFormatter message) {
        super(message);
    }

    /**
     * Constructor using a formatted message and a Throwable.
     */
    public MetadataException(MessageFormatter message, Throwable rootCause) {
        super(message, rootCause);
    }

    /**
     * Constructor using a formatted message and the reasons of the failure.
     */
    public MetadataException(MessageFormatter message, List reasons) {
        super(message);
        setReasons(reasons);
    }

    /**
     * Message of a bundle, formatted in the locale asked for when shown.
     * @param bundleName the base name of the resource bundle.
     * @param key the key of the message in the bundle.
     * @param args the message arguments.
     * @return a formatter of the message, to give to the constructor.
     */
    public static MessageFormatter newMessage(String bundleName, String key, Object[] args) {
        return new ResourceMessageFormatter(bundleName, key, args);
    }

    /**
     * List of reason objects for more refined error meaning
     */
    List reasons = null;

    /**
     * Return the list of reasons associated with this exception
     * @return reason list. A never null List object is returned
     */
    public List getReasons() {
        // Returns a copy, so callers cannot change this exception's reasons through the result.
        if (this.reasons == null) {
            return new ArrayList();
        } else {
            return new ArrayList(this.reasons);
        }
    }

    /**
     * Return the first reason
     * @return reason. Null may be returned if empty;
     */
    public Reason getFirstReason() {
        Reason result = null;
        
        // Reasons keep insertion order, so this is the first one set. It is null when there are
        // none.
        if (this.reasons != null && this.reasons.size() > 0) {
            result = (Reason)this.reasons.get(0);
        } 
        return result;
    }
    
    /**
     * Does the supplied reason and subreason exist in this exceptions reasons
     * @param reason
     * @param subReason
     * @return true, if the same reason and subreason exist
     */
    public boolean hasReasonWithCodes (int reason, int subReason) {
        boolean result = false;

        if (this.reasons != null) {
            // Both codes must match on the same Reason. The scan stops at the first hit.
            for (Iterator iter = this.reasons.iterator(); iter.hasNext() && !result;) {
                Reason nxt = (Reason)iter.next();
                if (nxt.getReason() == reason && nxt.getSubReason() == subReason) {
                    result = true;
                }
            }
        }
        
        return result;
    }

    
    /**
     * Set the reason list
     * @param newReasons - the new reasons
     */
    public void setReasons (List newReasons) {
        // Copies the given list, so later changes to the caller's list do not affect this
        // exception. Null clears all reasons.
        if (newReasons == null) {
            this.reasons = null;
        } else {
           this.reasons = new ArrayList(newReasons);
        }
    }    
    
    /**
     * Set a single reason, replacing any existing reasons
     * @param reason
     */
    public void setReason(Reason reason) {
        // Null clears all reasons. Otherwise the list becomes exactly this one reason.
        if (reason == null) {
            this.reasons = null;
        } else {
            this.reasons = new ArrayList();
            this.reasons.add(reason);
        }
    }
}
