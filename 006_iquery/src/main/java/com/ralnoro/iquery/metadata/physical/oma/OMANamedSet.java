package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * OLAP: a named set of a hierarchy (a set of members given a name in the cube).
 * <p>
 * Resolved, it wraps the repository object; unresolved (read from a definition), it knows only
 * its name and, once bound, its owning hierarchy.
 */
public class OMANamedSet extends OMAResourceImpl implements NamedSet, OMAHierarchy.ChildOfHierarchy
{
	private static final long serialVersionUID = 1L;

	private OMAHierarchy _hierarchy;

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
	 * @return the unique name the repository holds for the named set, else the bracketed name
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
			out = "[" + getLabel() + "]";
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
		return "ReposNamedSet";
	}
}
