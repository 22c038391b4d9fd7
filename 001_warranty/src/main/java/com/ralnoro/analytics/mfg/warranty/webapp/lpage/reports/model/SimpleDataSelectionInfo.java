package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Internal info and accessibility of different range pieces.
 */
public class SimpleDataSelectionInfo extends CommonDataSelectionInfo {
    
    private String dataSelectionName;
    /**
     * These are set only from PRODUCT and CLAIM components. If several components of one type are
     * returned, the last one wins. isAccessible dereferences both of them.
     */
    private BaseDataSelectionInfo productSelectionInfo;
    private BaseDataSelectionInfo claimSelectionInfo;
    
    
    /**
     * Retrieve info and accessibility details on the different components 
     * of the simpleRange data filter.
     *
     * @param simpleDataFilter Simple data filter object
     * @param filterWorkspaceProxy filter workspace proxy
     * @param locale locale of user logged in
     * @param characterEncoding user's character encoding
     * @param sessionProperties user's session properties
     *
     * @throws WarrantyException business element 
     */
    public SimpleDataSelectionInfo(SimpleDataFilter simpleDataFilter, 
                                 FilterWorkspaceProxy filterWorkspaceProxy, 
                                 Locale locale, 
                                 String characterEncoding, 
                                 Map<String, Object> sessionProperties)  
                                 throws WarrantyException {
        // The name is stored before the components are fetched, so it is set even when fetching
        // the components throws WarrantyException.
        setDataSelectionName(simpleDataFilter.getName());
        setDataSelectionInfo(simpleDataFilter, 
                             filterWorkspaceProxy,
                             locale, 
                             characterEncoding,
                             sessionProperties);
    }
    
    
    /**
     * Overrides method in superclass and returns true if this data selection
     * and its product and claim selections are accessible; otherwise returns false.
     *  
     * @return true if this data selection and its components are accessible; otherwise returns false.
     */
    @Override
    public boolean isAccessible() {
        boolean result = super.isAccessible(); 
        if (result) {
            // The component checks run only when the superclass reports this selection accessible.
            // The claim check is skipped when the product check already fails.
            result = productSelectionInfo.isAccessible() && claimSelectionInfo.isAccessible();
        }
        return result;
    }
    
    
    /**
     * Copies the refresh date and size, then walks the filter's components. SUBSETTING components
     * are passed to createSubsettingDataSelection, and any other type is ignored.
     */
    private void setDataSelectionInfo(SimpleDataFilter simpleDataFilter, 
                                      FilterWorkspaceProxy filterWorkspaceProxy, 
                                      Locale userLocale, 
                                      String characterEncoding,
                                      Map<String, Object> sessionProperties)  
                                      throws WarrantyException {
        setWarehouseRefreshDate(simpleDataFilter.getWarehouseRefreshDate());
        setDataSize(simpleDataFilter.getSize());
        List simpleDataFilterComponents = filterWorkspaceProxy.getDataFilterComponents(simpleDataFilter);
        for (Iterator iter = simpleDataFilterComponents.iterator(); iter.hasNext();) {
            DataFilter dataFilter = (DataFilter) iter.next();
            DataFilterType type = dataFilter.getType();
            // The constant is on the left so that a component with a null type falls through
            // without an exception.
            if (DataFilterType.PRODUCT.equals(type)) {
                // PRODUCT and CLAIM components must be DataSelection instances, otherwise the cast
                // throws ClassCastException.
                productSelectionInfo = new ProductSelectionInfo((DataSelection) dataFilter, 
                                                                userLocale);
            } else if (DataFilterType.CLAIM.equals(type)) {
                claimSelectionInfo = new EventSelectionInfo((DataSelection) dataFilter, 
                                                              userLocale);
            } else if (DataFilterType.SUBSETTING.equals(type)) {
                createSubsettingDataSelection((SubsettingDataFilter) dataFilter,
                                                          userLocale, 
                                                          characterEncoding,
                                                          sessionProperties);
            }
        }
    }
    
    /**
     * Returns name of this data selection
     *
     * @return name of this data selection
     */
    public String getDataSelectionName() {
        return dataSelectionName;
    }
    
    
    /**
     * Returns the product selection associated with this filter
     *
     * @return the productselection
     */
    public BaseDataSelectionInfo getProductSelection() {
        return productSelectionInfo;
    }
    
    
    /**
     * Returns the claim selection associated with this filter
     *
     * @return  the claim selection
     */
    public BaseDataSelectionInfo getClaimSelection() {
        return claimSelectionInfo;
    }
    
    /**
     * Returns the data selection type for this object as SIMPLE defined in 
     * DataFilterType
     * 
     * @return the data selection type for this object
     */
    public DataFilterType getDataSelectionType() {
        return  DataFilterType.SIMPLE;
    }
    
    /**
     * Test if this data selection type is the same as the parameter
     *
     * @param type data selection type to test for
     *
     * @return true if this data selection type is the same as the 
     * parameter; otherwise returns false.
     */
    @Override
    public boolean isOfType(DataFilterType type) {
        // A match from the superclass is checked first, and SIMPLE is tried only when that match
        // fails.
        boolean result = super.isOfType(type);
        if (!result) {
            result = getDataSelectionType().equals(type);
        }
        return result;
    }
    
    private void setDataSelectionName(String name) {
        dataSelectionName = name;
    }    
}
