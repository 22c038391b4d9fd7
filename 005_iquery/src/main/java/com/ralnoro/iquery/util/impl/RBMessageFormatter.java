package com.ralnoro.iquery.util.impl;

import com.ralnoro.util.RBBase;

import java.util.Locale;

/** Formats messages based upon templates found in component message resource files.  */
public final class RBMessageFormatter
        extends com.ralnoro.iquery.util.impl.MessageFormatter
    {
    private com.ralnoro.util.RBBase _rb;
    private String _resourceName;

    /** Instantiate a RBMessageFormatter
    * @param rb The component resource bundle.
    * @param resourceName The resource name.
    * @param args Message arguments.
    */
    public RBMessageFormatter(
            com.ralnoro.util.RBBase rb,
            String resourceName,
            Object[] args)
        {
        super(args);
        _rb = rb;
        _resourceName = resourceName;
        }

    /** @@sas.internal */
    public String getTemplate(Locale locale)
        {
        // Load the resource.
        String template = null;
        if (_rb != null)
            {
            // A null locale falls back to the JVM default locale.
            if (locale == null) // locale is null, use default
                locale = Locale.getDefault();

            // If there is no bundle, or the lookup yields null, getMessageInfo below supplies the
            // text.
            template = (String)_rb.getResourceAsObject(_resourceName, String.class, locale);
            }

        // If resource is not found, just use the resource info string.
        if (template == null)
            template = getMessageInfo();

        return template;
        }

	/** @@sas.internal */
	public String getMessageInfo()
		{
		// With a null bundle, string concatenation renders null as "null", giving for example
		// "null: myKey".
		return (_rb != null ? _rb.getClass().getName() : null) + ": " + _resourceName;
		}
}
