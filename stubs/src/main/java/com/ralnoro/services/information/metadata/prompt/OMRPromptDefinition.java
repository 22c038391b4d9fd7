/* Stand-in for the vendor platform's prompt definition smart object: the prompt's XML in a TextStore (TextRole Prompt) of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.information.metadata.Metadata;

import java.rmi.RemoteException;

public class OMRPromptDefinition extends Metadata implements OMRPromptDefinitionInterface {
	private static final long serialVersionUID = 1L;

	public OMRPromptDefinition(TextStore prompt) throws RemoteException {
		super(prompt);
	}

	public void setName(String name) throws RemoteException {
		getRepositoryEntity().setName(name);
	}
}
