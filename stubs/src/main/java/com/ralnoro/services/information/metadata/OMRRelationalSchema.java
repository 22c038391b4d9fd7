/* Stand-in for the vendor platform's relational schema smart object on a RelationalSchema of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.RelationalSchema;

import java.rmi.RemoteException;

public class OMRRelationalSchema extends Metadata implements RelationalSchemaInterface {
	private static final long serialVersionUID = 1L;

	public OMRRelationalSchema(RelationalSchema schema) throws RemoteException {
		super(schema);
	}
}
