/*
 * Loads an XML resource of format metadata once, through a lazily created singleton, and keeps the
 * parsed DOM document for the life of that instance. Each build call walks the stored document
 * again and returns a new SASFormatDescriptions. The walk checks the root element name and reads a
 * description-properties file name from a root attribute. For each FormatCategoryGroup child it
 * resolves or creates a category, then collects that group's FormatDescription children into a
 * list keyed by the category. An entry whose construction throws MetadataException is logged as a
 * warning and skipped, so one bad entry does not stop the build.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a new <tt>SASFormatDescriptions</tt>, which contains SAS format descriptions
 * organized by format category.<p>
 * This implementation reads a file containing the format metadata from the JAR file.
 * The file is in XML format.
 * 
 */
@SASScope
class SASFormatDescriptionsBuilderImpl implements SASFormatDescriptionsBuilder {
	/**
	 * Has no leading slash, so Class.getResourceAsStream resolves it relative to this class's
	 * package.
	 */
	private static final String DEFAULT_FORMAT_LOCATION = "SASFormatDescriptions.xml";

	/**
	 * Assigned only after the constructor returns, so a failed load leaves it null and the next
	 * getInstance call tries the load again.
	 */
	private static SASFormatDescriptionsBuilder _instance;

	/**
	 * Set once in the constructor and only read afterwards; every build walks it from the root, so
	 * repeated builds yield independent maps.
	 */
	private Document _formatDescriptionData;

	/*
	 * Message resource keys
	 */
	private static final String SAS_FORMAT_FILE_NOTFOUND_ERROR = "SASFormatDescriptionsBuilderImpl.NotFoundError.fmt.txt";

	private static final String SAS_FORMAT_FILE_LOAD_ERROR = "SASFormatDescriptionsBuilderImpl.LoadError.txt";

	private static final String INVALID_SAS_FORMAT_FILE_ERROR = "SASFormatDescriptionsBuilderImpl.InvalidDataFile.txt";

	private static final String INVALID_SAS_FORMAT = "SASFormatDescriptionsBuilderImpl.InvalidFormat.txt";

	private static final Logger _logger = LogManager.getLogger(SASFormatDescriptionsBuilderImpl.class);

	/*
	 * XML related constants
	 */
	private static final String ROOT_ELEMENT = "FormatDescriptionList";

	private static final String FORMATCATEGORYGROUP_ELEMENT = "FormatCategoryGroup";
	
	private static final String CATEGORY_TYPENAME_ATTR = "CategoryTypeName";

	private static final String FORMAT_DESCRIPTION = "FormatDescription";

	private static final String DESC_FILE_KEY = "descPropertiesFile";

	private static final String BASE_NAME_ATTR = "baseName";

	private static final String DEC_WIDTH_SUPPORTED_ATTR = "decimalWidthSupported";
	
	private static final String OLAP_SUPPORTED_ATTR = "olapSupported";

	private static final String WIDTH_ELEMENT = "Width";

	private static final String DEFAULT_WIDTH_ATTR = "default";

	private static final String MIN_WIDTH_ATTR = "minimum";

	private static final String MAX_WIDTH_ATTR = "maximum";
	
	private static final String DECIMAL_WIDTH_ELEMENT = "DecimalWidth";
	
	private static final String EXAMPLE_ELEMENT = "Example";
	
	private static final String EXAMPLEVALUE_ELEMENT = "ExampleValue";
	
	private static final String IS_DATE_ATTR = "isDate";
	
	private static final String IS_DATE_TIME_ATTR = "isDateTime";
	
	private static final String IS_TIME_ATTR = "isTime";

	private static final String IS_LOCALIZED_ATTR = "isLocalized";
	

	/*
	 * Returns an initialized singleton instance of
	 * <tt>SASFormatDescriptionsBuilder</tt>
	 * 
	 */
	public static synchronized SASFormatDescriptionsBuilder getInstance() throws SASFormatException {

		// The class lock held by this synchronized method keeps two threads from each loading and
		// parsing the resource.
		if (_instance == null) {
			_instance = new SASFormatDescriptionsBuilderImpl();
		}

		return _instance;
	}

	/*
	 * Description file must be in the JAR file in the same package
	 * 
	 */
	private SASFormatDescriptionsBuilderImpl() throws SASFormatException {
		InputStream dataStream = null;

		try {
			// read format data from JAR
			dataStream =
					AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
						@Override
						public InputStream run() {
							// The lookup runs inside doPrivileged so it uses this class's own
							// permissions; getResourceAsStream returns null rather than throwing
							// when the resource is absent.
							return getClass().getResourceAsStream(DEFAULT_FORMAT_LOCATION);
						}
					});
		} catch (PrivilegedActionException e) {
			throw new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(SAS_FORMAT_FILE_LOAD_ERROR), e.getException());
		}
		// A missing resource shows up as null, so it is reported here with the resource name as
		// the message argument.
		if (dataStream == null) {
			throw new SASFormatException(IQMetadataResourceBundle.getMessageFormatter(SAS_FORMAT_FILE_NOTFOUND_ERROR,
					DEFAULT_FORMAT_LOCATION));
		}
		try {
			_formatDescriptionData = loadFile(dataStream);
		} finally {
			// The stream is closed whether parsing succeeds or throws; a failure on close is
			// swallowed so it cannot hide the parse result or the parse exception.
			try {
				dataStream.close();
			} catch (IOException e) {
				// nothing more to do once the data is read or has failed
			}
		}
	}

	/*
	 * Returns a new <tt>SASFormatDescriptions</tt> instance
	 * 
	 * @return a new SASFormatDescriptions instance
	 * 
	 */
	public SASFormatDescriptions build() throws SASFormatException {
		// A null locale is passed unchanged to every description as its default locale.
		return build(null);
	}

	@Override
	public SASFormatDescriptions build(Locale descDefaultlocale) throws SASFormatException {

		// Each call produces a new map and new description objects from the same stored document.
		Map<SASFormatCategory, List<SASFormatDescription>> formatsByTypes =
				buildSASFormats(_formatDescriptionData,descDefaultlocale);

		return new SASFormatDescriptionsImpl(formatsByTypes);
	}

	/*
	 * Load DOM document from xml file
	 * @throws SASFormatException return document build parse exception
	 */
	private Document loadFile(InputStream dataStream) throws SASFormatException {
		Document doc;
	
		try {
			// A new factory and builder are created with default settings on each call; I/O,
			// parser-configuration and parse failures are all wrapped with the same invalid-data
			// message.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(dataStream);
		} catch (IOException e) {
			throw new SASFormatException(
					IQMetadataResourceBundle.getMessageFormatter(INVALID_SAS_FORMAT_FILE_ERROR),
					e);
		} catch (Exception e) {
			throw new SASFormatException(
					IQMetadataResourceBundle.getMessageFormatter(INVALID_SAS_FORMAT_FILE_ERROR),
					e);
		} 
		
		return doc;
	}

	private Map<SASFormatCategory, List<SASFormatDescription>> buildSASFormats(Document doc,
			Locale descDefaultlocale) throws SASFormatException {

		Element rootElement = doc.getDocumentElement();

		// The tag name must match exactly; for example, a root named FormatList throws before any
		// category is read.
		if (!ROOT_ELEMENT.equals(rootElement.getTagName())) {
			throw new SASFormatException(
					IQMetadataResourceBundle.getMessageFormatter(INVALID_SAS_FORMAT_FILE_ERROR));
		}

		// Read once and handed unchanged to every description in every category.
		String descPropFileName = rootElement.getAttribute(DESC_FILE_KEY);

		Map<SASFormatCategory, List<SASFormatDescription>> formatsByTypes = new HashMap<SASFormatCategory, List<SASFormatDescription>>();

		
		NodeList childElements = rootElement.getChildNodes();
		List<SASFormatDescription> formats;
		Element child;
		String tagName;
		SASFormatCategory type;
		Node cur;
		String categoryTypeName;
		
		if (childElements != null) {
			for (int i = 0; i < childElements.getLength(); i++) {
				cur = childElements.item(i);

				// Only direct element children are looked at, so text and comment nodes are
				// skipped; elements with other tag names are ignored.
				if (cur.getNodeType() == Node.ELEMENT_NODE) {
					child = (Element) cur;

					tagName = child.getTagName();
					type = null;

					if (FORMATCATEGORYGROUP_ELEMENT.equals(tagName)) {
						categoryTypeName = IQModelImplUtilities.getAttr(child, CATEGORY_TYPENAME_ATTR);
						type = SASFormatCategory.getCategory(categoryTypeName);
						// unknown category names get a new category
						if(type == null) {
							type = SASFormatCategory.newCategory(categoryTypeName, null, null);
						}
						formats = buildFormatDescriptions(child, type, descPropFileName,descDefaultlocale);
						// If two groups resolve to the same category key, put keeps only the later
						// group's list.
						formatsByTypes.put(type, formats);
					}
				}
			}
		}

		return formatsByTypes;
	}

	/*
	 * Build format descriptions from the given format list element.
	 * 
	 * @param formatList the format list element from the file
	 * 
	 */
	private List<SASFormatDescription> buildFormatDescriptions(Element formatList, SASFormatCategory type, String descPropFileName, Locale descDefaultlocale) {

		// The list capacity comes from the sub-element count; trimToSize below drops whatever
		// capacity was left unused by skipped or invalid entries.
		List<Element> elements = IQModelImplUtilities.getSubelements(formatList);

		ArrayList<SASFormatDescription> formats = new ArrayList<SASFormatDescription>(elements.size());
		SASFormatDescription desc;
		String tagName;
		String warnMsg;

		for (Element element : elements) {
			tagName = element.getTagName();
			
			if (FORMAT_DESCRIPTION.equals(tagName)) {
				// only care about SASFormatDescription elements
				try {
					desc = buildFormat(element,type, descPropFileName,descDefaultlocale);
					formats.add(desc);
				} catch (MetadataException me) {
				
					// The invalid entry is dropped and the loop goes on, so a group whose entries
					// all fail maps to an empty list.
					if (_logger.isEnabled(Level.WARN)) {
						warnMsg = IQMetadataResourceBundle.getStringResource(INVALID_SAS_FORMAT);
						_logger.warn(warnMsg,me);
					}
				}
			}
		}

		formats.trimToSize();
		return formats;
	}

	private SASFormatDescription buildFormat(Element element,SASFormatCategory type, 	String descPropFileName, Locale descDefaultlocale) throws MetadataException{

		String baseName = IQModelImplUtilities.getAttr(element, BASE_NAME_ATTR);
		// When the attributes are absent, decimalWidthSupported defaults to false and
		// olapSupported defaults to true.
		boolean decWidthSupported =
			IQModelImplUtilities.getBooleanAttr(element, DEC_WIDTH_SUPPORTED_ATTR, false);
		boolean isOlapSupported =
				IQModelImplUtilities.getBooleanAttr(element, OLAP_SUPPORTED_ATTR, true);
		// Stays null when there is no Example element. With the element present, it becomes the
		// trimmed text of the first child only, or empty text if there is none; for example, an
		// Example holding "  12.50 " gives "12.50".
		String example = null;
		Element exampleElement = IQModelImplUtilities.getFirstSubelementNamed(element, EXAMPLE_ELEMENT);
		if(exampleElement!=null){
			Node firstChild = exampleElement.getFirstChild();
			if(firstChild!=null) {
				example = firstChild.getNodeValue();
			}
			example = example==null? "":example.trim();
		}
		
		// eg isLocalized="true"
		boolean isLocalized =
			IQModelImplUtilities.getBooleanAttr(element, IS_LOCALIZED_ATTR, false);
		
		// Unlike example, this starts as empty text, so it is never null even when no ExampleValue
		// element exists.
		String exampleValue = "";
		Element exampleValueElement = IQModelImplUtilities.getFirstSubelementNamed(element, EXAMPLEVALUE_ELEMENT);
		if(exampleValueElement!=null){
			Node exampleValueChild = exampleValueElement.getFirstChild();
			if(exampleValueChild!=null) {
				exampleValue = exampleValueChild.getNodeValue();
			}
			exampleValue = exampleValue==null? "":exampleValue.trim();
		}

		Element widthElement = IQModelImplUtilities.getFirstSubelementNamed(element, WIDTH_ELEMENT);
		// Width attributes that are not given default to 0.
		int minWidth = IQModelImplUtilities.getIntAttr(widthElement, MIN_WIDTH_ATTR, 0);
		int maxWidth = IQModelImplUtilities.getIntAttr(widthElement, MAX_WIDTH_ATTR, 0);
		int defaultWidth = IQModelImplUtilities.getIntAttr(widthElement, DEFAULT_WIDTH_ATTR, 0);
		// -1 means no decimal widths. The values stay -1 unless decimal width is supported and a
		// DecimalWidth element exists, and inside that element any missing attribute becomes 0.
		// For example, decimalWidthSupported="true" with no DecimalWidth element gives -1/-1/-1,
		// while a DecimalWidth with only maximum="4" gives 0/4/0.
		int minDecWidth = -1;
		int maxDecWidth = -1;
		int defaultDecWidth = -1;
		
		if(decWidthSupported) {
			Element decWidthElement = IQModelImplUtilities.getFirstSubelementNamed(element, DECIMAL_WIDTH_ELEMENT);
			if(decWidthElement!=null){
			minDecWidth = IQModelImplUtilities.getIntAttr(decWidthElement, MIN_WIDTH_ATTR, 0);
			maxDecWidth = IQModelImplUtilities.getIntAttr(decWidthElement, MAX_WIDTH_ATTR, 0);
			defaultDecWidth = IQModelImplUtilities.getIntAttr(decWidthElement, DEFAULT_WIDTH_ATTR, 0);
			}
		}
		
		// The three temporal flags are read independently, each defaulting to false; nothing here
		// keeps more than one of them from being true.
		boolean isDate =
			IQModelImplUtilities.getBooleanAttr(element, IS_DATE_ATTR, false);
		
		boolean isDateTime =
			IQModelImplUtilities.getBooleanAttr(element, IS_DATE_TIME_ATTR, false);
		
		boolean isTime =
			IQModelImplUtilities.getBooleanAttr(element, IS_TIME_ATTR, false);
		
		// The arguments must follow the constructor's parameter order. Several neighboring ints
		// and booleans share a type, so swapping two of them would still compile.
		SASFormatDescription desc = new SASFormatDescriptionImpl(type, baseName, minWidth,
				maxWidth, defaultWidth, isOlapSupported, decWidthSupported, minDecWidth, maxDecWidth,
				defaultDecWidth,descPropFileName, descDefaultlocale, example, isLocalized, exampleValue, isDate, isDateTime, isTime);
		return desc;
	}
}
