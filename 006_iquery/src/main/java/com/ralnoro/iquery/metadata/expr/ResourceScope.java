package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which resources the identifiers of an expression text may name: business items, physical
 * resources, or both.
 */
public class ResourceScope extends AbstractEnumerationObject
{
	private static final List<ResourceScope> allDefined = new CopyOnWriteArrayList<ResourceScope>();

	public static final ResourceScope BUSINESS_SCOPE = new ResourceScope(0, "Business");
	public static final ResourceScope PHYSICAL_SCOPE = new ResourceScope(1, "Physical");
	public static final ResourceScope BUSINESS_AND_PHYSICAL_SCOPE = new ResourceScope(2, "BusinessAndPhysical");

	private final int _type;

	private ResourceScope(int type, String name)
	{
		super("ResourceScope." + name + ".txt", String.valueOf(type), name);
		_type = type;
	}

	/**
	 * @param type the integer form written by {@link #getType()}
	 * @return the scope; an unknown value gives the business scope
	 */
	public static ResourceScope getScope(int type)
	{
		for (ResourceScope scope : allDefined)
		{
			if (scope._type == type)
			{
				return scope;
			}
		}
		return BUSINESS_SCOPE;
	}

	public static ResourceScope fromPersistentFormV2(String attrName, String persistentForm)
	{
		return fromPersistentFormV2(attrName, persistentForm, allDefined);
	}

	public static ResourceScope consumeValue(AttributesProvider attrsProvider, String attrName,
			ResourceScope defaultValue)
	{
		return consumeValue(attrsProvider, attrName, allDefined, defaultValue);
	}

	public int getType()
	{
		return _type;
	}

	/** @return true if business items may be named */
	public boolean isBusiness()
	{
		return this != PHYSICAL_SCOPE;
	}

	/** @return true if physical resources may be named */
	public boolean isPhysical()
	{
		return this != BUSINESS_SCOPE;
	}

	public boolean isBusinessAndPhysical()
	{
		return this == BUSINESS_AND_PHYSICAL_SCOPE;
	}

	@Override
	public Enumeration<ResourceScope> enumerateSiblings()
	{
		return new AEOEnumerator<ResourceScope>(allDefined);
	}

	@Override
	protected void registerInstance()
	{
		allDefined.add(this);
	}
}
