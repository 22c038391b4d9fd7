package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.FilterItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Gives the values of the grouped filters of a business group (the filters of its levels), as
 * they are narrowed by the filters chosen on the other levels.
 */
public interface GroupedFilterDataProvider {

    List<FilterItem> getGroupedFilters(BusinessGroup group);

    /** @return the values the filter keeps, value to label. */
    Map<String, String> getIncludedValues(FilterItem filterItem);

    /** @return the values the filter leaves out, value to label. */
    Map<String, String> getExcludedValues(FilterItem filterItem);

    String getFilterLabel(FilterItem filterItem);

    List<String> getLevelLabels(FilterItem filterItem);

    String getCurrentLevelLabel(FilterItem filterItem);

    void setCurrentLevel(FilterItem filterItem, String level);

    /** Reads the values again after the filter changed. */
    void refresh(FilterItem filterItem) throws IntelligentQueryException, DataServicesException, MetadataException, SQLException;

    void reset() throws IntelligentQueryException, DataServicesException, MetadataException, SQLException;

    void dispose();
}
