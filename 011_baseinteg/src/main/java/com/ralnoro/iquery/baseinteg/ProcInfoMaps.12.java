package com.ralnoro.iquery.baseinteg;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.MonthType;
import com.ralnoro.datatypes.QuarterType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.datatypes.WeekType;
import com.ralnoro.datatypes.YearType;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.DateDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.ValueItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Builds prompts into the information map held in _map, one prompt per call. Every add method
 * rejects a null _map before it builds anything.
 */
public class ProcInfoMaps {
    private InformationMap _map = null;

    private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);

    /**
     * a helper object representing the locale to perform data computations under.
     */
    private Locale _computationalLocale = null;

    /**
     * Adds a simple date prompt into information map.
     * The values of the prompt come from static values, a data item or a table column,
     * depending on the value provider type.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id (can be NULL)
     *                          stringArray[2] the description of the prompt (can be NULL)
     *                          stringArray[3] the prompt name (can be NULL)
     *                          stringArray[4] the data item id or column name of the values
     *                          stringArray[5] the data item id or column name of the formatted values
     *                          stringArray[6] the format
     *                          stringArray[7] the tableURL for a column value provider
     *                          stringArray[8] the time zone id (ignored, GMT is used)
     *   intArray[0] the pageSize, specifying -1 means the default page size
     *   intArray[1] the selectionType, 3 means ordered multiple selection
     *   intArray[2] the sort options for a data item or column value provider
     *   intArray[3] value provider type: <br>
     *               2 = static values <br>
     *               3 = data item <br>
     *               4 = table column <br>
     *   intArray[4] dateType: <br>
     *               0 = DATE <br>
     *               3 = WEEK <br>
     *               5 = MONTH <br>
     *               6 = QUARTER <br>
     *               any other value = YEAR <br>
     *   intArray[5] timezone offset in seconds (ignored, 0 is used)
     *   intArray[6] the data type of the static values: <br>
     *               0 = date, 3 = week, 5 = month, 6 = quarter, 7 = year <br>
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] isValueDisplayed
     *   booleanArray[3] allowMissingValues
     *   booleanArray[4] isAllowUserValues
     *   booleanArray[5] isDistinct
     *   objectArray[0] an array defined the default values
     *   objectArray[1] an array defined the static value provider values
     *   objectArray[2] an array defined the min value and max value of the prompt,
     *                  with first item specifying the min value and second specifying the max value
     * @throws MetadataException error when adding the prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */

    public String[] addDatePrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 9);
        checkIntArraySize(intArray, 6);
        checkBooleanArraySize(booleanArray, 8);
        checkObjectArraySize(objectArray, 3);
        _infoLogger.info("In addDatePrompt() method.");

        // declarations
        RootDataItem dataItem = null;

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];

        String valueSource = stringArray[4];
        String formattedValueSource = stringArray[5];
        String format = stringArray[6];
        String tableUrl = stringArray[7];
        String tzname = stringArray[8];

        Object[] defaultValuesArray = objectArray[0];
        Object[] staticValuesArray = objectArray[1];
        Object[] minMaxValuesArray = objectArray[2];

        int pageSize = intArray[0];
        int selectionType = intArray[1];
        // A date prompt always takes exactly one value, so both counts stay 1.
        int minValueCount = 1;
        int maxValueCount = 1;

        int valueProviderType = intArray[3];
        int dateTypeN = intArray[4];
        // Converts seconds to milliseconds, for example 3600 to 3600000.
        int tzoff = intArray[5] * 1000;

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean isValueDisplayed = booleanArray[2];
        boolean allowMissingValues = booleanArray[3];
        boolean isAllowUserValues = booleanArray[4];
        boolean isDistinct = booleanArray[5];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        // Checked first, so nothing is built when no map is open.
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        // A given id is validated before use. A null id is generated after the prompt name is
        // settled.
        if (imid != null) {
            validateImid(imid);
        }

        // valdiate min/max values
        DatePeriod minValue = null, maxValue = null;
        // The time zone arguments are replaced here. Every period in this call is built in GMT
        // with a zero offset, so stringArray[8] and intArray[5] have no effect.
        tzname = "GMT";
        tzoff = 0;
        TimeZone timezone = new SimpleTimeZone(tzoff, tzname);
        // Only 0, 3, 5 and 6 select a specific type. Every other code, such as 1, 2 or 7, falls
        // through to YEAR.
        DateTypes dateType = (dateTypeN == 0) ? DateTypes.DATE : 
             (dateTypeN == 3) ? DateTypes.WEEK : 
             (dateTypeN == 5) ? DateTypes.MONTH : 
             (dateTypeN == 6) ? DateTypes.QUARTER : DateTypes.YEAR;
        
        // Index 0 is the minimum and index 1 the maximum. A null entry leaves that bound unset. A
        // non-empty array must hold at least two entries, because index 1 is always read.
        if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
            Object obj = minMaxValuesArray[0];
            if (obj != null) {
                minValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }
            obj = minMaxValuesArray[1];
            if (obj != null) {
                maxValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }

            // Equal bounds are accepted; only a maximum strictly before the minimum is rejected.
            // This happens before the definition exists, so a failure leaves the map unchanged.
            if (minValue != null && maxValue != null && maxValue.before(minValue)) {
                MessageFormatter errorMsg =
                         BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues.fmt.txt", minValue, maxValue);
                throw new MetadataException(errorMsg);
            }
        }

        // create a date prompt definition
        DateDefinition dateDefinition = new DateDefinition();

        // set min value cont
        dateDefinition.setMinimumValueCount(1);

        // set values (when selection is odered)
        dateDefinition.setSelectionOrdered(selectionType == 3);

        // set missing values
        if (allowMissingValues) {
            SupportedSpecialValues specialValues = new SupportedSpecialValues();
            if (allowMissingValues) {
                specialValues.setMissingValuesSupported(true);
            }

            // other is never needed
            specialValues.setOtherSupported(false);
            dateDefinition.setSupportedSpecialValues(specialValues);
        }

        // set page size needed
        if (pageSize != -1) {
            dateDefinition.setPageSize(pageSize);
        }

        // set min and max
        if (maxValue != null) {
            dateDefinition.setMaximum(maxValue);
        }
        if (minValue != null) {
            dateDefinition.setMinimum(minValue);
        }

        // set selection order
        dateDefinition.setSelectionOrdered(selectionType == 3);

        // set allow user values
        dateDefinition.setAllowUserValues(isAllowUserValues);

        // create correct value provider
        ValueProviderInterface vp = null;
        switch (valueProviderType) {

        case 2: {
            // create date value provider
            if (staticValuesArray != null && staticValuesArray.length != 0) {
                vp = getStaticDateValueProvider(dateDefinition, staticValuesArray, maxValue, minValue, isValueDisplayed,
                         allowMissingValues, dateType, timezone);
                // set the data type that matches the given type of the static values
                DataTypeInterface dataType;
                // intArray[6] is read only for static providers. A code outside 0, 3, 5, 6 and 7
                // sets a null data type.
                switch (intArray[6]) {
                    case 0:
                        dataType = new DateType();
                        break;
                    case 3:
                        dataType = new WeekType();
                        break;
                    case 5: 
                        dataType = new MonthType();
                        break;
                    case 6: 
                        dataType = new QuarterType();
                        break;
                    case 7: 
                        dataType = new YearType();
                        break;
                    default:
                        dataType = null;
                        
                }
                ((StaticValueProvider) vp).setDataType(dataType);
            }
        }
        break;

        case 3: {
            // create DataItem value provider
            vp = getDataItemValueProvider(dateDefinition, 4,
                     valueSource, formattedValueSource, format, intArray[2], isValueDisplayed, isDistinct);
        }
        break;

        case 4: {
            // create table/column value provider
            vp = getColumnValueProvider(dateDefinition, 4, valueSource,
                     formattedValueSource, tableUrl, format, intArray[2], isValueDisplayed, isDistinct);
        }
        break;

        // Any other provider type leaves vp null.
        default:
            break;
        }
        dateDefinition.setValueProvider(vp);

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        dateDefinition.setPromptName(promptName);

        // set properties based on input args
        dateDefinition.setPromptLabel(displayedText, _computationalLocale);
        dateDefinition.setHidden(isHidden);
        dateDefinition.setFixed(isReadOnly);
        dateDefinition.setDateType(dateType);

        if (desc != null && !desc.isEmpty()) {
            dateDefinition.setPromptDescription(desc, _computationalLocale);
        }

        // set default values as provided in the input args
        if (defaultValuesArray != null && defaultValuesArray.length > 0) {
            setDefaultDatePromptValues(dateDefinition, defaultValuesArray, allowMissingValues, maxValueCount, minValueCount,
                     dateType, timezone);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(dateDefinition);
        // Added last, so an exception at any earlier step leaves the map without a partial prompt.
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addDatePrompt() method.");

        return retInfo;
    }

    /**
     * Adds a simple time/timestamp prompt into information map.
     * The promptType should be TIME or TIMESTAMP.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id (can be NULL)
     *                          stringArray[2] the description of the prompt (can be NULL)
     *                          stringArray[3] the prompt name (can be NULL)
     *                          stringArray[4] the time zone id (ignored, GMT is used)
     *   intArray[0] the prompt type: 2 = TIME, any other value = TIMESTAMP <br>
     *   intArray[1] timezone offset in seconds (ignored, 0 is used)
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] allowMissingValues
     *   objectArray[0] an array defined the default values
     *   objectArray[1] an array defined the min value and max value of the prompt,
     *                  with first item specifying the min value and second specifying the max value
     * @throws MetadataException error when adding the prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */

    public String[] addTimePrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 5);
        checkIntArraySize(intArray, 3);
        checkBooleanArraySize(booleanArray, 5);
        checkObjectArraySize(objectArray, 2);
        _infoLogger.info("In addTimePrompt() method.");

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];
        String tzname = stringArray[4];
        Object[] defaultValuesArray = objectArray[0];
        Object[] minMaxValuesArray = objectArray[1];

        int promptType = intArray[0];
        int tzoff = intArray[1] * 1000;

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean allowMissingValues = booleanArray[2];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        // Code 2 gives TIME; every other value gives TIMESTAMP.
        DateTypes dateType = (promptType == 2) ? DateTypes.TIME : DateTypes.TIMESTAMP;
        // validate min/max values
        DatePeriod minValue = null, maxValue = null;
        tzname = "GMT";
        tzoff = 0;
        TimeZone timezone = new SimpleTimeZone(tzoff, tzname);

        // Index 0 is the minimum and index 1 the maximum. A non-empty array must hold both
        // entries.
        if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
            Object obj = minMaxValuesArray[0];
            if (obj != null) {
                minValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }
            obj = minMaxValuesArray[1];
            if (obj != null) {
                maxValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }

            if (minValue != null && maxValue != null && maxValue.before(minValue)) {
                MessageFormatter errorMsg =
                         BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues.fmt.txt", minValue, maxValue);
                throw new MetadataException(errorMsg);
            }
        }

        // create a date prompt definition
        DateDefinition dateDefinition = new DateDefinition();

        // set missing values
        if (allowMissingValues) {
            SupportedSpecialValues specialValues = new SupportedSpecialValues();
            if (allowMissingValues) {
                specialValues.setMissingValuesSupported(true);
            }

            // other is never needed
            specialValues.setOtherSupported(false);
            dateDefinition.setSupportedSpecialValues(specialValues);
        }

        // set min value counts, by default always 1
        dateDefinition.setMinimumValueCount(1);

        // set min and max
        if (maxValue != null) {
            dateDefinition.setMaximum(maxValue);
        }
        if (minValue != null) {
            dateDefinition.setMinimum(minValue);
        }

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        dateDefinition.setPromptName(promptName);

        // set properties based on input args
        dateDefinition.setPromptLabel(displayedText, _computationalLocale);
        dateDefinition.setHidden(isHidden);
        dateDefinition.setFixed(isReadOnly);
        dateDefinition.setDateType(dateType);

        if (desc != null && !desc.isEmpty()) {
            dateDefinition.setPromptDescription(desc, _computationalLocale);
        }

        // set default values as provided in the input args
        if (defaultValuesArray != null && defaultValuesArray.length > 0) {
            setDefaultDatePromptValues(dateDefinition, defaultValuesArray, allowMissingValues, 1, 1, dateType, timezone);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        // Generated from the final prompt name; retInfo[1] is set only in this case.
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(dateDefinition);
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addTimePrompt() method.");

        return retInfo;
    }

    /**
     * helper method to get DatePeriod object
     *
     * @param dateObject single value object, a Double or a String
     * @param dateType the date type of the period
     * @param timezone the time zone of the period
     * @throws MetadataException write error on errors
     * @return the DatePeriod, or the given object when it is neither a Double nor a String
     */
    private Object getDateObject(Object dateObject, DateTypes dateType, TimeZone timezone) throws MetadataException {

        DatePeriod datePeriod = null;

        // A Double is read as milliseconds since the epoch, and the cast drops any fraction. For
        // example, 86400000.0 gives 1970-01-02 in GMT, and 1.9 gives 1 ms.
        if (dateObject instanceof Double) {
            double dateValue = ((Double) dateObject).doubleValue();

            Date date = new Date((long) dateValue);

            datePeriod = new DatePeriod(date, dateType, timezone, _computationalLocale);
        } else if (dateObject instanceof String) {
            try {
                String relativeDT = (String) dateObject;

                // parse with the requested date type only
                DateTypes[] dateTypes = { dateType };
                // Parsing accepts only the requested date type. Any parse failure is rethrown as a
                // MetadataException.
                datePeriod = DatePeriod.parseDatePeriod(relativeDT, dateTypes, timezone, _computationalLocale);
            } catch (Exception e) {
                throw new MetadataException(e);
            }
            
            // a period parsed as DATE is switched to the requested date type
            DateTypes type = datePeriod.getPeriodType();
            // A period parsed as a plain DATE is retyped to the requested type, for example DATE
            // to WEEK. Any other parsed type is kept.
            if (type == DateTypes.DATE) {   
                if (type != dateType) {
                    datePeriod.setPeriodType(dateType);
                }
            }
        } else {
            // other objects are returned as they are
            return dateObject;
        }

        return datePeriod;
    }

    /**
     * Add an olap member prompt into information map based on the given dataitem.
     * A prompt is composed of the display Text, the intramodelId as well as a list of values.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id, which can be NULL
     *                          stringArray[2] the description of the prompt, which can be NULL
     *                          stringArray[3] the prompt name, which can be NULL
     *                          stringArray[4] the unique id for data item
     *   intArray[0] selectionType
     *   intArray[1] minvaluecount
     *   intArray[2] maxvaluecount
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] allowMissingValues
     *   objectArray[0] an array defined the default values
     * @throws MetadataException errors when adding a prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */
    public String[] addOlapMemberPrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 5);
        checkIntArraySize(intArray, 3);
        checkBooleanArraySize(booleanArray, 3);
        checkObjectArraySize(objectArray, 1);

        _infoLogger.info("In addOlapMemberPrompt() method.");

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];
        String dItemId = stringArray[4];
        Object[] defaultValues = objectArray[0];

        int selectionType = intArray[0];
        int minValueCount = intArray[1];
        int maxValueCount = intArray[2];

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean allowMissing = booleanArray[2];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        OLAPMemberNameDefinition definition = new OLAPMemberNameDefinition();

        // validate selection
        if (selectionType == 0) {
            // Selection type 0 is resolved from the counts and defaults: any count above 1, or
            // more than one default, means 2, otherwise 1. For example, min 1, max 1 and one
            // default give 1; min 0, max 5 give 2.
            selectionType = ((minValueCount > 1) || (maxValueCount > 1) || (defaultValues != null && defaultValues.length > 1)) ? 2 : 1;
            // A single selection is held to one value. A multiple selection with max 0 or 1
            // becomes unbounded. For example, min 2 and max 0 give type 2 with max
            // Integer.MAX_VALUE.
            maxValueCount = (selectionType == 1) ? 1 : (maxValueCount > 1 ? maxValueCount : Integer.MAX_VALUE);
            // The minimum is raised to at least 1, so min 0 becomes 1.
            minValueCount = ((minValueCount > 1) ? minValueCount : 1);
        }

        // validate counts
        seMinMaxCount(definition, maxValueCount, minValueCount, selectionType, 4, defaultValues, false);
        // The counts are read back from the definition, so the default-value check below uses the
        // limits stored on the definition.
        maxValueCount = definition.getMaximumValueCount();
        minValueCount = definition.getMinimumValueCount();

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        // set properties of the definition based on input args
        definition.setPromptName(promptName);
        definition.setPromptLabel(displayedText, _computationalLocale);
        definition.setHidden(isHidden);
        definition.setFixed(isReadOnly);
        // Only selection type 3 is ordered. A type 0 input has already become 1 or 2 above, so it
        // is never ordered.
        definition.setSelectionOrdered(selectionType == 3);

        if (desc != null && !desc.isEmpty()) {
            definition.setPromptDescription(desc, _computationalLocale);
        }

        // associate dataitem
        BusinessItem bItem = _map.getBusinessItemByID(dItemId);

        // The id must name a DataItem. A null result or any other business item type is rejected,
        // and the message carries the id.
        if (bItem != null && bItem instanceof DataItem) {
            definition.setDataItem(bItem);
        } else {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidDataItemId.fmt.txt", dItemId);
            throw new MetadataException(message);
        }

        // set default values as provided in the input args
        definition.setDefaultValue(null);
        if (defaultValues != null && defaultValues.length > 0) {
            setDefaultOlapMemberPromptValues(definition, defaultValues, allowMissing, maxValueCount, minValueCount);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build up prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(definition);
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addOlapMemberPrompt() method.");

        return retInfo;
    }

    /**
     * Gets the OLAP Server member by the member unique name.
     * first find out the dataSourceCube, then iterate the members under this cube to find out
     * the member with the member unique name, ignoring case
     *
     * @param uniqueName the unique name of the member
     * @return member with the member unique name, or null if there is none
     * @throws MetadataException write error on errors
     */
    private Member getOlapServerMember(String uniqueName) throws MetadataException {
        // The map must hold at least one DataSourceCube; only the first one is searched.
        List<DataSourceCube> dsList = _map.getObjects(0, DataSourceCube.class);
        DataSourceCube cube = dsList.get(0);

        List<Dimension> dimensions = cube.getDimensions();

        for (Dimension dimension : dimensions) {
            List<Hierarchy> hierarchies = dimension.getHierarchies();

            for (Hierarchy hierarchy : hierarchies) {
                List<Level> levels = hierarchy.getLevels(true);

                for (Level level : levels) {
                    List<Member> members = level.getMembers();

                    for (Member member : members) {
                        String name = member.getMemberUniqueName();

                        // The match ignores case, and the first match across dimensions,
                        // hierarchies and levels wins.
                        if (name.equalsIgnoreCase(uniqueName)) {
                            return member;
                        }
                    }

                }
            }
        }

        // Reached only when no member in the first cube matches.
        return null;

    }

    /**
     * Gets the prompt value provider for the static list of text values. The value items
     * are created from pairs of value and label.
     *
     * @param definition the PromptDefinition object
     * @param staticValuesArray an array defined the static value provider values:
     *                  each value is followed by its label.
     * @param isValueDisplayed displays the value in the prompt if true, displays only the label if false
     * @param allowMissing true if missing values are allowed
     * @return value provider for static values
     * @throws MetadataException error thrown when
     * adding value provider of static linked to the given prompt definition
     */
    private StaticValueProvider getStaticTextValueProvider(PromptDefinition definition, String[] staticValuesArray, boolean isValueDisplayed, boolean allowMissing) throws MetadataException {

        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);
        staticValues.setDataType(StringType.DEFAULT_INSTANCE);

        // Entries are read as value-then-label pairs. An odd-length array drops its last entry;
        // for example, 5 entries give 2 pairs and entry 4 is ignored.
        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair);

        String warnings = null;
        // The definition must be a TextDefinition for these casts.
        int maxLength = ((TextDefinition) definition).getMaximumLength();
        int minLength = ((TextDefinition) definition).getMinimumLength();

        for (int i = 0; i < nPair; i++) {
            String valueObject = (String) staticValuesArray[i * 2];

            if (valueObject != null) {
                // validate string lengths
                validateStringLength(valueObject, maxLength, minLength, false);

                // skip missing values
                if (valueObject.equalsIgnoreCase("_BLANK_") && allowMissing) {
                    continue;
                }
            }

            String labelObject = (String) staticValuesArray[i * 2 + 1];
            ValueItem valueItem = new ValueItem(labelObject, valueObject);
            valueItemList.add(valueItem);
        }
        // An empty result is rejected. For example, only "_BLANK_" pairs with missing values
        // allowed leave no items.
        if (valueItemList.size() > 0) {
            staticValues.setValues(valueItemList, _computationalLocale);
        } else {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
            throw new MetadataException(errorMsg);
        }

        return staticValues;
    }
}
