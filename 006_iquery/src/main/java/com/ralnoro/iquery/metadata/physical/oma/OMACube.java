/*
 * Wraps a remote repository cube and answers cube questions in two modes. When resolved, type,
 * dimensions, measures and owning schema are fetched live from the wrapped remote object. When
 * unresolved, they come from local lists and a stored schema, filled by
 * consumeExternalReferenceRelatedItems, readExternalReferenceV1 or addUnresolvedChildResource.
 * Each of those fill paths also points the added children back to this cube. Access paths pair the
 * owning schema with each of its OLAP servers, and child lookups by resource type feed resource
 * browsing.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.StructuredData;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OMACube extends OMAResourceImpl implements Cube, StructuredData {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the three-argument constructor; the no-arg constructor leaves it null, which
	 * makes isOLAPCubeBuilt return false.
	 */
	private com.ralnoro.metadata.remote.Cube _omrCube = null;
	/**
	 * Stored by setOwningOlapSchema and returned by getOwningOlapSchema while this cube is
	 * unresolved.
	 */
	private OMAOlapSchema _owningOlapSchemaWhenUnresolved = null;
	private List<Dimension> _unresolvedDimensionsWhenUnresolved = new ArrayList<Dimension>();
	/**
	 * Raw list because it holds both plain and calculated measures; readExternalReferenceV1
	 * appends calculated measures after the plain ones.
	 */
	private List _unresolvedMeasuresWhenUnresolved = new ArrayList();
	/**
	 * Named after OLAPConnectionInfoUtil, so lookup failures in isOLAPCubeBuilt are logged under
	 * that class's logger category, not this one.
	 */
	private static final Logger _olapConnLogger = LogManager.getLogger(OLAPConnectionInfoUtil.class);

	
	public OMACube() {
		super();
	}

	public OMACube(com.ralnoro.metadata.remote.Cube inputOMRMObject,
			SessionContextInterface inputSessionContext, MetadataServerInterface inputRepositoryInterface)
			throws MetadataException {
		super(inputOMRMObject, inputSessionContext, inputRepositoryInterface);
		_omrCube = inputOMRMObject;
	}

	protected String getDefinitionElementName() {
		return "ReposCube";
	}

	public String getCubeName() {
		return this.getLabel();
	}

	/**
	 * True only when a remote cube exists and reports a non-empty cube name; a RemoteException is
	 * logged and leaves cubeName null, so the result is false.
	 */
	public boolean isOLAPCubeBuilt()
	{
		boolean returnValue = false;
		String cubeName = null;
		if(_omrCube != null)
		{
			try {
				cubeName = _omrCube.getCubeName();
			} catch (RemoteException e) {
				if(_olapConnLogger.isEnabled(Level.ERROR))
					_olapConnLogger.error(e.getLocalizedMessage(), e);
			}

			if(cubeName != null && cubeName.length() > 0)
			{
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	public String getCubeType() throws MetadataException {
		// Runs before the remote object is touched; the cube type is read only through the remote
		// object.
		unresolvedCheck();
		String cubeType = null;
		try {
			cubeType = _omrCube.getCubeType();
		} catch (RemoteException e) {
			error(e);
		}
		return cubeType;
	}
	@Nonnull
	public List<Dimension> getDimensions() throws MetadataException {
		List<Dimension> outDimensions;
		// Resolved branch: wraps the remote dimensions and sets this cube as owner of each; either
		// remote exception is logged and rethrown as MetadataException.
		if (!this.isUnresolved()) {
			try {
				outDimensions = getReposObjects(this._omrCube.getDimensions(), Dimension.class);
			} catch (MdException e) {
				_logger.error("", e);
				throw new MetadataException(e);
			} catch (RemoteException e) {
				_logger.error("", e);
				throw new MetadataException(e);
			}
			for (Dimension dim : outDimensions) {
				((OMADimension) dim).setOwningCube(this);
			}
		} else {
			// Returns a copy, so callers cannot change the stored unresolved list.
			outDimensions = new ArrayList<Dimension>(this._unresolvedDimensionsWhenUnresolved);
		}
		return outDimensions;
	}

	public OlapSchema getOwningOlapSchema() throws MetadataException {
		// Starts from the stored schema so the unresolved case returns it unchanged.
		OMAOlapSchema outOlapSchema = this._owningOlapSchemaWhenUnresolved;
		if (!this.isUnresolved()) {
			try {
				OLAPSchema omrOLAPSchema = this._omrCube.getAssociatedOLAPSchema();
				outOlapSchema = (OMAOlapSchema) getReposObject(omrOLAPSchema);
			} catch (MdException e) {
				error(e);
			} catch (RemoteException e) {
				error(e);
			}
		}
		return outOlapSchema;
	}

	/**
	 * Casts the owning schema; getSearchString relies on this container for the used-by part of
	 * its query.
	 */
	public OMAResourceImpl getResourceContainer() throws MetadataException {
		return ((OMAResourceImpl) getOwningOlapSchema());
	}

	public String getRelationshipNameFromKnownConstrainer() {
		return "Cubes";
	}

	/**
	 * Same pattern as getDimensions, except the resolved branch returns the wrapped measures
	 * without setting an owning cube on them.
	 */
	public List<Measure> getMeasures() throws MetadataException {
		List<Measure> outMeasures;
		if (!this.isUnresolved()) {
			try {
				outMeasures = getReposObjects(this._omrCube.getMeasures(), Measure.class);
			} catch (MdException e) {
				_logger.error("", e);
				throw new MetadataException(e);
			} catch (RemoteException e) {
				_logger.error("", e);
				throw new MetadataException(e);
			}
		} else
			outMeasures = new ArrayList<Measure>(this._unresolvedMeasuresWhenUnresolved);
		return outMeasures;
	}

	/**
	 * The superclass consumes its items first; dimensions and measures are then taken under the
	 * "Dimensions" and "Measures" keys, and each list is linked right after it is stored.
	 */
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		this._unresolvedDimensionsWhenUnresolved = rilsHolder.consumeObjects("Dimensions", Dimension.class);
		setDimensionToCubeLinks();
		this._unresolvedMeasuresWhenUnresolved = rilsHolder.consumeObjects("Measures", Measure.class);
		setMeasureToCubeLinks();
	}

	private void setDimensionToCubeLinks() {
		Iterator it = this._unresolvedDimensionsWhenUnresolved.iterator();
		while (it.hasNext()) {
			OMADimension unresolvedDimension = (OMADimension) it.next();
			unresolvedDimension.setOwningCube(this);
		}
	}

	/**
	 * Only OMAMeasure instances get the back link; other Measure implementations in the list are
	 * left as they are.
	 */
	private void setMeasureToCubeLinks() {
		Iterator it = this._unresolvedMeasuresWhenUnresolved.iterator();
		while (it.hasNext()) {
			Measure unresolvedMeasure = (Measure) it.next();
			if ((unresolvedMeasure instanceof OMAMeasure))
				((OMAMeasure) unresolvedMeasure).setOwningCube(this);
		}
	}

	/**
	 * Uses the same relationship names that consumeExternalReferenceRelatedItems reads, so both
	 * sides map to the same lists.
	 */
	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
		noteRelationshipsWithOtherUnresolvedResources(mapping, "Dimensions", this._unresolvedDimensionsWhenUnresolved);

		noteRelationshipsWithOtherUnresolvedResources(mapping, "Measures", this._unresolvedMeasuresWhenUnresolved);
	}

	/**
	 * Older element format: dimensions, measures and calculated measures are read as separate
	 * child element lists, and every item gets this cube as owner.
	 */
	protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readExternalReferenceV1(thisElement, readingContext);
		this._unresolvedDimensionsWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement,
				readingContext, "ReposDimension", new Class[] { OMADimension.class });

		Iterator it = this._unresolvedDimensionsWhenUnresolved.iterator();
		while (it.hasNext()) {
			OMADimension unresolvedDimension = (OMADimension) it.next();
			unresolvedDimension.setOwningCube(this);
		}
		this._unresolvedMeasuresWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement,
				readingContext, "ReposMeasure", new Class[] { OMAMeasure.class });
		Iterator measureIterator = this._unresolvedMeasuresWhenUnresolved.iterator();
		while (measureIterator.hasNext()) {
			OMAMeasure unresolvedMeasure = (OMAMeasure) measureIterator.next();
			unresolvedMeasure.setOwningCube(this);
		}
		// Kept in a local list only; each item is merged into the measure list below.
		List unresolvedCalculatedMeasuresWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(
				thisElement, readingContext, "ReposCalculatedMeasure",
				new Class[] { OMACalculatedMeasure.class });
		Iterator calculatedMeasureIterator = unresolvedCalculatedMeasuresWhenUnresolved.iterator();
		while (calculatedMeasureIterator.hasNext()) {
			OMACalculatedMeasure unresolvedCalculatedMeasure = (OMACalculatedMeasure) calculatedMeasureIterator
					.next();
			unresolvedCalculatedMeasure.setOwningCube(this);

			// Example: two ReposMeasure and one ReposCalculatedMeasure element give a three-entry
			// measure list, with the calculated one last.
			this._unresolvedMeasuresWhenUnresolved.add(unresolvedCalculatedMeasure);
		}
	}

	@Nonnull
	public List<AccessPath> getAccessPaths() throws MetadataException {
		// Throws for unresolved cubes before the schema lookup, so the returned paths always come
		// from a resolved schema.
		unresolvedCheck();
		OMAOlapSchema schema = (OMAOlapSchema) getOwningOlapSchema();
		List<AccessPath> outPaths;
		// One path per server. Example: a schema with two OLAP servers gives two
		// AccessPathToOlapData objects sharing that schema. A null schema gives an empty immutable
		// list.
		if (schema != null) {
			List servers = schema.getSoftwareServers();
			outPaths = new ArrayList<AccessPath>(servers.size());
			Iterator itServers = servers.iterator();
			while (itServers.hasNext()) {
				OMASASOlapServer server = (OMASASOlapServer) itServers.next();
				AccessPath accessPath = new AccessPathToOlapData(server, schema);
				outPaths.add(accessPath);
			}
		} else {
			outPaths = Collections.emptyList();
		}
		return outPaths;
	}

	public void setOwningOlapSchema(OMAOlapSchema inputOwningOlapSchema) {
		this._owningOlapSchemaWhenUnresolved = inputOwningOlapSchema;
	}

	public String getType() {
		return IQModelImplUtilities.getMessage("Type.OLAPCube.txt");
	}

	/**
	 * Always returns a new list. CalculatedMeasure filters the measures down to
	 * OMACalculatedMeasure entries, and any other type yields an empty list.
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		List returnValue = null;
		if (type == ExternalResourceType.Dimension) {
			returnValue = new ArrayList(this.getDimensions());
		} else if (type == ExternalResourceType.Measure) {
			returnValue = new ArrayList(this.getMeasures());
		} else if (type == ExternalResourceType.CalculatedMeasure) {
			returnValue = new ArrayList(this.getMeasures());
			returnValue = IQModelImplUtilities.filterList(returnValue, OMACalculatedMeasure.class);
		}

		return returnValue == null ? new ArrayList() : returnValue;
	}

	public PhysicalResource getParentResource() throws MetadataException {
		return getOwningOlapSchema();
	}

	/**
	 * Result is "*" followed by the label's name predicate, then the parent's used-by search
	 * string for the Cube type in square brackets.
	 */
	public String getSearchString() throws MetadataException {
		StringBuffer search = new StringBuffer("*");
		search.append(IQModelImplUtilities.namePredicate(getLabel())).append("[");
		OMAResourceImpl parent = getResourceContainer();
		ExternalResourceType ctype = getResourceType();
		search.append(parent.getUsedBySearchString(ctype)).append("]");
		return search.toString();
	}

	/**
	 * Null and other resource kinds are ignored. A child already in a list, judged by contains and
	 * so by equals, is neither added again nor relinked.
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		if (childResource != null) {
			if ((childResource instanceof OMADimension)) {
				if (!this._unresolvedDimensionsWhenUnresolved.contains(childResource)) {
					this._unresolvedDimensionsWhenUnresolved.add((OMADimension) childResource);
					((OMADimension) childResource).setOwningCube(this);
				}
			} else {
				if (((childResource instanceof OMAMeasure)) && (!this._unresolvedMeasuresWhenUnresolved.contains(childResource))) {
					this._unresolvedMeasuresWhenUnresolved.add(childResource);
					((OMAMeasure) childResource).setOwningCube(this);
				}
			}
		}
	}

	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
		// Only an OMAOlapSchema is stored; null or any other parent type leaves the current owning
		// schema unchanged.
		if ((parentResource != null) && ((parentResource instanceof OMAOlapSchema))) {
			OMAOlapSchema schema = (OMAOlapSchema) parentResource;
			setOwningOlapSchema(schema);
		}
	}

	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Cube;
	}

	public StructureOfData getStructure() {
		return StructureOfData.OLAP;
	}
}
