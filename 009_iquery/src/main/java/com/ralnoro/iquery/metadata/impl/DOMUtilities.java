package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMUtilities {

	// regex token for split and replace of the delimiter for myltiValueAttr.
	   private static final String MULTI_VALUE_DELIMITER_TOKEN = ",next;";

	   // header for xml document
	   public static final String DOCUMENT_HEADER = "<?xml version='1.0' encoding='UTF-8'?>"; 
	   
	   //  line termination character for output.
	   private static final char LINE_END = '\n';
	   
	   // space cache for writing spaces..
	   private static final String SPACE_CACHE = "                                                                                                      ";
	    /**
     * Characters that must be escaped in XML: LT, GT, Quote, Apos, Amp
	 */
	private static final String LITERAL_AMPERSAND = "&";
		
	private static final String LITERAL_LT = "<";
		
	private static final String LITERAL_GT = ">";
		
	private static final String LITERAL_SINGLE_QUOTE = "'";
		
	private static final String LITERAL_DOUBLE_QUOTE = "\"";
		
	private static final String ENCODED_AMPERSAND = "&amp;";
		
	private static final String ENCODED_LT = "&lt;";
		
	private static final String ENCODED_GT = "&gt;";
		
	private static final String ENCODED_SINGLE_QUOTE = "&apos;";
		
	private static final String ENCODED_DOUBLE_QUOTE = "&quot;";

	/**
	 * Uses getAttributeNode rather than getAttribute so that a missing attribute yields null, not
	 * the empty string that getAttribute returns; every typed getter below depends on that null to
	 * tell "absent" from "present".
	 */
	public static String getAttr(Element element, String attrName) 
	{
		  Attr attr = element.getAttributeNode(attrName);
		  String attrValue = null;
		  if(attr != null) {
			  attrValue = attr.getValue();
		  } 
		  
		  return attrValue;
   }
		  
	/**
	 * Returns null both when the attribute is absent and when its text is not a byte in -128..127;
	 * for example "200" or "1.5" gives null, because valueParsingError has an empty body and the
	 * method falls through to the null return.
	 */
	public static Byte getByteAttr(Element element, String attrName)
	{
		Byte b = null;
		String textValue = getAttr(element, attrName);
		if(textValue != null) {
			try {
				byte byteValue = Byte.parseByte(textValue);
				b = new Byte(byteValue);	
			} catch (NumberFormatException ne) {
				valueParsingError(element, attrName, textValue);
			}
		}
		return b;

	}
	
	 /**
	  * The default covers both a missing attribute and one that fails to parse, since the boxed
	  * getter returns null in either case.
	  */
	 public static byte getByteAttr(Element element,	String attrName, byte defaultVal)
	 {
		 byte retVal = defaultVal;
		 Byte b = getByteAttr(element, attrName);
		 if(b != null) {
			 retVal = b.byteValue();
		 }  
		 return retVal;
	 }
	
	 /**
	  * Same contract as getByteAttr: null when absent or when Integer.parseInt rejects the text,
	  * including values outside the int range.
	  */
	 public static Integer getIntAttr(Element element, String attrName)
     {
				Integer i = null;
				String textValue = getAttr(element, attrName);
				if(textValue != null) {
					try {
						i = new Integer(Integer.parseInt(textValue));
					} catch (NumberFormatException ne) {
                        valueParsingError(element, attrName, textValue);	
                   	}
				}
				return i;

		}
     /**
      * Default applies to missing or unparsable values alike.
      */
     public static int getIntAttr(Element element, String attrName, int defaultVal)
	 {
		int retVal = defaultVal;
		Integer i = getIntAttr(element, attrName);
		if(i != null) {
			retVal = i.intValue();
		}
		return retVal;
	 }


	 /**
	  * Null when absent or outside -32768..32767.
	  */
	 public static Short getShortAttr(Element element, String attrName)
     {
				Short s = null;
				String textValue = getAttr(element, attrName);
				if(textValue != null) {
					try {
						s = new Short(Short.parseShort(textValue));
					} catch (NumberFormatException ne) {
                        valueParsingError(element, attrName, textValue);
                 	}
				}
				return s;

		}
        public static short getShortAttr(Element element, String attrName, short defaultVal)
 	    {
 		short retVal = defaultVal;
 		Short s = getShortAttr(element, attrName);
 		if(s != null) {
 			retVal = s.shortValue();
 		}
 		return retVal;
 	    }
	    
	 /**
	  * Null when absent or not a decimal long.
	  */
	 public static Long getLongAttr(Element element, String attrName)
     {
        Long l = null;
        String textValue = getAttr(element, attrName);
        if(textValue != null) {
			try {
				l = new Long(Long.parseLong(textValue));
			} catch (NumberFormatException ne) {
                valueParsingError(element, attrName, textValue);
            }
		}
		return l;

	}
  public static long getLongAttr(Element element, String attrName, long defaultVal)
      {
	    long retVal = defaultVal;
	    Long l = getLongAttr(element, attrName);
	    if(l != null) {
			retVal = l.longValue();
		}
		return retVal;
	}

  /**
   * Float.parseFloat also accepts forms such as "NaN" and "1e3", so those read back as values
   * rather than null.
   */
  public static Float getFloatAttr(Element element, String attrName)
  {
  	Float f = null;
  	String textValue = getAttr(element, attrName);
  	if(textValue != null) {
		try {
  	    	f = new Float(Float.parseFloat(textValue));
		} catch (NumberFormatException ne) {
        	valueParsingError(element, attrName, textValue);
  		}
	}
	return f;

   }
   public static float getFloatAttr(Element element, String attrName, float defaultVal)
   {
   	 float retVal = defaultVal;
   	 Float f = getFloatAttr(element, attrName);
   	 if(f != null) {
		retVal = f.floatValue();
	 }
	 return retVal;
   }

	/**
	 * Null when absent or when Double.parseDouble rejects the text.
	 */
	public static Double getDoubleAttr(Element element, String attrName)
    {
       	Double d = null;
        String textValue = getAttr(element, attrName);
        if(textValue != null) {
        	try {
           		 d = new Double(Double.parseDouble(textValue));
            } catch (NumberFormatException ne) {
 		        valueParsingError(element, attrName, textValue);
		    }
  		}
   		return d;
    }
	public static double getDoubleAttr(Element element, String attrName, double defaultVal)
     {
    	double retVal = defaultVal;
    	Double d = getDoubleAttr(element, attrName);
   		if(d != null) {
 			retVal = d.doubleValue();
	    }
    	return retVal;
     } 
     /**
      * Only the exact strings "1" and "0" are recognised, matching what setBooleanAttr writes;
      * "true", "false" or " 1" give null.
      */
     public static Boolean getBooleanAttr(Element element, String attrName)
     {
	     Boolean b = null;
	     String textValue = getAttr(element, attrName);
		 if(textValue != null) {
		    if(textValue.equals(BOOLEAN_TRUE)) {
				b = new Boolean(true);
	   		 } else if(textValue.equals(BOOLEAN_FALSE)) {
				b = new Boolean(false);
	    	} else {
				valueParsingError(element, attrName, textValue);
			}
   	     }
   		 return b;
     }
     /**
	 * Retrieve the attribute from the element with the specified name, or return
     * the default value if the attribute is not present in the element.
     * 
     * @param element
     * @param attrName
     * @param defaultVal
     * @return the boolean value of the attribute, or the default if not present
     */
	public static boolean getBooleanAttr(Element element, String attrName, boolean defaultVal)
	{
      	boolean retVal = defaultVal;
  		Boolean b = getBooleanAttr(element, attrName);
   		if(b != null) {
 			retVal = b.booleanValue();
		}
	    return retVal;
	}
	
	/**
	 * The attribute holds milliseconds since the epoch as a decimal long, as written by
	 * setTimestampAttr; any other text gives null.
	 */
	public static Date getTimestampAttr(Element element, String attrName)
    {
        Date d = null;
        String textValue = getAttr(element, attrName);
        if(textValue != null) {
			try {
                long longValue = Long.parseLong(textValue);
	   	        d = new Date(longValue);
            } catch (NumberFormatException ne) {
			    valueParsingError(element, attrName, textValue);
			}
		}
	   return d;
    }  
    /**
     * Any exception from parsing the entity XML, including one caused by a missing attribute, is
     * logged and turned into a null return.
     */
    public static EntityInterface getEntityAttr(Element element, String attrName)
    {
        EntityInterface entity = null;

        try {
	       entity =	EntityPersistenceUtility.createEntityFromXML(getAttr(element, attrName));
        } catch (Exception ex) {
           Logger.error(IQMetadataResourceBundle.getStringResource("EntityMsg.ErrorReadingEntity.txt"), DOMUtilities.class, ex);
        }

	    return entity;
	   
    } 

	 /**
	  * Retrieve the model version attribute value from the element with the specified
	  * name, or return null if the attribute is not present in the element.
	  *
	  * @param element the DOM element containing the attribute
	  * @param attrName the name of the attribute
	  * @return the model version value of the attribute, or null
	  */
     public static ModelVersion getModelVersionAttr(Element element, String attrName)
     {
         // Only NumberFormatException from the ModelVersion constructor is absorbed; any other
         // exception from it reaches the caller.
         ModelVersion modelVersion = null;
         String textValue = getAttr(element, attrName);
         if(textValue != null) {
 			try {
                 modelVersion = new ModelVersion (textValue);
             } catch (NumberFormatException ne) {
			     valueParsingError(element, attrName, textValue);
		    }
  	     }
	       return modelVersion;
     }
     
     /**
 	 * Retrieve the model version attribute from the element with the specified name,
 	 * or return the default value if the attribute is not present in the element.
 	 * 
 	 * @param element the DOM element containing the attribute
 	 * @param attrName the name of the attribute
 	 * @param defaultVal the model version default value to use if the
 	 *            attribute doesn't exist in the DOM element
 	 * @return the value of the attribute, or the given default
 	 */

	 public static ModelVersion getModelVersionAttr(Element element, String attrName, ModelVersion defaultVal)
     {
   	   ModelVersion modelVersion = getModelVersionAttr(element, attrName);
	   if (modelVersion == null) {modelVersion = defaultVal; }
       return modelVersion;
     } 
	
	/**
	 * TODO: perform some action that shows/prints the error to the log so any
	 * errors can be actioned.
	 * 
	 * @param element
	 * @param attrName
	 * @param invalidValue
	 */
	private static void valueParsingError(Element element, String attrName,
			String invalidValue) {

	}
	
	/**
	 * A null value leaves any existing attribute untouched rather than removing it; use removeAttr
	 * to clear one.
	 */
	public static void setAttr(Element element, String attrName, String value) 
	{
	
       if(value != null) {
           element.setAttribute(attrName, value);
	   } 
   }
	 public static void setByteAttr(Element element, String attrName, byte b)
	 {
	  	 setAttr(element, attrName, Byte.toString(b));
	 }
	 /**
	  * The boxed setters write nothing for null, so an earlier value of the attribute survives.
	  */
	 public static void setByteAttr(Element element, String attrName, Byte b)
	 {
	  	if(b != null) {
	    	setAttr(element, attrName, b.toString());
	 	}
	 }
     public static void setShortAttr(Element element, String attrName, short s)
     {
      	setAttr(element, attrName, Short.toString(s));
     }
      
     public static void setShortAttr(Element element, String attrName, Short s)
     {
	       if(s != null) {
	    	   setAttr(element, attrName, s.toString());
	       }
     }
     
     public static void setIntAttr(Element element, String attrName, int i)
     {
       	setAttr(element, attrName, Integer.toString(i));
     }

      
     public static void setIntAttr(Element element, String attrName, Integer i)
     {
	    if(i != null) {
	       setAttr(element, attrName, i.toString());
	    }
     }
   
     public static void setLongAttr(Element element, String attrName, long l)
     {
       	setAttr(element, attrName, Long.toString(l));
     }

      
     public static void setLongAttr(Element element, String attrName, Long l)
     {
	    if(l != null) {
	      setAttr(element, attrName, l.toString());
	    }
     }
	 public static void setFloatAttr(Element element, String attrName, float f)
     {
         setAttr(element, attrName, Float.toString(f));
     }

      
     public static void setFloatAttr(Element element, String attrName, Float f)
     {
         if(f != null) {
	         setAttr(element, attrName, f.toString());
	     }
     }
   
     public static void setDoubleAttr(Element element, String attrName, double d)
     {
         setAttr(element, attrName, Double.toString(d));
     }

      
     public static void setDoubleAttr(Element element, String attrName, Double d)
     {
         if(d != null) {
            setAttr(element, attrName, d.toString());
         }
     }
    
    	
	 public static void setBooleanAttr(Element element, String attrName, Boolean b)
     {
	   if(b != null) {
		  setBooleanAttr(element, attrName, b.booleanValue());
   	   }
     }
    
     public static void setBooleanAttr(Element element, String attrName, boolean b)
     {
   	   // Writes "1" or "0", the only forms getBooleanAttr accepts.
   	   setAttr(element, attrName, b ? BOOLEAN_TRUE : BOOLEAN_FALSE);
     }
     public static void setTimestampAttr(Element element, String attrName, Date d)
     {
       if(d != null) {
          // Stored as epoch milliseconds so getTimestampAttr can rebuild the same Date.
          setLongAttr(element, attrName, d.getTime());
       }
    }  
    public static void setEntityAttr(Element element, String attrName, EntityInterface entity) 
    {
   	 // The entity's serialized XML becomes a plain attribute value; its markup characters are
   	 // escaped only when getAttrsString writes the element out.
   	 String entityDOMStr = EntityPersistenceUtility.writeXMLToString(entity, true, false);
   	    setAttr(element, attrName, entityDOMStr);
    }  
        
	/**
	 * Set the model version attribute value on the element with the specified
	 * attribute name.
	 * 
	 * @param element
	 *            the DOM element on which to set the attribute
	 * @param attrName
	 *            the name of the attribute to set
	 * @param version
	 *            the new model version attribute value
	 */
	public static void setModelVersionAttr(Element element, String attrName, ModelVersion version)
	{
	   if(version != null) {
         String versionStr = version.toString();
         setAttr(element, attrName, versionStr);
	   }
               
   }
    /**
     * Values are comma-encoded and then joined with the delimiter; for example ["a,b", "c"] is
     * stored as "a,comma;b,next;c".
     */
    public static void setMultiValueAttr(Element element, String attrName, List stringValue)
    {
   	   setAttr(element, attrName, determineMultiValueAttrText(stringValue));
    }
    private static String  determineMultiValueAttrText(List stringValue)
    {
   	    StringBuffer textValue = new StringBuffer();
   	    boolean addDelimeter = false;
   	    String commaEncodedString = null;
   	    // Each element must be a String; the unchecked cast fails with ClassCastException on
   	    // anything else.
   	    for(String valueStr : (List<String>)stringValue) {
   	    	// Encoding commas first means a value that itself contains ",next;" becomes
   	    	// ",comma;next;" and can no longer be mistaken for the delimiter when read back.
   	    	commaEncodedString = commaEncode(valueStr);
   	    	// The delimiter goes only between values, so an empty list produces the empty string.
   	    	if(addDelimeter) {
   	    		  textValue.append(MULTI_VALUE_DELIMITER_TOKEN);
   	    	}
   	    	textValue.append(commaEncodedString);
   	    	addDelimeter = true;
   	    }
   	    return textValue.toString();
    }
    public static List getMultiValueAttr(Element element, String attrName)
    {
    	return parseMultiValueAttrText(getAttr(element, attrName));
    }
    private static List parseMultiValueAttrText(String attrValue)
    {
    	List retValue = new ArrayList();
    	if(attrValue == null || attrValue.length() == 0) return retValue;
    	// The token is used as a regular expression; it has no metacharacters today, so any change
    	// to it must stay literal or be quoted.
    	String[] values = Pattern.compile(MULTI_VALUE_DELIMITER_TOKEN).split(attrValue, -1);
    	if(values == null) {
    		return retValue;
    	}
    	for(int i = 0; i < values.length; i++) {
    		// Decoding reverses commaEncode after the split, so ",comma;" inside a value turns
    		// back into ",".
    		retValue.add(commaDecode(values[i]));
    	}
    	return retValue;
    }
    private static String commaEncode(String commaValue) 
    {
    	return commaValue.replaceAll(",", ",comma;");
    }
    private static String commaDecode(String commaEncodedValue)
    {
    	return commaEncodedValue.replaceAll(",comma;", ",");
    }
    //////////////////////////////////////////////

    private static final String BOOLEAN_TRUE = "1";
    private static final String BOOLEAN_FALSE = "0";

    /**
     * Filled lazily through loadClass by the conditional expressions in getDocumentBuilder.
     */
    private static Class cachedDOMUtilitiesClass; // see loadClass 
    //////////////////////////// Document Builder Code /////////////////////////////

	private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		// The debug flag is read once per call, and the same cached class is reused for each log
		// line that follows.
		boolean debug = Logger.isDebugEnabled(cachedDOMUtilitiesClass == null ?
				                             cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") :
		                                     cachedDOMUtilitiesClass);

		if(debug) {
			Logger.debug(">> DOMUtilities.getDocumentBuilder():  being asked for a document builder", cachedDOMUtilitiesClass == null ? cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") : cachedDOMUtilitiesClass);

		}
	  
		// A fresh factory and builder are created on every call, so no builder is shared between
		// callers.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
		disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    
		if(debug) {
		  Logger.debug("   DOMUtilities.getDocumentBuilder():  got a document builder factory of type: " + (dbf == null ? "null" : dbf.getClass().toString()), cachedDOMUtilitiesClass == null ? cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") : cachedDOMUtilitiesClass);
	    }
    
    	if(debug) {
		  Logger.debug("   DOMUtilities.getDocumentBuilder():  getting builder from factory",  cachedDOMUtilitiesClass == null ? cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") : cachedDOMUtilitiesClass);

	    }
		DocumentBuilder db = dbf.newDocumentBuilder();
    
		if(debug) {
		  Logger.debug("<< DOMUtilities.getDocumentBuilder():  returning document builder with following qualities:",  cachedDOMUtilitiesClass == null ? cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") : cachedDOMUtilitiesClass);
		  Logger.debug("                                       DocumentBuilder class:  " + toString(db.getClass()),  cachedDOMUtilitiesClass == null ? cachedDOMUtilitiesClass = loadClass("com.ralnoro.iquery.metadata.impl.DOMUtilities") : cachedDOMUtilitiesClass);
		}

		return db;

	 }

	 private static void disableFeature(DocumentBuilderFactory dbf, String feature)
	 {
	    try {
	       dbf.setFeature(feature, false);
	    } catch (ParserConfigurationException ex) {
	       // feature not supported by this parser; keep its default
	    }
	 }

	 private static String toString(Object obj)
	 {
	    return obj == null ? "null" : obj.toString();
	 }
	  	   
	public static Document newDocument() throws ParserConfigurationException
	{
	   return getDocumentBuilder().newDocument();
	}

	/**
	 * Create a DOM document from the given XML string.
	 *
	 * @param xml
	 * @return a DOM document
	 * @throws ParserConfigurationException
	 *             on some parser configuration exception
	 * @throws IOException
	 *             on some IO exception
	 * @throws SAXException
	 *             on some SAX exception
	 */
	public static Document newDocument(String xml)
			throws ParserConfigurationException, IOException, SAXException
	{
		// The string is read through a StringReader, so characters are taken as given and no byte
		// encoding is detected.
		return getDocumentBuilder().parse(new InputSource(new StringReader(xml)));

	}

    /**
     * Create a new document without a DTD, having the given document element name.
     *
     * @param documentElementName
     * @return an Element for the document
     * @throws ParserConfigurationException
     */
	 public static Element newDocumentWithElementName(String documentElementName) throws ParserConfigurationException
	 {
	    // Returns the new root element, not the document; callers reach the document through
	    // getOwnerDocument.
	    Document doc = newDocument();
	    Element element = doc.createElement(documentElementName);
	    doc.appendChild(element);
	    return element;
	}
	 
	 public static Document newDocument(InputStream in) throws IOException
	 {
		 Document doc = null;
		 try {
			 // IOException passes through unchanged, while SAX and parser configuration failures
			 // are rewrapped below so callers handle a single exception type.
			 doc =  getDocumentBuilder().parse(in);
		 } catch(IOException ex) {
			   throw ex;
		 } catch (Exception ex) {
			  IOException ie = new IOException(ex.toString());
			  // The original exception is kept as the cause so its stack trace survives the
			  // rewrap.
			  ie.initCause(ex);
			  throw ie;
	      }

		  return doc;
	   }

       public static Element newSubelement(Element parent, String childName)
	   {
	 	   Document doc = parent.getOwnerDocument();
	 	   Element subelement = doc.createElement(childName);
		   parent.appendChild(subelement);
		   return subelement;
	   }
	    /**
	    * Remove the named attribute from the DOMElement
	    *
	    * @param element
	    *            a DOM Element
	    * @param attrName
	    *            the name of the attribute to remove
	    */

	   public static void removeAttr(Element element, String attrName)
	   {
	      element.removeAttribute(attrName);
	   }

	   public static void removeSubelement(Element element, String childName)
	   {
	      // Only the first direct child with that tag name is removed; later matches remain.
	      Element subelement = getFirstSubelementNamed(element, childName);
	      if (subelement != null)
	      {
	         element.removeChild(subelement);
	      }

	   }

	   /**
	    * Simple method for retrieving a list of Element subelements from a given parent Element.
	    * 
	    * @param element
	    *            the Element to search for Element child nodes
	    * @return the collection of Elements found as child nodes of the passed
	    *         Element.
	    */
	   public static List getSubelements(Element element)
	   {
	      List subElements = new ArrayList();
	      NodeList nodeList = element.getChildNodes();
	      if (nodeList != null)
	      {
	         int numberOfChildNodes = nodeList.getLength();
	         for (int i = 0; i < numberOfChildNodes; i++)
	         {
	            Node currentChild = nodeList.item(i);
	            // Only direct Element children are kept; text, comment and processing-instruction
	            // nodes are skipped, and grandchildren are never visited.
	            if (currentChild instanceof Element)
	            {
	               subElements.add(currentChild);
	            }
	         }
	      }
	      return subElements;
	   }
	   
	   /**
	    * Find the first subelement named for the parent DOMElement passed
	    *
	    * @param element
	    *            a DOM Element
	    * @param childName
	    * 			 the type of element we wish to find
	    * @return a sub-element of the passed element, or null if the specified element does not contain a sub-element with the provided named
	    */
	   public static Element getFirstSubelementNamed(Element element, String childName)
	   {
	      Element subelement = null;
	      for (Iterator i = getSubelements(element).iterator(); i.hasNext() && subelement == null;) 
	      {
		     Element currentChild = (Element) i.next();
		     // Compares the full tag name exactly, including any namespace prefix, with case
		     // significant.
		     if (currentChild.getTagName().equals(childName))
		     {
		        subelement = currentChild;
		     }

	      }
	      return subelement;

	   }
	   public static String  toString(Document document)
	   {
	      return docToString(document, 0);
	   }

	   public static String toPrettyString(Document document)
	   {
	      return docToString(document, 4);
	   }
	   
	   public static String  toPrettyString(Document document, int numberOfSpacesPerLevel)
	   {
		  return docToString(document, numberOfSpacesPerLevel);
       }	   
	   
	   
	   private static String  docToString(Document document, int  numberOfSpacesPerLevel)
	   {
	        // The header is always written, even in the compact form.
	        StringBuffer xmlForNode = new StringBuffer(DOCUMENT_HEADER);
	        if(numberOfSpacesPerLevel != 0) {
	   		   xmlForNode.append(LINE_END);
		    }
	        // The root starts at level 1, so pretty output indents even the root element; with 4
	        // spaces per level the root line begins with 4 spaces.
	        toString(document.getDocumentElement(), xmlForNode, numberOfSpacesPerLevel, 1);
	        return xmlForNode.toString();
	   }
       public static String toString(Element node)
	   {
	        StringBuffer xmlForNode = new StringBuffer();
	        // Element-only output starts at level 0, unlike docToString, and carries no XML
	        // header.
	        int level = 0;
	        int numberOfSpacesPerLevel  = 0;
	        toString(node, xmlForNode, numberOfSpacesPerLevel, level);
	        return xmlForNode.toString();	  
	   }
       public static String toPrettyString(Element node)
       {
	        StringBuffer xmlForNode = new StringBuffer();
	        int level = 0;
	        int numberOfSpacesPerLevel  = 4;
	        toString(node, xmlForNode, numberOfSpacesPerLevel, level);
	        return xmlForNode.toString();
           
       }
       public static String  toPrettyString(Element node, int  numberOfSpacesPerLevel)
       {
	      StringBuffer xmlForNode = new StringBuffer();
	      int level = 0;
	      toString(node, xmlForNode, numberOfSpacesPerLevel, level);
	      return xmlForNode.toString();
 	
       }
       
       /**
        * Only tag names and attributes are written; text, CDATA and comment children are dropped,
        * so an element holding only text comes out self-closed, for example "<a/>".
        */
       private static void toString(Element node, StringBuffer xmlForNode, int numberOfSpacesPerLevel, int level)
       {
	     String indentSpaces = getIndentationSpaces(numberOfSpacesPerLevel, level);
	     xmlForNode.append(indentSpaces);  
   	     xmlForNode.append('<');
   	     xmlForNode.append(node.getTagName());
   	     xmlForNode.append(getAttrsString(node));
   	     List<Element> allChildElements = getSubelements(node);
   	     if (allChildElements.size() != 0)
   	     {
             xmlForNode.append('>');
             // Line ends are written only in pretty mode; with 0 spaces per level the output is a
             // single line.
             if(numberOfSpacesPerLevel != 0) {
      	   	  xmlForNode.append(LINE_END);
         	 }
      	    for( Element currentChildElement : allChildElements) {
      	 	   toString(currentChildElement, xmlForNode, numberOfSpacesPerLevel, level + 1);
      	    }
      	    // The closing tag reuses the opening tag's indentation so that the pair lines up.
      	    xmlForNode.append(indentSpaces);  
      	    xmlForNode.append('<');
      	    xmlForNode.append('/');
      	    xmlForNode.append(node.getTagName());
      	    xmlForNode.append('>'); // terminal tag
            if(numberOfSpacesPerLevel != 0) {
        	 	xmlForNode.append(LINE_END);
	         }
      	    }
   	        else
   	        {
         	     xmlForNode.append('/');
    		     xmlForNode.append('>'); // end of tag
                 if(numberOfSpacesPerLevel != 0) {
      	 	         xmlForNode.append(LINE_END);
                  }
   	         }

       } 
       private static String getIndentationSpaces(int numberOfSpacesPerLevel, int level)
       {
		   String indent = "";
		   // For example, 4 spaces at level 3 gives 12, which is cut from SPACE_CACHE without
		   // building a new string.
		   int nSpaces = numberOfSpacesPerLevel * level;
		   if(nSpaces > 0) 
		   {
		      int cacheSize = SPACE_CACHE.length();
		      // Indentation as long as the cache or longer is built character by character
		      // instead.
		      if(nSpaces >= cacheSize) {
		  	      StringBuffer sb = new StringBuffer(nSpaces);
			      for(int i = 0; i < nSpaces; i++) {
				      sb.append(" ");
			      }
			      indent = sb.toString();
		      
		      } else {
			       indent = SPACE_CACHE.substring(0, nSpaces);
		      }
		   }
		   return indent;
       }
       private static String getAttrsString(Element node)
	   {
	         StringBuffer attrString = new StringBuffer();
	         NamedNodeMap attributes = node.getAttributes();
	         int nAttrs = attributes.getLength();
	         
   	         // Attributes are written in whatever order the NamedNodeMap supplies, and each value
   	         // is escaped before quoting.
   	         for(int i = 0; i < nAttrs; i++) 
   	         {
   		       Attr attr = (Attr)attributes.item(i);
   		       String attrName = attr.getName();
               String attrValue = encodeXMLSpecialChars(attr.getValue());
               attrString.append(" " + attrName + "=\"" + attrValue + "\"");
   	         }
   	         return attrString.toString();
       }   	
	   private static String encodeXMLSpecialChars(String value)
	   {
		  // The ampersand must be replaced first: if it went last, the "&lt;" produced for "<"
		  // would become "&amp;lt;". None of the literals are regex metacharacters and no
		  // replacement contains "$" or "\", so replaceAll acts as a plain substitution here.
		  return value.replaceAll(LITERAL_AMPERSAND, ENCODED_AMPERSAND).
		               replaceAll(LITERAL_LT, ENCODED_LT).
		               replaceAll(LITERAL_GT, ENCODED_GT).
		               replaceAll(LITERAL_SINGLE_QUOTE, ENCODED_SINGLE_QUOTE).
		               replaceAll(LITERAL_DOUBLE_QUOTE, ENCODED_DOUBLE_QUOTE);
    	  
	   }
	  /**
 		* Attempt to load the given class name, returning its Class object.
 		*
 		* @param className the name of the class to return as a java.lang.Class
 		* @return the associated Class object
 		*/

	   static Class loadClass(final String className)
       {
          Class ret = null;
          try
          {
             ret = Class.forName(className);
          }
          catch (ClassNotFoundException e)
          {
             // A missing class surfaces as NoClassDefFoundError, which is an Error and not a
             // checked exception, so callers such as getDocumentBuilder need no handler for it.
             throw new NoClassDefFoundError(e.getMessage());
          }
          return ret;
       }
	  
}
