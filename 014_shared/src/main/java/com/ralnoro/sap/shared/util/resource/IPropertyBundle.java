/*
 * Declares lookup of localized text by key, text formatting with one to six positional arguments,
 * and image-icon lookup by resource name. Every method declares PropertyNotFoundException as its
 * failure signal, and callers obtain implementations through PropertyBundleFactory.
 */
package com.ralnoro.sap.shared.util.resource;

import javax.swing.ImageIcon;

public interface IPropertyBundle
{
  /**
   * Returns the text stored under key, or throws PropertyNotFoundException when no usable value
   * exists.
   */
  public String getString(String key) throws PropertyNotFoundException;
  public String formatString(String key, Object arg1) throws PropertyNotFoundException;
  public String formatString(String key, Object arg1, Object arg2) throws PropertyNotFoundException;
  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3) throws PropertyNotFoundException;
  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4) throws PropertyNotFoundException;
  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5) throws PropertyNotFoundException;
  public String formatString(String key, 
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5,
                             Object arg6) throws PropertyNotFoundException;

  /**
   * Looks up an icon by resource name rather than by text key.
   */
  public ImageIcon getImageIcon(String resourceName) throws PropertyNotFoundException;
}
