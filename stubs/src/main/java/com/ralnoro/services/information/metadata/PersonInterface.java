/* Stand-in for the vendor platform's person smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

public interface PersonInterface extends IdentityInterface {
}
