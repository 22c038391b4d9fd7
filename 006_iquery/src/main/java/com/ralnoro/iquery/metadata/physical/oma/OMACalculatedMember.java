package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * OLAP: a calculated member of a hierarchy (a member whose value is an MDX expression).
 */
public class OMACalculatedMember extends OMAHierarchyChild implements CalculatedMember
{
	private static final long serialVersionUID = 1L;

	/**
	 * Makes an unresolved calculated member, to be read from a definition.
	 */
	public OMACalculatedMember()
	{
	}

	/**
	 * Wraps a repository calculated member; the owning hierarchy is set later.
	 */
	public OMACalculatedMember(com.ralnoro.metadata.remote.CalculatedMember omrObject, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrObject, session, metadataServer);
	}

	/**
	 * Wraps a repository calculated member of the given hierarchy.
	 */
	public OMACalculatedMember(com.ralnoro.metadata.remote.CalculatedMember omrObject, OMAHierarchy hierarchy,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrObject, hierarchy.getSession(), metadataServer);
		_hierarchy = hierarchy;
	}

	/**
	 * @return the member name under the unique name of its hierarchy
	 */
	@Override
	protected String getDefaultUniqueName() throws MetadataException
	{
		return (_hierarchy == null ? "" : _hierarchy.getHierarchyUniqueName() + ".") + super.getDefaultUniqueName();
	}

	@Override
	public String getIdentityString()
	{
		return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", "CalculatedMember", getLabel(), "-");
	}

	@Override
	public String getType()
	{
		return IQMetadataResourceBundle.getMessageString("Type.CalculatedMember.txt");
	}

	@Override
	public ExternalResourceType getResourceType()
	{
		return ExternalResourceType.CalculatedMember;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "ReposCalculatedMember";
	}
}
