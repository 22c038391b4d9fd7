package com.ralnoro.sap.shared.util.resource;

import com.ralnoro.sap.shared.R3SDUtil;

public class PropertyBundleFactory
{
  /**
   * Created once when the class loads and shared by every caller.
   */
  private static final IPropertyBundle r3shared =
      new PropertyBundleAdapter(R3SDUtil.class);
  
	/**
	 * Returns the PropertyBundle for the specified class. This method
	 * adds a level of abstraction between the API of the provider of the
	 * PropertyBundle and its consumers.
	 */
	public static IPropertyBundle getPropertyBundle(Class clazz)
	{
		// Returns a new adapter on every call; callers that need it repeatedly should keep the
		// instance.
		return new PropertyBundleAdapter(clazz);
	}
	
	/**
	 * The root R3Shared package PropertyBundle
	 */
	public static IPropertyBundle getRootR3SharedPropertyBundle()
	{
		return r3shared;
	}

}
