package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iom.SAS.BaseType;
import com.ralnoro.iom.SAS.BaseTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatEnumerator;
import com.ralnoro.iom.SAS.IFormatService;
import com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethod;
import com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethodSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.IFType;
import com.ralnoro.iom.SAS.IFormatServicePackage.IFTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.ImplType;
import com.ralnoro.iom.SAS.IFormatServicePackage.ImplTypeSeqHolder;
import com.ralnoro.iom.SAS.IFormatServicePackage.NameMatchOp;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.IntHolder;

/**
 * This class is a general SAS format utility class.
 *
 */
@SASScope("ALL")
@SubjectToChange
public class SASFormatDescriptionUtil {

    private static final Logger _logger = LogManager.getLogger(SASFormatDescriptionUtil.class);

    /**
     * Gets the SASFormatDescription object for a format base name.
     *
     * @param baseFormatName   the base name for the SAS format (e.g. w.)
     * @return SASFormatDescription   description of the format or null if not found
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatDescription getFormatDescription(String baseFormatName) {
        SASFormatDescription rval = null;
        try {
            // A null locale is passed through, and the factory applies its default.
            SASFormatDescriptions descs = SASFormatDescriptionsFactory.getSASFormatDescriptions(null);
            rval = descs.getFormatDescription(baseFormatName);
        } catch (SASFormatException e) {
            // just return null;
        }
        return rval;
    }

    /**
     * Gets the SASFormatDescription object for a format base name.
     *
     * @param baseFormatName   the base name for the SAS format (e.g. w.)
     * @param locale this value is used to localize the descriptions and examples.  If this value
     * is null, a default locale is used.
     * @return SASFormatDescription   description of the format or null if not found
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatDescription getFormatDescription(String baseFormatName, Locale locale) {
        SASFormatDescription rval = null;
        try {
            SASFormatDescriptions descs = SASFormatDescriptionsFactory.getSASFormatDescriptions(locale);
            rval = descs.getFormatDescription(baseFormatName);
        } catch (SASFormatException e) {
            // just return null;
        }
        return rval;
    }

    /**
     * Parses the input format string into base, width, and digit values.
     *
     * @param formatString   the SAS format string to parse
     * @return SASFormatAttributes   object with parsed attributes
     * @throws SASFormatException   if the format is invalid
     */
    @SASScope("ALL")
    @SubjectToChange
    public static SASFormatAttributes getFormatAttributes(@Nonnull String formatString) throws SASFormatException {
        // Invalid strings surface as SASFormatException from the parser.
        return SASFormatStringParser.parseFormatString(formatString);
    }

    /**
     * Return a string that looks like the input format description with all
     * default values.
     *
     * @param baseFormatName   base name (e.g. "w.")
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(String baseFormatName) {
        // With empty width and decimals the result is the base name followed by a single period,
        // e.g. "DOLLAR" gives "DOLLAR.".
        return getFormatDescriptionString(baseFormatName, "", "");
    }

    /**
     * Return a string that looks like the input format description with all
     * default values.
     *
     * @param desc   SASFormatDescription
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(SASFormatDescription desc) {
        return getFormatDescriptionString(desc.getBaseFormatName());
    }

    /**
     * Return a string that looks like the input format description.
     *
     * @param baseFormatName   base name (e.g. "w.")
     * @param width      SAS format width
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(String baseFormatName, int width) {
        // Width only, with no decimals after the period: "DOLLAR" and 10 give "DOLLAR10.".
        return getFormatDescriptionString(baseFormatName, width+"", "");
    }


    /**
     * Return a string that looks like the input format description.
     *
     * @param desc   SASFormatDescription
     * @param width      SAS format width
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(SASFormatDescription desc, int width) {
        return getFormatDescriptionString(desc.getBaseFormatName(), width);
    }

    /**
     * Return a string that looks like the input format description.
     *
     * @param baseFormatName   base name (e.g. "w.")
     * @param width      SAS format width
     * @param decimalWidth   decimal widths
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(String baseFormatName, int width, int decimalWidth) {
        // E.g. "DOLLAR", 10, 2 gives "DOLLAR10.2".
        return getFormatDescriptionString(baseFormatName, width+"", decimalWidth+"");
    }

    /**
     * Return a string that looks like the input format description.
     *
     * @param desc   SASFormatDescription
     * @param width      SAS format width
     * @param decimalWidth   decimal widths
     * @return String   SAS format string
     */
    @SASScope("ALL")
    @SubjectToChange
    public static String getFormatDescriptionString(SASFormatDescription desc, int width, int decimalWidth) {
        return getFormatDescriptionString(desc.getBaseFormatName(), width, decimalWidth);
    }

    /**
     * Return a string that looks like the input format.
     *
     * @param baseFormatName   base name (e.g. "w.")
     * @param width      SAS format width
     * @param decimalWidth   decimal widths
     * @return String   SAS format string
     */
    private static String getFormatDescriptionString(String baseFormatName, String width, String decimalWidth) {
        // The base name is concatenated directly with the width with no separator, so the base
        // name must not already end in the width or the period.
        StringBuffer buf = new StringBuffer();
        buf.append(baseFormatName);
        buf.append(width);
        buf.append(".");
        buf.append(decimalWidth);
        return buf.toString();
    }


    /**
     * Determines if the format attributes are valid for the given format.
     * 
     * Negative widths or digits are never valid.
     * 
     * @param desc   SASFormatDescription for a known format
     * @param width   SAS format width
     * @param decimalWidth   decimal widths
     * @return boolean   true if the width and digits are valid, false otherwise
     */
    @SASScope
    public static boolean isValidDescription(SASFormatDescription desc, int width, int decimalWidth) {
        boolean rval;
        // Checks run in this order, and the first failing one decides. Negative values are
        // rejected before any description bounds are read.
        if (width < 0 || decimalWidth < 0) {
            rval = false;
        } else if (!desc.isDecimalWidthSupported() && decimalWidth > 0) {
            rval = false;
        } else if (decimalWidth > width) {
            rval = false;
        } else if ((width < desc.getMinWidth() || width > desc.getMaxWidth())) {
            rval = false;
        } else if (desc.isDecimalWidthSupported() && (decimalWidth < desc.getMinDecimalWidth() || decimalWidth > desc.getMaxDecimalWidth())) {
            rval = false;
        } else {
            rval = true;
        }
        return rval;
    }

    /**
     * Gets whether the specified SAS format is a user-defined format or not.
     * 
     *
     * @param format   SAS format to resolve following well-defined SAS format syntax.  It may be null.
     * @param model   business model
     * @param locale   Locale
     * @return boolean whether the SAS format passed in is a user defined format or not
     * @throws SASFormatException if the format list is empty, or if the format list can't be fetched, or if the specified model is null.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static boolean isFormatUserDefined(String format, BusinessModel model, Locale locale) throws SASFormatException {
        boolean isUserDefined = false;
        // A null model is rejected before the format is looked at, so a null model throws even
        // when the format is null.
        if (model == null) { 
        	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("OLAPConnectionInfoUtilNoModel.txt")); 
        }
        
        // A null format returns false without contacting any server.
        if (format != null) {
        	// Only relational models are supported here: any other structure throws.
        	// getUserDefinedFormats returns an empty list for the same case instead.
        	if (model.getStructure().equals(StructureOfData.RELATIONAL)) {
                LogicalServerInterface server = getLogicalServerInterface(model);
                Map<SASFormatCategory, List<SASFormatDescription>> actualFormats = getActualFormats(locale, model.getSession(), server);
                // An empty map means the server enumerated no formats at all, which is reported as
                // an error rather than as "not user defined".
                if (actualFormats.size() > 0) {
        	        // Parse errors in the format string propagate as SASFormatException. Only the
        	        // base name is compared, with a case-sensitive equals, so "MYFMT8." and
        	        // "MYFMT12." both match a user format named "MYFMT".
        	        SASFormatAttributes attributes = getFormatAttributes(format);
        	        String baseName = attributes.getBaseFormatName();
        	        List<SASFormatDescription> userFormats = actualFormats.get(SASFormatCategory.USER_DEFINED_CATEGORY);
        	        for (SASFormatDescription sasFormatDescription : (userFormats != null ? userFormats : Collections.<SASFormatDescription>emptyList())) {
			            if ( sasFormatDescription.getBaseFormatName().equals(baseName ) ) {
			        	    isUserDefined = true;
			        	    break;
			            }
        	        }
                } else {
                	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("SASFormatDescriptionUtil.UDFListEmpty.txt"));
                }
            } else {
            	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("SASFormatDescriptionUtil.UDFForOLAPNotSupported.txt"));
            }
    	}
        return isUserDefined;
    }
    

    /**
     * Gets the user defined formats for the specified business model
     *
     * @param model   business model
     * @param locale   the locale
     * @return List of user defined formats for the specified model
     * @throws SASFormatException if the format list could not be fetched or the specified model is null.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static List<SASFormatDescription> getUserDefinedFormats(BusinessModel model, Locale locale) throws SASFormatException {
    	if (model == null) { 
        	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("OLAPConnectionInfoUtilNoModel.txt")); 
        }
        List<SASFormatDescription> userFormats = Collections.emptyList();
        // Non-relational models return an empty list without opening a server connection.
        if (model.getStructure().equals(StructureOfData.RELATIONAL)) {
            LogicalServerInterface server = getLogicalServerInterface(model);
            Map<SASFormatCategory, List<SASFormatDescription>> actualFormats = getActualFormats(locale, model.getSession(), server);
        	userFormats = actualFormats.get(SASFormatCategory.USER_DEFINED_CATEGORY);
        }
        // Categories with no formats have no key in the map, so get returns null and is replaced
        // by an empty list.
        return (userFormats != null ? userFormats : Collections.<SASFormatDescription>emptyList());
    }

    /**
     * Gets a list of formats for the type specified
     *
     * @param type SASFormatCategory type requested.
     * @param model   business model
     * @param locale   the locale
     * @return List of the formats of that type (for the business model)
     * @throws SASFormatException
     */
    @SASScope("ALL")
    @SubjectToChange
    public static List<SASFormatDescription> getFormatsByType(SASFormatCategory type, BusinessModel model, Locale locale) throws SASFormatException {
    	// Unlike the two methods above, there is no structure check here, so any model reaches the
    	// server. A null model is rejected by getLogicalServerInterface.
    	LogicalServerInterface server = getLogicalServerInterface(model);
    	Map<SASFormatCategory, List<SASFormatDescription>> actualFormats = getActualFormats(locale, model.getSession(),server);
    	List<SASFormatDescription> formatsByType = actualFormats.get(type);
        return (formatsByType != null ? formatsByType : Collections.<SASFormatDescription>emptyList());
    }

	
    private static LogicalServerInterface getLogicalServerInterface(BusinessModel model) throws SASFormatException {
    	if (model == null) { 
        	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("OLAPConnectionInfoUtilNoModel.txt")); 
        }
    	 // Only the first data source's server is used, even when the model has several.
    	 List<DataSource> dataSources = model.getObjects(true, DataSource.class);
         LogicalServerInterface lsi = null;
	        
	     if (!dataSources.isEmpty()) {
	    	 DataSource dataSource = dataSources.get(0);
	    	 try {
	            if (dataSource != null) {
	                try {
	                    Server server = dataSource.getServer();
	                    // Only a SoftwareServer yields a logical server. Any other server kind
	                    // leaves lsi null and ends in the null-server exception below.
	                    if (server instanceof SoftwareServer) {
	                        lsi = ((SoftwareServer) server).getLogicalServerInterface();
	                    }
	                } catch (MetadataException e) {
	                    // Logged here because the rethrown exception carries only a message key
	                    // and the cause.
	                    if (_logger.isEnabled(Level.ERROR)) { _logger.error(e.getLocalizedMessage(), e); } 
	                    throw new GenerationException(IQModelImplUtilities.getMessageFormatter("OLAPStrategyMetadataExceptionGetServer.txt"), e);
	                }
	            } 
	            if (lsi == null) { 
	            	GenerationException e = new GenerationException(IQModelImplUtilities.getMessageFormatter("OLAPConnectionInfoUtilNullServer.txt"));
	            	throw e; 
	            }
	        } catch ( GenerationException e) {
	            throw new SASFormatException(e, e.getDetailMessage());
            }
	     }
	     // Reached with a null lsi when the model has no data sources at all.
	     if (lsi == null) { 
         	throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("OLAPConnectionInfoUtilNullServer.txt"));
         }
	     return lsi;
    }

    @SuppressWarnings("unused")
    private static Map<SASFormatCategory, List<SASFormatDescription>> getActualFormats(Locale descDefaultlocale,SessionContextInterface session, LogicalServerInterface logicalServer) throws SASFormatException  {
        
        IWorkspace sasWorkspace    = null;
        IFormatService iFormatService = null;
        ConnectionRecycler cr = null;
        ConnectionInterface cx = null;
        
        try {     
            cr = ConnectionUtil.getConnectionRecycler(session);
            
            RetrievalPolicy ret = new RetrievalPolicy();
            ret.setPolicyValue(1);
            cx = cr.getWorkspaceConnection(logicalServer,session.getUserContext(), ret, descDefaultlocale);
            
            // The connection object is a CORBA reference that must be narrowed to IWorkspace
            // before its services can be called.
            org.omg.CORBA.Object obj = cx.getObject();
                    
            sasWorkspace = IWorkspaceHelper.narrow(obj);
            
            IUtilities       iUtilities       = sasWorkspace.Utilities();
            iFormatService                     = iUtilities.FormatService();
            
            //set default locale
            IOptionService   iOptionService   = iUtilities.OptionService();
            
            LongSeqHolder		errorIndices = new LongSeqHolder();
            SetErrorSeqHolder	setErrorCodes = new SetErrorSeqHolder();
            StringSeqHolder		errorMsgs	 = new StringSeqHolder();
            // The option value is language + "_" + country, e.g. Locale.US gives "en_US". A locale
            // with no country gives "en_".
            String[] options = new String[] {"Locale"}; 
            String[] values = new String[] {descDefaultlocale.getLanguage() + "_" + descDefaultlocale.getCountry()};
            iOptionService.SetOptions( options, values, errorIndices, setErrorCodes, errorMsgs );

            // Get all the formats defined for the server
            IFType[] iFTypesFormatsFilter= new IFType[]{IFType.IFTypeFormat};
            NameMatchOp op= NameMatchOp.NameMatchOpContains; 
            String nameFilterString= "";
            BaseType[] baseTypesFilter= new BaseType[]{BaseType.BaseTypeNumeric, BaseType.BaseTypeCharacter};
            ImplType[] implTypesFilter= new ImplType[]{ImplType.ImplTypePROCFormat, ImplType.ImplTypeSASInstalled};
            String keyword= "";
            FormattingMethod[] allFilter = new FormattingMethod[]{FormattingMethod.FormattingMethodNumeric, FormattingMethod.FormattingMethodCharacter, FormattingMethod.FormattingMethodDateTime, FormattingMethod.FormattingMethodNone, FormattingMethod.FormattingMethodUnknown};
            IntHolder numberFound = new IntHolder();
            IFormatEnumerator allFE = iFormatService.EnumerateFormats( iFTypesFormatsFilter, op, nameFilterString, baseTypesFilter, implTypesFilter, keyword, allFilter, numberFound );           
                
            // The enumerator is closed after its entries have been copied into description
            // objects, or after copying fails.
            Hashtable<SASFormatCategory, List<SASFormatDescription>> formatsByTypes;
            try {
                formatsByTypes = loadEnumeratedFormats(iFormatService, allFE);
            } finally {
                allFE.Close(); 
            }
            return formatsByTypes;

        } catch (Exception e) {
            throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("SASFormatDescriptionUtil.IFormatService.txt"), e);
        } finally {
            // Runs on success and on failure. An exception thrown here replaces both the returned
            // map and any exception from the try block.
            try {
                cr.closeConnection(cx);
            } catch (Exception e) {
                throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("OLAPServerUtilitiesClose.txt"),e);
            }
        }
    }
    
    private static Hashtable<SASFormatCategory, List<SASFormatDescription>> loadEnumeratedFormats( IFormatService formatService, IFormatEnumerator numericFE) throws SASFormatException {
        List<SASFormatDescription> formats;

        // The count is read once, and GetInfo fetches entries 0 to count-1 in one call. Every
        // holder array is then indexed in parallel by the same position.
        int count = numericFE.NumFormats();
 
        // Holders for values
        IFTypeSeqHolder              IFTypes = new IFTypeSeqHolder();
        StringSeqHolder              canonicalNames = new StringSeqHolder();
        BaseTypeSeqHolder            baseTypes = new BaseTypeSeqHolder();
        LongSeqHolder                minimumWidths = new LongSeqHolder();
        LongSeqHolder                maximumWidths = new LongSeqHolder();
        LongSeqHolder                defaultWidths = new LongSeqHolder();
        LongSeqHolder                minimumDecimals = new LongSeqHolder();
        LongSeqHolder                maximumDecimals = new LongSeqHolder();
        LongSeqHolder                defaultDecimals = new LongSeqHolder();
        LongSeqHolder                justifications = new LongSeqHolder();
        ImplTypeSeqHolder            implTypes = new ImplTypeSeqHolder();
        FormattingMethodSeqHolder    formattingMethods = new FormattingMethodSeqHolder();
        StringSeqHolder              correspondings = new StringSeqHolder();
        StringSeqHolder              keywords = new StringSeqHolder();
        StringSeqHolder              descriptions = new StringSeqHolder();
        StringSeqHolder              examples = new StringSeqHolder();
         
        try {
            // NumFormats() is the number of formats in the enumerator, it evaluates to the count.
            numericFE.GetInfo(0, count,                                      
                                      IFTypes,                               
                                      canonicalNames,                        
                                      baseTypes,                             
                                      minimumWidths,                         
                                      maximumWidths,                         
                                      defaultWidths,                         
                                      minimumDecimals, 
                                      maximumDecimals,                       
                                      defaultDecimals, 
                                      justifications,                        
                                      implTypes,                             
                                      formattingMethods,                     
                                      correspondings,                        
                                      keywords,                              
                                      descriptions,                          
                                      examples);     
        }  catch (GenericError e){
            throw new SASFormatException(IQModelImplUtilities.getMessageFormatter("SASFormatDescriptionUtil.IFormatServiceLoadEnumFormats.txt"), e);
        }
        
        SASFormatCategory type;
        ImplType implType;
        
        Hashtable<SASFormatCategory, List<SASFormatDescription>> returnList = new Hashtable<SASFormatCategory, List<SASFormatDescription>>();
        for ( int index = 0; index < count; index++)
        {
            implType = implTypes.value[index];
            String keyword = keywords.value[index];
            boolean isDate = false;
            boolean isDateTime = false;
            boolean isTime = false;
            boolean isCurrency = false;
            // Order matters: "datetime" also contains "date" and "time", so it is tested first.
            // The tests are exclusive, so a keyword containing both "date" and "curr" is marked
            // date only. Matching is case-sensitive.
            if (keyword.indexOf("datetime") > -1)
            {
                isDateTime = true;
            }
            else if (keyword.indexOf("date") > -1)
            {
                isDate = true;
            }            
            else if (keyword.indexOf("time") > -1)
            {
                isTime = true;
            }
            else if (keyword.indexOf("curr") > -1)
            {
                isCurrency = true;
            }

            // The category depends on the base type, the keyword flags and the implementation
            // type; see convertTypeToIQ for precedence.
            type = convertTypeToIQ(baseTypes.value[index], isDate, isDateTime, isTime, isCurrency, implType);
            boolean olapSupported = false;
            
            int maxDecimalWidth = (int)maximumDecimals.value[index];
            int minDecimalWidth = (int)minimumDecimals.value[index];
            int defaultDecimalWidth = (int)defaultDecimals.value[index];
            // normalize values: for formats w/o digits, assume all -1.
            if (maxDecimalWidth == 0) maxDecimalWidth = -1;
            if (maxDecimalWidth < 0) { minDecimalWidth = defaultDecimalWidth = -1; }
            // True only when the normalized maximum is positive, so it is always false when the
            // three decimal values were set to -1.
            boolean decimalWidthSupported = maxDecimalWidth > 0;
            
            // Names, descriptions and examples are trimmed. Widths are passed as the server
            // reported them.
            SASFormatDescription format = (SASFormatDescription) new SASFormatDescriptionImpl (type,
                                              canonicalNames.value[index].trim(),
                                              minimumWidths.value[index],
                                              maximumWidths.value[index],
                                              defaultWidths.value[index], 
                                              olapSupported, 
                                              decimalWidthSupported,
                                              minDecimalWidth,
                                              maxDecimalWidth,
                                              defaultDecimalWidth,
                                              descriptions.value[index].trim(),
                                              examples.value[index].trim(),
                                              isDate, isDateTime, isTime);
            
            // Formats are grouped by category in enumeration order. A category receives a list
            // only when at least one format maps to it, so absent keys are possible.
            if (returnList.containsKey(type))
            {
                formats = returnList.get(type);
                formats.add(format);
            }
            else
            {
                formats = new ArrayList<SASFormatDescription>();
                formats.add(format);
                returnList.put(type, formats);
            }
        }
        return returnList;
    }
    
    /**
     * convert "old" format types to metadata based ones.
     * @param type
     * @param isDate
     * @param isDateTime
     * @param isTime
     * @param isCurrency
     * @param implType 
     * @return SASFormatCategory
     */
    private static SASFormatCategory convertTypeToIQ(BaseType type, boolean isDate, boolean isDateTime, boolean isTime, boolean isCurrency, ImplType implType){
    	// Anything whose base type is not numeric falls back to the character category.
    	SASFormatCategory category = SASFormatCategory.CHARACTER_CATEGORY;
		
    	if (type == BaseType.BaseTypeNumeric){
    		category = SASFormatCategory.NUMERIC_CATEGORY;
    	}
		
    	// Date and time keywords take precedence over currency, and both override the
    	// numeric/character choice.
    	if (isDate || isDateTime || isTime){
    		category = SASFormatCategory.DATE_TIME_CATEGORY;
    	}
    	else if (isCurrency) {
    		category = SASFormatCategory.CURRENCY_CONVERSION_CATEGORY;			
    	} 
		
    	// Checked last so it overrides every other category. E.g. a numeric PROC FORMAT whose
    	// keyword contains "date" is categorized as user defined.
    	if (implType == ImplType.ImplTypePROCFormat){ 
    		category = SASFormatCategory.USER_DEFINED_CATEGORY;
    	}
    	
    	return category;
    }
    
}
