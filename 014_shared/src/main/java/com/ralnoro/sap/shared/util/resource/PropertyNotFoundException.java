package com.ralnoro.sap.shared.util.resource;

/**
 * Thrown by IPropertyBundle when a key has no value (missing or empty). Unchecked, since callers
 * such as ServiceException look up keys without declaring it.
 */
public class PropertyNotFoundException extends RuntimeException
{
	public PropertyNotFoundException()
	{
		super();
	}
}
