/* Stand-in for the vendor platform's stored process smart object: a ClassifierMap (TransformRole StoredProcess) of the in-memory store, with its source code and parameters (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.metadata.remote.ClassifierMap;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The code of the stored process is the StoredText of its SourceCode; its parameters are the
 * Property objects in its Properties (PropertyName, DefaultValue); it runs on the logical server
 * in its ComputeLocations.
 */
public class StoredProcess extends Metadata implements StoredProcessInterface {
	private static final long serialVersionUID = 1L;

	public StoredProcess(ClassifierMap storedProcess) throws RemoteException {
		super(storedProcess);
	}

	private ClassifierMap map() {
		return (ClassifierMap) getRepositoryEntity();
	}

	/** The source code, or null when the stored process has none. */
	public String getSourceCode() throws RemoteException {
		Object text = map().association("SourceCode").first();
		return text instanceof TextStore ? ((TextStore) text).getStoredText() : null;
	}

	/** The parameters and their default values, in order. */
	public Map<String, String> getParameterDefaults() throws ServiceException, RemoteException {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		try {
			for (Object o : map().getProperties()) {
				if (o instanceof Property) {
					Property p = (Property) o;
					parameters.put(p.getPropertyName() != null ? p.getPropertyName() : p.getName(), p.getDefaultValue());
				}
			}
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read the parameters of " + getName());
		}
		return parameters;
	}

	/** Prompt values with a text prompt for each parameter, its default value preset. */
	public PromptValuesInterface getPromptValues() throws ServiceException, RemoteException {
		PromptGroup group = new PromptGroup();
		for (Map.Entry<String, String> parameter : getParameterDefaults().entrySet()) {
			TextDefinition definition = new TextDefinition();
			definition.setPromptName(parameter.getKey());
			definition.setDefaultValue(parameter.getValue() == null ? null : Collections.<Object>singletonList(parameter.getValue()));
			group.addPromptDefinition(definition);
		}
		return new PromptValues(group);
	}

	/** The logical server the stored process runs on, or null. */
	public LogicalServerInterface getServer() throws ServiceException, RemoteException {
		try {
			List locations = processAll(map().getComputeLocations());
			for (Object location : locations) {
				if (location instanceof LogicalServerInterface) {
					return (LogicalServerInterface) location;
				}
			}
			return null;
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read the server of " + getName());
		}
	}

	public StoredProcess2Interface newServiceObject(SessionContextInterface session) throws ServiceException, RemoteException {
		if (session == null) {
			throw new ServiceException("Running a stored process needs a session");
		}
		return new StoredProcessService(this, session);
	}
}
