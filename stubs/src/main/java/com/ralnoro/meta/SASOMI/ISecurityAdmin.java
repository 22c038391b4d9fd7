/* Stand-in for the vendor platform's metadata server interfaces (CORBA, see README, "Stand-ins"): ISecurityAdmin, reads and sets the authorizations of identities on metadata objects. */
package com.ralnoro.meta.SASOMI;

import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfAnyHolder;

public interface ISecurityAdmin extends org.omg.CORBA.Object {
	/**
	 * For each identity {type, name} and each permission of the comma-separated list, one row:
	 * {identity type, identity name, authorization (int: 0 none, 1 denied, 2 granted), permission
	 * name, condition of the grant or ""}.
	 *
	 * @param resourceURI "OMSOBJ:&lt;type&gt;/&lt;object id&gt;"
	 */
	void GetAuthorizationsOnObj(String context, String resourceURI, int flags, String[][] identities, String permissions,
		VariableArray2dOfAnyHolder authorizations);

	/**
	 * Sets authorizations: each row is {identity type, identity name, "G" grant, "D" deny or "R"
	 * remove, permission name, condition (for a grant) or ""}.
	 */
	void SetAuthorizationsOnObj(String context, String resourceURI, int flags, String[][] authorizations);
}
