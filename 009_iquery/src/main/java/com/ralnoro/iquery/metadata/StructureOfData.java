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
        this.isRelational = isRelational;
    }

    public boolean isOLAP()
    {
        return isOLAP;
    }

    public void setIsOLAP( boolean isOLAP )
    {
        this.isOLAP = isOLAP;
    }
}
