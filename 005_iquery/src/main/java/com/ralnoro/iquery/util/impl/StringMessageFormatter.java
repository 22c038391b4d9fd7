package com.ralnoro.iquery.util.impl;

import java.util.Locale;

/** Formats messages based upon a supplied message template string.  */
public class StringMessageFormatter
        extends com.ralnoro.iquery.util.impl.MessageFormatter
    {
	private String _messageTemplate;


    /** Instantiates an object that will format messages using messageTemplate and messageArguments.
    * @param messageTemplate the message template
    * @param messageArguments the message arguments
    */
    public StringMessageFormatter(
            String messageTemplate,
            Object... messageArguments)
        {
        super(messageArguments);
		// getTemplate ignores the locale and returns this string for every locale. getMessageInfo
		// returns it too, so a null template yields null from both.
		_messageTemplate = messageTemplate;
        }

    /** @@sas.internal */
    protected String getTemplate(Locale locale)
        {
        // Return the message template
        return _messageTemplate;
        }

	/** @@sas.internal */
	public String getMessageInfo()
		{
        return _messageTemplate;
        }
}
