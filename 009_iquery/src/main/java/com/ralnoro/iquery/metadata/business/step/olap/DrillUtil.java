package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class for common data view drilling operations
 */
public class DrillUtil
{
    /**
     * Remove the most recent step from the dataItem if it is a filter step
     * with action type 0
     */
    public static void drillUp(DataItem dataItem)
    {
        // A null data item is ignored.
        if (dataItem != null)
        {
            List stepsList = dataItem.getSteps();
            if (stepsList.size() > 0)
            {
                int mostRecentStepIndex = stepsList.size() - 1;
                StepInterface step = (StepInterface)stepsList.get(mostRecentStepIndex);
                // Only the last step is examined. If it is not an action-type-0 filter, nothing is
                // removed, so one call undoes at most one drill step.
                if (step instanceof StepFilterInterface
                && ((StepFilterInterface)step).getActionType() == 0)
                {
                    dataItem.removeStep(mostRecentStepIndex);
                }
            }
        }
    }
    
    /**
     * Remove all steps from the dataItem starting at the first step that is not a
     * data based, member or rank filter, to return to the original level of the hierarchy
     */
    public static void drillToLevel(DataItem dataItem)
    {
        if (dataItem != null)
        {
            // Stays -1 when every step is a data based, member or rank filter; then nothing is
            // removed.
            int firstNonFilterStepIndex = -1;
            List stepsList = dataItem.getSteps();
            for (int i = 0; i < stepsList.size(); i++)
            {
                Object step = stepsList.get(i);
                // Only a leading run of these filters survives. A matching filter that comes after
                // the first other step is removed too.
                if (!(step instanceof DataItemDataBasedFilter)
                && !(step instanceof DataItemMemberFilter)
                && !(step instanceof DataItemRankFilter))
                {
                    firstNonFilterStepIndex = i;
                    break;
                }
            }
            if (firstNonFilterStepIndex > -1)
            {
                // Removes from the end so earlier indexes stay valid. With five steps and the
                // first other step at index 2, indexes 4, 3 and 2 are removed.
                for (int i = stepsList.size() - 1; i >= firstNonFilterStepIndex; i--)
                {
                    dataItem.removeStep(i);
                }
            }
        }
    }
    
    /**
     * Remove all steps from the dataItem starting at the first step that is not a
     * data based, member or rank filter, and add in any needed navigation filters
     * to get to the specified member
     */
    public static void drillToMember(DataItem dataItem, String uniqueMemberName, 
        OLAPDataSetInterface dataSet) throws OLAPException, MetadataException
    {
        // A null item is left alone, without a member lookup.
        if (dataItem == null)
        {
            return;
        }
        drillToLevel(dataItem);
        
        MemberInterface[] membersArray = null;
        // An embedded OLAPDataSet, a null name or a null data set skips the member lookup, so only
        // the removal above takes place.
        if (dataSet != null && uniqueMemberName != null && !(dataSet instanceof OLAPDataSet))
        {
            MetadataInterface metadata = dataSet.getDatabaseMetadata();
            String cubeName= dataSet.getCubeName();

            if(cubeName != null && metadata != null)
            {
                Filter filter = new Filter();
                // Ancestors plus self, so the result holds the named member and every one of its
                // ancestors.
                filter.setTreeOperator(
                    Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
                filter.setUniqueMemberName(uniqueMemberName);
                filter.setCubeName(cubeName);

                membersArray = metadata.getMembers(filter, 0, -1);

                // Members must be in level order
                Arrays.sort(membersArray, MemberLevelComparator.defaultInstance);
            }
        }
        
        if (membersArray != null)
        {
            for (int i = 0; i < membersArray.length; i++)
            {
                // Members on the All level get no navigation filter.
                if (!OLAPUtil.isAllLevel(membersArray[i].getLevel()))
                {
                    // field type 4, action type 0
                    StepFilterInterface step = new DataItemNavigationFilter(
                        4, membersArray[i].getUniqueName());
                    step.setActionType(0);
                    // Filters are appended in the sorted order, after any surviving leading
                    // filters.
                    dataItem.addStep(step);
                }
            }
        }
    }
}
