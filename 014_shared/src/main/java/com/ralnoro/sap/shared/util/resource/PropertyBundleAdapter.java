/*
 * Wraps a WAdminResource built for a given class and exposes its lookups as an IPropertyBundle.
 * Each string lookup, plain or formatted, passes its result through validate, so a missing value
 * becomes a PropertyNotFoundException instead of reaching the caller as null or empty text. Image
 * lookups are passed straight through without that check.
 */
package com.ralnoro.sap.shared.util.resource;

import com.ralnoro.workspace.WAdminResource;

import javax.swing.ImageIcon;

class PropertyBundleAdapter implements IPropertyBundle
{
	/**
	 * Fixed at construction; every lookup on this adapter goes through this one resource.
	 */
	private WAdminResource resource;
	
	public PropertyBundleAdapter(Class clazz)
	{
		this.resource = new WAdminResource(clazz);		
	}
	
	public String getString(String key) throws PropertyNotFoundException
	{
		String value = resource.getString(key);
		validate(value);
		return value;
	}

	/**
	 * Treats null and the empty string alike as "not found"; for example, a key whose stored value
	 * is "" throws here just as an absent key does.
	 */
	private void validate(String value) throws PropertyNotFoundException
	{
		if (value == null)
		{
			throw new PropertyNotFoundException();
		}
		else if (value.equals(""))
		{
			throw new PropertyNotFoundException();
		}
	}

  /**
   * The one- to five-argument overloads hand their arguments, in order, to the matching
   * formatString overload of the resource.
   */
  public String formatString(String key, Object arg1)
	{
		String value =  resource.formatString(key, arg1);
		validate(value);
		return value;
	}

  public String formatString( String key, Object arg1, Object arg2 ) {
    String value = resource.formatString(key, arg1, arg2);
    validate(value);
    return value;
  }

  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3) {
    String value = resource.formatString(key, arg1, arg2, arg3);
    validate(value);
    return value;
  }

  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4) {
    String value = resource.formatString(key, arg1, arg2, arg3, arg4);
    validate(value);
    return value;
  }

  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5) {
    String value = resource.formatString(key, arg1, arg2, arg3, arg4, arg5);
    validate(value);
    return value;
  }

  public String formatString(String key,  
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5,
                             Object arg6) {
    // Here the six arguments travel as a single Object array, in order arg1 to arg6, rather than
    // as separate parameters.
    String value = resource.formatString(key, new Object[] {arg1, 
                                                            arg2, 
                                                            arg3, 
                                                            arg4, 
                                                            arg5, 
                                                            arg6} );
    validate(value);
    return value;
  }

  /**
   * Unlike the string lookups, the result is not validated, so whatever the resource returns, null
   * included, reaches the caller.
   */
  public ImageIcon getImageIcon(String resourceName) throws PropertyNotFoundException {
    return resource.getImageIcon(resourceName);
  }
}
