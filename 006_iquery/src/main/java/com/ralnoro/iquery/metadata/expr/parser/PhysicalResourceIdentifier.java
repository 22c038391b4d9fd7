package com.ralnoro.iquery.metadata.expr.parser;

/**
 * Identifies a reference to a physical table column or OLAP item:
 * <code>physical::&lt;&lt;table.column&gt;&gt;</code>.
 */
public class PhysicalResourceIdentifier extends ResourceIdentifier {

    public PhysicalResourceIdentifier(ResourceIdentifier parent, String resourceString, int startIndex, int endIndex) {

        super(PHYSICAL_RESOURCE_IDENTIFIER, parent, resourceString, startIndex, endIndex);
    }

    protected String getQualifier() {

        return "physical::";
    }
}
