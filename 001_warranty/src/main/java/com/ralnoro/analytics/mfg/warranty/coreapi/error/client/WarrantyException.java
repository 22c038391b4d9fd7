package com.ralnoro.analytics.mfg.warranty.coreapi.error.client;

import java.text.MessageFormat;

/**
 * The checked exception of the warranty mid-tier. It may carry an ErrorCode, whose text becomes
 * the start of the message.
 */
public class WarrantyException extends Exception {
	private static final long serialVersionUID = 16448L;

	private ErrorCode _errorCode;

	public WarrantyException(String message) {
		super(message);
	}

	public WarrantyException(Throwable cause) {
		super(cause);
	}

	public WarrantyException(String message, Throwable cause) {
		super(message, cause);
	}

	public WarrantyException(ErrorCode errorCode) {
		this(errorCode, null, null);
	}

	public WarrantyException(ErrorCode errorCode, String details) {
		this(errorCode, details, null);
	}

	public WarrantyException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	/**
	 * The message is the error code's text with {0}, {1}... replaced by the arguments.
	 */
	public WarrantyException(ErrorCode errorCode, String[] args) {
		super(MessageFormat.format(String.valueOf(errorCode), (Object[]) args));
		_errorCode = errorCode;
	}

	public WarrantyException(ErrorCode errorCode, String details, Throwable cause) {
		super(details == null ? String.valueOf(errorCode) : errorCode + ": " + details, cause);
		_errorCode = errorCode;
	}

	/**
	 * The error code, or null when the exception was built without one.
	 */
	public ErrorCode getErrorCode() {
		return _errorCode;
	}
}
