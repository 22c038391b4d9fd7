/* Stand-in for the vendor platform's prompt definition smart object interface: a prompt kept in the metadata (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

public interface OMRPromptDefinitionInterface extends MetadataInterface {
	void setName(String name) throws RemoteException;
}
