package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * OLAP: an item that a hierarchy holds by name, a calculated member or a named set.
 * <p>
 * Resolved, it wraps the repository object; unresolved (read from a definition), it knows only
 * its name and, once bound, its owning hierarchy.
 */
public abstract class OMAHierarchyChild extends OMAResourceImpl implements OMAHierarchy.ChildOfHierarchy
{
	private static final long serialVersionUID = 1L;

	protected OMAHierarchy _hierarchy;

	protected OMAHierarchyChild()
	{
	}

	protected OMAHierarchyChild(CMetadata omrObject, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrObject, session, metadataServer);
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
	 * @return the unique name the repository holds for the item, else {@link #getDefaultUniqueName()}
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
			out = getDefaultUniqueName();
		}
		return out;
	}

	/**
	 * @return the bracketed name
	 */
	protected String getDefaultUniqueName() throws MetadataException
	{
		return "[" + getLabel() + "]";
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
}
