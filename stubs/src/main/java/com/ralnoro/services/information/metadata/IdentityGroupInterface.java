/* Stand-in for the vendor platform's identity group smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

public interface IdentityGroupInterface extends IdentityInterface {
}
