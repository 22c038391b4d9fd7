package com.ralnoro.sap.shared.util.service;

import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;

/**
 * The standard exception thrown by SAP
 * 
 */
public class ServiceException extends RuntimeException
{
  private String detailedMessage;
  /**
   * Initialized before each constructor body runs, so every constructor can resolve keys through
   * it.
   */
  private IPropertyBundle bundle = PropertyBundleFactory.getPropertyBundle(ServiceException.class);

	/**
	 * Constructor that takes a cause Throwable as argument. The detailed
	 * message of this exception is the localised string message of the
	 * cause Throwable
	 * 
	 * @param cause the cause Throwable
	 */
	public ServiceException(Throwable cause)
	{
		super(cause);
		// Falls back to the general message when the cause gives none.
		detailedMessage = cause.getLocalizedMessage();
    if (detailedMessage == null) {
      detailedMessage = bundle.getString(ServiceConstants.ERROR_GENERAL);
    }
	}

	/**
	 * Constructor that takes a detailedMessage key and a cause Throwable
	 * as arguments 
	 * 
	 * @param detailedMessage the key for a detailed message in the
	 *         servicing properties bundle
	 * @param cause the cause Throwable
	 */
	public ServiceException(String detailedMessage, Throwable cause)
	{
		super(cause);		
		// The argument is a bundle key, not message text. A missing key makes construction throw
		// PropertyNotFoundException instead.
		this.detailedMessage = bundle.getString(detailedMessage);
	}

	/** 
   * Constructor that takes a detailedMessage key as argument
   * 
   * @param detailedMessage the key for a detailed message in the
   *         servicing properties bundle  
   */
  public ServiceException(String detailedMessage)
  {
    // No cause is attached here.
    this.detailedMessage = bundle.getString(detailedMessage);
  }
  
	/** @see java.lang.Throwable#getMessage() */
	public String getMessage()
	{
		// Returns the resolved text, not the key.
		return detailedMessage;
	}
}
