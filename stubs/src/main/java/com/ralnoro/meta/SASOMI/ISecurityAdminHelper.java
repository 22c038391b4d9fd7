/* Stand-in for the vendor platform's metadata server interfaces (CORBA, see README, "Stand-ins"): ISecurityAdminHelper. */
package com.ralnoro.meta.SASOMI;

import org.omg.CORBA.BAD_PARAM;

public final class ISecurityAdminHelper {
	private ISecurityAdminHelper() {
	}

	/** The object as an ISecurityAdmin; null for null. */
	public static ISecurityAdmin narrow(org.omg.CORBA.Object object) {
		if (object == null || object instanceof ISecurityAdmin) {
			return (ISecurityAdmin) object;
		}
		throw new BAD_PARAM("not an ISecurityAdmin: " + object);
	}
}
