package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.util.LocalizableString;

import java.util.Locale;

/**
 * A result set whose descriptive information (query text, labels and descriptions of its
 * columns, locale, stored process names) the query connector fills in after the run.
 */
public interface ResultSetUpdateInterface {

    void setQuery(String query) throws ExecutionException;

    void setLabels(String rsid, LocalizableString labels) throws ExecutionException;

    void setDescriptions(String rsid, LocalizableString descriptions) throws ExecutionException;

    void setComputationalLocale(Locale computationalLocale);

    void setStpNames(StpNames stpNames);
}
