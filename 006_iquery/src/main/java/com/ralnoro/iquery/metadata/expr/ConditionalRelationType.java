/*
 * Defines the two join values AND and OR as enumeration objects. Each one registers itself in a
 * shared list, and the static lookup methods search that list to turn a persisted form back into
 * one of the two constants.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How the parts of a compound condition are joined: AND or OR.
 */
public class ConditionalRelationType extends AbstractEnumerationObject
{
	/**
	 * Static fields are set up in the order they appear. This list is therefore built before AND
	 * and OR are constructed, and it can receive them when they register.
	 */
	private static final List<ConditionalRelationType> allDefined = new CopyOnWriteArrayList<ConditionalRelationType>();

	public static final ConditionalRelationType AND = new ConditionalRelationType("AND");
	public static final ConditionalRelationType OR = new ConditionalRelationType("OR");

	private ConditionalRelationType(String name)
	{
		// The name is passed as both persistent forms, so a relation type is written the same way
		// in either form.
		super("ConditionalRelationType." + name + ".txt", name, name);
	}

	/**
	 * @param persistentForm "AND" or "OR" (any case)
	 * @return the relation type, or null if the form is null or unknown
	 */
	public static ConditionalRelationType fromPersistentForm(String persistentForm)
	{
		// Blanks are trimmed and the text is upper-cased before the lookup, so " or " finds OR. A
		// null form is passed on unchanged.
		return fromPersistentForm(persistentForm == null ? null : persistentForm.trim().toUpperCase(),
				allDefined);
	}

	public static ConditionalRelationType fromPersistentFormV2(String attrName, String persistentForm)
	{
		return fromPersistentFormV2(attrName, persistentForm, allDefined);
	}

	public static ConditionalRelationType consumeValue(AttributesProvider attrsProvider, String attrName,
			ConditionalRelationType defaultValue)
	{
		return consumeValue(attrsProvider, attrName, allDefined, defaultValue);
	}

	@Override
	public Enumeration<ConditionalRelationType> enumerateSiblings()
	{
		// Enumerates the siblings from the shared list, in the order they were registered.
		return new AEOEnumerator<ConditionalRelationType>(allDefined);
	}

	@Override
	protected void registerInstance()
	{
		allDefined.add(this);
	}
}
