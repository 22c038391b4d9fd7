package com.ralnoro.iquery.baseinteg;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.datatypes.IntegerType;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.DateDefinition;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.IntegerDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.valueprovider.dynamic.iq.RelationalDataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.workspace.PromptColumnValueProvider;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.OMRColumn;
import com.ralnoro.services.information.metadata.OMRPhysicalTable;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.ValueItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds prompt value providers and applies default values to prompt definitions.
 */
public class ProcInfoMaps
{
    private SessionContextInterface _session;
    private IntelligentQueryMetadataServiceInterface _service;
    private ServerInterface _server;
    /**
     * Must be set before getDataItemValueProvider is called, since business item ids are resolved
     * through it.
     */
    private InformationMap _map = null;
    /**
     * Passed to setValues by both static providers.
     */
    private Locale _computationalLocale = null;

    /**
     * Builds a static provider for a numeric prompt from value/label pairs. It checks each value
     * against the missing-value rule, the decimal limit and the inclusive range, and throws on the
     * first bad entry or when no value remains.
     */
    private StaticValueProvider getStaticNumericValueProvider(  PromptDefinition definition, // the prompt definition we are adding values to
                                                                        Object[] staticValuesArray, // the array of values
                                                                        int maxDecimal, double maxValue, double minValue, // min and max values (only valid for numerics)
                                                                        boolean isValueDisplayed, // what goes into the label
                                                                        boolean integerOnly,
                                                                        boolean allowMissing ) throws MetadataException
    {
        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);
        if ( integerOnly )
            staticValues.setDataType(IntegerType.DEFAULT_INSTANCE);
        else
            staticValues.setDataType(DoubleType.DEFAULT_INSTANCE);

        // staticValuesArray holds value/label pairs. Each even index carries a value and the next
        // odd index carries its label. A trailing unpaired entry is ignored, so five entries give
        // two pairs.
        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair); // longer than needs to be, but that's ok
        for ( int i = 0; i<nPair;i++)
        {
                Object unformatted = staticValuesArray[i * 2];

                if ( unformatted instanceof MissingValues )
                {
                    MissingValues missing = (MissingValues) unformatted;
                    if ( !allowMissing )
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", missing);
                        throw new MetadataException(errorMsg);
                    }
                    // A Dot missing value is dropped from the list entirely. Any other allowed
                    // missing value is kept as the value of its pair. Entries that are not missing
                    // values must be Double, or the cast below fails.
                    if ( missing == MissingValues.Dot )
                        continue;
                }
                else
                {
                    Double dblValue = (Double) unformatted;
                    validateNumber( dblValue, maxDecimal, integerOnly );
                    double dbl = dblValue.doubleValue();
                    // Both bounds are inclusive, so a value equal to maxValue or minValue is
                    // accepted.
                    if ( dbl > maxValue)
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", unformatted, maxValue);
                        throw new MetadataException(errorMsg);
                    }
                    if ( dbl < minValue)
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", unformatted, minValue);
                        throw new MetadataException(errorMsg);
                    }
                    if ( integerOnly )
                        unformatted = Integer.valueOf(dblValue.intValue());
                }
            ValueItem valueItem = new ValueItem( staticValuesArray[i * 2 + 1] , unformatted);
            valueItemList.add(valueItem);

        }

            // Zero pairs, or pairs holding only Dot values, leave the list empty. That case raises
            // NoValidValues instead of returning an empty provider.
            if(valueItemList.size()>0 )
            {
                 staticValues.setValues(valueItemList, _computationalLocale );
                 return staticValues;
            }
            else
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
                throw new MetadataException(errorMsg);
            }
       }


    /**
     * Date counterpart of the numeric static provider. A null bound means that side has no limit.
     */
    private  StaticValueProvider getStaticDateValueProvider(    PromptDefinition definition, // the prompt definition we are adding values to
                                                                            Object[] staticValuesArray, // the array of values
                                                                            DatePeriod maxValue, DatePeriod minValue, // min and max values, null if unconstrained
                                                                            boolean isValueDisplayed, // what goes into the label
                                                                            boolean allowMissing,
                                                                            DateTypes dateType,
                                                                            TimeZone tzone
                                                                          ) throws MetadataException
    {
        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);

        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair); // longer than needs to be, but that's ok
        for ( int i = 0; i<nPair;i++)
        {
                Object unformatted = staticValuesArray[i * 2];

                if ( unformatted instanceof MissingValues )
                {
                    MissingValues missing = (MissingValues) unformatted;
                    if ( !allowMissing )
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", missing);
                        throw new MetadataException(errorMsg);
                    }
                    if ( missing == MissingValues.Dot )
                        continue;
                }
                else
                {
                     // Every entry that is not a missing value goes through getDateObject and must
                     // come back as a DatePeriod, otherwise the cast fails.
                     DatePeriod datePeriod = (DatePeriod) getDateObject( unformatted, dateType, tzone);
                    // after and before are strict, so a date equal to either bound is accepted.
                    if ( (maxValue!=null) && datePeriod.after(maxValue))  // null if unconstrained
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", datePeriod.toString(), maxValue.toString());
                        throw new MetadataException(errorMsg);
                    }
                    if ( (minValue!=null) && (datePeriod.before(minValue) )) // null if unconstrained
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", datePeriod.toString(), minValue.toString());
                        throw new MetadataException(errorMsg);
                    }
                    unformatted = datePeriod;

                }
             ValueItem valueItem = new ValueItem( staticValuesArray[i * 2 + 1] , unformatted);
             valueItemList.add(valueItem);
        }

            if(valueItemList.size()>0 )
            {
                 staticValues.setValues(valueItemList, _computationalLocale );
                 return staticValues;
            }
            else
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
                throw new MetadataException(errorMsg);
            }
    }

    /*
     * A provider to get values from a business item.
     */
    private RelationalDataItemValueProvider getDataItemValueProvider(   PromptDefinition definition, // the prompt definition we are adding values to
                                                                                int promptType, //must conform to this type
                                                                                String dataItemId, // value data item id
                                                                                String labelDataItemId, // null if no associated label
                                                                                String format, // of the label column
                                                                                int sortOptions, // None if not provided
                                                                                boolean isValueDisplayed, // what goes into the label
                                                                                boolean isDistinct ) throws MetadataException
    {
        // check the item exists
        BusinessItem bItem = _map.getBusinessItemByID(dataItemId);

        // The id must resolve to a DataItem, otherwise ValueColumnNotFound is raised at the end.
        if ( (bItem!=null) && (bItem instanceof DataItem) )
        {
            RootDataItem dataItem = (RootDataItem) bItem;

            int type = dataItem.getExpressionType();

            if (type!= promptType)
            {
                 // The message follows promptType: 3 is character, 2 numeric, 4 date, and any
                 // other value gets the OLAP member message.
                 String msgId = (promptType==3) ? "ProcInfoMaps.ExpectingCharacterType.fmt.txt" :
                                    (promptType==2) ? "ProcInfoMaps.ExpectingNumericType.fmt.txt" :
                                        (promptType==4) ? "ProcInfoMaps.ExpectingDateType.fmt.txt" :
                                                "ProcInfoMaps.ExpectingOlapMemberType.fmt.txt" ;
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(msgId, dataItemId);
                throw new MetadataException(errorMsg);
            }

            // We're ok
            RelationalDataItemValueProvider rdProvider= new RelationalDataItemValueProvider();
            rdProvider.setDataItem(dataItem);
            // An empty label id is treated like null: no label item is set and no label format is
            // applied.
            if ( (labelDataItemId!=null) && (!labelDataItemId.isEmpty()) )
            {
                // try to find the column
                bItem = _map.getBusinessItemByID(labelDataItemId);
                // A label id that does not resolve to a DataItem fails instead of being ignored.
                if (( bItem==null) || (!( bItem instanceof  DataItem)) )
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", labelDataItemId);
                    throw new MetadataException(errorMsg);
                }
                rdProvider.setLabelDataItem((DataItem) bItem);
                if ( (format!=null) && (!format.isEmpty()))
                    rdProvider.setLabelFormatString(format);
            }
            // This runs even when no label item was given, so a null or empty id is stored as
            // passed.
            rdProvider.setLabelDataItemId(labelDataItemId);
            // did the caller specify sort info?
            String sortFirst, sortOrder;
            // sortOptions below 2 means no sorting, 2 and 3 sort label first, and 4 and above sort
            // value first. Order is ascending for 2 and 4 and descending for every other value
            // from 2 up, so 3 is label-first descending and 5 is value-first descending.
            sortFirst = (sortOptions<2)? "Sort_First_None" :
                ((sortOptions<4)? "Label_Value" : "Value_Label" );
            sortOrder = (sortOptions<2)? "None" :
                (((sortOptions==2)||(sortOptions==4)) ? "Ascending" : "Descending" );
            rdProvider.setSortFirst(sortFirst);
            rdProvider.setSortOrder(sortOrder);

            rdProvider.setDistinct( isDistinct);
            rdProvider.setValueDisplayed(isValueDisplayed);
            // Labels are always formatted, whatever the caller passed.
            rdProvider.setFormattedLabels(true);
            return rdProvider;
        }
        else
        {   // not found
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", dataItemId);
            throw new MetadataException(errorMsg);
        }
    }

    /*
     * A provider to get values from a metadata table.
    */
    private  PromptColumnValueProvider getColumnValueProvider ( PromptDefinition definition, // the prompt definition we are adding values to
                                                                                int promptType, //must conform to this type
                                                                                String columnName, // value column
                                                                                String labelColumnName, // null if no associated label
                                                                                String tableUrl,
                                                                                String format, // of the label column
                                                                                int sortOptions, // None if not provided
                                                                                boolean isValueDisplayed, // what goes into the label
                                                                                boolean isDistinct
                                                                            ) throws MetadataException
    {
        // The metadata lookup needs the "(Table)" suffix. It is appended only when missing, so
        // "Lib/Cars" and "Lib/Cars(Table)" resolve to the same object. The provider is later given
        // the trimmed URL without the added suffix.
        final String fileType = "(Table)";
        tableUrl= tableUrl.trim();
        String objectPath = tableUrl;
        if ( !tableUrl.endsWith(fileType))
            objectPath +=fileType;

        // Try to get the column
        PathUrl pathUrl = null;
        try
        {
             pathUrl = PathUrl.newPathUrlFromAbsolutePath(_server, objectPath);
        }
        catch( Exception e )
        {
            // A failure while building the path keeps the underlying message instead of using
            // TableNotFound.
            throw new MetadataException( e.getLocalizedMessage());
        }
        MetadataInterface mi = null;
        try
        {
             mi = _service.getMetadataInterface(_session, pathUrl);
        }
        catch ( Exception e )
        {
            String[] args = { tableUrl } ;
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TableNotFound.fmt.txt", (Object[]) args);
            throw new MetadataException(errorMsg);
        }
        // A lookup that returns nothing, or an object that is not a physical table, gets the same
        // TableNotFound message as a lookup that throws.
        if ( (mi==null) || (! (mi instanceof OMRPhysicalTable)) )
        {
            String[] args = { tableUrl } ;
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TableNotFound.fmt.txt", (Object[]) args);
            throw new MetadataException(errorMsg);
        }

        // Find the column, check its type
        OMRPhysicalTable physicalTable = (OMRPhysicalTable) mi;
        List<OMRColumn> columns = null ;
        try
        {
            columns = physicalTable.getColumns();
            boolean found= false;
            for( OMRColumn col : columns )
            {
                // Column names match case-insensitively, and the first match wins.
                if ( !col.getName().equalsIgnoreCase(columnName) )
                    continue;
                com.ralnoro.metadata.remote.Column column = (com.ralnoro.metadata.remote.Column) ((com.ralnoro.metadata.remote.Column) col.getRepositoryEntity());
                String sasType = column.getSASColumnType(); // returns "C" or "N" ;
                // Type 3 needs a character column. Types 2 and 4 both need a numeric column, since
                // SAS dates are stored as numbers. Any other prompt type accepts the column
                // without a type check.
                if ( promptType==3)
                {
                    if (!sasType.equalsIgnoreCase("C"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingCharacterType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                } else if ( promptType==2)
                {
                    if (!sasType.equalsIgnoreCase("N"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingNumericType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                }
                else if ( promptType==4)
                {
                    if (!sasType.equalsIgnoreCase("N"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingDateType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                }
                found=true;
                break;
            }
            if (!found)
            {   // not found
                String[] args = { columnName };
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", (Object[]) args);
                throw new MetadataException(errorMsg);
            }
        }
        catch( MetadataException e )
        {   // keep the type mismatch message
            throw e;
        }
        catch( Exception e )
        {   // not found
                // Any other failure while reading the columns, such as getColumns throwing, is
                // reported as the value column not being found.
                String[] args = { columnName };
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", (Object[]) args);
                throw new MetadataException(errorMsg);
        }
        // We are OK
        PromptColumnValueProvider pcProvider = new PromptColumnValueProvider();
        pcProvider.setTableUrl(tableUrl);
        ColumnInfo valueColumn = new ColumnInfo(columnName);
        pcProvider.setValueColumn(valueColumn);

        pcProvider.setDistinct(isDistinct);
        // check the sort order
        String sortFirst = (sortOptions<2)? "SortNone" :
            ((sortOptions<4)? "SortLabel" : "SortValue");
        // These sort names differ from the ones the data item provider uses. When no sort is
        // requested the order is an empty string.
        pcProvider.setValueDisplayed(isValueDisplayed);
        pcProvider.setSortFirst(sortFirst);
        String sortOrder = (sortOptions<2)? "": // no sort
            (((sortOptions==2)||(sortOptions==4))? "ASCENDING" : "DESCENDING" );
        // The identity comparison holds because sortFirst is always one of the string literals
        // above, which Java interns. The value column carries the order only when sorting by
        // value.
        if ( sortFirst=="SortValue" )
            valueColumn.setSortOrder(sortOrder);

        // Only null skips the label column. An empty name is still searched for, is not found, and
        // raises LabelColumnNotFound.
        if (labelColumnName!=null)
        {
         // find it , verify its OK
         String[] args = { labelColumnName, columnName };
         try
         {
             boolean found = false;
             for( OMRColumn col : columns )
             {
                if (col.getName().equalsIgnoreCase(labelColumnName) )
                {
                    found = true;
                    break;
                }
            }
            // The exception thrown here is caught just below and replaced by one with the same
            // message.
            if (!found)
                {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", (Object[]) args);
                        throw new MetadataException(errorMsg);
                }
            }
            catch( Exception e )
            {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", (Object[]) args);
                        throw new MetadataException(errorMsg);
            }
            // add the label column
            if ( (format==null) ||(format.isEmpty()) )
                format = ColumnInfo.DEFAULT_FORMAT; // like strings
            // when sorting by value, the value column carries the sort order

            if ( sortFirst ==  "SortValue")
                sortOrder = "";

            // When sorting by value the label column gets an empty order, because the value column
            // already carries it. Otherwise the label column carries the order, which is empty
            // when no sort was requested.
            ColumnInfo labelColumn = new ColumnInfo(labelColumnName, sortOrder, format);
            pcProvider.setLabelColumn(labelColumn);
        }
        return pcProvider;
    }

    /*
     * Set the default values for a Text prompt. 'MissingValues' of _BLANK_ if allowed.
     */
    private void setDefaultTextPromptValues(    TextDefinition textPrompt,
                                                        Object[] defaultValues, // may container one of more:  SpecialValue.All, MissingValues.Dot, _BLANK_, or actual values
                                                        boolean allowMissingValues, // dot or _BLANK_
                                                        int maxValueCount, // -1 == unlimited
                                                        int minValueCount // non negative == required
                                                    ) throws MetadataException
    {

        List<Object> newCollection = new ArrayList<Object>();
        boolean defaultToAll = false;
        Object valueObj;
        int minLength = textPrompt.getMinimumLength();
        int maxLength = textPrompt.getMaximumLength();
                for ( int i =0; i < defaultValues.length; i++ )  // for each default value
                {
                     valueObj =  defaultValues[i];
                     if (valueObj instanceof String )
                     {
                         String value = (String) valueObj;
                         // _BLANK_ matches in any case. It becomes MissingValues.get(0) only when
                         // missing values are allowed. Otherwise it stays a plain string and skips
                         // the length check.
                         if (value.equalsIgnoreCase("_BLANK_"))
                         {
                             if (allowMissingValues)
                                 valueObj = MissingValues.get(0);
                         }
                         else
                         {
                             validateStringLength( value, maxLength, minLength, false);
                         }
                     }
                     // A SpecialValues entry is kept in the list and ends the loop. Values after
                     // it are dropped, and the count limits below are not applied.
                     newCollection.add(valueObj);
                     // "_ALL_?"
                     if (valueObj instanceof SpecialValues)
                     {
                         defaultToAll = true;
                         break;
                     }
                }
                // With no default values nothing is set and minValueCount is not enforced, so
                // minValueCount 1 with an empty array raises no error.
                if ( newCollection.size()>0) // just a sanity check
                {
                    // A maxValueCount of -1 means no upper limit. minValueCount is compared as
                    // given, so 0 or below never fails.
                    int nValues = newCollection.size();

                    if ( !defaultToAll) // i.e  "_ALL_
                    {
                           // check prompt specifications
                           if ( ( nValues > maxValueCount) && (maxValueCount!=-1) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                                throw new MetadataException(errorMsg);
                           }
                           if ( ( nValues < minValueCount) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                                throw new MetadataException(errorMsg);
                           }
                    }
                    textPrompt.setDefaultValue(newCollection);
                }
    }

    /*
     * Set the default values for a numeric prompt. 'MissingValues' of Dot are allowed.
     */
    private void setDefaultNumericPromptValues(     PromptDefinition definition,
                                                            Object[] defaultValues,
                                                            boolean allowMissingValues,
                                                            int maxValueCount, // -1 == unlimited
                                                            int minValueCount, // non negative == required
                                                            double maxValue, double minValue
                                                         ) throws MetadataException
    {
        List<Object> newCollection = new ArrayList<Object>(defaultValues.length);
        Object valueObj;
        boolean defaultToAll = false;
                int minDecimal=-1, maxDecimal=-1;
                boolean integerOnly = false;
                // IntegerDefinition forces whole numbers with no decimal limit, and
                // DoubleDefinition supplies the decimal limit. Any other definition gets neither,
                // so integerOnly stays false and maxDecimal stays -1.
                if ( definition instanceof  IntegerDefinition )
                {
                    IntegerDefinition intDefinition =  ( IntegerDefinition) definition;
                    integerOnly = true;
                }
                else if ( definition instanceof  DoubleDefinition  )
                {
                    DoubleDefinition dblDefinition =  ( DoubleDefinition) definition;
                    minDecimal = dblDefinition.getMinimumDecimalPlaces();
                    maxDecimal = dblDefinition.getMaximumDecimalPlaces();
                }

        for ( int i =0; i < defaultValues.length; i++ )  // for each default value
        {
            valueObj =  defaultValues[i];

            // Unlike the static numeric provider, every allowed missing value is kept as a
            // default, Dot included.
            if ( valueObj instanceof  MissingValues)
            {
                if ( !allowMissingValues)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", (Object) valueObj);
                    throw new MetadataException(errorMsg);
                }
            }
            else if ( valueObj instanceof Double)
            {
                Double dblValue = (Double) valueObj;
                validateNumber( dblValue, maxDecimal, integerOnly );
                double dbl = dblValue.doubleValue();
                if ( dbl > maxValue)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", dbl, maxValue);
                    throw new MetadataException(errorMsg);
                }
                if ( dbl < minValue)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", dbl, minValue);
                    throw new MetadataException(errorMsg);
                }
                // Conversion happens after the range check and truncates toward zero, so -2.9
                // becomes -2.
                if ( integerOnly)
                    valueObj  = Integer.valueOf(dblValue.intValue());
            }
            // Entries that are neither missing values nor Double, such as SpecialValues, are added
            // without any check.
            newCollection.add(valueObj);
            // "_ALL_?"
            if (valueObj instanceof SpecialValues)
            {
                defaultToAll = true;
                break;
            }
        }
        // As with text prompts, an empty array sets nothing and skips the count limits.
        if ( newCollection.size()>0) // just a sanity check
        {
            int nValues = newCollection.size();
            if ( !defaultToAll) // i.e  "_ALL_
            {
              // check prompt specifications
              if ( ( nValues > maxValueCount) && ( maxValueCount!=-1 ) )
              {
                     MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                     throw new MetadataException(errorMsg);
              }
              if ( ( nValues < minValueCount) )
              {
                     MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                    throw new MetadataException(errorMsg);
              }
            }
            definition.setDefaultValue( newCollection );
        }
    }



    /*
     * Set the default values for a date prompt. 'MissingValues' of Dot are allowed.
     */
   private void setDefaultDatePromptValues(     DateDefinition  dateDefinition,
                                                        Object[] defaultValues, // may container one of more:  SpecialValue.All, MissingValues.Dot, or actual values
                                                        boolean allowMissingValues,
                                                        int maxValueCount, // -1 == unlimited
                                                        int minValueCount, // non negative == required
                                                        DateTypes  dateType,
                                                        TimeZone   timezone

                                                    ) throws MetadataException
    {
        List<Object> newCollection = new ArrayList<Object>();
        Object valueObj;
        Date minValue = dateDefinition.getMinimum();
        Date maxValue = dateDefinition.getMaximum();

                for ( int i =0; i < defaultValues.length; i++ )  // for each default value
                {
                     valueObj =  defaultValues[i];
                     // Conversion comes first, so the missing-value test below sees the result of
                     // getDateObject instead of the raw entry.
                     valueObj = getDateObject( valueObj, dateType, timezone);
                     if (valueObj instanceof MissingValues)
                     {
                         if ( !allowMissingValues)
                         {
                             MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", (Object) valueObj);
                             throw new MetadataException(errorMsg);
                         }
                     }
                     else if ( valueObj instanceof DatePeriod)
                    {
                        DatePeriod  dp = (DatePeriod) valueObj;
                        // Both bounds come from the definition. Because after and before are
                        // strict, a date equal to a bound is accepted.
                        if ( dp.after(maxValue))
                            {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", dp, maxValue);
                                 throw new MetadataException(errorMsg);
                        }
                        if ( dp.before(minValue))
                        {
                            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", dp, minValue);
                            throw new MetadataException(errorMsg);
                        }
                    }
                     // Dates have no SpecialValues handling: every entry, including missing
                     // values, is counted against the limits below.
                     newCollection.add(valueObj);
                 }
                if ( newCollection.size()>0) // just a sanity check
                {
                        int nValues = newCollection.size();
                           // check prompt specifications
                           if ( ( nValues > maxValueCount) && (maxValueCount!=-1) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                                throw new MetadataException(errorMsg);
                           }
                           if ( ( nValues < minValueCount) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                                throw new MetadataException(errorMsg);
                           }

                    dateDefinition.setDefaultValue(newCollection);
                }
    }
}
