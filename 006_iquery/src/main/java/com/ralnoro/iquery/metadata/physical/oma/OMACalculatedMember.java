package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * OLAP: a calculated member of a hierarchy (a member whose value is an MDX expression).
 * <p>
 * Resolved, it wraps the repository object; unresolved (read from a definition), it knows only
 * its name and, once bound, its owning hierarchy.
 */
public class OMACalculatedMember extends OMAResourceImpl implements CalculatedMember, OMAHierarchy.ChildOfHierarchy
{
	private static final long serialVersionUID = 1L;

	private OMAHierarchy _hierarchy;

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

	public Hierarchy getOwningHierarchy() throws MetadataException
	{
		return _hierarchy;
	}

	public void setOwningHierarchy(OMAHierarchy hierarchy)
	{
		_hierarchy = hierarchy;
	}

	public Dimension getOwningDimension() throws MetadataException
	{
		return _hierarchy == null ? null : _hierarchy.getOwningDimension();
	}

	public String getDimensionName() throws MetadataException
	{
		Dimension dimension = getOwningDimension();
		return dimension == null ? null : dimension.getLabel();
	}

	public String getCubeName() throws MetadataException
	{
		return _hierarchy == null ? null : _hierarchy.getCubeName();
	}

	public boolean isInMeasureDimension() throws MetadataException
	{
		Dimension dimension = getOwningDimension();
		// dimension type 1 marks the measure dimension
		return dimension != null && dimension.getDimensionType() == 1;
	}

	/**
	 * @return the unique name the repository holds for the calculated member, else the member name under the unique name of its hierarchy
	 */
	public String getUniqueName() throws MetadataException
	{
		String out = null;
		CMetadata omaObject = getOMAObject();
		if (omaObject != null)
		{
			try
			{
				out = omaObject.attribute("UniqueName");
			}
			catch (RemoteException e)
			{
				error(e);
			}
		}
		if (out == null || out.length() == 0)
		{
			out = (_hierarchy == null ? "" : _hierarchy.getHierarchyUniqueName() + ".") + "[" + getLabel() + "]";
		}
		return out;
	}

	public int getExpressionType()
	{
		try
		{
			// 2 numeric (a member of the measure dimension), 3 character
			return isInMeasureDimension() ? 2 : 3;
		}
		catch (MetadataException e)
		{
			return 3;
		}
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
	public OMAResourceImpl getResourceContainer() throws MetadataException
	{
		return _hierarchy;
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException
	{
		return getOwningHierarchy();
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException
	{
		if (parentResource instanceof OMAHierarchy)
		{
			setOwningHierarchy((OMAHierarchy) parentResource);
		}
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "ReposCalculatedMember";
	}
}
