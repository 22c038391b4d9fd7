/* Stand-in for the vendor platform's identity (person or group) smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

public interface IdentityInterface extends MetadataInterface {
}
