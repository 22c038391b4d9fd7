/* Stand-in for the vendor platform's metadata server interfaces (CORBA, see README, "Stand-ins"): IOMI, the metadata server's own interface. */
package com.ralnoro.meta.SASOMI;

public interface IOMI extends org.omg.CORBA.Object {
}
