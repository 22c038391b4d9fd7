package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * DataFilterDescriptor filtering support: by data filter type(s), optionally by name, within a
 * scope (the caller's namespace or workspace, or across them).
 */
public class DataFilterAttributeFilter extends AttributeFilter {
    private static final long serialVersionUID = 1L;

    /**
     * Where a data filter search looks. Instances compare by name.
     */
    public static final class Scope implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String _name;

        private Scope(String name) {
            _name = name;
        }

        public boolean equals(Object o) {
            return (o instanceof Scope) && ((Scope) o)._name.equals(_name);
        }

        public int hashCode() {
            return _name.hashCode();
        }

        public String toString() {
            return _name;
        }
    }

    /** The caller's own data filters, workspace or not. */
    public static final Scope CONFINE_TO_CALLER_NAMESPACE = new Scope("CONFINE_TO_CALLER_NAMESPACE");
    /** The caller's own data filters of the filter workspace. */
    public static final Scope CONFINE_TO_CALLER_WORKSPACE = new Scope("CONFINE_TO_CALLER_WORKSPACE");
    /** Data filters of every user, workspace or not. */
    public static final Scope SEARCH_ACROSS_NAMESPACES = new Scope("SEARCH_ACROSS_NAMESPACES");
    /** Data filters of the filter workspace of every user. */
    public static final Scope SEARCH_ACROSS_WORKSPACES = new Scope("SEARCH_ACROSS_WORKSPACES");

    private final Scope _scope;
    private final Collection _ftypes;
    private final String _fname;

    /**
     * @param scope where to search; must not be null
     * @param ftype the data filter type to select, or null for every type
     * @param fname the exact name to select, or null for any name
     */
    public DataFilterAttributeFilter(Scope scope, DataFilterType ftype, String fname) {
        this(scope, ftype == null ? null : Collections.singletonList(ftype), fname);
    }

    /**
     * @param scope where to search; must not be null
     * @param ftypes the data filter types to select, or null/empty for every type
     * @param fname the exact name to select, or null for any name
     */
    public DataFilterAttributeFilter(Scope scope, Collection ftypes, String fname) {
        super(DataFilterDescriptor.class);
        if (scope == null) throw new IllegalArgumentException("null scope");
        _scope = scope;
        _ftypes = ftypes == null ? null : new ArrayList(ftypes);
        _fname = fname;
    }

    public Scope getScope() {
        return _scope;
    }

    public Collection getDataFilterTypes() {
        return _ftypes;
    }

    public String getFilterName() {
        return _fname;
    }
}
