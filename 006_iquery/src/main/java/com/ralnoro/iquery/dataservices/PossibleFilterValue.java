/*
 * Holds one entry in a filter's list of possible values: the column's JDBC type code, the raw
 * value, its display text and an optional multilingual value. The type code decides how text given
 * to setUnformatted is converted. Equality and hashing use all four fields, so entries that match
 * field by field collapse to one in hash-based collections.
 */
package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.execution2.MLSValueInterface;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * This class models the data for a row in the list of possible values for a filter.
 */
@SASScope("ALL")
@SubjectToChange
public class PossibleFilterValue
{
    @SASScope
	protected int _JDBCType;
    
    @SASScope
    protected Object _unformattedData;
    
    @SASScope
    protected String _formattedData;
    
    @SASScope
    protected MLSValueInterface _mlsValue;
    
    @SASScope
    public PossibleFilterValue(int columnType, 
                        Object unformattedData, 
                        String formattedData, 
                        MLSValueInterface mlsValue)
    {
        this._JDBCType = columnType;
        this._unformattedData = unformattedData;
        this._formattedData = formattedData;
        this._mlsValue = mlsValue;
    }
    
    @Override
    @SASScope
    public String toString()
    {
        // Returns the display text as is, which may be null.
        return _formattedData;
    }
    
    public String getFormatted() throws DataServicesException
    {
        return _formattedData;
    }

    @SASScope
    public void setFormatted(String formattedData)
    {
        this._formattedData = formattedData;
    }

    public Object getUnformatted() throws DataServicesException
    {
        return _unformattedData;
    }
    
    // Converts the text to a value of the column's JDBC type (numbers, strings and dates);
    // a date that cannot be parsed leaves the current value unchanged.
    @SASScope
    public void setUnformatted(String unformattedData)
    {
        switch(_JDBCType)
        {
            case java.sql.Types.DOUBLE:
                // Text that is not a number makes Double.valueOf throw NumberFormatException. For
                // example, "3.5" becomes 3.5.
                this._unformattedData = Double.valueOf(unformattedData);
                break;
            
            case java.sql.Types.VARCHAR:
                this._unformattedData = unformattedData;
                break;
                
            case java.sql.Types.DATE:
                try
                {
                    // Uses the default-locale, default-style date format, so the accepted text
                    // depends on the JVM locale.
                    this._unformattedData = DateFormat.getDateInstance().parse(unformattedData);
                }
                catch (ParseException e)
                {
                }
                break;
                
            // Other type codes, such as java.sql.Types.INTEGER, leave the stored value untouched.
            default:
                //do nothing
        }
        
    }
    
    public int getJDBCType()
    {
        return _JDBCType;
    }
    
    public MLSValueInterface getMlsValue()
    {
        return _mlsValue;
    }

    public void setMlsValue(MLSValueInterface mlsValue)
    {
        this._mlsValue = mlsValue;
    }


    @Override
    public boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }
        
        if(!(other instanceof PossibleFilterValue))
        {
            return false;
        }
        
        PossibleFilterValue otherPFV = (PossibleFilterValue)other;
        
        // Each object field is compared null-safely, so two entries that are null in the same
        // fields can still be equal.
        return (this._JDBCType == otherPFV._JDBCType)
        && (this._unformattedData == null ? otherPFV._unformattedData == null : this._unformattedData.equals(otherPFV._unformattedData))
        && (this._formattedData == null ? otherPFV._formattedData == null : this._formattedData.equals(otherPFV._formattedData))   
        && (this._mlsValue == null ? otherPFV._mlsValue == null : this._mlsValue.equals(otherPFV._mlsValue));
        
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields as equals, using the 17/31 scheme. For DOUBLE (8) with
        // every other field null, the hash is ((17*31+8)*31*31)*31 = 15938185. The setters change
        // fields that feed this hash, so calling them changes an entry's hash.
        int hash = 17;
        
        hash = hash*31 + this._JDBCType;
        hash = hash*31 + (this._unformattedData == null ? 0 : this._unformattedData.hashCode());
        hash = hash*31 + (this._formattedData == null ? 0 : this._formattedData.hashCode());
        hash = hash*31 + (this._mlsValue == null ? 0 : this._mlsValue.hashCode());
        
        return hash;
    }

}
