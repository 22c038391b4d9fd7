/*
 * Builds MDX DRILLTHROUGH statements for an OLAP data set and runs them on the data set's
 * connection, returning the detail rows as a flattened ResultSet. One entry point puts ready-made
 * member identifiers into a WHERE clause. The other starts from selected tuple elements:
 * getElementMap expands them into lists of unique member names keyed by dimension, and getQuery
 * nests those lists into CROSSJOIN sets on COLUMNS. getCubeName supplies the cube for both paths,
 * and a null cube makes either path return null. getDetailData rethrows runtime exceptions and
 * wraps checked ones, while getQuery logs its own failures and yields null.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ShowDetail {

    /**
     * Builds the statement directly from the identifiers. For example, cube Sales with identifiers
     * "[A].[x]" and "[B].[y]" gives "DRILLTHROUGH SELECT FROM [Sales] WHERE ([A].[x], [B].[y])".
     * Returns null when no cube name is found or the connection is of an unhandled type.
     */
    public static ResultSet getDetailData( OLAPDataSetInterface olapDataSet, String[] uniqueIdentifiers ) {
        try {
            StringBuffer gsqlBuff = new StringBuffer();
            gsqlBuff.append( "DRILLTHROUGH SELECT FROM " );

            String cubeName = getCubeName( olapDataSet );
            if( cubeName != null ) {
                gsqlBuff.append( "[" + cubeName + "]" );

                // An empty array adds no WHERE clause, so the drillthrough covers the whole cube.
                if( uniqueIdentifiers.length > 0 ) {
                    gsqlBuff.append( " WHERE (" );
                    for( int i = 0; i < uniqueIdentifiers.length; i++ ) {
						gsqlBuff.append( uniqueIdentifiers[i] );
                        // Commas go only between identifiers, so the tuple never ends in a
                        // separator.
                        if( i < uniqueIdentifiers.length - 1 ) {
                            gsqlBuff.append( ", " );
                        }
                    }
                    gsqlBuff.append( ")" );
                }

                // The connection is checked by type because FlattenResultSet is constructed from
                // either an IMDXServer or an ISession. Any other object leaves rs null, and null
                // is returned.
                Object conn = olapDataSet.getConnection();

                com.ralnoro.storage.flattened.sasmdx.FlattenResultSet rs = null;
                if( conn instanceof IMDXServer ) {
                    rs = new com.ralnoro.storage.flattened.sasmdx.FlattenResultSet( (IMDXServer) conn, gsqlBuff.toString(), 1 );
                } else if( conn instanceof ISession ) {
                    rs = new com.ralnoro.storage.flattened.sasmdx.FlattenResultSet( (ISession) conn, gsqlBuff.toString(), 1 );
                }
                return rs;
            }

        } catch( Exception ex ) {
            Logger.error( ex.getLocalizedMessage(), ShowDetail.class, ex );
            // Runtime exceptions reach the caller unchanged. Checked exceptions are wrapped in an
            // IllegalStateException with a localized message, and the original is kept as its
            // cause.
            if( ex instanceof RuntimeException ) {
                throw (RuntimeException) ex;
            }
            IllegalStateException e = new IllegalStateException( IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt") );
            e.initCause( ex );
            throw e;
        }
        // Reached only when getCubeName returned null.
        return null;
    }

    /**
     * Same execution path as the identifier overload, but the statement comes from getQuery.
     * Because getQuery swallows its own failures, a null return here can mean either that no cube
     * name was found or that building the query failed.
     */
    public static ResultSet getDetailData( OLAPDataSetInterface olapDataSet, TupleElementInterface[] tuples ) {
        try {
            com.ralnoro.storage.flattened.sasmdx.FlattenResultSet rs = null;
            StringBuffer gsqlBuff = getQuery( olapDataSet, tuples );
            if( gsqlBuff == null ) {
                return null;
            }
            Object conn = olapDataSet.getConnection();
            if( conn instanceof IMDXServer ) {
                rs = new com.ralnoro.storage.flattened.sasmdx.FlattenResultSet( (IMDXServer) conn, gsqlBuff.toString(), 1 );
            } else if( conn instanceof ISession ) {
                rs = new com.ralnoro.storage.flattened.sasmdx.FlattenResultSet( (ISession) conn, gsqlBuff.toString(), 1 );
            }
            // Logged only after the result set has been constructed, so a failing construction
            // leaves only the error log entry.
            Logger.debug(gsqlBuff.toString(), ShowDetail.class);
            return rs;
        } catch( Exception ex ) {
            Logger.error( ex.getLocalizedMessage(), ShowDetail.class, ex );
            if( ex instanceof RuntimeException ) {
                throw (RuntimeException) ex;
            }
            IllegalStateException e = new IllegalStateException(IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt") );
            e.initCause( ex );
            throw e;
        }
    }

    /**
     * Turns the dimension-to-members map into nested CROSSJOINs. For example, A{a1,a2}, B{b1},
     * C{c1} gives "DRILLTHROUGH SELECT CROSSJOIN({a1, a2},CROSSJOIN({b1},{c1})) ON COLUMNS FROM
     * [cube]". Returns null when the cube name is missing or when anything throws.
     */
    private static StringBuffer getQuery(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tuples) {
        int numOfCrossJoins = 0;
        String cubeName = null;

        try {
            StringBuffer gsqlBuff = new StringBuffer();
            StringBuffer memberSet = new StringBuffer();
            gsqlBuff.append("DRILLTHROUGH SELECT ");
            cubeName = getCubeName(olapDataSet);
            if( cubeName == null ) {
                return null;
            }
            // The map is a HashMap, so the order of dimensions in the CROSSJOIN follows its
            // iteration order and not the order of the selection.
            Map elementMap = getElementMap(olapDataSet, tuples, cubeName);
            int numDims = elementMap.size();
            Set dimkeys = elementMap.keySet();
            Iterator iter = dimkeys.iterator();
            while( iter.hasNext() ) {
                // numDims counts the dimensions not yet emitted. While two or more remain, the
                // current set opens a CROSSJOIN and everything after it becomes that CROSSJOIN's
                // second argument.
                if( numDims >= 2 ) {
                    memberSet.append("CROSSJOIN(");
                    numOfCrossJoins++;
                }

                List list = (List) elementMap.get(iter.next());
                int listSize = list.size();
                memberSet.append("{");
                int numOfMember = 0;
                for (int i=0; i<listSize; i++){
                    String member = list.get(i).toString();
                    // Empty member names are left out so that they never appear as blank set
                    // entries.
                    if( member.length() > 0) {
                        memberSet.append(member);
                        memberSet.append(", ");
                        numOfMember++;
                    }
                }
                if( numOfMember > 0 ) {
                    // Removes the final ", " before closing the set.
                    memberSet.setLength(memberSet.length() - 2);
                    memberSet.append("}");
                    gsqlBuff.append(memberSet.toString());
                    memberSet.setLength(0);
                } else {
                    // A dimension with no usable member is dropped. Its pending "CROSSJOIN({" text
                    // is discarded and its count is cancelled, so the closing parentheses match
                    // only the CROSSJOINs actually written.
                    if( numDims >= 2 ) {
                        --numOfCrossJoins;
                    }
                    memberSet.setLength(0);
                    numDims--;
                    continue;
                }
                numDims--;
                if( numDims > 0 ) {
                    gsqlBuff.append(",");
                }
            }

            // One closing parenthesis for each CROSSJOIN that was opened, which closes the
            // right-nested chain.
            for( int i = 0; i < numOfCrossJoins; i++ ) {
                gsqlBuff.append(")");
            }

            gsqlBuff.append(" ON COLUMNS FROM ");
            gsqlBuff.append("[" + cubeName + "]");
            Logger.debug("query===" + gsqlBuff, ShowDetail.class);
            return gsqlBuff;
        } catch( Exception ex ) {
            Logger.error( ex.getLocalizedMessage(), ShowDetail.class, ex );
        }
        return null;
    }

    /*
    * The method returns the map that is used in getQuery(),
    * the keys to the map are dimension names.
    * The values of the map are lists of unique member names
    */

    private static Map getElementMap(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tuples, String cubeName) {
        // Works in two passes. It first gathers candidate tuple elements from every axis into
        // elemList, then groups their names by the dimension that owns each element's level.
        // Elements that are contextual, measures, totals or subtotals do not reach the map.
        for (int j=0; j<tuples.length; j++){
            Logger.debug("   Passed in"+tuples[j], ShowDetail.class);
        }

        // Each value is an ArrayList of member names, kept in first-seen order and without
        // repeats.
        Map dimlist = new HashMap(5);
        try{
            ResultSetMetadataInterface olapResultSetMetadata = olapDataSet.getResultSetMetadata();
            AxisInterface[] axes = olapResultSetMetadata.getAxes(0, -1);
            BusinessQuery businessQuery = null;
            // businessQuery stays null unless the data set provides one. It is read only in the
            // axis -1 branch, and only when a member lookup fails.
            if( olapDataSet instanceof BusinessQueryProviderInterface ) {
                businessQuery = ((BusinessQueryProviderInterface) olapDataSet).getBusinessQuery();
            }
            MetadataInterface olapMetaData = olapDataSet.getDatabaseMetadata();
            Filter filter = new Filter();
            filter.setCubeName(cubeName);

           // A single list collects elements from all axes, so the later grouping by dimension
           // merges the axes together.
           List elemList = new ArrayList(10);

            for( int i = 0; i < axes.length; i++ ) {
                int axisOrdinal = axes[i].getAxisNumber();
                String[] dimNames = axes[i].getDimensionNames();
                // Axes numbered other than -1 take their elements from the passed-in selection or
                // from the axis tuples. The axis numbered -1 resolves its elements through
                // metadata lookups instead.
                if( axisOrdinal != -1 ){
                    int selTupleCnt = 0;
                    // selTupleCnt counts every passed element on this axis, including contextual
                    // ones and measures. An axis whose only selection is a measure therefore still
                    // counts as selected and is not expanded level by level.
                    for( int k = 0; k < tuples.length; k++ ) {
                        if( tuples[k].getTuple().getAxis().getAxisNumber() == axisOrdinal ) {
                            if( !tuples[k].isContextual() && tuples[k].getType() != TupleElementType.MEASURE) {
                                elemList.add(tuples[k]);
                            }
                            selTupleCnt++;
                        }
                    }

                    // With nothing selected on this axis, the elements of every level of its
                    // tuples are taken. The same getTuples call is repeated for each level index.
                    if( selTupleCnt == 0 ) {
                        String[] levelNames = axes[i].getUniqueLevelNames();
                        for( int ln = 0; ln < levelNames.length; ln++ ) {
                            TupleInterface[] tupArray = axes[i].getTuples( -12, -18 );
                            TupleElementInterface[] tupArrayElems = OLAPUtil.getTupleElementsForLevel(ln, tupArray, false, -1);
                            for( int t = 0; t < tupArrayElems.length; t++ ) {
                                if( !tupArrayElems[t].isContextual() && tupArrayElems[t].getType() != TupleElementType.MEASURE) {
                                    elemList.add( tupArrayElems[t] );
                                }
                            }
                        }
                    }
                    else{
                        // Only the last passed element is expanded, and only on the axis it
                        // belongs to. selTupleCnt > 0 guarantees that tuples is not empty here.
                        int lastIndex = tuples.length-1;
                        Logger.debug("Last element "+ tuples[lastIndex], ShowDetail.class);
                        if(tuples[lastIndex].getTuple().getAxis().getAxisNumber() == axisOrdinal ){
                            // We want to add all the children of the selected member
                            int offSet = tuples[lastIndex].getMinimumCoordinate();
                            int max = tuples[lastIndex].getMaximumCoordinate();
                            // The range is inclusive. For example, a minimum coordinate of 3 and a
                            // maximum of 5 give a count of 3, covering tuples 3, 4 and 5.
                            int count = max - offSet + 1;
                            TupleInterface[] tupArray = axes[i].getTuples( offSet, count );
                            for( int t = 0; t < tupArray.length; t++ ){
                                // Only the elements after the selected one on each tuple are taken.
                                TupleElementInterface[] tupArrayElems = tupArray[t].getElements( tuples[lastIndex].getTupleElementIndex()+1, -1 );
                                for( int j=0; j<tupArrayElems.length; j++ ){
                                    if( !tupArrayElems[j].isContextual() && tupArrayElems[j].getType() != TupleElementType.MEASURE){
                                        elemList.add(tupArrayElems[j]);
                                        Logger.debug("Adding " + tupArrayElems[j], ShowDetail.class);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Only the first tuple of this axis is examined, and each of its elements is
                    // resolved on its own.
                    TupleInterface[] tupArray = axes[i].getTuples( -12,-18 );

                    if( tupArray.length > 0 ){
                        TupleElementInterface[] te = tupArray[0].getElements( 0, -1 );
                        for( int k=0; k<te.length; k++ ){
                            // The filter is reset and the metadata cache cleared before each
                            // lookup, so earlier criteria and cached results do not affect it. The
                            // reset also removes the cube name, which is why it is set again.
                            filter.reset();
                            Metadata.clearCache(olapMetaData.getConnection(), 0);
                            filter.setCubeName(cubeName);
                            filter.setUniqueMemberName( te[k].getName() );
                            MemberInterface[] members1 = null;
                            try{
                                // An OLAPException during the lookup is logged and treated the
                                // same as finding no member.
                                members1 = olapMetaData.getMembers(filter, 0, 1);
                            }catch( OLAPException e ){
                                    members1 = null;
                                    Logger.error( e.getLocalizedMessage(), ShowDetail.class );
                            }
                            // An element that resolves to a cube member is kept as it is, without
                            // consulting the business query.
                            if (members1 != null && members1.length > 0){
                                elemList.add(te[k]);
                            }else{
                                // dimNames[k] is taken as the dimension of element k, so the
                                // element array and the axis's dimension names are read in step.
                                filter.setDimensionName(dimNames[k]);
                                DimensionInterface[] measureDim = olapMetaData.getDimensions( filter );
                                if( measureDim.length > 0 ){
                                    // This skips only the current element; the remaining elements
                                    // of this tuple are still scanned.
                                    if( measureDim[0].getType() == 2 ) {
                                        continue;
                                    }

                                    // lets get the IQ query object and see what data item this is on
                                    List allBIs = new ArrayList();
                                    // Background items are searched before hidden ones, and the
                                    // first match ends the search.
                                    List backGBIs = businessQuery.getResultItems( Role.BACKGROUND );
                                    List hiddenBIs = businessQuery.getResultItems( Role.HIDDEN );
                                    allBIs.addAll( backGBIs );
                                    allBIs.addAll( hiddenBIs );

                                    Iterator itAllBIs = allBIs.iterator();
                                    DataItem bi = null;
                                    boolean biFound = false;
                                    String dimNameString = dimNames[k];
                                    while( itAllBIs.hasNext() ) {
                                        bi = (DataItem) itAllBIs.next();
                                        // get the expression the data item
                                        ExpressionInterface expr = bi.getExpression();
                                        String dimensionName = null;
                                        if( expr instanceof Hierarchy ) {
                                            Hierarchy doh = (Hierarchy) expr;
                                            dimensionName = doh.getDimensionName();
                                        } else if( expr instanceof ResourceAwareStringExpression ){
                                            ResourceAwareStringExpression rse = (ResourceAwareStringExpression) expr;
                                            List resources = rse.getResources( BusinessModelResource.class, 65535 );
                                            // For a resource expression every resource overwrites
                                            // dimensionName, so the last resource in the list
                                            // decides the name compared below.
                                            for( int r = 0; r < resources.size(); r++ ) {
                                                BusinessModelResource bmaResource = (BusinessModelResource) resources.get(r);
                                                if( bmaResource instanceof Dimension ) {
                                                    Dimension physDimension = (Dimension) bmaResource;
                                                    dimensionName = BusinessQueryOLAPUtil.getPhysDimensionName( physDimension );
                                                }else if( bmaResource instanceof Hierarchy ) {
                                                    Hierarchy physHierarchy = (Hierarchy) bmaResource;
                                                    dimensionName = BusinessQueryOLAPUtil.getPhysHierarchyName( physHierarchy );
                                                }else if( bmaResource instanceof Level ) {
                                                    Level physLevel = (Level) bmaResource;
                                                    dimensionName= BusinessQueryOLAPUtil.getPhysLevelName( physLevel );
                                                } else {
                                                    dimensionName = BusinessQueryOLAPUtil.getDimensionName( bi.getBusinessModel(), bi );

                                                }
                                            }
                                        }
                                        // Matching ignores case. Items whose dimension name could
                                        // not be derived are passed over.
                                        if (dimensionName != null)  {
                                            if( dimensionName.equalsIgnoreCase(dimNameString) ) {
                                                // this is the data item
                                                biFound = true;
                                                break;
                                            }
                                        }

                                    }
                                    // bi still holds the last visited item even when nothing
                                    // matched, so biFound must be tested first. A matched measure
                                    // item contributes no members.
                                    if( biFound && !bi.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE) ) {
                                        IQDataServices iqDataServices = IQDataServicesFactory.newService();
                                        List members = iqDataServices.getMembers( bi, -999 );
                                        int mlen = members.size();
                                        for( int m = 0; m < mlen; m++ ) {
                                            elemList.add((com.ralnoro.storage.olap.TupleElementInterface) members.get(m));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            com.ralnoro.storage.olap.TupleElementInterface[] tupleElems = null;

//             this list will contain all of the selected tuple elements in the query,
//             along w/ select members from non-selected dimensions.

            tupleElems = (com.ralnoro.storage.olap.TupleElementInterface[]) elemList.toArray(new com.ralnoro.storage.olap.TupleElementInterface[elemList.size()]);
            for( int j=0; j<tupleElems.length; j++ ){
                Logger.debug("  before Adding to dimlist: "+tupleElems[j], ShowDetail.class);
            }


            // the dimension list
            for( int im=0; im<tupleElems.length; im++ ){
                // if the type is a TOTAL or SUBTOTAL - don't include it in the list
                if( tupleElems[im].getType() != TupleElementType.TOTAL &&
                    tupleElems[im].getType() != TupleElementType.SUBTOTAL ) {
                    // The level is looked up by its unique name only to reach the dimension that
                    // owns it, and that dimension's name becomes the map key.
                    Filter levelFilter = new Filter();
                    levelFilter.setCubeName(cubeName);
                    levelFilter.setUniqueLevelName(tupleElems[im].getUniqueLevelName());
                    List tupleL = null;
                    // Measures never get an entry in the map.
                    if (tupleElems[im].getType() != TupleElementType.MEASURE) {
                        LevelInterface level = olapMetaData.getLevel(levelFilter);
                        DimensionInterface dimension = level.getHierarchy().getDimension();
                        String dimName = dimension.getName();
                        if (dimlist.containsKey(dimName)) {
                            tupleL = (ArrayList) dimlist.get(dimName);
                        } else {
                            tupleL =  new ArrayList();
                        }
                        // Names are deduplicated per dimension. For example, the same member
                        // coming from two tuples is listed once.
                        if (!tupleL.contains(tupleElems[im].getName())) {
                              tupleL.add(tupleElems[im].getName());
                        }
                        // New lists are stored here. For an existing key, the same list object is
                        // put back in place.
                        dimlist.put(dimName, tupleL);
                      }   //if
                   }//if
               }// for
               Logger.debug("  DimList: " +dimlist, ShowDetail.class);
        } catch( Exception e ) {
            // Any failure is printed and rethrown as an IllegalStateException with the cause
            // attached. getQuery catches it and turns it into a null query.
            e.printStackTrace();
            IllegalStateException ise = new IllegalStateException( e.getLocalizedMessage() );
            ise.initCause( e );
            throw ise;
        }
        return dimlist;
    }

    /**
     * Resolves the cube for both query paths. Returns null when the data set is neither a business
     * query provider nor a sasmdx OLAPDataSet.
     */
    private static String getCubeName( Object olapDataSet ) throws Exception {
        String cubeName = null;
        if( olapDataSet instanceof BusinessQueryProviderInterface ) {
            // the container for the cube name is the DataItem
            BusinessQuery businessQuery = ((BusinessQueryProviderInterface) olapDataSet).getBusinessQuery();
            List resultItems = businessQuery.getResultItems();
            // Only the first result item is used to find the cube. With no result items the name
            // stays null, and both getDetailData paths then return null.
            if( resultItems.size() > 0 ) {
                DataItem bi = (DataItem) resultItems.get(0);
                cubeName = BusinessQueryOLAPUtil.getCubeName( businessQuery.getBusinessModel(), bi );
            }
        } else if( olapDataSet instanceof OLAPDataSet ) {
            // A plain sasmdx data set reports its own cube name.
            cubeName = ((OLAPDataSet) olapDataSet).getCubeName();
        }
        return cubeName;
    }
}
