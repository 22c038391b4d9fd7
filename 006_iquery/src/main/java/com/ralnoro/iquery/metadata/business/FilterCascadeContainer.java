/*
 * Gives its filter cascades as a list, and one boolean flag shapes what is returned.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * Holds filter cascades.
 */
public interface FilterCascadeContainer
{
    List<FilterCascadeInterface> getCascades(boolean getAllExpressionInfo);
}
