package com.ralnoro.iquery.baseinteg;
import com.ralnoro.SpecialValues;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.IntegerDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.SupportedSpecialValues;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Every public method here requires _map to be set and throws MetadataException when it is null,
 * before touching any value.
 */
public class ProcInfoMaps 
{
	/**
   * Represents the identity property type of a SAS identity.
   */
  private static enum SASIdentityProperty
  {
 
    /**
     * No switch case in addIdentityProperty matches this constant, so it reaches
     * addIdentityPropertiesBasedOnKey with a null key.
     */
    _ALL_,
    /**
     *  The external identity ID
     */
    EXTERNAL_IDENTITY,
    /**
     * The identity group name
     */
    IDENTITY_GROUP_NAME,
    /**
     * A list of identity groups
     */
    IDENTITY_GROUPS,
    /**
     * The identity name
     */
    IDENTITY_NAME,
    /**
     * The person name value
     */
    PERSON_NAME,
    /**
     * The SAS User ID
     */
    USERID;

    private static SASIdentityProperty toEnum(String str)
    {
      return Enum.valueOf(SASIdentityProperty.class, str);
    }
  }
	private InformationMap _map = null;
	private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);
	
	/**
	 * Locale passed with prompt labels and descriptions. It may stay null.
	 */
	private Locale _computationalLocale = null;
	
	/**
	 * Returns null when no target folder is given or the item is already in it. Otherwise it moves
	 * the item and returns the duplicate-label warning for the new folder.
	 */
	private String moveBItem(String imid,BusinessItem bItem,String fqnameFolder, Class itemClass, boolean createMapFolder)
			throws MetadataException {
		String warningMessage = null;
		if (fqnameFolder != null) {
			MapFolder mapFolder = getMapFolder(fqnameFolder, createMapFolder);
			MapFolder oldMapFolder = _map.getMapFolderContaining(bItem);
			// Folders are compared by identity. The same folder yields no move and no duplicate
			// check.
			if (mapFolder == oldMapFolder) {
				return warningMessage; // item is already in the folder; just
										// return
			}
			// The item leaves its old folder before joining the new one, so it is never held by
			// two folders at once.
			oldMapFolder.removeBusinessItem(bItem);
			mapFolder.addBusinessItem(bItem);
			String biName = bItem.getLabel();
			// The label is checked only against the destination folder, after the item has been
			// added there.
			warningMessage = checkDuplicateName(imid, biName, itemClass, mapFolder);
		}
		return warningMessage;
	}
	/**
   * Adds an identity property to an information map
   * based on the value of the identityType parameter.
	 * @param identityType Name of the identity property type.
	 * @param imid IntraModelID of the identity property.
	 * @return Array holding the message returned when the property was added.
   * @throws Exception Thrown when no map exists or the property cannot be added.
   */
  public String [] addIdentityProperty(String identityType, String imid) throws Exception
  {
    String [] retInfo = {null};	//Holds the returned message.
		int rc = 0;
    
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist" + ".txt");
			throw new MetadataException(errorMsg);
		}
    
		// Enum.valueOf needs an exact, case-sensitive constant name. An unknown name throws
		// IllegalArgumentException and null throws NullPointerException.
		SASIdentityProperty identityEnum = SASIdentityProperty.toEnum(identityType);
		String key = null;
    
		switch(identityEnum)
    {
		case EXTERNAL_IDENTITY:
			key = "SAS.ExternalIdentity";
    break;
		case IDENTITY_GROUP_NAME:
			key = "SAS.IdentityGroupName";
    break;
		case IDENTITY_GROUPS:
			key = "SAS.IdentityGroups";
    break;
		case IDENTITY_NAME:
			key = "SAS.IdentityName";
    break;
		case PERSON_NAME:
			key = "SAS.PersonName";
    break;
		case USERID:
			key = "SAS.Userid";
    break;
    }
    
		String message = addIdentityPropertiesBasedOnKey(key, imid);
		retInfo[0] = (retInfo[0] == null) ? message : retInfo[0] + message;
    return retInfo;
  }
	/**
   * Adds a text prompt to an information map.
	 * @param stringArray	The string array.
					(0) label string value.
					(1) imid string value.
					(2) description string value.
					(3) prompt name string value.
					(4) value source string value.
					(5) label value source string value.
					(6) format string value.
					(7) tableUrl string value.
				intArray	The int array.
					(0) page size value.
					(1) selectionType value.
					(2) minValueCount value.
					(3) maxValueCount value.
					(4) minLength value.
					(5) maxLength value.
					(6) sortOptions.
					(7) value provider type.
				booleanArray	The boolean array.
					(0) isHidden boolean value.
					(1) isReadOnly boolean value.
					(2) isValueDisplayed boolean value.
					(3) allowMissingValues boolean value.
					(4) allowAllValues boolean value.
					(5) isAllowUserValues boolean value.
					(6) isDistinct boolean value.
					(7) defaultToAll boolean value.
				objectArray	The object array.
					(0) Default values.
					(1) Static values array.
	 * @return Array whose second element holds the generated IntraModelID, if one was generated.
   * @throws MetadataException Thrown when an error occurs when adding the prompt
   * to the map.
   */
  public String [] addTextPrompt(String [] stringArray, int [] intArray, boolean[] booleanArray, String [] [] objectArray) throws MetadataException
  {
  	//Check for Array sizes.
    checkStringArraySize(stringArray,8);
    // Every slot listed in the javadoc is read unconditionally, so the size checks must pass
    // before any index is used.
    checkIntArraySize(intArray,8);
    checkBooleanArraySize(booleanArray,8);
    checkObjectArraySize(objectArray,2);
  	//Array Assignments.
  	String prompt_text = stringArray[0];
  	String imid = stringArray[1];
  	String description = stringArray[2];
  	String prompt_name = stringArray[3];
  	String valueSource = stringArray[4];
  	String labelValueSource = stringArray[5];
  	String prompt_format = stringArray[6];
  	String tableUrl = stringArray[7];
  	String [] defaultValues = objectArray[0];
  	String [] valueArray = objectArray[1];
  	
    int pageSize = intArray[0];
    int selectionType = intArray[1];
    int minValueCount = intArray[2];
    int maxValueCount = intArray[3];
    int minLength = intArray[4];
    int maxLength = intArray[5];
    int providerType = intArray[7];
    
    boolean isHidden = booleanArray[0];
    boolean isReadOnly = booleanArray[1];
    boolean isValueDisplayed = booleanArray[2];
    boolean allowMissingValues = booleanArray[3];
    boolean allowAllValues = booleanArray[4];
    boolean isAllowUserValues = booleanArray[5];
    boolean isDistinct = booleanArray[6];
    boolean defaultToAll = booleanArray[7];
    
    Object retValue = null;
    // Slot 0 is never filled here. Slot 1 holds the generated IntraModelID, or null.
    String [] retInfo = {null,null};	//Holds the generated IntraModelID.
    _infoLogger.info("In addTextPrompt() method.");
    if(_map == null)
    {
      MessageFormatter errorMsg =
        BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist"+".txt");
    	throw new MetadataException(errorMsg);
    }

		if (imid != null) {
			// The IntraModelID is validated before anything is added to the map, so a bad ID
			// throws with the map unchanged.
			validateImid(imid);
		}
		TextDefinition tp = new TextDefinition();

		if (selectionType == 0) // user did not specify selection style. Figure
								// it out based on other args
		{
			// With no selection style given, the counts and defaults pick one. Min 0, max 0 and at
			// most one default gives single select (1) with max 1 and min 1. Min 0, max 5 gives
			// multi select (2) with max 5 and min 1. Min 2, max 0 gives multi select with max
			// Integer.MAX_VALUE and min 2.
			selectionType = (minValueCount <= 1 && maxValueCount <= 1
					&& !defaultToAll && (defaultValues == null || defaultValues.length <= 1)) ? 1 : 2;
      
			maxValueCount = (selectionType == 1) ? 1
					: (maxValueCount > 1) ? maxValueCount : Integer.MAX_VALUE;
			minValueCount = (minValueCount > 1) ? minValueCount : 1;

		}
		
		// seMinMaxCount may change the counts on the definition. They are read back so that later
		// default-value checks use the adjusted limits.
		seMinMaxCount(tp, maxValueCount, minValueCount, selectionType,
				1,
				 defaultValues, defaultToAll);
		maxValueCount = tp.getMaximumValueCount();
		minValueCount = tp.getMinimumValueCount();

		// -1 means no maximum length. For example, min 5 and max 3 throws, but max -1 passes. Only
		// positive lengths are set below, so 0 and -1 leave the definition's defaults.
		if (maxLength < minLength && maxLength != -1) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMaxLength" + ".fmt.txt",maxLength);
			throw new MetadataException(errorMsg);
		}
   if(maxLength > 0)
	   tp.setMaximumLength(maxLength);
   if(minLength > 0)
	   tp.setMinimumLength(minLength);
		if (pageSize > 0) {
			tp.setPageSize(pageSize);
		}

		// A blank name falls back to the imid, or else to "Prompt" plus one more than the number
		// of prompts in the map. With 3 prompts that gives "Prompt4".
		if(prompt_name == null || prompt_name.trim().length()==0)
		{
			if (imid != null) {
				prompt_name = imid;
			} else {
				List l = _map.getObjects(false, Prompt.class);
				prompt_name = "Prompt" + (l.size() + 1); // make up a default
															// prompt name
			}
		}
		tp.setPromptName(prompt_name);
		tp.setPromptLabel(prompt_text, _computationalLocale);
		tp.setAllowUserValues(isAllowUserValues);
		tp.setHidden(isHidden);
		tp.setFixed(isReadOnly);
		// Selection type 3 is the only one that makes the selection ordered.
		tp.setSelectionOrdered(selectionType == 3);
    
		if (description!= null && !description.isEmpty()) {
			tp.setPromptDescription(description, _computationalLocale);
		}

		Object vp = null;

		// Provider types 0 and 1, and type 2 with an empty or null static array, leave vp null.
		// The prompt then gets no value provider.
		switch (providerType) {
		case 2: // static values
			if (valueArray != null && valueArray.length != 0) {
				vp = getStaticTextValueProvider(tp, valueArray,
						isValueDisplayed, allowMissingValues);
    }
    break;
		case 3: // data item values
			vp = getDataItemValueProvider(tp,
					3,
					valueSource, labelValueSource, prompt_format,
					intArray[6],
					isValueDisplayed, isDistinct);
    break;
		case 4: // table column values
			vp = getColumnValueProvider(tp,
					3,
					valueSource, labelValueSource,
					tableUrl, prompt_format, intArray[6],
					isValueDisplayed, isDistinct);
    break;
    }

		// vp may be null here, which leaves the prompt without a value provider.
		tp.setValueProvider((ValueProviderInterface) vp);

		// "All values" is accepted only for multi-select prompts whose provider type is 2, 3 or 4.
		// Single select, or provider type 0 or 1, throws. "Other" is always switched off.
		if (allowMissingValues || allowAllValues) {
			SupportedSpecialValues ssv = new SupportedSpecialValues();
			if (allowMissingValues)
				ssv.setMissingValuesSupported(true);
			if (allowAllValues) {
				if (selectionType == 1 // single select
						|| providerType == 0
						|| providerType == 1) {

					allowAllValues = false;

					MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoAllValues" + ".txt");
					throw new MetadataException(errorMsg);

			} else
				ssv.setAllSupported(true);
		}

			ssv.setOtherSupported(false);
			tp.setSupportedSpecialValues(ssv);
		}

		// Defaulting to ALL applies only when "All values" is allowed; otherwise the explicit
		// defaults are used. A hidden or read-only prompt with neither throws, since no value
		// could ever be supplied for it.
		if (defaultToAll && allowAllValues) {
			Object t[] = new Object[1];
			t[0] = SpecialValues.ALL;
			setDefaultTextPromptValues(tp, t, allowMissingValues, maxValueCount,
					minValueCount);
		} else if (defaultValues != null && defaultValues.length > 0) {
			setDefaultTextPromptValues(tp, defaultValues, allowMissingValues,
					maxValueCount, minValueCount);
		} else if (isReadOnly || isHidden) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue" + ".txt");
			throw new MetadataException(message);
		}

		Prompt prompt = _map.newPrompt();
		prompt.setLabel(prompt_name);
		// An IntraModelID is generated only when the caller passed none. It is derived from the
		// prompt name, so the name must be settled first. It is returned in retInfo[1] so the
		// caller learns it; retInfo[1] stays null when an ID was given.
		if(imid == null)
		{
			imid = _map.generateIntraModelID(prompt_name);	//Set the default IntraModelID.
			retInfo[1] = imid;
		}
		prompt.setIntraModelID(imid);
		prompt.setIsHidden(isHidden);
		prompt.setPromptDefinition(tp);
		_map.addBusinessItem(prompt);

		_infoLogger.info("On return from addTextPrompt() method.");

		return (retInfo);
	}
	
	/**
	 * Adds a numeric prompt to an information map.
	 * @param stringArray	The string array.
					(0) label string value.
					(1) imid string value.
					(2) description string value.
					(3) prompt name string value.
					(4) value source string value.
					(5) label value source string value.
					(6) format string value.
					(7) tableUrl string value.
				intArray	The int array.
					(0) page size value.
					(1) selectionType value.
					(2) minValueCount value.
					(3) maxValueCount value.
					(4) minDecimal value.
					(5) maxDecimal value.
					(6) sortOptions.
					(7) value provider type.
				booleanArray	The boolean array.
					(0) isHidden boolean value.
					(1) isReadOnly boolean value.
					(2) isValueDisplayed boolean value.
					(3) allowMissingValues boolean value.
					(4) allowAllValues boolean value.
					(5) isAllowUserValues boolean value.
					(6) isDistinct boolean value.
					(7) is Integer Only boolean value.
					(10) defaultToAll boolean value.
				objectArray	The object array.
					(0) Default values.
					(1) Static values array.
					(2) Min max values array.
	 * @return Array whose second element holds the generated IntraModelID, if one was generated.
	 */
	public String[] addNumericPrompt(String[] stringArray, int[] intArray,
			boolean[] booleanArray, Object[][] objectArray) throws MetadataException {
		// Check for Array sizes.
		checkStringArraySize(stringArray, 8);
		checkIntArraySize(intArray, 8);
		// Eleven booleans are required because defaultToAll is read from index 10. Indexes 8 and 9
		// are not read here.
		checkBooleanArraySize(booleanArray, 11);
		checkObjectArraySize(objectArray, 3);
		_infoLogger.info("In addNumericPrompt() method.");
		// Array Assignments.
		String prompt_text = stringArray[0];
		String imid = stringArray[1];
		String description = stringArray[2];
		String prompt_name = stringArray[3];
		String valueSource = stringArray[4];
		String labelValueSource = stringArray[5];
		String prompt_format = stringArray[6];
		String tableUrl = stringArray[7];
		// Min/max entries are cast to Double at line 441, so any other non-null type throws
		// ClassCastException.
		Object[] defaultValues = objectArray[0]; //objectArray[0] => default value
		Object[] staticValuesArray = objectArray[1]; //objectArray[1] => staticValuesArray
		Object[] minMaxValuesArray = objectArray[2]; //objectArray[2] => minMaxValuesArray

		int pageSize = intArray[0];
		int selectionType = intArray[1];
		int minValueCount = intArray[2];
		int maxValueCount = intArray[3];
		int minDecimal = intArray[4];
		int maxDecimal = intArray[5];
		int providerType = intArray[7]; //intArray[7] => providerType

		// Double.MIN_VALUE is the smallest positive double, not the most negative one. It serves
		// only as the "no minimum given" marker: line 557 skips setMinimum while minValue still
		// equals it.
		double minValue = Double.MIN_VALUE;
		double maxValue = Double.MAX_VALUE;

		boolean isHidden = booleanArray[0];
		boolean isReadOnly = booleanArray[1];
		boolean isValueDisplayed = booleanArray[2];
		boolean allowMissingValues = booleanArray[3];
		boolean allowAllValues = booleanArray[4];
		boolean isAllowUserValues = booleanArray[5];
		boolean isDistinct = booleanArray[6];
		boolean isIntegerOnly = booleanArray[7];
		boolean defaultToAll = booleanArray[10];

		Object retValue = null;
		String[] retInfo = { null, null }; // Holds the generated IntraModelID.

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist" + ".txt");
			throw new MetadataException(errorMsg);
		}

		if(imid != null) // if there is one then it must be ok.  if not display an error
		{
			validateImid(imid);
		}

		if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
			Object obj = minMaxValuesArray[0];
			Double doubleObj = null;
			if (obj != null) {
				doubleObj = (Double) obj;
				validateNumber(doubleObj, maxDecimal, isIntegerOnly);
				minValue = doubleObj.doubleValue();
			} else if (isIntegerOnly) {
				// An integer prompt with no minimum takes Integer.MIN_VALUE as its marker instead,
				// so line 516 leaves the IntegerDefinition minimum unset.
				minValue = Integer.MIN_VALUE;
			}

			// Once the array is non-empty, both index 0 and index 1 are read, so it needs at least
			// two entries. Each entry must be a Double or null.
			obj = minMaxValuesArray[1];
			if (obj != null) {
				doubleObj = (Double) obj;
				validateNumber(doubleObj, maxDecimal, isIntegerOnly);
				maxValue = doubleObj.doubleValue();
			} else if (isIntegerOnly) {
				maxValue = Integer.MAX_VALUE;
			}

			// The check runs after the defaults are filled in. For example, min 10 and max 5
			// throws, while a null max on an integer prompt becomes Integer.MAX_VALUE and passes.
			if (maxValue < minValue) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues"
								+ ".fmt.txt",minValue,maxValue);						
				throw new MetadataException(errorMsg);
			}
		}

		if (selectionType == 0) // user did not specify selection style. Figure
								// it out based on other args
		{
			selectionType = (minValueCount <= 1 && maxValueCount <= 1
					&& !defaultToAll && (defaultValues == null || defaultValues.length <= 1)) ? 1 : 2;
			maxValueCount = (selectionType == 1) ? 1
					: (maxValueCount > 1) ? maxValueCount : Integer.MAX_VALUE;
			minValueCount = (minValueCount > 1) ? minValueCount : 1;
		}
		
		SupportedSpecialValues ssv = null;
		if (allowMissingValues || allowAllValues) {
			ssv = new SupportedSpecialValues();
			if (allowMissingValues) {
				ssv.setMissingValuesSupported(true);
			}
			if (allowAllValues) {
				if (selectionType == 1 // single select
						|| providerType == 0
						|| providerType == 1) {
					allowAllValues = false;
					MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoAllValues" + ".txt");
					throw new MetadataException(errorMsg);
				} else
					ssv.setAllSupported(true);
			}
			
			ssv.setOtherSupported(false);
			}
  
		PromptDefinition pd = null;

		if (isIntegerOnly) {
			IntegerDefinition id = new IntegerDefinition();
			pd = id;

			seMinMaxCount(id, maxValueCount, minValueCount, selectionType,
					2,
					defaultValues, defaultToAll);
			maxValueCount = id.getMaximumValueCount();
			minValueCount = id.getMinimumValueCount();

			id.setSelectionOrdered(selectionType == 3);

			// Unlike the text prompt, which sets only a positive page size, here every value
			// except -1 is passed on, including 0.
			if (pageSize != -1) {
				id.setPageSize(pageSize);
			}

			// Bounds are narrowed with intValue, which truncates toward zero. For example, 3.7
			// becomes 3 and -3.7 becomes -3.
			if (maxValue != Integer.MAX_VALUE) {
				id.setMaximum(new Double(maxValue).intValue());
			}

			if (minValue != Integer.MIN_VALUE) {
				id.setMinimum(new Double(minValue).intValue());
			}

			id.setAllowUserValues(isAllowUserValues);

			if (ssv != null) {
				id.setSupportedSpecialValues(ssv);
			}
		} else {
			DoubleDefinition dd = new DoubleDefinition();
			pd = dd;
			
			seMinMaxCount(dd, maxValueCount, minValueCount, selectionType,
					3,
					defaultValues, defaultToAll);
			maxValueCount = dd.getMaximumValueCount();
			minValueCount = dd.getMinimumValueCount();

			// -1 means any number of decimal places. For example, min 3 and max 2 throws, but max
			// -1 accepts any min.
			if (minDecimal > maxDecimal && maxDecimal != -1) { // -1
																// means "any"
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxDecimalPlaces"
								+ ".fmt.txt",minDecimal,maxDecimal);
        	throw new MetadataException(errorMsg);
			}

			if (pageSize != -1) {
				dd.setPageSize(pageSize);
			}

			if (maxDecimal != -1) {
				dd.setMaximumDecimalPlaces(maxDecimal);
			}
			if (minDecimal != -1) {
				dd.setMinimumDecimalPlaces(minDecimal);
			}

			if (maxValue != Double.MAX_VALUE) {
				dd.setMaximum(maxValue);
			}

			if (minValue != Double.MIN_VALUE) {
				dd.setMinimum(minValue);
			}

			dd.setSelectionOrdered(selectionType == 3);
			dd.setAllowUserValues(isAllowUserValues);

			if (ssv != null) {
				dd.setSupportedSpecialValues(ssv);
			}
		}

		Object vp = null;

		switch (providerType) {
		case 2: // static values
			if (staticValuesArray != null && staticValuesArray.length != 0) {
				vp = getStaticNumericValueProvider(pd, staticValuesArray,
						maxDecimal, maxValue, minValue, isValueDisplayed,
						isIntegerOnly, allowMissingValues);
			}
			break;
		case 3: // data item values
			vp = getDataItemValueProvider(pd,
					2,
					valueSource, labelValueSource, prompt_format,
					intArray[6],
					isValueDisplayed, isDistinct);
			break;
		case 4: // table column values
			vp = getColumnValueProvider(pd,
					2,
					valueSource, labelValueSource, tableUrl,
					prompt_format, intArray[6], isValueDisplayed, isDistinct);
			break;
		}
		
		// The cast follows the same isIntegerOnly test that chose the concrete definition type
		// above, so it always matches pd.
		if(isIntegerOnly){
			((IntegerDefinition)pd).setValueProvider((ValueProviderInterface) vp);
		}
		else {
			((DoubleDefinition)pd).setValueProvider((ValueProviderInterface) vp);
		}
		
		if (prompt_name == null || prompt_name.trim().length() == 0) {
			if (imid != null) {
				prompt_name = imid;
			} else {
				List l = _map.getObjects(false, Prompt.class);
				prompt_name = "Prompt" + (l.size() + 1); // make up a default
															// prompt name
			}
		}

		pd.setPromptName(prompt_name);
		pd.setPromptLabel(prompt_text, _computationalLocale);
		pd.setHidden(isHidden);
		pd.setFixed(isReadOnly);
    
		if (description!= null && !description.isEmpty()) {
			pd.setPromptDescription(description, _computationalLocale);
		}

		if (defaultToAll && allowAllValues) {
			Object t[] = new Object[1];
			t[0] = SpecialValues.ALL;
			setDefaultNumericPromptValues(pd, t, allowMissingValues, maxValueCount,
					minValueCount, maxValue, minValue);
		} else if (defaultValues != null && defaultValues.length > 0) {
			setDefaultNumericPromptValues(pd, defaultValues, allowMissingValues,
					maxValueCount, minValueCount, maxValue, minValue);
		} else if (isReadOnly || isHidden) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue" + ".txt");
          throw new MetadataException(message);

		}

		Prompt prompt = _map.newPrompt();
		prompt.setLabel(prompt_name);
		
		if(imid == null)
		{
			imid = _map.generateIntraModelID(prompt_name);	//Set the default IntraModelID.
			retInfo[1] = imid;
		}
		prompt.setIntraModelID(imid);
    
		prompt.setIsHidden(isHidden);
		prompt.setPromptDefinition(pd);
		_map.addBusinessItem(prompt);
		_infoLogger.info("On return from addNumericPrompt() method.");
		return (retInfo);
	}
}
