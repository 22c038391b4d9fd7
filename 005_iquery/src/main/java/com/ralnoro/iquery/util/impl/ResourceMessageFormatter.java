package com.ralnoro.iquery.util.impl;

import java.util.Locale;
import java.util.ResourceBundle;

/** Formats messages based upon templates found in resource bundles.  */
public final class ResourceMessageFormatter
        extends com.ralnoro.iquery.util.impl.MessageFormatter
    {
    private ClassLoader _classLoader;
    private String _bundleName;
    private String _resourceName;

    /** Creates a ResourceMessageFormatter that uses the supplied class loader to load
    * the resouce bundle identified by bundleName and resourceName.
    * @param classLoader Class loader to load resource.
    * @param bundleName Resource bundle name.
    * @param resourceName Resource name.
    * @param messageArguments Message arguments.
	*/
    public ResourceMessageFormatter(
            ClassLoader classLoader,
            String bundleName,
            String resourceName,
            Object[] messageArguments)
        {
        super(messageArguments);
        _classLoader = classLoader;
        _bundleName = bundleName;
        _resourceName = resourceName;
        }

    /** Creates a ResourceMessageFormatter that uses the default bundle lookup to
    * load the resouce bundle identified by bundleName and resourceName.
    * @param bundleName Resource bundle name.
    * @param resourceName Resource name.
    * @param messageArguments Message arguments.
    */
    public ResourceMessageFormatter(
            String bundleName,
            String resourceName,
            Object[] messageArguments)
        {
        // The cast selects the four-argument constructor. A null loader makes getTemplate use the
        // default bundle lookup.
        this((ClassLoader)null, bundleName, resourceName, messageArguments);
        }

    /** @@sas.internal */
    public String getTemplate(Locale locale)
        {
        // Load the resource.
        String template = null;
        if (_bundleName != null)
            {
            if (locale == null) // locale is null, use default
                locale = Locale.getDefault();

            ResourceBundle bundle = null;
            // The three-argument getBundle throws NullPointerException for a null loader, hence
            // the branch.
            if (_classLoader != null)
                bundle = ResourceBundle.getBundle(_bundleName, locale, _classLoader);
            else
                bundle = ResourceBundle.getBundle(_bundleName, locale);
            // getBundle and getString throw MissingResourceException when the bundle or key is
            // absent. There is no fallback to getMessageInfo, so null is returned only when
            // _bundleName is null.
            if (bundle != null)
                template = bundle.getString(_resourceName);
            }

        return template;
        }

	/** @@sas.internal */
	public String getMessageInfo()
		{
		// Without a loader this gives e.g. "myBundle: myKey". With a loader, the loader's class
		// name is prefixed.
		return (_classLoader != null ? _classLoader.getClass().getName() + ": " : "") +
		              _bundleName + ": " + _resourceName;
	    }
}
