package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

/**
 * Exception thrown by the information map list classes of this package.
 *
 */
public class IMLEException extends IQueryServicesException {
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * @param message
	 * @param reasons
	 */
	public IMLEException(MessageFormatter message, List<Reason> reasons) {
		super(message, reasons);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public IMLEException(MessageFormatter message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public IMLEException(MessageFormatter message) {
		super(message);
	}

	/**
	 * @param message
	 * @param reasons
	 */
	public IMLEException(String message, List<Reason> reasons) {
		super(message, reasons);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public IMLEException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public IMLEException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param reason
	 **/
    public IMLEException( String reason ){
        // The reason code defaults to 0.
        this( reason, 0); 
    }

    /**
     * @param reason
     * @param reasonCode
     */
    public IMLEException( String reason, int reasonCode ){
        super( reason );
        m_reasonCode = reasonCode;
    }

    /**
     * @return the reasonCode
     */
    public int getReasonCode(){
        return m_reasonCode;
    } //getReasonCode()

    /**
     * @param e
     * @param reason
     */
    public IMLEException(Exception e, String reason) {
        // Same as passing reasonCode 0.
        this(e, reason, 0);
    }

    /**
     * @param e
     * @param reason
     * @param reasonCode
     */
    public IMLEException(Throwable e, String reason, int reasonCode) {
        super(reason, e);
        m_reasonCode = reasonCode;
    }

    /**
     * Set only by the reason/reasonCode constructors; every constructor taking a MessageFormatter,
     * a reasons list, a message with cause, or a lone cause leaves it at 0.
     */
    protected int m_reasonCode;

}
