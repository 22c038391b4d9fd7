package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.Table;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Holds two independent flags. A list that mixes relational and OLAP objects sets both, and input
 * with no recognized object leaves both false.
 */
public class StructureOfData implements Serializable
{
    private boolean isRelational = false;
    private boolean isOLAP = false;
    private boolean isTabular = false;
    /** Set on the shared constants below, which must not be changed. */
    private boolean isConstant = false;

    /** No structure: neither relational, tabular nor OLAP. */
    public static final StructureOfData NONE = constant( false, false, false );
    public static final StructureOfData RELATIONAL = constant( true, false, false );
    public static final StructureOfData OLAP = constant( false, true, false );

    private static final String VALUE_NONE = "NONE"; //$NON-NLS-1$
    private static final String VALUE_RELATIONAL = "RELATIONAL"; //$NON-NLS-1$
    private static final String VALUE_OLAP = "OLAP"; //$NON-NLS-1$
    private static final String VALUE_TABULAR = "TABULAR"; //$NON-NLS-1$

    private static StructureOfData constant( boolean relational, boolean olap, boolean tabular )
    {
        StructureOfData structure = new StructureOfData();
        structure.isRelational = relational;
        structure.isOLAP = olap;
        structure.isTabular = tabular;
        structure.isConstant = true;
        return structure;
    }

    /**
     * Reads the form written by {@link #toValueString()}: the names of the flags that are set,
     * separated by commas, or NONE.
     *
     * @param value the string form
     * @return the structure
     * @throws IllegalArgumentException for a name that is not a structure
     */
    public static StructureOfData valueOf( String value )
    {
        StructureOfData structure = new StructureOfData();
        String[] names = value.split( "," ); //$NON-NLS-1$
        for( int i = 0; i < names.length; i++ ){
            String name = names[i].trim();
            if( VALUE_RELATIONAL.equals( name ) )
                structure.isRelational = true;
            else if( VALUE_OLAP.equals( name ) )
                structure.isOLAP = true;
            else if( VALUE_TABULAR.equals( name ) )
                structure.isTabular = true;
            else if( !VALUE_NONE.equals( name ) )
                throw new IllegalArgumentException( value );
        }
        return structure;
    }

    /**
     * @return the names of the flags that are set, separated by commas, or NONE
     */
    public String toValueString()
    {
        StringBuilder out = new StringBuilder();
        if( isRelational )
            out.append( VALUE_RELATIONAL );
        if( isTabular )
            out.append( out.length() > 0 ? "," : "" ).append( VALUE_TABULAR ); //$NON-NLS-1$ //$NON-NLS-2$
        if( isOLAP )
            out.append( out.length() > 0 ? "," : "" ).append( VALUE_OLAP ); //$NON-NLS-1$ //$NON-NLS-2$
        return out.length() > 0 ? out.toString() : VALUE_NONE;
    }

    /**
     * @return whether the data is a plain table of rows
     */
    public boolean isTabular()
    {
        return isTabular;
    }

    public boolean equals( Object o )
    {
        if( !( o instanceof StructureOfData ) )
            return false;
        StructureOfData other = (StructureOfData) o;
        return isRelational == other.isRelational && isOLAP == other.isOLAP
            && isTabular == other.isTabular;
    }

    public int hashCode()
    {
        return ( isRelational ? 1 : 0 ) + ( isOLAP ? 2 : 0 ) + ( isTabular ? 4 : 0 );
    }

    private void checkChangeable()
    {
        if( isConstant )
            throw new UnsupportedOperationException( toValueString() );
    }

    /**
     * This method takes a single object and decides whether it is Relational
     * or OLAP
     * 
     * @param datatype
     * @return the structure
     */
    public static StructureOfData getStructure( Object datatype )
    {
        StructureOfData structure = new StructureOfData();

        // The relational test runs first, so an object that matched both tests would set only the
        // relational flag.
        if( isRelational( datatype ) )
            structure.setIsRelational( true );
        else if( isOLAP( datatype ) )
            structure.setIsOLAP( true );

        return structure;
    }

    /**
     * This method takes a collection and decides whether it is Relational
     * or OLAP.
     * 
     * @param datatypes
     * @return the structure
     */
    public static StructureOfData getStructure( List datatypes )
    {
        StructureOfData structure = new StructureOfData();

        // An empty list returns with both flags false, and a null list throws NullPointerException
        // here. Flags are only ever set to true inside the loop, so one match is enough.
        Iterator it = datatypes.iterator();
        while( it.hasNext() ){
            Object datatype = it.next();
            if( isRelational( datatype ) )
                structure.setIsRelational( true );
            else if (isOLAP (datatype))
                structure.setIsOLAP (true);
        }
        return structure;
    }

    /**
     * A null datatype fails instanceof and counts as neither kind.
     */
    private static final boolean isRelational( Object datatype )
    {
        if( datatype instanceof Column || datatype instanceof Table )
            return true;
        else
            return false;
    }
    
    private static final boolean isOLAP( Object datatype )
    {
        if( datatype instanceof OlapItem || datatype instanceof Cube )
            return true;
        else
            return false;
    }

    public boolean isRelational()
    {
        return isRelational;
    }

    public void setIsRelational( boolean isRelational )
    {
        checkChangeable();
        this.isRelational = isRelational;
    }

    public boolean isOLAP()
    {
        return isOLAP;
    }

    public void setIsOLAP( boolean isOLAP )
    {
        checkChangeable();
        this.isOLAP = isOLAP;
    }
}
