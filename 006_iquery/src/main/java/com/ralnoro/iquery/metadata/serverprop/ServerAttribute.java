package com.ralnoro.iquery.metadata.serverprop;

/**
 * Names an attribute of the server properties (the ServerAttributes element of the server
 * properties resource).
 */
public final class ServerAttribute
{
	/** The longest caption or label the server accepts. */
	public static final ServerAttribute CAPTION_LABEL_MAX_LENGTH = new ServerAttribute("CaptionLabelMaxLength");

	/** The comma separated rules a caption or label must pass (see ServerProperties.validateByRules). */
	public static final ServerAttribute CAPTION_LABEL_VALID_CHARS_RULE_ATTR = new ServerAttribute("CaptionLabelValidCharsRule");

	/** The pattern that writes a date constant in generated query code; {0} is the date. */
	public static final ServerAttribute DATE_QUERY_GENERATION_PATTERN = new ServerAttribute("DateQueryGenerationPattern");

	/** The pattern that writes a timestamp constant in generated query code; {0} is the timestamp. */
	public static final ServerAttribute TIMESTAMP_QUERY_GENERATION_PATTERN = new ServerAttribute("TimestampQueryGenerationPattern");

	private final String _id;

	private ServerAttribute(String id)
	{
		_id = id;
	}

	/**
	 * @return the name of the attribute in the server properties resource
	 */
	public String getID()
	{
		return _id;
	}

	@Override
	public String toString()
	{
		return _id;
	}
}
