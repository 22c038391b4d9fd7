package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.text.SASDateTimeFormat;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class for entries in the options table.
 *
 */
public abstract class OptionsTableEntry
{
    private ID            _id;
    private String        _valueString;
    
    protected OptionsTableEntry(ID id, String valueString)
    {
        _id                = id;
        _valueString       = valueString;
    }

    public ID                   getId()                 { return _id; }
    public String               getValueString()        { return _valueString; }
    
    /**
     * Converts input field values into the form stored in the options table.
     * Date, time and datetime values are given as java dates but the table
     * holds them in SAS format, so they are converted to SAS values.
     * 
     * @param ftype the input field type
     * @param values the input field values
     * @return the values in stored form
     */
    public static List handleStoringInputFieldValues(InputFieldType ftype,
            List values)
    {
        List handledValues;
        
        // Date, time and datetime values go through the loop below; every other type is copied
        // into a new list, so the result never shares the caller's list.
        if (InputFieldType.isDateType(ftype))
        {
            int nValues = values.size();
            
            handledValues = new ArrayList(nValues);
            
            for (int i = 0; i < nValues; i++)
            {
                // Each element must be an InputFieldValue whose actual value is a java.util.Date;
                // anything else fails with a ClassCastException.
                InputFieldValue value = (InputFieldValue)values.get(i);
                
                long javaDate = ((Date)value.getActualValue()).getTime();
                
                double sasDate = 0.0;
                if (ftype.equals(InputFieldType.DATE))
                {
                    sasDate = SASDateTimeFormat.javaDateToSASDate(javaDate);
                }
                else if (ftype.equals(InputFieldType.TIME))
                {
                    sasDate = SASDateTimeFormat.javaDateToSASTime(javaDate);
                }
                else // date time
                {
                    sasDate = SASDateTimeFormat.javaDateToSASDateTime(javaDate);
                }
                
                // String.valueOf(double) always uses '.' and no grouping. Values of 10^7 and above
                // come out in exponent form, such as "1.0E7", which Double.parseDouble reads back
                // on load.
                handledValues.add(String.valueOf(sasDate));
            }
        }
        else // all other types are stored as they are
        {
            handledValues = new ArrayList(values);
        }
        
        return handledValues;
    }
    
    /**
     * Converts values stored in the options table back into input field
     * values.  SAS date, time and datetime values become java dates and
     * numeric values get the decimal separator of the given locale.
     * 
     * @param ftype the input field type
     * @param values the stored values
     * @param locale the locale for the decimal separator
     * @return the converted values
     */
    public static List handleStoredInputFieldValues(InputFieldType ftype,
            List values, Locale locale)
    {
        List handledValues;
        
        if (InputFieldType.isDateType(ftype))
        {
            int nValues = values.size();
            
            handledValues = new ArrayList(nValues);
            
            for (int i = 0; i < nValues; i++)
            {
                String value = (String)values.get(i);
                
                // Each stored value must be a string that Double.parseDouble accepts, or a
                // NumberFormatException is thrown.
                double sasDate = Double.parseDouble(value);
                
                long javaDate = 0L;
                if (ftype.equals(InputFieldType.DATE))
                {
                    javaDate = SASDateTimeFormat.SASDateToJavaDate(sasDate);
                }
                else if (ftype.equals(InputFieldType.TIME))
                {
                    javaDate = SASDateTimeFormat.SASTimeToJavaDate(sasDate);
                }
                else // date time
                {
                    javaDate = SASDateTimeFormat.SASDateTimeToJavaDate(sasDate);
                }
                
                // Date values come back as plain Date objects, not wrapped in InputFieldValue as
                // they are when stored.
                handledValues.add(new Date(javaDate));
            }
        }
        else if (InputFieldType.isNumericType(ftype))
        {
            DecimalFormatSymbols decFormatSymbols = 
                new DecimalFormatSymbols(locale);
            char decimalSeparator = decFormatSymbols.getDecimalSeparator();
            
            int nValues = values.size();
            
            handledValues = new ArrayList(nValues);
            
            for (int i = 0; i < nValues; i++)
            {
                String value = (String)values.get(i);
                
                /*
                 * Stored decimal numbers use '.' as the separator; replace it
                 * with the locale's separator.
                 */
                value = value.replace('.', decimalSeparator);
                
                handledValues.add(value);
            }
        }
        else // other types are returned as stored
        {
            // The values are copied into a new list, so the caller's list is never returned.
            handledValues = new ArrayList(values);
        }
        
        return handledValues;
    }
}
