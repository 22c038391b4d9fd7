package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the physical resources that are bound to an object of a repository (the metadata
 * server or its file store): tables, columns, libraries, servers, cubes, stored processes.
 * <p>
 * A resource read from a definition is first unresolved; binding it to the repository object
 * it names may find several candidates (duplicates), which is recorded here. Resources read
 * from a V2 definition are related to their unresolved parents and children; those read from a
 * V1 definition are not.
 */
public abstract class AbstractModelRepositoryResource extends AbstractModelItem
		implements MetadataRepositoryResource, ResourceRelationshipInterface
{
	/** The log of the resource classes; subclasses may hide it with their own. */
	private static final Logger _resourceLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.physical");

	/** True if debug messages are logged; read when the object is made. */
	protected boolean debug = _resourceLogger.isDebugEnabled();

	/** True if several repository objects matched this resource when it was bound. */
	private boolean _duplicatesFoundDuringResolution = false;

	/** True if the V2 relationships between unresolved resources apply (see class comment). */
	private boolean _v2ResourceResolutionRelationshipsApply = true;

	protected AbstractModelRepositoryResource()
	{
	}

	/**
	 * @return the resource that constrains this one in the repository (a table's library, a
	 *         library's server...), or null if none
	 * @throws MetadataException if the repository cannot be read
	 */
	public abstract MetadataRepositoryResource getConstrainingResource() throws MetadataException;

	/**
	 * Copies the label, description and location of the source into this unresolved resource.
	 *
	 * @param sourceResource the resource this one stands for
	 * @throws MetadataException if the source cannot be read
	 */
	public abstract void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException;

	/**
	 * @return the search expression that finds this resource in the repository, or null if it has
	 *         none
	 * @throws MetadataException if the repository cannot be read
	 */
	public abstract String getSearchString() throws MetadataException;

	/**
	 * @return the kind of this resource, from the physical interface it implements, or null if it
	 *         is of no kind the repository searches
	 */
	public ExternalResourceType getResourceType()
	{
		// Sub-kinds are tested before the kinds they refine.
		if (this instanceof Column) return ExternalResourceType.Column;
		if (this instanceof Table) return ExternalResourceType.Table;
		if (this instanceof SASLibrary) return ExternalResourceType.Library;
		if (this instanceof DatabaseSchema) return ExternalResourceType.DatabaseSchema;
		if (this instanceof RelationalSchema) return ExternalResourceType.RelationalSchema;
		if (this instanceof StoredProcess) return ExternalResourceType.StoredProcess;
		if (this instanceof SASWorkspaceServer) return ExternalResourceType.WorkspaceServer;
		if (this instanceof OlapServer) return ExternalResourceType.OLAPServer;
		if (this instanceof OlapSchema) return ExternalResourceType.OLAPSchema;
		if (this instanceof Cube) return ExternalResourceType.Cube;
		if (this instanceof Measure) return ExternalResourceType.Measure;
		if (this instanceof Dimension) return ExternalResourceType.Dimension;
		if (this instanceof Hierarchy) return ExternalResourceType.Hierarchy;
		if (this instanceof Level) return ExternalResourceType.Level;
		if (this instanceof CalculatedMember) return ExternalResourceType.CalculatedMember;
		if (this instanceof NamedSet) return ExternalResourceType.NamedSet;
		return null;
	}

	/**
	 * @return the repository type name of this resource (the class name if it has no kind)
	 */
	public String getType()
	{
		ExternalResourceType type = getResourceType();
		String out = type == null ? null : type.getOMRType();
		return out == null ? getClass().getSimpleName() : out;
	}

	/**
	 * @return the resource that contains this one, or null if none
	 * @throws MetadataException if the repository cannot be read
	 */
	public PhysicalResource getParentResource() throws MetadataException
	{
		MetadataRepositoryResource container = getConstrainingResource();
		return container instanceof PhysicalResource ? (PhysicalResource) container : null;
	}

	/**
	 * @param res a physical resource
	 * @return true if both stand for the same repository object: the same object, or resources of
	 *         the same class with the same search string
	 * @throws MetadataException if the repository cannot be read
	 */
	public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException
	{
		if (this == res)
		{
			return true;
		}
		if (res == null || res.getClass() != getClass())
		{
			return false;
		}
		String search = getSearchString();
		return search != null && IQModelImplUtilities.same(search,
				((AbstractModelRepositoryResource) res).getSearchString());
	}

	/**
	 * @return the name of the repository association from the constraining resource to this one
	 *         (for example "Tables" from a library), or null if it cannot be told
	 */
	public String getRelationshipNameFromKnownConstrainer()
	{
		ExternalResourceType type = getResourceType();
		try
		{
			MetadataRepositoryResource container = getConstrainingResource();
			if (type != null && container instanceof ResourceRelationshipInterface)
			{
				ExternalResourceType containerType = ((ResourceRelationshipInterface) container).getResourceType();
				if (containerType != null)
				{
					return containerType.getOMAChildAssociationToTypeName(type);
				}
			}
		}
		catch (MetadataException e)
		{
			_resourceLogger.debug("No constraining resource for " + getIdentityString(), e);
		}
		return null;
	}

	/**
	 * @param type a kind of resource
	 * @return the unresolved children of this resource of that kind; this base has none
	 * @throws MetadataException if the repository cannot be read
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException
	{
		return new ArrayList();
	}

	/**
	 * @return true if the resource has a containing resource; false also when the repository
	 *         cannot be read
	 */
	public boolean hasParentResource()
	{
		try
		{
			return getParentResource() != null;
		}
		catch (MetadataException e)
		{
			_resourceLogger.debug("No parent resource for " + getIdentityString(), e);
			return false;
		}
	}

	/**
	 * @return true if the resource has contained resources; false also when the repository
	 *         cannot be read
	 */
	public boolean hasChildResources()
	{
		try
		{
			return !getChildResources(null).isEmpty();
		}
		catch (MetadataException e)
		{
			_resourceLogger.debug("No child resources for " + getIdentityString(), e);
			return false;
		}
	}

	/**
	 * @param usingType the kind of the resources that use this one
	 * @return the association from usingType to this kind of resource, followed by this resource's
	 *         name (for example "Tables/*[@Name='CLASS']")
	 * @throws MetadataException if the repository cannot be read
	 */
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException
	{
		return usingType.getAssociationToTypeName(getResourceType()) + IQModelImplUtilities.nameSearchStep(getLabel());
	}

	/**
	 * Records an unresolved child of this unresolved resource; this base keeps no children.
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException
	{
	}

	/**
	 * Records the unresolved parent of this unresolved resource; this base keeps no parent.
	 */
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException
	{
	}

	/**
	 * A repository resource refers to repository objects, not to items of a model; subclasses
	 * that hold model items add them.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
	}

	/**
	 * A repository resource holds no references to items of a model; subclasses that do replace
	 * them.
	 */
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
	}

	public boolean duplicatesFoundDuringResolution()
	{
		return _duplicatesFoundDuringResolution;
	}

	public void setDuplicatesFoundDuringResolution(boolean duplicatesFound)
	{
		_duplicatesFoundDuringResolution = duplicatesFound;
	}

	public boolean getV2ResourceResolutionRelationshipsApply()
	{
		return _v2ResourceResolutionRelationshipsApply;
	}

	public void setV2ResourceResolutionRelationshipsApply(boolean value)
	{
		_v2ResourceResolutionRelationshipsApply = value;
	}

	protected void debug(String message)
	{
		_resourceLogger.debug(message);
	}

	protected void debug(String message, Throwable e)
	{
		_resourceLogger.debug(message, e);
	}
}
