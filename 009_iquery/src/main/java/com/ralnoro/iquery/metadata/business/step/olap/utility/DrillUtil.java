package com.ralnoro.iquery.metadata.business.step.olap.utility;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * @exclude The class has moved to metadata.business.step.olap.DrillUtil.
 */
public class DrillUtil {
    /**
     * @deprecated See equivalent methods in metadata.business.step.olap.DrillUtil
     */
    public static void drillUp(DataItem item) {
        // call corresponding static method
        com.ralnoro.iquery.metadata.business.step.olap.DrillUtil.drillUp(item);
    }
    
    /**
     * @deprecated See equivalent methods in metadata.business.step.olap.DrillUtil
     */
    public static void drillToLevel(DataItem item) {
        // call corresponding static method
        com.ralnoro.iquery.metadata.business.step.olap.DrillUtil.drillToLevel(item);
    }
    
    /**
     * @deprecated See equivalent methods in metadata.business.step.olap.DrillUtil
     */
    public static void drillToMember(DataItem item, String member, OLAPDataSetInterface dataset) 
    		throws OLAPException, MetadataException {
        // call corresponding static method
        com.ralnoro.iquery.metadata.business.step.olap.DrillUtil.drillToMember(item, member, dataset);
    }
}
