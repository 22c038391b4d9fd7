package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;

/**
 * The business model resource that a resource identifier of an expression
 * resolved to: a business item, a data source, a column or an OLAP item.
 */
public class Resource {

    private final BusinessModelResource _resource;

    public Resource(BusinessModelResource resource) {

        this._resource = resource;
    }

    public BusinessModelResource getBusinessModelResource() {

        return this._resource;
    }

    /***************************************************************************
     * Check if the resource is an item of a business model (data item, filter, prompt...)
     */
    public boolean isBusinessItem() {

        return this._resource instanceof BusinessItem;
    }

    /***************************************************************************
     * Check if the resource is a physical resource (a table column, an OLAP item)
     */
    public boolean isPhysicalResource() {

        return this._resource instanceof PhysicalResource || this._resource instanceof QualifiedColumn;
    }
}
