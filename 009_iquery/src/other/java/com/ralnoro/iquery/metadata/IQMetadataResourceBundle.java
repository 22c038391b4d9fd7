package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lookup wrapper over RBBase. Static accessors read defaultBundle, while instance getters try this
 * bundle first and fall back to defaultBundle. The static string getters never return null; a
 * missing value becomes EMPTY_STR.
 */
public class IQMetadataResourceBundle extends RBBase {

   // No-arg default constructor
   protected IQMetadataResourceBundle() {
      super();               
   }

   public IQMetadataResourceBundle(String name) {
      super(name);
   }

   public IQMetadataResourceBundle(String name,
                                        Locale locale) {
      super(name);
      // Unlike the one-argument constructor, this one hands the locale to _getResources during
      // construction.
      _getResources(locale);
   }
   
   public static String getStringResource(String s, String resType) {
      // The key is a plain concatenation, so "Title" plus "_txt" gives "Title_txt". A null resType
      // appends the text "null".
      s = s + resType; // Append the resource type string to find the correct resource
      String res = defaultBundle._getStringResource(s);
      if (res != null) {
         return res;
      } else {
         return EMPTY_STR; // Never return null
      }
   }

   public static String getStringResource(String s) {
      String res = defaultBundle._getStringResource(s);
      if (res != null) {
         return res;
      } else {
         return EMPTY_STR; // Never return null
      }
   }
   
   public static int getIntResource(String s) {
      // A stored value of "0" and an absent or unparsable one both give 0 here, so callers cannot
      // tell them apart.
      return getIntResource(s, 0);
   }
   
   public static int getIntResource(String s, int defaultVal) {
      int iResult = Integer.MIN_VALUE;
      try {
         // getStringResource never returns null, so a missing key reaches parseInt as an empty
         // string and lands in the NumberFormatException branch. The MIN_VALUE start value is
         // always overwritten before return.
         iResult = Integer.parseInt(getStringResource(s));
      } catch (MissingResourceException mre) {
         iResult = defaultVal;
         // cachedClass is filled on the first log call and reused after that.
         Logger.debug("Missing Resource ("+s+")", cachedClass==null?(cachedClass=IQMetadataResourceBundle.class):cachedClass);
      } catch (NumberFormatException nfe) {
         iResult = defaultVal;
         Logger.debug("Numeric format exception "+nfe.getMessage(), cachedClass==null?(cachedClass=IQMetadataResourceBundle.class):cachedClass);
      }
      
      return iResult;
   }

   public static ResourceBundle getResources() {
      return defaultBundle._getResources();
   }

   /*
    * Method to get an internationalized (language-translated) message string
    * @param String s               Identifies the resource containing the message string
    *                               e.g. in the properties file    IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE=Failed to instantiate chart factory
    *                               the passed identifier  s       would be                        IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE
    * @param Object[] ao            Supplies substitution values that will be inserted at runtime into
    *                               indexed "placeholder" locations in the message.  These are indicated
    *                               in the properties file as zero-based numeric values surrounded by curly braces.
    *                               For example, consider the following property:                123_XXXXX_XXX_XXXXX={1} did not contain {0}
    *                               The first element of the ao array provided when the message is fetched to display 
    *                               will be inserted at the {0} location, and the second into the {1} location
    * @return String                The property value fetched from the properties file
    *                               or, if unavailable, an empty string.
    *                               All placeholders identified in the property value
    *                               will have been substituted in the returned string.                              
    */   
   public static String getMessageString(String s, Object ao[]) {
      String msg = getStringResource(s);
      
      // A missing key formats to an empty string. MessageFormat leaves a placeholder such as {1}
      // as written when ao has no element for it, and a single quote in the message must be
      // doubled to show up.
      return MessageFormat.format(msg, ao);
   }

   public String getString(String s, String resType) {
      s = s + resType; // Append the resource type string to find the correct resource
      String res = _getStringResource(s);  // Preferred instance of the resource, within context of a specific servlet/webapp
      if (res == null) {
         // s already carries resType, so the one-argument fallback is used to keep the suffix from
         // being appended twice. The fallback never returns null, so neither does this method.
         res = getStringResource(s); // Application-wide instance of specified resource
      }
      
      return res;
   }   

   public String getString(String s) {
      String res = _getStringResource(s);  // Preferred instance of the resource, within context of a specific servlet/webapp
      if (res == null) {
         res = getStringResource(s); // Application-wide instance of specified resource
      }

      return res;
   }
   
   public int getInt(String s) {
      return getInt(s, 0);
   }
   
   public int getInt(String s, int defaultVal) {
      int iResult = Integer.MIN_VALUE;
      try {
         // getString tries this bundle, then defaultBundle. If the value is absent from both,
         // parseInt gets an empty string and defaultVal is returned.
         iResult = Integer.parseInt(getString(s));
      } catch (MissingResourceException mre) {
         iResult = defaultVal;
         Logger.debug("Missing Resource ("+s+")", cachedClass==null?(cachedClass=IQMetadataResourceBundle.class):cachedClass);
      } catch (NumberFormatException nfe) {
         iResult = defaultVal;
         Logger.debug("Numeric format exception "+nfe.getMessage(), cachedClass==null?(cachedClass=IQMetadataResourceBundle.class):cachedClass);
      }
      
      return iResult;
   }

   public ResourceBundle getResourceBundle() {
      return _getResources();
   }

   /*
    * Non-static counterpart of getMessageString(String, Object[]); the message
    * is looked up in this bundle first and then in the default bundle.
    * @param String s               Identifies the resource containing the message string
    *                               e.g. in the properties file    IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE=Failed to instantiate chart factory
    *                               the passed identifier  s       would be                        IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE
    * @param Object[] ao            Supplies substitution values that will be inserted at runtime into
    *                               indexed "placeholder" locations in the message.  These are indicated
    *                               in the properties file as zero-based numeric values surrounded by curly braces.
    *                               For example, consider the following property:                123_XXXXX_XXX_XXXXX={1} did not contain {0}
    *                               The first element of the ao array provided when the message is fetched to display 
    *                               will be inserted at the {0} location, and the second into the {1} location
    * @return String                The property value fetched from the properties file
    *                               or, if unavailable, an empty string.
    *                               All placeholders identified in the property value
    *                               will have been substituted in the returned string.                              
    */   
   public String messageString(String s, Object ao[]) {
      String msg = getString(s);
      
      return MessageFormat.format(msg, ao);
   }

   /*
    * Static method to obtain a message string for a specific locale. 
    *
    * @param String s               Identifies the resource containing the message string
    *                               e.g. in the properties file    IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE=Failed to instantiate chart factory
    *                               the passed identifier  s       would be                        IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE
    * @param Locale l               The locale for which the message string should be obtained
    * @return String                The property value fetched from the properties file
    *                               or, if unavailable, an empty string.
    */   
   public static String getStringResource(String s, Locale l) {
      String res = defaultBundle._getStringResource(s, l);
      if (res != null) {
         return res;
      } else {
         return EMPTY_STR;  // Never return null
      }
   }
   
   /*
    * Static method to obtain a formatted message string for a specific locale. 
    * 
    * @param String s               Identifies the resource containing the message string
    *                               e.g. in the properties file    IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE=Failed to instantiate chart factory
    *                               the passed identifier  s       would be                        IQ_servlet_CHART_FACTORY_INSTANTIATION_FAILURE
    * @param Object[] ao            Supplies substitution values that will be inserted at runtime into
    *                               indexed "placeholder" locations in the message.  These are indicated
    *                               in the properties file as zero-based numeric values surrounded by curly braces.
    *                               For example, consider the following property:                123_XXXXX_XXX_XXXXX={1} did not contain {0}
    *                               The first element of the ao array provided when the message is fetched to display 
    *                               will be inserted at the {0} location, and the second into the {1} location
    * @param Locale l               The locale for which the message string should be obtained
    * @return String                The property value fetched from the properties file
    *                               or, if unavailable, an empty string.
    *                               All placeholders identified in the property value
    *                               will have been substituted in the returned string.                              
    */   
   public static String getMessageString(String s, Object ao[], Locale l) {
      String msg = getStringResource(s, l);
      
      return MessageFormat.format(msg, ao);
   }

   // Bundle holding the "default" properties, used by the static accessors
   public static IQMetadataResourceBundle defaultBundle = new IQMetadataResourceBundle();
   
   /**
    * This is not a compile-time constant, so it is assigned after defaultBundle has been
    * constructed. Nothing run while building defaultBundle may rely on it. It is also a distinct
    * String instance, so callers should test results with isEmpty or equals, never with == "".
    */
   private final static String EMPTY_STR = new String();

   /**
    * Not synchronized. Concurrent first calls may each assign it, but they all store the same
    * Class object.
    */
   static Class cachedClass;
}
