package com.ralnoro.iquery.dataservices;

/**
 * Makes the data services of the query engine (possible filter values, members, query
 * connectors ...).
 */
public final class IQDataServicesFactory {

    private IQDataServicesFactory() {
    }

    /** @return a new instance of the data services. */
    public static IQDataServices newService() {
        return new IQDataServices();
    }
}
