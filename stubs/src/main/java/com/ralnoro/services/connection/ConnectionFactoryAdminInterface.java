/* Stand-in for the vendor platform's connection factory administration interface (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

/** The administration side of a connection factory. */
public interface ConnectionFactoryAdminInterface {
}
