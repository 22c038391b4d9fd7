package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

/**
 * A stored process kept in the repository file store. Resolved, it wraps the stored process
 * object; unresolved (read from a definition), it knows its location and, once the definition's
 * relationships are bound, the server that runs it.
 */
public class JFSStoredProcess extends JFSResourceImpl implements StoredProcess
{
	/** The server that runs the stored process while it is unresolved. */
	private SoftwareServer _unresolvedServer;

	/**
	 * Makes an unresolved stored process, to be read from a definition.
	 */
	public JFSStoredProcess()
	{
	}

	/**
	 * Wraps a stored process of the repository.
	 */
	public JFSStoredProcess(StoredProcessInterface storedProcess)
	{
		super(storedProcess);
	}

	/**
	 * @return the stored process object, or null if unresolved
	 */
	public StoredProcessInterface getStoredProcessInterface()
	{
		return (StoredProcessInterface) getMetadataInterface();
	}

	/**
	 * @return the server that runs the unresolved stored process, or null if not known
	 */
	public SoftwareServer getUnresolvedSoftwareServer()
	{
		return _unresolvedServer;
	}

	public void setUnresolvedAccessingServer(SoftwareServer server)
	{
		_unresolvedServer = server;
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException
	{
		if (parentResource instanceof SoftwareServer)
		{
			setUnresolvedAccessingServer((SoftwareServer) parentResource);
		}
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException
	{
		return _unresolvedServer;
	}

	@Override
	public MetadataRepositoryResource getConstrainingResource() throws MetadataException
	{
		return _unresolvedServer instanceof MetadataRepositoryResource ? (MetadataRepositoryResource) _unresolvedServer : null;
	}

	@Override
	public ExternalResourceType getResourceType()
	{
		return ExternalResourceType.StoredProcess;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "JFSStoredProcess";
	}
}
