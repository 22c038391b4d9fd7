/* Stand-in for the vendor's storage client library: ValueProviderInterface, a source of the values a prompt offers. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.valueprovider;

public interface ValueProviderInterface {
}
