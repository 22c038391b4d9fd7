package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * OLAP: a named set of a hierarchy (a set of members given a name in the cube).
 */
public class OMANamedSet extends OMAHierarchyChild implements NamedSet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Makes an unresolved named set, to be read from a definition.
	 */
	public OMANamedSet()
	{
	}

	/**
	 * Wraps a repository named set; the owning hierarchy is set later.
	 */
	public OMANamedSet(com.ralnoro.metadata.remote.NamedSet omrObject, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrObject, session, metadataServer);
	}

	/**
	 * Wraps a repository named set of the given hierarchy.
	 */
	public OMANamedSet(com.ralnoro.metadata.remote.NamedSet omrObject, OMAHierarchy hierarchy,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrObject, hierarchy.getSession(), metadataServer);
		_hierarchy = hierarchy;
	}

	@Override
	public String getIdentityString()
	{
		return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", "NamedSet", getLabel(), "-");
	}

	@Override
	public String getType()
	{
		return IQMetadataResourceBundle.getMessageString("Type.NamedSet.txt");
	}

	@Override
	public ExternalResourceType getResourceType()
	{
		return ExternalResourceType.NamedSet;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "ReposNamedSet";
	}
}
