/*
 * Represents a business-model data source backed by an OLAP cube. It pairs an access path with a
 * Cube: the path is either a server/schema pair (AccessPathToOlapData) or some other AccessPath.
 * Cube questions such as name, type, dimensions, measures, owning schema and structure are
 * delegated to that cube. Both references are kept consistent through copying, reference
 * replacement and XML reading and writing. isDrillThroughEnabled opens a connection with lifetime
 * zero, asks the server about the cube by name, and releases the metadata interface and the
 * connection in a finally block.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.StructuredData;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataSourceCubeImpl extends DataSourceImpl implements DataSourceCube, CopyFromInterface {
	// Member Data
	private AccessPath _accessPath;
	/**
	 * Held by reference, unlike the access path, which the setter and getters pass through copy().
	 */
	private Cube _cube;

	private static final Logger _logger = LogManager.getLogger(DataSourceCubeImpl.class);

	/**
	 * Both fields start null here and must be filled, for example by consumeRelatedObjects, before
	 * getters that dereference them are called.
	 */
	public DataSourceCubeImpl() {
	}

	/**
	 * Leaves the access path and cube null. A null cube is then reported by
	 * accumulateReasonsItemItselfIsUnusable.
	 */
	DataSourceCubeImpl(
			AbstractBusinessModel businessModel) {
		super(businessModel);
	}

	/**
	 * Both arguments are required. The label and description are taken from the cube once, at
	 * construction, and are not kept in sync afterwards.
	 */
	DataSourceCubeImpl(
			AbstractBusinessModel businessModel, AccessPathToOlapData inputAccessPath,
			Cube inputCube) throws MetadataException {
		super(businessModel);
		Preconditions.ensureNonNull(inputAccessPath, "inputAccessPath");
		Preconditions.ensureNonNull(inputCube, "inputCube");

		setAccessPath(inputAccessPath);
		_cube = inputCube;

		setLabel(_cube.getLabel());
		setDescription(_cube.getDescription());
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// An OLAP path contributes its server and schema as separate items rather than the path
		// object itself. Any other path kind is added whole. The cube is always added, even when
		// null.
		if (_accessPath instanceof AccessPathToOlapData) {
			intoList.add(_accessPath.getServer());
			intoList.add(_accessPath.getSchema());
		} else
			intoList.add(_accessPath);
		intoList.add(_cube);
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// Only a missing cube yields a reason here. A null access path is not reported by this
		// method.
		if (_cube == null)
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
					Reason.SUBREASON_NO_CUBE_DEFINED_FOR_DATA_SOURCE, "DataSourceCubeImpl.NoCubeDefinedForDataSource.fmt.txt", getIdentityString()));
	}

	@Override
	protected void checksForCopyingFromObject(Object obj) throws MetadataException {
		super.checksForCopyingFromObject(obj);
		// The cast assumes obj is a DataSourceCubeImpl; any other type throws ClassCastException.
		DataSourceCubeImpl fromCube = (DataSourceCubeImpl) obj;
		AccessPath fromAccessPath = fromCube.getAccessPath();

		// Copying is allowed only when the access paths are equal by equals() and the cubes are
		// the very same instance. equals() is needed because getAccessPath returns a copy, so an
		// identity test on the path would fail.
		if (!(_accessPath.equals(fromAccessPath) && _cube == fromCube._cube)) {
			MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter("DataSourceCubeImpl.CannotCopyBetweenCubeDataSourceHavingDifferentServerSchemaOrCube.txt");
			throw new MetadataException(formatter);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Adds nothing beyond super.clone(); this method duplicates neither _accessPath nor _cube.
		DataSourceCubeImpl dsc = (DataSourceCubeImpl) super.clone();
		return dsc;
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Server, Schema and AccessPath are consumed with a null default, so an absent one yields
		// null. These three names match what writeDefinition emits.
		Server server = (Server) riHolder.consumeObject("Server", null);
		Schema schema = (Schema) riHolder.consumeObject("Schema", null);
		AccessPath accessPath = (AccessPath) riHolder.consumeObject("AccessPath", null);
		// Builds a new OLAP path only when both server and schema were present; otherwise the
		// consumed AccessPath is used, which may be null.
		if (server != null && schema != null)
			_accessPath = new AccessPathToOlapData(server, schema);
		else
			_accessPath = accessPath;
		// Uses the single-argument form, unlike the three consumes above that pass a null default.
		_cube = (Cube) riHolder.consumeObject("Cube");
	}

	/** {@inheritDoc} */
	@Override
	public void copyFrom(Object obj) throws MetadataException {
		_copyFrom(obj);
	}

	/** {@inheritDoc} */
	@Override
	public AccessPath getAbstractAccessPath() {
		return _accessPath.copy();
	}

	/** {@inheritDoc} */
	@Override
	public AccessPathToOlapData getAccessPath() {
		// Callers must only use this when the stored path is an AccessPathToOlapData. Other kinds,
		// such as one read from an "AccessPath" element, make the cast throw.
		// getAbstractAccessPath covers both kinds.
		return (AccessPathToOlapData) _accessPath.copy();
	}

	/** {@inheritDoc} */
	@Override
	@Nonnull
	public List<AccessPath> getAccessPaths() {
		AccessPath path = getAbstractAccessPath();
		assert path != null;
		// Returns an immutable list with exactly one element.
		return Collections.singletonList(path);
	}

	/** {@inheritDoc} */
	@Override
	public Cube getCube() {
		return _cube;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws MetadataException
	 *             thrown in the event that there is an error when getting the
	 *             OLAP Cube name.
	 */
	@Override
	public String getCubeName() throws MetadataException {
		// This getter and the ones below delegate straight to _cube and throw NullPointerException
		// while no cube is set.
		return _cube.getCubeName();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws MetadataException
	 *             thrown in the event that there is an error when getting the
	 *             OLAP Cube type.
	 */
	@Override
	public String getCubeType() throws MetadataException {
		return _cube.getCubeType();
	}

	@Override
	protected String getDefaultIDPrefix() {
		return "DSC_";
	}

	@Override
	protected String getDefinitionElementName() {
		return "DataSourceCube";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws MetadataException
	 *             thrown in the event that there is an error when getting the
	 *             Dimension to return.
	 */
	@Override
	public List<Dimension> getDimensions() throws MetadataException {
		return _cube.getDimensions();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws MetadataException
	 *             thrown in the event that there is an error when getting the
	 *             OLAP Measure to return.
	 */
	@Override
	public List<Measure> getMeasures() throws MetadataException {
		return _cube.getMeasures();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws MetadataException
	 *             thrown in the event that there is an error when getting the
	 *             OLAP Schema to return.
	 */
	@Override
	public OlapSchema getOwningOlapSchema() throws MetadataException {
		return _cube.getOwningOlapSchema();
	}

	@Override
	public StructureOfData getStructure() {
		StructureOfData sod;
		// A cube that implements StructuredData decides its own structure; any other cube, or a
		// null one, reports StructureOfData.OLAP.
		if (_cube instanceof StructuredData) {
			StructuredData structuredData = (StructuredData) _cube;
			sod = structuredData.getStructure();
		} else {
			sod = StructureOfData.OLAP;
		}
		return sod;
	}

	/**
	 * {@inheritDoc}
	 */
	/*
	 * Query the server to see if the drillthrough is enabled for the specified
	 * olap file
	 */
	@Override
	public boolean isDrillThroughEnabled() throws MetadataException {
		// Stays false unless a matching cube is found. Every failure path returns false after
		// optionally logging at WARN, rather than throwing.
		boolean retValue = false;

		BusinessModel businessModel = getBusinessModel();
		Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(businessModel);

		OLAPConnectionResource olapConnection = null;
		MetadataInterface meta = null;

		try {
			try {
				// We want to only obtain a single connection that is not
				// going to be stored in the pool.
				RetrievalPolicy policy = new RetrievalPolicy();
				policy.getConnectionConfiguration().setConnectionLifetime(0);
				olapConnection = OLAPConnectionInfoUtil.getConnection(businessModel, policy, computationalLocale);
			} catch (IQueryServicesException e) {
				// Unlike the later catch blocks, this one builds the message before checking the
				// log level. The label comes from getServer().
				MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt",
						getServer().getLabel());
				if(_logger.isEnabled(Level.WARN)) 
					_logger.warn(messageFormatter.toString(), e);
				// The finally block still runs, but both resources are null here, so nothing is
				// released.
				return false;
			}

			// A null connection is treated as failure. The MetadataException is created only to
			// give the warning a stack trace and is never thrown.
			if (olapConnection == null) {
				if(_logger.isEnabled(Level.WARN)) {
					String msg = IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt");
					MetadataException e = new MetadataException(msg);
					_logger.warn(msg, e);
				}
				return false;
			}

			Cube cube = getCube();
			String constructor = "IGNOREISESSION";

			try {
				meta = olapConnection.createMetadataInterface(businessModel, constructor, cube, false, false, null);
			} catch (GenerationException e) {
				if(_logger.isEnabled(Level.WARN)) {
					MessageFormatter mf = IQModelImplUtilities.getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt", getServer()
						.getLabel());
					_logger.warn(mf.toString(), e);
				}
				return false;
			} catch (ExecutionException e) {
				if(_logger.isEnabled(Level.WARN)) {
					MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt",
							getServer().getLabel());
					_logger.warn(messageFormatter.toString(), e);
				}
				return false;
			}

			try {
				Filter f = new Filter();
				// The cube name filters the server's cube list, and only the first match is
				// consulted. For example, two cubes returned means cubes[1] is ignored.
				f.setCubeName(getCubeName());
				CubeInterface[] cubes = meta.getCubes(f);

				if (cubes != null && cubes.length > 0) {
					retValue = cubes[0].isDrillThroughEnabled();
				} else {
					if(_logger.isEnabled(Level.WARN)) {
						MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSourceTableImpl.NoCubesFoundForName.fmt.txt",
								getCubeName());
						_logger.warn(messageFormatter.toString());
					}
				}
			} catch (OLAPException e) {
				if(_logger.isEnabled(Level.WARN)) {
					MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSourceTableImpl.NoMetadataInterfaceRetrieval.fmt.txt",
							getLabel());
					_logger.warn(messageFormatter.toString(), e);
				}
				return false;
			}
		} finally {
			// The metadata interface is released before the connection it was created from is
			// closed.
			if (meta != null) {
				BusinessQueryOLAPUtil.releaseMetadataInterface(meta);
			}
			if (olapConnection != null) {
				ConnectionResources.close(olapConnection);
			}
		}
		return retValue;
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		// Version-1 definitions store Server, Schema and Cube as subelements, each read with the
		// expected class given.
		Server server = (OlapServer) v1_readItemUnderSubelement(thisElement, readingContext, "Server", new Class[] { OlapServer.class });
		Schema schema = (OlapSchema) v1_readItemUnderSubelement(thisElement, readingContext, "Schema", new Class[] { OlapSchema.class });
		_cube = (Cube) v1_readItemUnderSubelement(thisElement, readingContext, "Cube", new Class[] { Cube.class });
		// A missing Schema subelement falls back to the cube's owning schema, which requires the
		// Cube subelement to have been read.
		if (schema == null)
			schema = _cube.getOwningOlapSchema();
		// Version-1 data always produces an OLAP-style path, even when no Server subelement was
		// found.
		_accessPath = new AccessPathToOlapData(server, schema);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// The held path is changed in place, and a setter is called only when replace returned a
		// different instance than before.
		if (_accessPath instanceof AccessPathToOlapData) {
			Server oldServer = _accessPath.getServer();
			Server newServer = (Server) replace(oldServer, oldObject, newObject);
			if (oldServer != newServer)
				_accessPath.setServer(newServer);

			Schema oldSchema = _accessPath.getSchema();
			Schema newSchema = (Schema) replace(oldSchema, oldObject, newObject);
			if (oldSchema != newSchema)
				_accessPath.setSchema(newSchema);
		} else
			_accessPath = (AccessPath) replace(_accessPath, oldObject, newObject);
		// The cube is replaced whichever kind of access path is held.
		_cube = (Cube) replace(_cube, oldObject, newObject);
	}

	/** {@inheritDoc} */
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
		// Delegates with recursive set to true.
		replaceResource(oldResource, newResource, model, true);
	}

	/** {@inheritDoc} */
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
			throws MetadataException {
		// Runs before any field is touched, so a failing check leaves the access path and cube
		// unchanged.
		changeableCheck();
		super.replaceResource(oldResource, newResource, model, recursive);
		// Replaces the access path object as a whole, whereas replaceDirectReferences replaces the
		// server and schema inside it.
		_accessPath = (AccessPath) Utils.replaceResource(_accessPath, oldResource, newResource, model, recursive);
		_cube = (Cube) Utils.replaceResource(_cube, oldResource, newResource, model, recursive);
	}

	/** {@inheritDoc} */
	@Override
	public void setAccessPath(AccessPathToOlapData accessPath) throws MetadataException {
		// A null argument is rejected. The field receives the result of copy() rather than the
		// argument itself.
		Preconditions.ensureNonNull(accessPath, "cube access path");
		_accessPath = accessPath.copy();
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// The branches here mirror consumeRelatedObjects: an OLAP path is written as separate
		// Server and Schema elements, and any other path as one AccessPath element.
		if (_accessPath instanceof AccessPathToOlapData) {
			Server server = _accessPath.getServer();
			Schema schema = _accessPath.getSchema();
			writeRelatedObject(server, thisElement, writingContext, "Server");
			writeRelatedObject(schema, thisElement, writingContext, "Schema");
		} else {
			writeRelatedObject(_accessPath, thisElement, writingContext, "AccessPath");
			// Only the non-OLAP form raises the model version, to VERSION_94; the Server/Schema
			// form leaves it unchanged.
			writingContext.adjustModelVersion(ModelVersion.VERSION_94);
		}
		writeRelatedObject(_cube, thisElement, writingContext, "Cube");
	}

	@Override
	public boolean isOLAPCubeBuilt() {
		boolean returnValue = false;
		// Only an OMACube is asked; any other cube type, or a null cube, gives false.
		if (_cube instanceof OMACube) {
			returnValue = _cube.isOLAPCubeBuilt();
		}
		return returnValue;
	}

}
