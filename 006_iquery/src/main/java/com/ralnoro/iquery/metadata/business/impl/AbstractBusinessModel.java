/*
 * Holds a business model's contents in four ordered lists (data sources, business rules, business
 * items and business groups), together with private queries, a tree of map folders and an optional
 * computational locale, and can inherit from a parent model along a chain of base models. Factory
 * methods build new model objects after changeableCheck, and the add and remove methods keep the
 * lists, the groups, the association matrices and the folder maps in step, firing change events.
 * The server-based data source factories search the metadata server for a server context, then a
 * schema package, then a table or cube. IDs come in two forms: intra-model IDs unique within one
 * model, and inter-model IDs written "model.item" that are resolved along the parent chain. The
 * rest handles the XML write and read paths, including the older V1 path, and the export and
 * import of localizable properties grouped by object category.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LasrRule;
import com.ralnoro.iquery.metadata.business.LasrType;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.ExportUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PrimaryType;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.information.metadata.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.LocalizableString;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class AbstractBusinessModel extends AbstractModel implements BusinessModel, MultiLocaleProperties {
	/**
	 * Used only as an argument to the invalid-label message; isValidLabel tests the slash and
	 * backslash characters directly and does not read this string, so editing it changes only the
	 * message text.
	 */
	public static final String INVALID_LABEL_CHARS = "\\ /";

	private IntelligentQueryMetadataServiceInterface metadataService;
	private ServerProperties serverProperties;
	/**
	 * Set from the "inputStructure" attribute while reading. getStructure uses it only when this
	 * model has no data sources and its parent model is unresolved; clearReferencesToModelItems
	 * sets it back to null.
	 */
	private StructureOfData _structureDuringRead; // we recompute a new one when asked.
	/**
	 * The four contained-object lists. getAllContainedObjects, contains and the ID lookups all
	 * work from these lists, and base models keep their own lists, which are reached only through
	 * the parent chain.
	 */
	private List<DataSource> _dataSources = new ArrayList<>();
	private List<BusinessRule> _businessRules = new ArrayList<>();
	private List<BusinessItem> _businessItems = new ArrayList<>();
	private List<BusinessGroup> _businessGroups = new ArrayList<>();

	/**
	 * Filled from the "ReferencedItems" related objects when an external reference is read; each
	 * entry is linked back to this model and later handed on by
	 * addRelationshipsToUnresolvedResources.
	 */
	private List<BusinessModelObject> _unresolvedReferencedItemsWhenUnresolved = new ArrayList<>();
	/**
	 * Read from the "serverPropsID" attribute and refreshed from serverProperties whenever
	 * writeDefinition runs with at least one data source.
	 */
	private String serverPropertiesID;
	private List<BusinessQuery> _queries = new ArrayList<>();
	/**
	 * A null value means "inherit": getComputationalLocale then asks the parent model.
	 */
	private Locale _computationalLocale = null;
	/**
	 * Built by the public constructors, replaced when a read supplies a root folder, and set to
	 * null by clearReferencesToModelItems.
	 */
	private MapFolderImpl rootMapFolder;
	/**
	 * items maps each business item to the one folder holding it, and folders maps each registered
	 * folder to its ordered item list. Both are LinkedHashMaps, so iteration follows insertion
	 * order, and every folder method below updates both maps together so an item appears in
	 * exactly one folder list.
	 */
	private HashMap<BusinessItem, MapFolder> items = new LinkedHashMap<>();
	private HashMap<MapFolder, List<BusinessItem>> folders = new LinkedHashMap<>();
	private static final Logger _logger = LogManager.getLogger(AbstractBusinessModel.class);
	/**
	 * Only the debug level of this logger decides whether postPopulationProcessing measures and
	 * reports its elapsed time.
	 */
	private static final Logger _persistRFSLogger = LogManager
			.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
	/**
	 * Returned by getDefaultIDPrefix.
	 */
	private static final String DEFAULT_BMID_PREFIX = "GenericBusinessModelID";
	/**
	 * Map value in getObjectsWithConflictingIDs; only whether put returns a previous value
	 * matters, not this string.
	 */
	private static final String USED = "used";

	/**
	 * Leaves metadataService and rootMapFolder null and registers no folder; setService can supply
	 * the service later.
	 */
	AbstractBusinessModel() {
		super();
	}

	public AbstractBusinessModel(@Nonnull SessionContextInterface session,
									   @Nonnull IntelligentQueryMetadataServiceInterface service) {
		// The superclass constructor runs before the null checks, as Java requires. The new root
		// folder is registered with an empty item list so that items can be filed into it at once.
		super(session);
        Preconditions.ensureNonNull(session, "session");
        Preconditions.ensureNonNull(service, "service");
		this.metadataService = service;
        rootMapFolder = new MapFolderImpl(this);
        addMapFolder(rootMapFolder);
	}

    public AbstractBusinessModel(SessionContextInterface session,
                                       IntelligentQueryMetadataServiceInterface service,
                                       Locale locale) {
        // A null locale is replaced by the session's default computational locale, so a model
        // built this way stores its own locale rather than leaving it null and inheriting one from
        // a parent.
        this(session, service);
        if (locale == null)
            locale = LocaleUtilities.getDefaultComputationalLocale(session);
        _computationalLocale = locale;
    }

	public AbstractBusinessModel(@Nonnull AbstractBusinessModel newParentModel) {
		// The new model shares the parent's metadata service but starts with empty contained lists
		// and its own fresh root folder; inherited objects stay in the parent and are reached
		// through getParentBusinessModel.
		super(newParentModel);
        Preconditions.ensureNonNull(newParentModel, "newParentModel");
		this.metadataService = newParentModel.getMetadataService();
        rootMapFolder = new MapFolderImpl(this);
        addMapFolder(rootMapFolder);
	}

	@Override
	public BusinessModel getParentBusinessModel() {
		return (BusinessModel) getParent();
	}

	private AbstractBusinessModel getParentModel() {
		return (AbstractBusinessModel) getParent();
	}

	@Override
	public void removeChild(BusinessModel child) {
		// Children of any other BusinessModel implementation are silently ignored.
		if (child instanceof AbstractBusinessModel)
			super.removeChild((AbstractBusinessModel) child);
	}
	protected void reParentLinkage(AbstractBusinessModel newParent) throws MetadataException {
		super.reParentLinkage(newParent);
	}

	@Override
	protected String getDefaultIDPrefix() {
		return DEFAULT_BMID_PREFIX;
	}

	@Override
	public abstract BusinessModelReferenceInfo getReferenceInfo();

	/**
	 * Returns true if and only if this model is just a liberal copy of
	 * anotherBusinessModel or if it is a copy of a copy of anotherBusinessModel
	 * or ...
	 */
	boolean isBasedUpon(BusinessModel anotherBusinessModel) {
		// Walks from this model up the parent chain and stops when it reaches the given model.
		// With a chain C -> B -> A, isBasedUpon(A) and isBasedUpon(C) are both true, while an
		// unrelated model or null runs the walk off the root and gives false.
		BusinessModel prevModel = this;

		while (prevModel != null && anotherBusinessModel != prevModel) {
			prevModel = prevModel.getParentBusinessModel();
		}
		return prevModel != null;
	}

	@Override
	public void setLabel(String label) throws MetadataException {
		// The label is validated untrimmed (isValidLabel trims internally) and stored trimmed: "
		// Sales " is stored as "Sales", while "A/B" throws a MetadataException.
		changeableCheck();
		if (isValidLabel(label)) {
			super.setLabel(label.trim());
		} else {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("MapFolder.InvalidLabel.fmt.txt", //$NON-NLS-1$
					label, INVALID_LABEL_CHARS));
		}
	}

	/**
	 * @param label candidate label.
	 * @return whether or not the given string would a valid label
	 */
	@Override
	public boolean isValidLabel(String label) {
		// Null is rejected, but an empty or all-whitespace label passes, because trimming leaves
		// no forbidden character to find.
		if (label == null)
			return false;

		label = label.trim();
		for (int i = 0; i < label.length(); i++) {
			char cur = label.charAt(i);
			if (cur == '/' || cur == '\\')
				return false;
		}
		return true;
	}
	
	@Override
	public boolean isReadOnly() {
		// Read-only is simply the inverse of isChangeable on this model.
		return !isChangeable();
	}
	@Override
	public void setReadOnly() {
		try {
			// Delegates to the boolean overload.
			setReadOnly(true);
		}  catch (MetadataException me) {
		}
	}
	
	public void setReadOnly(boolean inputReadOnly) throws MetadataException  {
		// Sets the changeable flag on each object in this model's four lists; objects held by base
		// models are not visited because getAllContainedObjects covers this model only.
		List<BusinessModelObject> allObjects = getAllContainedObjects();
		for (BusinessModelObject bmo:allObjects) {
			AbstractBusinessModelObject  abmo = (AbstractBusinessModelObject) bmo;
			abmo.setIsChangeable(!inputReadOnly);
		}
	}

	@Override
	public BusinessModel getBaseModel() {
		return getParentBusinessModel();
	}

	@Override
	public boolean isPersistable() {
		// Persistable exactly when no reason is collected.
		return getReasonsNotPersistable().size() == 0;
	}

	@Override
	protected void accumulateReasonsNotPersistable(List<Reason> reasons) {
		super.accumulateReasonsNotPersistable(reasons);
		// One reason is added for each object whose intra-model identity repeats an earlier one,
		// then every contained object contributes its own reasons.
		List<BusinessModelObject> objsWithInvalidIDs = getObjectsWithConflictingIDs();
		for (BusinessModelObject bmo : objsWithInvalidIDs) {
			Reason reason = new Reason(bmo, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_OBJECT_HAS_INVALID_ID,
					"BusinessModelImplIDNullOrConflicts.fmt.txt", bmo.getLabel()); //$NON-NLS-1$
			reasons.add(reason);
		}
		List<BusinessModelObject> allObjects = getAllContainedObjects();
		for (BusinessModelObject bmo : allObjects) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject) bmo;
			List<Reason> rs = abmo.getReasonsNotPersistable();
			if (!rs.isEmpty()) {
				reasons.addAll(rs);
			}
		}
	}

    BusinessModel getBusinessModelWithID(@Nonnull String ID)
			throws MetadataException, IllegalArgumentException {
        // Walks from this model through each base model and compares IDs exactly. No match returns
        // null; a second match anywhere in the chain throws with a duplicate-ID reason, so for the
        // chain C("m1") -> B("m2") -> A("m1") the ID "m1" throws rather than returning C.
        Preconditions.ensureNonNull(ID, "ID");
		BusinessModel foundBM = null;
		for (BusinessModel currentBM = this; currentBM != null; currentBM = currentBM
				.getBaseModel()) {
			String currentBMID = currentBM.getID();
			if (currentBMID != null && currentBMID.equals(ID)) {
				if (foundBM != null) {
					MessageFormatter msg = IQModelImplUtilities
							.getMessageFormatter(
									"BusinessModelImplMultipleModelsInChain.fmt.txt", //$NON-NLS-1$
									ID);
					Reason reason = new Reason(this, Reason.REASON_INVALID_MODELING,
							Reason.SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE, msg);
					throw new MetadataException(msg,
							Collections.singletonList(reason));
				}
				foundBM = currentBM;
			}
		}
		return foundBM;
	}


    @Override
	public Locale getDataLocale() {
	    // The data locale is the computational locale, including its inheritance from a parent.
	    return getComputationalLocale();
	}

	@Override
	public Locale getComputationalLocale() {
        // This model's own locale wins. When it is null the parent is asked, which repeats up the
        // chain, so a root model with no locale returns null.
        Locale result = null;
        BusinessModel parent = getParentBusinessModel();
        if ((_computationalLocale == null) && (parent != null))
        {
            result = parent.getComputationalLocale();
        }
        else
        {
            result = _computationalLocale;
        }
        return result;
	}

	@Override
	public void setComputationalLocale(Locale newLocale) {
		// Setting null makes the model inherit from its parent again.
		_computationalLocale = newLocale;
	}

	// should do this when adding to ANY collection or vector, not just a data
	// source
	private void setUniqueIntraModelID(List<String> idsInUse, DataItem item) throws MetadataException {
		// Finds a free ID starting with suffix seed 2 and records it in idsInUse, so later items
		// in the same batch also avoid it. The item is renamed only when the ID changes; for
		// example, with "Sales" taken, the item becomes "Sales_2".
		String id = item.getIntraModelID();
		String newId = getUniqueIntraModelID(id, idsInUse, 2);
		idsInUse.add(newId);
		if (!newId.equals(id)) {
			item.setIntraModelID(newId);
		}
	}

    @Override
	public RootDataItem newDataItem(PhysicalResource physicalResource) throws MetadataException {
		// This method itself only builds the item bound to this model; adding it to the business
		// item list is left to addBusinessItem.
		changeableCheck();
		DataItemImpl item = new DataItemImpl(this);
		item.baseItemOnResource(physicalResource);
		return item;
	}

	@Nonnull
	@Override
	public List<DataItem> newDataItems(DataSource dataSource) throws MetadataException {

		// Same as the two-argument form with no options.
		return newDataItems(dataSource, null);
	}

	@Nonnull
	@Override
	public List<DataItem> newDataItems(DataSource dataSource, Properties options) throws MetadataException {
		// A DataSourceTable yields one data item per column. A DataSourceCube yields, for each
		// dimension, either one item per cube measure (the measure branch, per the comment below)
		// or one item per hierarchy of that dimension. Any other kind of data source yields an
		// empty list. The returned items are not added to the model.
		changeableCheck();
		List<DataItem> returnList = new ArrayList<>();

		// Used to check if we have unique IDs. IF this looks inefficient
		// (constantly calling getAllContainedIntraModelIDs), consider adding a
		// protected containsIntraModelID method that would search THIS model's
		// DataItems only and not call super and that way only need to call
		// getAllContainedIntraModelIDs once.
        List<String> idsInUse = getAllContainedIntraModelIDs();

		// idsInUse is collected once above and then extended by setUniqueIntraModelID, so IDs
		// handed out inside this call also avoid one another.
		if (dataSource instanceof DataSourceTable) {
			List<Column> columns = ((DataSourceTable) dataSource).getColumns();
			Iterator<Column> it = columns.iterator();
			while (it.hasNext()) {
				Column column = it.next();
				DataItem item = newDataItem(column, options);
				setUniqueIntraModelID(idsInUse, item);
				returnList.add(item);
			}
		} else if (dataSource instanceof DataSourceCube) {
			DataSourceCube cube = (DataSourceCube) dataSource;
			List<Dimension> dims = cube.getDimensions();
			for (int d = 0; d < dims.size(); d++) {
				Dimension dim = dims.get(d);
				// for measures
				if (dim.getDimensionType() == 1) {
					List<Measure> meas = cube.getMeasures();
					for (int m = 0; m < meas.size(); m++) {
						DataItem item = newDataItem(meas.get(m), options);
						setUniqueIntraModelID(idsInUse, item);
						returnList.add(item);
					}
				} else {
				// for categories
				List<Hierarchy> hiers = dim.getHierarchies();
				for (int h = 0; h < hiers.size(); h++) {
					Hierarchy hier = hiers.get(h);
					DataItem item = newDataItem(hier, options);
					setUniqueIntraModelID(idsInUse, item);
					returnList.add(item);
				}


				}
			}


		} 

		return returnList;
	}


    @Override
	public DataSourceCube newDataSourceCube(String reposName, String serverName,
											String schemaName, String cubeName)
			throws MetadataException {
		// The repository name is not used; the lookup goes by server, schema and cube name only.
		return newDataSourceCube(serverName, schemaName, cubeName);
	}

    @Override
	public DataSourceCube newDataSourceCube(String serverName,
                                            String schemaName, String cubeName)
			throws MetadataException {
		changeableCheck();
		// Missing names are rejected before trimming. After trimming, each name is matched
		// case-insensitively against the metadata.
		if (serverName == null || schemaName == null || cubeName == null) {
			MessageFormatter errorMsg = IQModelImplUtilities
					.getMessageFormatter("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedCubeDataSource.txt");//$NON-NLS-1$
			throw new IQueryServicesIllegalArgumentException(errorMsg);
		}
		serverName = serverName.trim();
		schemaName = schemaName.trim();
		cubeName = cubeName.trim();

		DataSourceCube dataSource = null;
		SASOlapServer olapServer = null;
		OlapSchema olapSchema = null;
		Cube myCube = null;
		// The template narrows the ServerContext search that follows to the requested server,
		// schema and cube.
		String template = OMRTemplates.getOLAPResourceResolutionTemplate(
				serverName, Arrays.asList(schemaName),
				Arrays.asList(cubeName), new ArrayList<>());
		try {
			MetadataServerInterface metadataServer = IQModelImplUtilities
					.getMetadataServerAuthenticatedWith(getSession());
			List serverContextSmartObjects = IQModelImplUtilities
					.generalSearch(metadataServer,
							0,
							template, "ServerContext", //$NON-NLS-1$
							null);
			ServerContext context = null;
			// Each returned server context is wrapped as a server object, and the first whose
			// label equals serverName (ignoring case) is taken. context keeps the matched context
			// after the break, and when nothing matches the method throws before context is used.
			if (serverContextSmartObjects.size() >= 1) {
				List<Root> serverContexts = IQModelImplUtilities
						.unwrapOMRSmartObjects(serverContextSmartObjects);

				for (Object objServer : serverContexts) {

					if (objServer instanceof ServerContext) {
						context = (ServerContext) objServer;
						SASOlapServer thisOlapServer = (SASOlapServer) OMAResourceFactory
								.getOMAServerObject(context, getSession(),
										metadataServer, false);
						if (serverName.equalsIgnoreCase(thisOlapServer
								.getLabel())) {
							olapServer = thisOlapServer;
							break;
						}
					}
				}
			}
			if (olapServer == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", serverName); //$NON-NLS-1$
				throw new MetadataException(message);
			}
			// The schema must be a deployed data package of that context whose name matches and
			// which is an OLAPSchema; the remote schema is kept because its cubes are read next.
			List<DeployedDataPackage> packages = context.getDataPackages();
			OLAPSchema jomaOlapschema = null;
			if (packages.size() >= 1) {
				for (
						Iterator iterator = packages.iterator(); iterator
						.hasNext(); ) {
					DeployedDataPackage ddpackage = (DeployedDataPackage) iterator
							.next();
					if (schemaName.equalsIgnoreCase(ddpackage.getName())
							&& ddpackage instanceof OLAPSchema) {
						jomaOlapschema = (OLAPSchema) ddpackage;
						olapSchema = (OlapSchema) OMAResourceFactory
								.getReposObject(jomaOlapschema, getSession(),
										metadataServer);
						break;
					}
				}

			}
			if (olapSchema == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.SchemaNotFound.fmt.txt", //$NON-NLS-1$
								schemaName, serverName);
				throw new MetadataException(message);
			}
			// Cubes are wrapped one by one until one whose cube name matches; no match throws
			// CubeNotFound.
			List<com.ralnoro.metadata.remote.Cube> cubes = jomaOlapschema.getCubes();
			if (cubes.size() >= 1) {
				for (Iterator iterator = cubes.iterator(); iterator.hasNext(); ) {
					com.ralnoro.metadata.remote.Cube cube = (com.ralnoro.metadata.remote.Cube) iterator
							.next();
					Cube thisCube = (Cube) OMAResourceFactory
							.getReposObject(cube, getSession(), metadataServer);
					if (cubeName.equalsIgnoreCase(thisCube.getCubeName())) {
						myCube = thisCube;
						break;
					}
				}
			}
			if (myCube == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.CubeNotFound.fmt.txt", cubeName, //$NON-NLS-1$
								schemaName, serverName);
				throw new MetadataException(message);
			}
			// The three-argument overload builds the OLAP access path. The label is the trimmed
			// cube name as given, not the name stored in the metadata.
			dataSource = newDataSourceCube(olapServer, olapSchema, myCube);
			dataSource.setLabel(cubeName);
			return dataSource;
		} catch (RemoteException re) {
			MessageFormatter message = IQModelImplUtilities
					.getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", serverName); //$NON-NLS-1$
			throw new MetadataException(message, re);
		} catch (ServiceException se) {
			MessageFormatter message = IQModelImplUtilities
					.getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", serverName); //$NON-NLS-1$
			throw new MetadataException(message, se);
		} catch (MdException me) {
			MessageFormatter message = IQModelImplUtilities
					.getMessageFormatter("InformationMapImpl.CubeNotFound.fmt.txt", cubeName, schemaName, //$NON-NLS-1$
							serverName);
			throw new MetadataException(message, me);

		}
	}


    @Override
	public DataSourceTable newDataSourceTable(String reposName, String serverName,
                                              String accessingSchemaName, String tableName)
			throws MetadataException {
		// The repository name is not used here either.
		return newDataSourceTable(serverName, accessingSchemaName, tableName);
	}

    @Override
    public DataSourceTable newDataSourceTable(@Nonnull String serverName,
			@Nonnull String accessingSchemaName,
			@Nonnull String tableName) throws MetadataException {
		// Same argument rules as the cube variant: nulls throw before trimming, and all names are
		// compared ignoring case.
		changeableCheck();
		if (serverName == null || accessingSchemaName == null
				|| tableName == null) {
			MessageFormatter errorMsg = IQModelImplUtilities
					.getMessageFormatter("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedTableDataSource.txt");//$NON-NLS-1$
			throw new IQueryServicesIllegalArgumentException(errorMsg);
		}
		serverName = serverName.trim();
		accessingSchemaName = accessingSchemaName.trim();
		tableName = tableName.trim();

		String template = OMRTemplates.getRelationalResourceResolutionTemplate(
				serverName, Arrays.asList(accessingSchemaName),
				Arrays.asList(tableName), new ArrayList<>());
		Server server = null;
		SASLibrary schema = null;
		Table myTable = null;
		DataSourceTable dst = null;
		try {
			MetadataServerInterface metadataServer = IQModelImplUtilities
					.getMetadataServerAuthenticatedWith(getSession());
			List serverContextSmartObjects = IQModelImplUtilities
					.generalSearch(metadataServer,
							0,
							template, "ServerContext", //$NON-NLS-1$
							null);
			ServerContext context = null;
			if (serverContextSmartObjects.size() >= 1) {
				List<Root> serverContexts = IQModelImplUtilities
						.unwrapOMRSmartObjects(serverContextSmartObjects);

				// The first server context whose wrapped server label matches is used; the
				// remaining contexts are not examined after the break.
				for (Object objServer : serverContexts) {

					if (objServer instanceof ServerContext) {
						context = (ServerContext) objServer;
						OMASoftwareServer serverObject = OMAResourceFactory
								.getOMAServerObject(context, getSession(),
										metadataServer, true);
						if (serverName.equalsIgnoreCase(serverObject
								.getLabel())) {
							server = serverObject;
							break;
						}
					}
				}
			}
			if (server == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.ServerNotFound.fmt.txt", serverName); //$NON-NLS-1$
				throw new MetadataException(message);
			}
			// The schema argument must name a deployed library package of that context.
			List<DeployedDataPackage> packages = context.getDataPackages();
			com.ralnoro.metadata.remote.SASLibrary jomaLibrary = null;
			if (packages.size() >= 1) {
				for (
						Iterator iterator = packages.iterator(); iterator
						.hasNext(); ) {
					DeployedDataPackage ddpackage = (DeployedDataPackage) iterator
							.next();
					if (accessingSchemaName.equalsIgnoreCase(ddpackage
							.getName())
							&& ddpackage instanceof com.ralnoro.metadata.remote.SASLibrary) {
						jomaLibrary = (com.ralnoro.metadata.remote.SASLibrary) ddpackage;
						schema = (SASLibrary) OMAResourceFactory
								.getReposObject(jomaLibrary, getSession(),
										metadataServer);
						break;
					}
				}

			}
			if (schema == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.SchemaNotFound.fmt.txt", //$NON-NLS-1$
								accessingSchemaName, serverName);
				throw new MetadataException(message);
			}
            com.ralnoro.metadata.remote.AssociationList tables = null;
			// When getIsDBMSLibname is greater than zero, the tables come from the first
			// RelationalSchema among the library's using packages. Otherwise they come from the
			// library itself. When there is no relational schema, tables stays null and the method
			// ends with TableNotFound.
			if (jomaLibrary.getIsDBMSLibname() > 0) {
                com.ralnoro.metadata.remote.RelationalSchema relationalSchemaToUse = null;
                List<com.ralnoro.metadata.remote.RelationalSchema> relationalSchemas =
                        AssociationListUtil.filteredSnapshot(
						    jomaLibrary.getUsingPackages(), RelationalSchema.class);
				if (!relationalSchemas.isEmpty()) {
					relationalSchemaToUse = relationalSchemas.get(0);
				}
				if (relationalSchemaToUse != null) {
					tables = relationalSchemaToUse.getTables();
				}
			} else {
				tables = jomaLibrary.getTables();
			}
			if (tables != null && tables.size() >= 1) {
                // Only PhysicalTable entries are considered, and the first one whose name matches
                // ignoring case is wrapped.
                List<com.ralnoro.metadata.remote.PhysicalTable> physicalTables =
                        AssociationListUtil.filteredSnapshot(
						    tables, com.ralnoro.metadata.remote.PhysicalTable.class);
				for (Iterator iterator = physicalTables.iterator();
					 iterator.hasNext(); ) {
                    com.ralnoro.metadata.remote.PhysicalTable table =
							(com.ralnoro.metadata.remote.PhysicalTable) iterator
									.next();
					if (tableName.equalsIgnoreCase(table.getName())) {
						myTable = (Table) OMAResourceFactory
								.getReposObject(table, getSession(),
										metadataServer);
						break;
					}
				}
			}
			if (myTable == null) {
				MessageFormatter message = IQModelImplUtilities
						.getMessageFormatter("InformationMapImpl.TableNotFound.fmt.txt", //$NON-NLS-1$
								tableName, accessingSchemaName, serverName);
				throw new MetadataException(message);
			}
            // The matched server is cast to RelationalServer to build the access path.
            AccessPathToRelationalData accessPath
                    = new AccessPathToRelationalData((RelationalServer) server, schema);
			dst = newDataSourceTable(accessPath, myTable);
			dst.setLabel(tableName);
		} catch (RemoteException e) {
			MessageFormatter message =
                    IQModelImplUtilities
                            .getMessageFormatter(
                                    "InformationMapImpl.ServerNotFound.fmt.txt", //$NON-NLS-1$
                                    serverName);
			throw new MetadataException(message, e);
		} catch (ServiceException se) {
			MessageFormatter message =
                    IQModelImplUtilities
                            .getMessageFormatter(
                                    "InformationMapImpl.TableNotFound.fmt.txt", //$NON-NLS-1$
                                    tableName, accessingSchemaName, serverName);
			throw new MetadataException(message, se);
		} catch (MdException me) {
			MessageFormatter message =
                    IQModelImplUtilities
                            .getMessageFormatter(
                                    "InformationMapImpl.ServerNotFound.fmt.txt", //$NON-NLS-1$
                                    serverName);
			throw new MetadataException(message, me);

		}
		return dst;

	}

    @Override
    public DataSourceTable newDataSourceTable(RelationalServer accessViaThisRelationalServer,
			com.ralnoro.iquery.metadata.physical.RelationalSchema accessViaThisRelationalSchema, Table table)
			throws MetadataException {

        // Wraps the server and schema in an access path and defers to the access-path overload.
        AccessPathToRelationalData accessPath
                = new AccessPathToRelationalData(accessViaThisRelationalServer,
                                                 accessViaThisRelationalSchema);
        return newDataSourceTable(accessPath, table);
    }

	@Override
	public DataSourceTable newDataSourceTable(AccessPath accessPath, Table table) throws MetadataException {

		changeableCheck();

		// The new data source is bound to this model but not added; addDataSource does that.
		DataSourceTable dst = new DataSourceTableImpl2(this, accessPath, table);

		return dst;
	}

    @Override
	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery)
			throws MetadataException {
		changeableCheck();

		// Builds a data source over a business query; it is not added to the model here.
		DataSourceRelationalQuery dsrq = new DataSourceRelationalQueryImpl(
				this, businessQuery);

		return dsrq;
	}
	

    @Override
    public DataSourceCube newDataSourceCube(OlapServer server,
			OlapSchema schema, Cube cube) throws MetadataException {
        // Wraps the server and schema in an OLAP access path and defers to the access-path
        // overload.
        return newDataSourceCube(new AccessPathToOlapData(server, schema), cube);
    }

	@Override
	public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath, Cube cube) throws MetadataException {
		changeableCheck();

		DataSourceCube dsc = new DataSourceCubeImpl(this, accessPath, cube);

		return dsc;
	}
	
	public DataSourceCube newDataSourceCube() {
			// Builds an unbound cube data source and, unlike the other factories, does not call
			// changeableCheck first.
			DataSourceCube dsc = new DataSourceCubeImpl(this);
			return dsc;
	}

    @Override
	public void addDataSource(DataSource dataSource) throws MetadataException {
		// Appends at the end of the list.
		addDataSource(_dataSources.size(), dataSource);
	}

    @Override
    public void addDataSource(int index, @Nonnull DataSource dataSource)
			throws MetadataException {
        // A data source that is already present (by equals) is ignored without an event. An
        // incompatible one throws. An out-of-range index appends instead of failing: with two
        // sources, index 5 puts the new one at position 2. The change event fires only when
        // something was actually inserted.
        Preconditions.ensureNonNull(dataSource, "dataSource");
		changeableCheck();
		if (!_dataSources.contains(dataSource)) {
		    if (!isDataSourceCompatible(dataSource)) {
		        throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplDataSourceNotAdded.txt")); //$NON-NLS-1$
            }
			if (index >= 0 && index <= _dataSources.size())
				_dataSources.add(index, dataSource);
			else
				_dataSources.add(dataSource);
			fireChangeEvent("data sources changed"); //$NON-NLS-1$
		}
	}

    @Override
	public boolean isDataSourceCompatible(DataSource dataSource) {
        // Every existing data source must accept the new one, and the loop stops at the first
        // refusal; an empty model accepts anything. Each existing entry is cast to DataSourceImpl.
        boolean compatible = true;
        for (Iterator<DataSource> it = _dataSources.iterator();
             compatible && it.hasNext();) {
            DataSourceImpl ds = (DataSourceImpl) it.next();
            compatible = ds.isCompatibleWith(dataSource);
        }
        return compatible;
    }

	public boolean isBusinessRuleCompatible(BusinessRule rule)
			throws MetadataException {
        boolean compatible = true;
        // Only RunStoredProcess rules are checked; every other rule is compatible. A
        // RunStoredProcess with no stored process is incompatible, and otherwise its repository ID
        // must match one of the available stored processes, hidden ones included.
        if (rule instanceof RunStoredProcess) {
			RunStoredProcess process = (RunStoredProcess) rule;
			StoredProcess physicalStoredProcess = process.getStoredProcess();
			boolean found = false;
			if (physicalStoredProcess != null) {
				StoredProcessInterface omaStoredProcess 
					= process.getStoredProcess().getStoredProcessInterface();
				List<StoredProcessInterface> processes = getAvailableStoredProcesses(true);

				for (StoredProcessInterface spi:processes) {
					try {
						if (IQModelImplUtilities.same(spi.getReposId(), omaStoredProcess.getReposId())) {
							found = true;
							break;
						}
					} catch (RemoteException e) {
						//Really shouldn't happen, but then again, one could say that about a remote exception.
						_logger.debug("RemoteException while testing for stored process compatibility.", e); //$NON-NLS-1$
					}
				}

			}
			if (!found) {
				compatible = false;
			}

		}

        return compatible;
    }

	// Should the return value be a list of reasons allowing the user (or
	// whatever) to understand what happened.
    @Override
	public List<BusinessModelObject> removeDataSource(@Nonnull DataSource dataSource) throws MetadataException {
		// Dependents are the business items and rules whose resources include the data source or
		// any of its columns, dimensions, hierarchies, levels or measures. All of them leave the
		// lists and the groups, and dependent items also leave their folders. The dependents are
		// returned; a data source that is not contained removes nothing and returns an empty list.
		changeableCheck();
        Preconditions.ensureNonNull(dataSource, _logger);
		List<BusinessModelObject> dependentObjects = new ArrayList<>();
		if (_dataSources.contains(dataSource)) {
			List<BusinessItem> dependentBusinessItems = getObjectsBasedOn(dataSource, BusinessItem.class);
			dependentObjects.addAll(dependentBusinessItems);
			List<BusinessRule> dependentBusinessRules = getObjectsBasedOn(dataSource, BusinessRule.class);
			dependentObjects.addAll(dependentBusinessRules);

			// Checked before the removal: when the last data source goes, every RunStoredProcess
			// rule of this model is treated as dependent too.
			if (_dataSources.size() == 1) {
				List<RunStoredProcess> storedProcesses = this.getObjects(false, RunStoredProcess.class);
				dependentObjects.addAll(storedProcesses);
			}
			_dataSources.remove(dataSource);
			_businessRules.removeAll(dependentObjects);
			_businessItems.removeAll(dependentObjects);
			removeFromFolders(dependentBusinessItems);
			removeFromBusinessGroups(dataSource);
			for (BusinessModelObject busModelObj : dependentObjects) {
				removeFromBusinessGroups(busModelObj);
			}

			fireChangeEvent("data sources changed"); //$NON-NLS-1$
		}
		// Clearing the cache makes getServerProperties recompute from whatever data sources
		// remain, or from the parent model.
		if (_dataSources.isEmpty()) // without data sources the server
									// properties are recalculated.
			serverProperties = null;
		return dependentObjects;
	}

	@Override
	public StructureOfData getStructure() {

		// The first data source decides the structure. Without data sources the parent's structure
		// is used; if the parent is unresolved, a fresh structure carries only the relational and
		// OLAP flags saved during the read. With no parent an empty StructureOfData is returned.
		StructureOfData structure = null;
		if (!_dataSources.isEmpty()) {
			// use first data source
			DataSource ds = _dataSources.get(0);
			structure = ds.getStructure();
		} else {
			AbstractBusinessModel baseModel = getParentModel();
			if (baseModel != null) {
				if (baseModel.isUnresolved()) {
					structure = new StructureOfData();
					if (_structureDuringRead != null) {
						structure.setIsRelational(_structureDuringRead
								.isRelational());
						structure.setIsOLAP(_structureDuringRead.isOLAP());
					}
				} else
					structure = baseModel.getStructure();
			} else
				structure = new StructureOfData();
		}
		return structure;
	}

	/**
	 * Package-level access to the structure recorded while reading.
	 */
	StructureOfData trustedGetStructureDuringRead() {
		return _structureDuringRead;
	}

	@Override
	public ServerProperties getServerProperties() throws MetadataException {
		// Computed lazily and cached. A null result is not cached, so it is computed again on the
		// next call.
		if (serverProperties == null)
			serverProperties = computeServerProperties();

		return serverProperties;
	}

	@Override
	public List<StoredProcessInterface> getAvailableStoredProcesses()
			throws MetadataException {
        // Hidden stored processes are filtered out.
        return getAvailableStoredProcesses(false);
	}

    @Override
	public List<StoredProcessInterface> getAvailableStoredProcesses(boolean includeHidden) throws MetadataException {
		// Only the first data source (base models included) is used. Its server must be an
		// OMASoftwareServer; its non-pooled logical server is preferred over the pooled one, and
		// that logical server must serve exactly one server context. Results from several places
		// are merged without duplicates by retrieveStoredProcesses. Any other server type, or no
		// data source, gives an empty list.
		List<StoredProcessInterface> returnList = new ArrayList<>();
		ServerContextInterface serverContext = null;
		try {
			List<DataSource> sources = getObjects(true, DataSource.class);
			if (!sources.isEmpty()) {
				DataSource source = sources.get(0);
				Server server = source.getServer();
				if (server instanceof OMASoftwareServer) {
					OMASoftwareServer omaSoftwareServer = (OMASoftwareServer) server;
					LogicalServerInterface logicalServer = omaSoftwareServer
							.getNonPooledLogicalServerInterface();
					if (logicalServer == null)
						logicalServer = omaSoftwareServer
								.getPooledLogicalServerInterface();
					if (logicalServer != null) {
                        List serverContextServers =
                            AssociationListUtil.getCopyIfASL(logicalServer.getServed());
						// Zero or several served contexts leave serverContext null, and then
						// nothing at all is retrieved.
						if (serverContextServers.size() == 1) {
							serverContext = (ServerContextInterface) serverContextServers
									.get(0);
						}
						if (serverContext != null) {
							StructureOfData struct = getStructure();
							// For OLAP structures, stored processes are taken from every logical
							// server in the context whose class identifier equals, ignoring case,
							// one of the three fixed values below. For other structures they are
							// taken from the data source's own logical server. In both cases the
							// server context itself is asked afterwards.
							if (struct.isOLAP()) {

                                List servers = AssociationListUtil.getCopyIfASL(serverContext.getServers());

								for (Iterator iter = servers.iterator(); iter
										.hasNext();) {
									LogicalServerInterface element = (LogicalServerInterface) iter
											.next();
									// logical OLAP server class identifiers
									if (element
											.getClassIdentifier()
											.equalsIgnoreCase(
													"440196d4-90f0-11d0-9f41-00a024bb830c")
											|| element
													.getClassIdentifier()
													.equalsIgnoreCase(
															"15931e31-667f-11d5-8804-00c04f35ac8c")
											|| element
													.getClassIdentifier()
													.equalsIgnoreCase(
															"620963ee-32bf-4128-bf5f-4b0df8ff90eb")) {
										retrieveStoredProcesses(
												element,
												returnList);
									}
								}
							}
							else {
							retrieveStoredProcesses(logicalServer,
									returnList);
							}
							retrieveStoredProcesses(
									serverContext, returnList);
						}
					}
				}
			}
		} catch (ServiceException se) {
			throw new MetadataException(
					IQModelImplUtilities
							.getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), //$NON-NLS-1$
					se);
		} catch (RemoteException re) {
			throw new MetadataException(
					IQModelImplUtilities
							.getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), //$NON-NLS-1$
					re);
		} catch (MdException me) {
			throw new MetadataException(
					IQModelImplUtilities
							.getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), //$NON-NLS-1$
					me);
		}
		// Removes each entry whose repository entity is a PrimaryType with isHidden equal to 1. An
		// entry whose entity cannot be fetched remotely is also removed, after a debug log.
		if (!includeHidden) {
            Iterator<StoredProcessInterface> it = returnList.iterator();
            while (it.hasNext()) {
				StoredProcessInterface spi = it.next();
				try {
					CMetadata reposEntity = (CMetadata) spi.getRepositoryEntity();
					if (reposEntity instanceof PrimaryType) {
                        int isHidden = ((PrimaryType) reposEntity).getIsHidden();
                        if (isHidden == 1) {
                            it.remove();                            
                        }
                    }
				} catch (RemoteException e) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Removing stored process from available list", e);
					}
					it.remove();
				}
			}
		}
		return returnList;
	}
	/**
	 * A null result adds nothing. When the target list is empty the whole result is copied;
	 * otherwise each entry is added only if contains (equals) does not already find it.
	 */
	private void retrieveStoredProcesses(ServerInterface computeLocation,
			List<StoredProcessInterface> storedProcesses) throws MdException,
			RemoteException, ServiceException {
		List<StoredProcessInterface> stps = IQModelImplUtilities
				.getAvailableStoredProcesses(computeLocation);
		if (stps != null) {
			if (storedProcesses.isEmpty())
				storedProcesses.addAll(stps);
			else {
				for (StoredProcessInterface c : stps) {
					if (!storedProcesses.contains(c))
						storedProcesses.add(c);
				}
			}
		}
	}

	// can return null
	private ServerProperties computeServerProperties() throws MetadataException {
		// Walks data sources from this model and its base models in list order and stops at the
		// first that yields properties. An in-memory server supplies its own properties, and any
		// other server is looked up through the metadata service.
		ServerProperties sp = null;
		List<DataSource> dsList = getObjects(true, DataSource.class);
		if (!dsList.isEmpty()) {
			Iterator<DataSource> dsIter = dsList.iterator();
			while (dsIter.hasNext()) {
				DataSource ds = dsIter.next();
				if (ds.getServer() instanceof InMemoryServer) {
					InMemoryServer imServer = (InMemoryServer) ds.getServer();
					sp = imServer.getServerPropertes();
				} else {
					sp = metadataService.getPropertiesForServer(getSession(),
							ds.getServer());
				}
				if (sp != null) {
					break;
				}
			}
		} else if (_logger.isEnabled(Level.WARN)) {
			_logger.warn(IQModelImplUtilities
					.getMessage("BusinessModelImplNoDataSources.txt")); //$NON-NLS-1$
		}
		// When no data source yields properties, or there are none (after the warning), the parent
		// model's properties are used.
		if (sp == null && getParentBusinessModel() != null) {
			sp = getParentBusinessModel().getServerProperties();
		}
		return sp;

	}

	@Override
	public Join newJoin() throws MetadataException {
		// Like the other new* factories, this builds an object bound to this model after
		// changeableCheck; the method itself adds nothing to the rule list.
		changeableCheck();
		Join join = new JoinImpl(this);
		return join;
	}

	@Override
	public Governing newGoverning() throws MetadataException {
		changeableCheck();
		Governing governing = new GoverningImpl(this);
		return governing;
	}

	@Override
	public RunStoredProcess newRunStoredProcess() throws MetadataException {
		changeableCheck();
		RunStoredProcess rStoredProcess = new RunStoredProcessImpl(this);
		return rStoredProcess;
	}

	@Override
	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
		changeableCheck();
		DrillThroughToDetail dttd = new DrillThroughToDetailImpl(this);
		return dttd;
	}

	@Override
	public void addBusinessRule(BusinessRule rule) throws MetadataException {
		// Appends at the end of the rule list.
		addBusinessRule(_businessRules.size(), rule);
	}

	@Override
	public void addBusinessRule(int index, @Nonnull BusinessRule rule)
			throws MetadataException {
        // Same rules as addDataSource: an existing rule is ignored without an event, an
        // incompatible one throws, an out-of-range index appends, and the event fires only on
        // insertion.
        Preconditions.ensureNonNull(rule, "rule");
		changeableCheck();
		if (!_businessRules.contains(rule)) {
            if (!isBusinessRuleCompatible(rule)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBusinessRuleNotAdded.txt")); //$NON-NLS-1$            
            }
			if (index >= 0 && index <= _businessRules.size())
				_businessRules.add(index, rule);
			else
				_businessRules.add(rule);
			fireChangeEvent("business rules changed"); //$NON-NLS-1$
		}
	}

    @Override
	public List<BusinessRule> removeBusinessRule(@Nonnull BusinessRule rule)
			throws MetadataException {
        // Dependents are the rules whose resources include this rule. They are removed along with
        // the rule from the list and from every group, and returned. When the rule is not
        // contained, the immutable empty list is returned and nothing changes.
        Preconditions.ensureNonNull(rule, "rule");
		changeableCheck();
        List<BusinessRule> dependentRules = Collections.emptyList();
		if (_businessRules.contains(rule)) {

			dependentRules = getObjectsBasedOn(rule, BusinessRule.class);
			if (dependentRules.size() > 0) {
				_businessRules.removeAll(dependentRules);
			}

			_businessRules.remove(rule);
			removeFromBusinessGroups(rule);
			for (BusinessRule dRule:dependentRules) {
				removeFromBusinessGroups(dRule);
			}

			fireChangeEvent("business rules changed"); //$NON-NLS-1$

		}
		return dependentRules;
	}


    @Override
	public RootDataItem newDataItem() throws MetadataException {
		// Builds an empty data item bound to this model; the method itself does not add it to the
		// business item list.
		changeableCheck();
		return new DataItemImpl(this);
	}

    @Override
    public RootDataItem newDataItem(PhysicalResource physicalResource, Properties options) throws MetadataException {
		changeableCheck();
		DataItemImpl item = new DataItemImpl(this);
		item.baseItemOnResource(physicalResource, options);
		return item;
    }

    @Override
	public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException {
		// Builds a reference over an existing data item; it is not added to the model here.
		changeableCheck();
		DataItemReferenceImpl diRefImpl = new DataItemReferenceImpl(this, baseDataItem);
		return diRefImpl;
	}

    @Override
	public FilterItem newFilterItem() throws MetadataException {
		changeableCheck();
		return new FilterItemImpl(this);
	}

    @Override
	public CompoundFilter newCompoundFilter() throws MetadataException {
		changeableCheck();
		return new CompoundFilterImpl(this);
	}
	
    @Override
	public Prompt newPrompt() throws MetadataException{
		changeableCheck();
		return new PromptImpl(this);
	}

    @Override
	public AssociationMatrix newAssociationMatrix() throws MetadataException{
		changeableCheck();
		return new AssociationMatrixImpl(this);
	}
	
    @Override
	public BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException {
		// The group is created for this model but is not in _businessGroups until addBusinessGroup
		// is called.
		changeableCheck();
		return new GroupImpl(this, type);
	}

	@Override
	public void addBusinessGroup(@Nonnull BusinessGroup businessGroup) throws MetadataException {
		// The group must have been created for this model; this is checked before changeableCheck.
		// A group that is already present is ignored, and no change event is fired.
		Preconditions.ensureNonNull(businessGroup, "businessGroup"); 
		if (businessGroup.getBusinessModel() != this) {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBusinessGroupNotCreated.txt"));
		}
		changeableCheck();
		if (!_businessGroups.contains(businessGroup)) {
			_businessGroups.add(businessGroup);
		}
	}

	@Override
	public void removeBusinessGroup(@Nonnull BusinessGroup businessGroup) throws MetadataException {
		// Same ownership check as addBusinessGroup; removing a group that is not present is a
		// no-op.
		Preconditions.ensureNonNull(businessGroup, "businessGroup"); 
		if (businessGroup.getBusinessModel() != this) {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBusinessGroupNotCreated.txt"));
		}
		changeableCheck();
		_businessGroups.remove(businessGroup);
	}
	
    @Override
	public synchronized void addBusinessItem(BusinessItem businessItem) throws MetadataException {
		// A no-op when the item is already present; otherwise it appends through the indexed
		// overload.
		if (!_businessItems.contains(businessItem))
			addBusinessItem(_businessItems.size(), businessItem);
	}
    
    @Override
	public synchronized void addBusinessItem(int index, @Nonnull BusinessItem businessItem)
			throws MetadataException {
        // The item must belong to this model. An item already in the list is moved: it is removed
        // first, so the index refers to the shortened list. For example, [a,b,c] with a at index 2
        // gives [b,c,a]. If the index is out of range, a moved item is put back at its old
        // position and the exception is rethrown. No event fires when the item is already at that
        // index.
        Preconditions.ensureNonNull(businessItem, "businessItem"); 
        if (businessItem.getBusinessModel() != this)
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));
		changeableCheck();
		int alreadyAtIndex = _businessItems.indexOf(businessItem);
		if (alreadyAtIndex != index) {
			if (alreadyAtIndex != -1) {
				_businessItems.remove(alreadyAtIndex);
			}
			try {
				_businessItems.add(index, businessItem);
			} catch (IndexOutOfBoundsException e) {
				if (alreadyAtIndex != -1) {
					_businessItems.add(alreadyAtIndex, businessItem);
				}
				throw e;
			}
			fireChangeEvent("business items changed"); //$NON-NLS-1$
		}
	}
    
    @Override
	public synchronized List<BusinessItem> removeBusinessItem(@Nonnull BusinessItem businessItem)
			throws MetadataException {
        // The item may belong to this model or to any ancestor; anything else throws. An
        // ancestor's item is only detached from this model's association matrices, groups and
        // folders, while the lists are left as they are. For an item of this model, its dependent
        // items also leave the groups, the folders and the list. The dependents are returned in
        // both cases.
        Preconditions.ensureNonNull(businessItem, "businessItem"); 
		BusinessModel itemsModel = businessItem.getBusinessModel();

		if (itemsModel != this) {
			boolean found = false;
			// The for loop has an empty body: its update clause tests the current ancestor and
			// then steps up, ending when a match is found or the root is passed.
			for (BusinessModel scan = getParentModel(); scan != null && !found; found = (scan == itemsModel),
					scan = scan.getParentBusinessModel())
				;
			if (found == false)
                throw new MetadataException(IQModelImplUtilities
                        .getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));
		}
		changeableCheck();
        List<BusinessItem> dependentItems = getObjectsBasedOn(businessItem, BusinessItem.class);

        // Runs before the list removal, so the item is detached from association matrices, groups
        // and folders even when it belongs to a base model.
        removeFromContainers(businessItem);

		if (itemsModel == this) {
			for (BusinessItem dItem : dependentItems) {
				removeFromBusinessGroups(dItem);
				removeFromFolder(dItem);
			}
			if (dependentItems.size() > 0) {
				_businessItems.removeAll(dependentItems);
			}
			_businessItems.remove(businessItem);
            fireChangeEvent("business items changed"); //$NON-NLS-1$
		}
		return dependentItems;
	}
	
    private void removeFromContainers(BusinessItem businessItem) throws MetadataException {
        // Matrix associations first, then groups, then the folder.
        removeFromAssociationMatrix(businessItem);
        removeFromBusinessGroups(businessItem);
        removeFromFolder(businessItem);
    }

    private void removeFromAssociationMatrix(BusinessItem itemRemoved) throws MetadataException {
        // Only an AssociationItem can appear in association matrices. For each AssociationMatrix
        // rule of this model, the associations based on that item are removed. it.remove only
        // drops the matrix from the local list returned by getObjects; the matrix stays in
        // _businessRules.
        if (itemRemoved instanceof AssociationItem) {
            List<BusinessRule> dependentItems = this.getObjects(false, BusinessRule.class);
            Iterator<BusinessRule> it = dependentItems.iterator();
            while (it.hasNext()) {
                BusinessRule item = it.next();
				if (item instanceof AssociationMatrix) {
					AssociationMatrix matrix = (AssociationMatrix)item;
						List<Association> associations = matrix.getAssociationsBasedOn((AssociationItem) itemRemoved);
						for (Association association:associations) {
							matrix.removeAssociation(association);
						}
								
							
						it.remove();
                    }
                }
            }
        }

    
    
    
    private void removeFromBusinessGroups(@Nonnull BusinessModelObject itemRemoved)throws MetadataException {
    	// GroupImpl removes the object itself. Any other group implementation is rewritten through
    	// getItems and setItems.
    	for (BusinessGroup group:_businessGroups) {
    		if (group instanceof GroupImpl) {
    			((GroupImpl)group).remove(itemRemoved);
    		} else {
				List<BusinessModelObject> items = group.getItems();
				items.remove(itemRemoved);
				group.setItems(items);
			}
    	}
    }

	@Override
	public boolean contains(@Nonnull BusinessModelObject businessModelObject) {
        // Searches only this model's four lists, never base models; the boolean overload below
        // covers the chain.
        Preconditions.ensureNonNull(businessModelObject, "businessModelObject"); 
		return _contains(businessModelObject);
	}

	@Override
	protected boolean contains(Object obj) {
		 return _contains(obj);
	}
	private boolean _contains(Object obj) {
		boolean found = false;
		// The four lists are searched in turn and the search stops at the first hit.
		if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(_businessItems, obj) >= 0) {
			found = true;
		} else if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(_dataSources, obj) >= 0) {
			found = true;
		} else if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(_businessRules, obj) >= 0){
			found = true;
		} else if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(_businessGroups, obj) >= 0) {
			found = true;
		}
		
		return found;
	}

	@Override
	public boolean contains(boolean includeBaseModels,
			BusinessModelObject businessModelObject) {
		// Delegates to AbstractModel, which decides whether base models are searched.
		return super.contains(includeBaseModels, businessModelObject);
	}

    @Override
	public synchronized void setBusinessItems(List<BusinessItem> items) throws MetadataException {
		// Every item is checked before the list is cleared, so one foreign item leaves the list
		// unchanged. The list is refilled from the argument by copying. Folder assignments are not
		// adjusted.
		changeableCheck();
		for (BusinessItem bi:items) {
			if (bi.getBusinessModel() != this) {
                throw new MetadataException(IQModelImplUtilities
                        .getMessageFormatter("BusinessModelImplGivenBusinessItemNotCreated.txt"));
            }
		}
		_businessItems.clear();
		_businessItems.addAll(items);
		fireChangeEvent("business items changed"); //$NON-NLS-1$
	}

	@Override
	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessModelObject baseObject, @Nonnull Class<T> type)
			throws MetadataException {
		// Both public overloads cast to ModelItem and share the private search below.
		return getObjectsBasedOn((ModelItem) baseObject, type);
	}

	@Override
	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(PhysicalResource baseResource, @Nonnull Class<T> type)
			throws MetadataException {
		return getObjectsBasedOn((ModelItem) baseResource, type);
	}
	
	// returns empty list, not null, if no objects found
	// this means that if baseResource is null, no object which uses that as a resource can be found by design
	private <T extends BusinessModelObject> List<T> getObjectsBasedOn(ModelItem modelItem,
																	  @Nonnull Class<T> type)
			throws MetadataException {
        // A null type means all business model objects, and a type outside BusinessModelObject
        // finds nothing. For a data source, the search also covers its columns, or its dimensions,
        // hierarchies, levels and measures. Each contained object of the type (this model only) is
        // returned once if its resources, searched through all levels, include any of these. For
        // example, removing a table whose columns are C1 and C2 finds a data item whose resources
        // include C2.
        type = ((type == null) ? (Class<T>) (Class) BusinessModelObject.class : type);
		ArrayList<T> results = new ArrayList<>();
		if (modelItem != null && BusinessModelObject.class.isAssignableFrom(type)) {
			boolean isDataSource = (modelItem instanceof DataSource);
			ArrayList<ModelItem> basedOnResources = new ArrayList<>();
			basedOnResources.add(modelItem);
			if (isDataSource) {
				if (modelItem instanceof DataSourceTable) {
					DataSourceTable tableResource = (DataSourceTable) modelItem;
					basedOnResources.addAll(tableResource.getColumns());
				} else if (modelItem instanceof DataSourceCube) {
					DataSourceCube cubeResource = (DataSourceCube) modelItem;
					for (Dimension dim : cubeResource.getDimensions()) {
						basedOnResources.add(dim);
						for (Hierarchy hierarchy : dim.getHierarchies()) {
							basedOnResources.add(hierarchy);
							basedOnResources.addAll(hierarchy.getLevels());
						}
					}
					basedOnResources.addAll(cubeResource.getMeasures());
				}
			}
			List<BusinessModelObject> bmObjects = getAllContainedObjects();
			for (BusinessModelObject bmo : bmObjects) {
				if (type.isInstance(bmo)) {
					List<BusinessModelResource> resources;
                    if (bmo instanceof AbstractModelItem) {
                        resources = ((AbstractModelItem) bmo).getResources(BusinessModelResource.class,
                                BusinessModel.SEARCH_THRU_ALL, true);
                    } else {
                        resources = bmo.getResources(BusinessModelResource.class,
                                BusinessModel.SEARCH_THRU_ALL);
                    }

					boolean found = false;
					Iterator<ModelItem> iter = basedOnResources.iterator();
					while (!found && iter.hasNext()) {
						ModelItem basedOnResource = iter.next();
						if (resources.contains(basedOnResource)) {
							T obj = type.cast(bmo);
							results.add(obj);
							found = true;
						}
					}

				}
			}
		}

		return results;
	}

    @Override
	public String getID() {
		// The model ID is the identity managed by the superclass.
		return getIdentity();
	}

    @Override
	public void setID(String ID) throws MetadataException {
		// The ID is validated against INVALID_ID_CHARS before it is stored, and the change event
		// fires after the update.
		if (!isLegalID(ID))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
					"BusinessModelImplBadID.fmt.txt", //$NON-NLS-1$
					new Object[]{new String(INVALID_ID_CHARS)}));
		super.setIdentity(ID);
		fireChangeEvent("ID changed"); //$NON-NLS-1$
	}

    @Override
	public List<String> getBaseModelIDs() {
		// Lists ancestor IDs nearest first and skips null ones: the chain C -> B("b") -> A("a")
		// gives ["b", "a"].
		List<String> outList = new ArrayList<String>();
		if (getParentModel() != null) {
			String baseModelID = getParentModel().getID();
			if (baseModelID != null)
				outList.add(baseModelID);
			outList.addAll(getParentModel().getBaseModelIDs());
		}
		return outList;
	}


	/**
     * @param id non-null
     * @throws MetadataException
     */
    @Override
	public DataSource getDataSourceByID(String id) throws MetadataException {
		// Accepts both a plain intra-model ID and an inter-model "model.item" ID; see
		// getBusinessModelObjectByID.
		return getBusinessModelObjectByID(id, DataSource.class);
	}
	
    @Override
	public BusinessRule getBusinessRuleByID(String id) throws MetadataException {
			return getBusinessModelObjectByID(id, BusinessRule.class);
	}
	
	/**
     * @param id non-null
     * @throws MetadataException
     */
    @Override
	public BusinessItem getBusinessItemByID(String id) throws MetadataException {
		return getBusinessModelObjectByID(id, BusinessItem.class);
	}
    
    /**
     * Scans business items, then data sources, rules and groups, comparing intra-model IDs with
     * IQModelImplUtilities.same; each loop condition stops once a match is found, so the earliest
     * list wins.
     */
    AbstractBusinessModelObject getItemByID(String objectIdentity) {
    	AbstractBusinessModelObject out = null;
    	for (int i = 0; i < _businessItems.size() && out == null; i++) {
    		AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)
    											_businessItems.get(i);
    		if (IQModelImplUtilities.same(abmo.getIntraModelID(), objectIdentity))
    			out = abmo;
    	}
    	
    	for (int i = 0; i < _dataSources.size() && out == null; i++) {
    		AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)
												_dataSources.get(i);
    		if (IQModelImplUtilities.same(abmo.getIntraModelID(), objectIdentity))
    			out = abmo;
    	}
    	
    	for (int i = 0; i < _businessRules.size() && out == null; i++) {
    		AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)
    										_businessRules.get(i);
    		if (IQModelImplUtilities.same(abmo.getIntraModelID(), objectIdentity))
    			out = abmo;    		
    	}
    	
    	for (int i = 0; i < _businessGroups.size() && out == null; i++) {
    		AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)
										_businessGroups.get(i);
    		if (IQModelImplUtilities.same(abmo.getIntraModelID(), objectIdentity))
    			out = abmo;    		    		
    	}
    	
    	return out;
    }

    /**
     * @param id non-null
     * @param type non-null
     * @throws MetadataException
     */
    <T extends BusinessModelObject> T getBusinessModelObjectByID(String id,
			@Nonnull Class<T> type) throws MetadataException{
		// An ID with one inner dot is split into a model ID and an item ID. If the model part
		// names this model, the lookup stays local with the item part. Otherwise the matching
		// model in the chain is searched, or null is returned after a debug log. For example,
		// "m1.Sales" resolved from a model whose ID is "m2" is looked up as "Sales" in m1. Any
		// other ID is used whole as an intra-model ID.
		Preconditions.ensureNonNull(id, "id"); 
		Preconditions.ensureNonNull(type, "type"); 
		BusinessModelObject foundBmo = null;
		boolean localGet = !(isInterModelID(id));
		String intraModelID = id;
		if (localGet == false) {
			String givenBmid = getBusinessModelID(id);
			intraModelID = getIntraModelID(id);
			if (IQModelImplUtilities.same(getIdentity(), givenBmid)) {
				localGet = true;
			} else {
				AbstractBusinessModel otherBusinessModel = (AbstractBusinessModel)getBusinessModelWithID(givenBmid);
				if (otherBusinessModel != null) {
					foundBmo = otherBusinessModel.getBusinessModelObjectByID(intraModelID, type);
				} else {
					if (_logger.isDebugEnabled()) { 
						_logger.debug("No " + type + " class with the id " + intraModelID);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
					}
				}
				
			}
		}
		if (localGet) {
			// The four exact interface classes each scan their own list; the BusinessItem scan
			// skips items with null IDs. Any other class, such as DataItem.class, filters all
			// contained objects with isInstance.
			if (type == BusinessItem.class) { 
				for (BusinessItem bmo : _businessItems) {
					String bmoID = bmo.getIntraModelID();
					if (bmoID == null) {
						continue;
					}
					if (intraModelID.equals(bmoID)) {
						foundBmo = bmo;
						break;
					}
				}
			} else if (type == BusinessRule.class) {
					for (BusinessRule bmo : _businessRules) {
						String bmoID = bmo.getIntraModelID();
						if (intraModelID.equals(bmoID)) {
							foundBmo = bmo;
							break;
						}
					}
			} else if (type == BusinessGroup.class) {
				for (BusinessGroup bmo : _businessGroups) {
					String bmoID = bmo.getIntraModelID();
					if (intraModelID.equals(bmoID)) {
						foundBmo = bmo;
						break;
					}
				}
			}else if (type == DataSource.class) {
				for (DataSource bmo : _dataSources) {
					String bmoID = bmo.getIntraModelID();
					if (intraModelID.equals(bmoID)) {
						foundBmo = bmo;
						break;
					}
				}
			} else {
				for (BusinessModelObject bmo : getAllContainedObjects()) {
					if (type.isInstance(bmo)) {
						String bmoID = bmo.getIntraModelID();
						if (intraModelID.equals(bmoID)) {
							foundBmo = bmo;
							break;
						}
					}
				}
			}
		}
		
		// Returns null when nothing matched.
		return  type.cast(foundBmo);
	}

    /**
     * Walks the list from the end and removes each item whose ID is in the set, removing that ID
     * from the set as well, so each ID removes at most one item (the last one holding it). IDs
     * left in the set afterwards matched nothing. Items whose ID cannot be read are skipped.
     * Folders and groups are not updated, and one event fires only if something was removed.
     */
    public synchronized void cleanUpBusinessItemsById(HashSet<String> idSet) {
        ListIterator<BusinessItem> iter =
            _businessItems.listIterator(_businessItems.size());
        int cleanedup = 0;
        while (iter.hasPrevious()) {
            try {
                String id = iter.previous().getID();
                if ((id != null) && idSet.remove(id)) {
                    iter.remove();
                    ++cleanedup;
                }
            } catch (InvalidIDException e) {
            }
        }

        if (cleanedup > 0) {
            fireChangeEvent("business items changed"); //$NON-NLS-1$
        }
    }

	/**
	 * @param id
	 * @return true if id takes the form of "inst.class"
	 */
	private static boolean isInterModelID(String id) {
		// True only when there is exactly one dot and it is neither the first nor the last
		// character: "a.b" is true, while "ab", ".b", "a." and "a.b.c" are false.
		boolean isInterModelID = false;
		if (id != null) {
			int firstIndex = id.indexOf(".");
			if (firstIndex != -1) {
				int lastIndex = id.lastIndexOf(".");
				if (firstIndex == lastIndex && firstIndex != 0 && firstIndex != id.length() -1) {
					isInterModelID = true;
				}
			}
		}

		return isInterModelID;
	}

	// This method returns the first part of the id which preceeds ".", but please don't only
	// check for the existence of "." in id.  use isInterModelID first
	public static String getBusinessModelID(@Nonnull String interModelID) throws MetadataException {
		Preconditions.ensureNonNull(interModelID, "interModelID"); 
		int index = interModelID.indexOf(".");
		String bmid = null;
		if (index != -1 && interModelID.indexOf(".", index + 1) == -1) {
			bmid = interModelID.substring(0, index);
		} else
			 throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBadInterID.txt")); //$NON-NLS-1$
		return bmid;
	}

	// This method returns the 2nd part of the id which follows"."
    public static String getIntraModelID(@Nonnull String interModelID) throws MetadataException {
		Preconditions.ensureNonNull(interModelID, "interModelID"); 
		int index = interModelID.indexOf(".");
		String intraModelID = null;
		if (index != -1 && interModelID.indexOf(".", index + 1) == -1) {
			intraModelID = interModelID
					.substring(index + 1);
		} else
			 throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessModelImplBadInterID.txt")); //$NON-NLS-1$
		return intraModelID;
	}

	/**
	 * Plain concatenation. Parts that themselves contain dots are not checked, and would fail the
	 * single-dot parsing above.
	 */
	public static String getInterModelID(@Nonnull String businessModelID, @Nonnull String intraModelID) {
		Preconditions.ensureNonNull(businessModelID, "businessModelID"); 
        Preconditions.ensureNonNull(intraModelID, "intraModelID"); 
		return businessModelID + "." + intraModelID;
	}

    @Override
    public boolean isIntraModelIDInUse(@Nonnull String ID) {
        Preconditions.ensureNonNull(ID, "ID"); 
        // Exact, case-sensitive match against this model's IDs, unlike the case-insensitive
        // 32-character comparison used when new IDs are generated.
        List<String> idsInUse = getAllContainedIntraModelIDs();
        return idsInUse.contains(ID);
    }

    List<String> getAllContainedIntraModelIDs() {
		// Only this model's objects are included; null IDs are skipped and duplicates are kept.
		List<String> outIDs = new ArrayList<>();
		List<BusinessModelObject> objs = getAllContainedObjects();
		for (BusinessModelObject bmo : objs) {
			String thisID = bmo.getIntraModelID();
			if (thisID != null) {
				outIDs.add(thisID);
			}
		}
		return outIDs;
	}


    @Override
	public boolean isLegalID(String ID) {
		boolean isLegal = true;
		if (ID == null || ID.trim().length() == 0) {
			isLegal = false;
		} else {
			for (int i = 0; i < INVALID_ID_CHARS.length; i++) {
				if (ID.indexOf(INVALID_ID_CHARS[i]) != -1) {
					isLegal = false;
					break;
				}
			}
		}

		return isLegal;
	}

	// replaces every illegal ID character with '_'; a blank ID becomes "_".
	private static String makeLegalID(String ID) {
		if (ID.trim().length() == 0) {
			ID = "_"; //$NON-NLS-1$
		} else {
			for (int i = 0; i < INVALID_ID_CHARS.length; i++) {
				ID = ID.replace(INVALID_ID_CHARS[i], '_');
			}
		}
		return ID;
	}
	
    @Override
	public String generateIntraModelID(@Nonnull String proposedID) {
		Preconditions.ensureNonNull(proposedID, "proposedID"); 
		if (!isLegalID(proposedID)) {
			proposedID = makeLegalID(proposedID);
		}
		List<String> idsInUse = getAllContainedIntraModelIDs();
		return getUniqueIntraModelID(proposedID, idsInUse, 2);

	}

	/**
	 * Each attempt is proposedID plus "_" and the next seed, so suffixes do not pile up. When the
	 * result would exceed 32 characters, the suffix goes in at position 32 minus its length and
	 * the cut-off tail follows after another "_". For a 32-character proposal and suffix "_2",
	 * that gives its first 30 characters, "_2", "_" and its last 2 characters; only the first 32
	 * characters take part in the uniqueness test.
	 */
	protected String getUniqueIntraModelID(String proposedID, List<String> idsInUse, int seed) {
		String result = proposedID;
		char separator = '_';
		StringBuffer newID = null;

		while (isIntraModelIDUsed(idsInUse, result)) {
			if (newID == null) {
				newID = new StringBuffer();
			} else {
				newID.setLength(0);
			}
			newID.append(separator);
			newID.append(Integer.toString(seed++));
			int length = newID.length();
			// IDs are limited to 32 characters
			if (proposedID.length() + length <= 32) {
				result = newID.insert(0, proposedID).toString();
			} else {
				newID.insert(0, proposedID.substring(0, 32 - length));
				newID.append(separator);
				newID.append(proposedID.substring(32 - length));
				result = newID.toString();
			}
		}
		return result;
	}

	/**
	 * Two IDs clash when their lengths, capped at 32, are equal and those leading characters match
	 * ignoring case. So "sales" clashes with "SALES", and two 40-character IDs sharing their first
	 * 32 characters clash too.
	 */
	protected boolean isIntraModelIDUsed(List<String> ids, String newID) {
		boolean isUsed = false;

		int newIDLength = Math.min(32, newID.length());

		for (String usedID:ids) {
			int usedIDLength = Math.min(32, usedID.length());
			if (newIDLength != usedIDLength) {
				continue;
			}

			isUsed = usedID.regionMatches(true, 0, newID, 0, newIDLength);
			if (isUsed)
				break;
		}
		return isUsed;
	}

    @Override
	public List<BusinessModelObject> getAllContainedObjects() {
        // A new list in the order data sources, rules, items, groups, so callers may change it
        // freely; base models are not included.
        List<BusinessModelObject> outList = new ArrayList<>(_dataSources);
        outList.addAll(_businessRules);
        outList.addAll(_businessItems);
		outList.addAll(_businessGroups);
		return outList;
	}

	@Override
	protected void clearReferencesToModelItems() {
		// Each list is replaced by the result of clearItemUsages, and the folder maps and root
		// folder are dropped.
		super.clearReferencesToModelItems();

		_businessGroups = (List) clearItemUsages(_businessGroups);
		_businessItems = (List) clearItemUsages(_businessItems);
		_businessRules = (List) clearItemUsages(_businessRules);
		_dataSources = (List) clearItemUsages(_dataSources);
		_structureDuringRead = null;
		folders.clear();
		items.clear();
		rootMapFolder = null;

	}


    @Override
    public synchronized <T> List<T> getObjects(boolean includeBaseModels,
                                               @Nonnull Class<T> type) {
		// A null type means BusinessModelObject, which alone returns all four lists. Any other
		// type searches only the lists whose element interface it equals or extends, so a type
		// above those interfaces finds nothing in this model. When requested, base models are
		// appended after this model's objects, recursively.
		type = ((type == null) ? (Class<T>) BusinessModelObject.class : type);
		List<T> outList = new ArrayList<>();
		if(BusinessModelObject.class == type) {
			outList.addAll((Collection<? extends T>) _dataSources);
			outList.addAll((Collection<? extends T>) _businessRules);
			outList.addAll((Collection<? extends T>) _businessItems);
			outList.addAll((Collection<? extends T>) _businessGroups);
		} else {
			if (DataSource.class.isAssignableFrom(type)) {
                for (DataSource dataSource : _dataSources) {
					if (type.isInstance(dataSource)) {
						T obj = type.cast(dataSource);
						outList.add(obj);
					}
				}
			}
			if (BusinessRule.class.isAssignableFrom(type)) {
                for (BusinessRule businessRule : _businessRules) {
					if (type.isInstance(businessRule)) {
						T obj = type.cast(businessRule);
						outList.add(obj);
					}
				}
			}
			if(BusinessItem.class.isAssignableFrom(type)) {
                for (BusinessItem businessItem : _businessItems) {
					if (type.isInstance(businessItem)) {
						T obj = type.cast(businessItem);
						outList.add(obj);
					}
				}
			}
			if (BusinessGroup.class.isAssignableFrom(type)) {
                for (BusinessGroup businessGroup : _businessGroups) {
					if (type.isInstance(businessGroup)) {
						T obj = type.cast(businessGroup);
						outList.add(obj);
					}
				}
			}	
		}

		if (includeBaseModels && getParentModel() != null) {
			outList.addAll(getParentModel().getObjects(includeBaseModels, type));
		}
		return outList;
	}

    @Override
	public <T> List<T> getObjects(int flags, @Nonnull Class<T> type) {
        Preconditions.ensureNonNull(type, _logger);
		List<T> outList = new ArrayList<>();
		boolean includeBaseModels;
		boolean includeHiddenObjects;
        // Bit 1 adds base models and bit 2 adds hidden objects; for example, flags 3 turns on
        // both, and 0 turns on neither. There is no special case for BusinessModelObject.class
        // here, so only the four element types and their subtypes select anything.
        if (flags == 0) {
			includeBaseModels = false;
			includeHiddenObjects = false;
        } else {
			includeBaseModels = (flags & 1) != 0;
			includeHiddenObjects = (flags & 2) != 0;
		}		
		
		if (DataSource.class.isAssignableFrom(type)) {
            for (DataSource dataSource : _dataSources) {
				if (!includeHiddenObjects && dataSource.isHidden()) {
					continue;
				}
				
				if (type.isInstance(dataSource)) {
					T obj = type.cast(dataSource);
					outList.add(obj);
				}
			}
		}
		if (BusinessRule.class.isAssignableFrom(type)) {
            for (BusinessRule businessRule : _businessRules) {
				if (!includeHiddenObjects && businessRule.isHidden()) {
					continue;
				}
				
				if (type.isInstance(businessRule)) {
					T obj = type.cast(businessRule);
					outList.add(obj);
				}
						}
		}
		if(BusinessItem.class.isAssignableFrom(type)) {
            for (BusinessItem businessItem : _businessItems) {
				if (!includeHiddenObjects && businessItem.isHidden()) {
					continue;
				}
				
				if (type.isInstance(businessItem)) {
					T obj = type.cast(businessItem);
					outList.add(obj);
				}	
			}
		}
		if (BusinessGroup.class.isAssignableFrom(type)) {
            for (BusinessGroup businessGroup : _businessGroups) {
				if (!includeHiddenObjects && businessGroup.isHidden()) {
					continue;
				}
				
				if (type.isInstance(businessGroup)) {
					T obj = type.cast(businessGroup);
					outList.add(obj);
				}
						}
		}	

		// The same flags are passed upward, so the hidden filter applies at every level of the
		// chain.
		if (includeBaseModels && getParentModel() != null) {
			outList.addAll(getParentModel().getObjects(flags, type));
		}
		return outList;
	}

    @Override
    public synchronized <T extends BusinessModelObject> List<T> getObjectsWithInvalidIDs(
		@Nonnull Class<T> type) {
		// Reports this model's objects of the type whose ID is null or occurs more than once among
		// all contained IDs. With IDs [a, b, a], both objects holding "a" are reported: removing
		// one occurrence from a copy still leaves another.
		type = type == null ? (Class<T>) (Class) BusinessModelObject.class : type;
		List<T> outList = new ArrayList<>();

		List<String> allIdList = getAllContainedIntraModelIDs();
		List<T> objList = this.getObjects(false, type);
		for (BusinessModelObject bmo : objList) {
			String thisID = bmo.getIntraModelID();
			if (thisID == null) {
				T obj = type.cast(bmo);
				outList.add(obj);
			} else {
				List<String> tempList = new ArrayList<>(allIdList);
				tempList.remove(thisID);
				if (tempList.contains(thisID)) {
					T obj = type.cast(bmo);
					outList.add(obj);
				}
			}
		}
		return outList;
	}
	
	/**
	 * Unlike getObjectsWithInvalidIDs, the first holder of an ID is not reported, only later ones,
	 * scanning items, data sources, rules and groups in that order. The comparison is exact, and a
	 * second null identity also counts, because HashMap accepts a null key.
	 */
	private List<BusinessModelObject> getObjectsWithConflictingIDs() {
		List<BusinessModelObject> outList = new ArrayList<>();

		List<BusinessModelObject> objectsWithIDs = new ArrayList<>();
		if (_businessItems != null)
			objectsWithIDs.addAll(_businessItems);
		if (_dataSources != null)
			objectsWithIDs.addAll(_dataSources);
		if (_businessRules != null)
			objectsWithIDs.addAll(_businessRules);
		if (_businessGroups != null)
			objectsWithIDs.addAll(_businessGroups);

		HashMap<String, String> usedIDs = new HashMap<>();
		for (BusinessModelObject bmo : objectsWithIDs) {
            AbstractModelItemWithIdentity itemWithIdentity = (AbstractModelItemWithIdentity) bmo;
			String thisID = itemWithIdentity.getIntraModelIdentity();
			if (usedIDs.put(thisID, USED) != null) {
				outList.add(bmo);
			}
		}
		return outList;
	}

	@Override
	public boolean isUsableInQuery() {
		// getReasonsUnusable here always returns an empty list, so this is true unless a subclass
		// overrides either method.
		return getReasonsUnusable().isEmpty();
	}

	@Override
	public List<Reason> getReasonsUnusable() {
		return new ArrayList<>(); // empty list save on quite a few lines of
									// code, lots of folks calling this method
									// in to this one.
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		// A structure that is both OLAP and relational or tabular cannot be saved. The structure
		// is written unless it is NONE, and the server properties ID is written when data sources
		// exist. Contents go out in the order data sources, items, rules, groups, followed by the
		// queries, this model's own locale (which may be null) and the root folder.
		super.writeDefinition(thisElement, writingContext);
		StructureOfData struct = getStructure();
		if ((struct.isRelational() || struct.isTabular()) && struct.isOLAP()) {
			String msg = IQModelImplUtilities
					.getMessage("AbstractBusinessModel.InvalidStructureOnSave.txt"); //$NON-NLS-1$
			throw new UnsupportedOperationException(msg);
		}
		if (!struct.equals(StructureOfData.NONE)) {

			IQModelImplUtilities.setAttr(thisElement, "inputStructure", //$NON-NLS-1$
					struct.toValueString());
		}

		if (_dataSources.size() != 0) {
			// Called for its side effect of filling the serverProperties cache that the next line
			// reads.
			getServerProperties();
			if (this.serverProperties != null) {
				serverPropertiesID = serverProperties.getID();
				IQModelImplUtilities
						.setAttr(thisElement,
								"serverPropsID", serverPropertiesID); //$NON-NLS-1$
			}
		}
		
		// When a majority usage is chosen, the writing context is told about it as well.
		DataItemActionType missingDIUsage = writeMissingDataItemUsageMeaning(thisElement);
		if (missingDIUsage != null)
			writingContext.setMissingDataItemUsage(missingDIUsage);	
			
		List orderedListOfContents = new ArrayList();
		orderedListOfContents.addAll(_dataSources);
		orderedListOfContents.addAll(_businessItems);
		orderedListOfContents.addAll(_businessRules);
		orderedListOfContents.addAll(_businessGroups);

		writeRelatedObjects(orderedListOfContents, thisElement,
				writingContext, "ContainedItems"); //$NON-NLS-1$
		writeRelatedObjects(_queries, thisElement, writingContext,
				"Queries"); //$NON-NLS-1$
		writeDataLocale(_computationalLocale, thisElement, writingContext,
				"DataLocale"); //$NON-NLS-1$
		writeFolder(rootMapFolder, thisElement, writingContext, "RootFolder");
	}

	void writeFolder(MapFolder folder, Node parentNode, WritingContext writingContext,
			String newSubelementName) throws MetadataException {
		writeRelatedObject(rootMapFolder, parentNode, writingContext,
				"RootFolder");
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

		serverPropertiesID = attrsProvider.consumeAttr("serverPropsID"); //$NON-NLS-1$
		
		DataItemActionType missingDIUsage = DataItemActionType.consumeValue(attrsProvider, "missingUsageOnDataItems", null);
		if (missingDIUsage != null)
			attrsProvider.setDataItemUsageWhenMissing(missingDIUsage);


		String struct = attrsProvider.consumeAttr("inputStructure"); //$NON-NLS-1$
		_structureDuringRead = null;
		if (struct != null) {
			_structureDuringRead = StructureOfData.valueOf(struct);
		}


		if (serverPropertiesID != null) {
			try {
				serverProperties = metadataService.getPropertiesForServer(
						getSession(), serverPropertiesID);
			} catch (MetadataException e) {
				throw new SAXException(e);
			}
		}
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);

		_computationalLocale = (Locale) riHolder
				.consumeForeignObject("DataLocale");
		// ???? is it really true that the metadata service will still be
		// considered valid here?

		List<AbstractModelItemWithIdentity> contents = riHolder.consumeObjects(
				"ContainedItems", AbstractModelItemWithIdentity.class); //$NON-NLS-1$
		int size = contents.size();
		for (int i = 0; i < size; i++) {
			AbstractModelItemWithIdentity obj = contents.get(i);
			if (obj instanceof BusinessItem) {
				BusinessItem businessItem = (BusinessItem) obj;
				_businessItems.add(businessItem);
			} else if (obj instanceof DataSource) {
				DataSource dataSource = (DataSource) obj;
				_dataSources.add(dataSource);
			} else if (obj instanceof BusinessRule) {
				BusinessRule businessRule = (BusinessRule) obj;
				_businessRules.add(businessRule);
			} else if (obj instanceof BusinessGroup) {
				BusinessGroup businessGroup = (BusinessGroup) obj;
				_businessGroups.add(businessGroup);
			} else {
				throw new IQueryServicesRuntimeException(
						IQModelImplUtilities
								.getMessageFormatter(
										"AbstractBusinessModel.UnknownObjectInXML.fmt.txt", //$NON-NLS-1$
										obj.getIdentityString())); // should stop
																	// the xml
																	// loading,
																	// uber bad
			}

		}

		_queries = riHolder.consumeObjects("Queries",BusinessQuery.class);
		
		MapFolderImpl folder = (MapFolderImpl) riHolder.consumeObject("RootFolder");
		if (folder != null) {
			removeMapFolder(rootMapFolder);
			rootMapFolder = folder;
		}
	}

	@Override
	protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException {
		long startTimePostPopulationProcessing = 0;
		if (_persistRFSLogger.isDebugEnabled()) {
			ExtraLoggingContexts
					.debugLogReadFlowSummary("begin post model population processing"); //$NON-NLS-1$
			startTimePostPopulationProcessing = System.currentTimeMillis();
		}
		List remainingUnresolvedObjects = readingContext
				.replaceExternalResourcesWithinModel();
		setUnresolvedResources(remainingUnresolvedObjects);

		ExtraLoggingContexts
				.debugLogReadFlowSummary("begin data item valid actions & aggregations initialization"); //$NON-NLS-1$ //$NON-NLS-2$
		List<DataItemImpl> dataItems = getObjects(false, DataItemImpl.class);
		for (DataItemImpl dii : dataItems) {
			dii
					.initializeValidActionsAndAggregations();
		}
		ExtraLoggingContexts
				.debugLogReadFlowSummary("end   data item valid actions & aggregations initialization"); //$NON-NLS-1$ //$NON-NLS-2$


		ExtraLoggingContexts
				.debugLogReadFlowSummary("begin adding unreferenced columns in data sources"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList<DataSourceTableImpl2.ReadModification> dstReadMods = fixupDataSourceTables();
		readingContext.setDSTReadMods(dstReadMods);
		ExtraLoggingContexts
				.debugLogReadFlowSummary("end   adding unreferenced columns in data sources"); //$NON-NLS-1$ //$NON-NLS-2$
		ExtraLoggingContexts
				.debugLogReadFlowSummary("begin setting up listeners in model"); //$NON-NLS-1$
		setUpListenersWithinModel(readingContext
				.trustedGetObjsCreatedDuringRead());
		if (_persistRFSLogger.isDebugEnabled()) {
			long elapsedTimePostPopulationProcessing = System
					.currentTimeMillis() - startTimePostPopulationProcessing;
			ExtraLoggingContexts
					.debugLogReadFlowSummary("end   setting up listeners in model"); //$NON-NLS-1$ //$NON-NLS-2$
			ExtraLoggingContexts
					.debugLogReadFlowSummary("end   post model population processing (includes any waiting for metadata server): " //$NON-NLS-1$
							+ elapsedTimePostPopulationProcessing + "ms"); //$NON-NLS-1$
		}
		convertOLAPResource(dataItems);
	}

	// This is used during Information Map Read. It will read the old resources
	// and convert them to new resources if there is a corresponding replacement.

	private void convertOLAPResource(List dataItems) {
		Iterator dimIter = dataItems.iterator();
		BusinessModel businessModel = this;
		// If business model is not olap only call if needed
		if (!businessModel.getStructure().isOLAP()) {
			return;
		}
		while (dimIter.hasNext()) {
			DataItemImpl dataItem = (DataItemImpl) dimIter.next();
			boolean isUnresolved = false;
			if (!dataItem.isUsableInQuery()) {
				isUnresolved = true; // not a usable element no need to check
										// expression
			} else {
				isUnresolved = dataItem.isUnresolved();
			}
			if (isUnresolved) {
				continue;
			} else {
				ExpressionInterface expression = dataItem.getExpression();
				if (expression instanceof ResourceAwareStringExpression
						&& !(expression instanceof OLAPResourceAwareStringExpression)) {
					ResourceAwareStringExpression raseOld = (ResourceAwareStringExpression) expression;
					ResourceScope raseScope = raseOld.getResourceScope();
					if (raseScope.equals(ResourceScope.BUSINESS_SCOPE)) {
						List<BusinessModelResource> resources = raseOld
								.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
						// In business scope, any dimension, hierarchy, level or measure among the
						// resources widens the scope to business and physical for the rebuilt
						// expression.
						for (BusinessModelResource bmaResource : resources) {
							if (bmaResource instanceof Dimension) {
								// Should probably check for hierarchy only but the resource should be all
								// business if it is dimension or a measure. Keep this simple for now
								raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
								continue;
							}
							if (bmaResource instanceof Hierarchy) {
								raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
								continue;
							}
							if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
								raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
								continue;
							}
							if (bmaResource instanceof Measure) {
								raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
								continue;
							}
						}
					}
					try {
						ExpressionInterface raseConverted = StringExpressionUtil
								.getInstance().newExpression(businessModel,
										raseOld.getText(), expression.getExpressionType(),
										raseScope);
						if (_logger.isDebugEnabled()) {
							_logger.debug("Expression converted during read" //$NON-NLS-1$
									+ raseOld.getText());
						}

						dataItem.replaceDirectReferences(raseOld, raseConverted);
					} catch (MetadataException me) {
						if (_logger.isDebugEnabled()) {
							Object[] msgArgs = { "Expression could not be converted during read. ", //$NON-NLS-1$
									me };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(
									ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
									msgArgs);
							_logger.debug(msF.toString());
						}
					}
				}

			}
		}

	}

	@Override
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		// The referenced items are kept for addRelationshipsToUnresolvedResources and linked to
		// this model right away.
		super.consumeExternalReferenceRelatedItems(rilsHolder);

		_unresolvedReferencedItemsWhenUnresolved = rilsHolder.consumeObjects(
				"ReferencedItems", BusinessModelObject.class); //$NON-NLS-1$
		setBMOsToModelLink(_unresolvedReferencedItemsWhenUnresolved);

	}


    private void setBMOsToModelLink(List unresolvedBMOs) {
		// Each entry is cast to AbstractModelItemWithIdentity, so the list may hold only such
		// objects.
		for (int i = 0; i < unresolvedBMOs.size(); i++) {
			AbstractModelItemWithIdentity ami = (AbstractModelItemWithIdentity) unresolvedBMOs
					.get(i);
			ami.setModel(this);
		}
	}

	@Override
	protected void addRelationshipsToUnresolvedResources(
			IdentityHashMap mapping) {
		// Records the items read under "ReferencedItems" in the mapping under that same name.
		noteRelationshipsWithOtherUnresolvedResources(mapping,
				"ReferencedItems", _unresolvedReferencedItemsWhenUnresolved);
	}
	
	/**
	 * Counts usages among DataItemImpl items and picks the most common, with ties going to
	 * category, then aggregate, because only a strictly larger count replaces the current choice.
	 * The attribute is written and the usage returned only when that count exceeds 3. For example,
	 * 5 category, 5 aggregate and 2 detail give category; 3 category alone gives null.
	 */
	private DataItemActionType writeMissingDataItemUsageMeaning(Element thisElement) {
		int measureCount = 0;
		int categoryCount = 0;
		int detailCount = 0;
		DataItemActionType missingDIUsage = null; 

		int biSize = _businessItems.size();
		for (int i = 0; i < biSize; i++) {
			Object businessItem = _businessItems.get(i);
			
			if (businessItem instanceof DataItemImpl) {
				DataItem di = (DataItem) businessItem;

				DataItemActionType u = di.getUsage();
				if (u == DataItemActionType.USAGE_AGGREGATE) {
					measureCount++;
				} else if (u == DataItemActionType.USAGE_CATEGORY) {
					categoryCount++;
				} else if (u == DataItemActionType.USAGE_DETAIL) {
					detailCount++;
				}
			}
		}
		
		int max = categoryCount;
		missingDIUsage = DataItemActionType.USAGE_CATEGORY;
		if (measureCount > max) {
			max = measureCount;
			missingDIUsage = DataItemActionType.USAGE_AGGREGATE;
		}
		if (detailCount > max) {
			max = detailCount;
			missingDIUsage = DataItemActionType.USAGE_DETAIL;
		}

		if (max > 3) {
			IQModelImplUtilities
			.setEnumAttr(thisElement,
					"missingUsageOnDataItems",  //$NON-NLS-1$
					missingDIUsage);
		}
		else
			missingDIUsage = null;
		
		return missingDIUsage;
	}

    @Override
	public String toXML(int spacesPerIndentation) throws MetadataException {
		Element bogusParent = IQModelImplUtilities.newDocumentWithElementName("BogusElement"); //$NON-NLS-1$

		ExtraLoggingContexts
				.debugLogWriteFlowDetails("start writing model to a DOM"); //$NON-NLS-1$
		Element element = write(bogusParent);
		ExtraLoggingContexts.debugLogWriteFlowDetails("end   writing model to a DOM"); //$NON-NLS-1$
		ExtraLoggingContexts
				.debugLogWriteFlowDetails("start creating XML String from DOM"); //$NON-NLS-1$
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version='1.0' encoding='UTF-8'?>"); //$NON-NLS-1$
		if (spacesPerIndentation != 0)
			buf.append('\n');
		buf.append(IQModelImplUtilities.toPrettyString(element, spacesPerIndentation));
		String exportedXml = buf.toString();
		ExtraLoggingContexts.debugLogWriteFlowDetails("end   creating XML String from DOM"); //$NON-NLS-1$
		return exportedXml;

	}

	@Override
    public Element write(@Nonnull Element parentElement)
			throws MetadataException {
        // A null parent is rejected explicitly, even though the parameter is marked Nonnull.
        if (parentElement == null)
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities
                    .getMessageFormatter("BusinessQueryImplMapItemNull.txt"));

		return writeAsInlineXMLUnder(parentElement, null).getElement();
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);

		serverPropertiesID = IQModelImplUtilities.getAttr(thisElement,
				"serverPropsID");

		readExternalReferencesV1(thisElement, readingContext);

		_dataSources = v1_readItemListUnderSubelement(thisElement, readingContext,
				"DataSourceList", new Class[]{DataSource.class});
		if (_dataSources.size() > 0 && getServerProperties() == null) {
			serverProperties = metadataService.getPropertiesForServer(
					getSession(), serverPropertiesID);

		}

		v1_readItemListUnderSubelement(
				thisElement, readingContext, "QualifiedResourceList",  //$NON-NLS-1$
				new Class[]{QualifiedColumn.class, QualifiedLevel.class});
		_businessRules = v1_readItemListUnderSubelementIgnoreElementNamed(thisElement, readingContext, 
				"BusinessRuleList", new Class[]{BusinessRule.class},
				"ModelIsNewerThanRelease_912");
		_businessItems = v1_readItemListUnderSubelement(thisElement, readingContext,
				"BusinessItemList", new Class[]{BusinessItem.class});
		MapFolderImpl folder = (MapFolderImpl) v1_readItemDirectlyUnderElement(thisElement, readingContext, 
				"MapFolder", new Class[]{MapFolderImpl.class});
		if (folder != null) {
			removeMapFolder(rootMapFolder);
			rootMapFolder = folder;
		}

	}
	
	/**
	 * Makes readExternalReferencesV1 run its body only once per model.
	 */
	private boolean externalReferencesRead = false;
    /**
     * Property keys used by the localization export and import below.
     */
    public static final String LOCALIZATION_KEY_DESCRIPTION = "Description";
    public static final String LOCALIZATION_KEY_LABEL = "Label";
    public static final String LOCALIZATION_KEY_NESTED_PROMPTS = "Prompts";
    public static final String LOCALIZATION_KEY_NESTED_DATA_ITEMS = "DataItems";
    public static final String LOCALIZATION_KEY_NESTED_FILTER_ITEMS = "FilterItems";
    public static final String LOCALIZATION_KEY_NESTED_DATA_SOURCES = "DataSources";
    public static final String LOCALIZATION_KEY_COMPUTATIONAL_LOCALE = "ComputationalLocale";
    public static final String LOCALIZATION_KEY_NESTED_MAP_FOLDERS = "Folders";
    public static final String LOCALIZATION_KEY_NESTED_BUSINESS_GROUP = "BusinessGroup";

    protected void readExternalReferencesV1(Element thisElement, ReadingContext readingContext) 
	throws MetadataException {
        // Each child of "ExternalResourceList" is passed to the reading context; a missing list is
        // not an error.
        if (!externalReferencesRead) {
            externalReferencesRead = true;
            Element externalResourcesElement =
                    IQModelImplUtilities.getSpecificKidElement(thisElement, "ExternalResourceList"); //$NON-NLS-1$
            if (externalResourcesElement != null) {
                List<Element> subelements = IQModelImplUtilities.getSubelements(externalResourcesElement);
                for (Iterator<Element> it = subelements.iterator(); it.hasNext();) {
                    Element xrefElement = it.next();
                    readingContext.readExternalReferenceElement(xrefElement);
                }
            }
        }
    }


	
	@Override
	protected void postReadV1(ReadingContext readingContext) throws MetadataException {
		// The V1 read also adds unused columns to table data sources, but discards the list of
		// modifications.
		super.postReadV1(readingContext);
		fixupDataSourceTables();

	}

	/**
	 * Only DataSourceTableImpl2 sources are fixed. Omitted columns are resolved before unused
	 * columns are added, and only modifications worth reporting to the API user are returned.
	 */
	private ArrayList<DataSourceTableImpl2.ReadModification> fixupDataSourceTables() throws MetadataException {
		ArrayList<DataSourceTableImpl2.ReadModification> dstMods = new ArrayList<>();

		// add new items by default
		Iterator<DataSource> it = _dataSources.iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			if (ds instanceof DataSourceTableImpl2) {
				DataSourceTableImpl2 dst = (DataSourceTableImpl2) ds;
				dst.resolveColumnManagerOmittedColumns();
				DataSourceTableImpl2.ReadModification dstMod = dst.addUnusedColumns();
				if (dstMod.hasModsToTellAPIUser()) {
					dstMods.add(dstMod);
				}
			}
		}
		return dstMods;
	}

    @Override
    public IntelligentQueryMetadataServiceInterface getMetadataService() {
        return metadataService;
    }

    @Override
	IntelligentQueryMetadataServiceInterface getService() {
		return metadataService;
	}

	@Override
	void setService(IntelligentQueryMetadataServiceInterface service) {
		metadataService = service;
	}

    @Override
	@Nonnull
	public <T> List<T> getResources(Class<T> type) {
		// Searches through all levels.
		return getResources(type, BusinessModel.SEARCH_THRU_ALL);
	}

	/**
	 * This method will never return null, but it may return an empty list.
	 * 
	 * @param type
	 *            Required. Must be assignable to
	 *            {@link BusinessModelResource}.
	 * @param flags
	 *            Select what is to be included or excluded.
	 * @return A list of elements that extend type. Not null, but could be empty
	 * 
	 * @throws IQueryServicesIllegalArgumentException
	 *             If type is not assignable to {@link BusinessModelResource}
	 */
    @Override
	public <T> List<T> getResources(Class<T> type, int flags) {
		// The type must be BusinessModelResource or a subtype, and otherwise throws. Resources are
		// gathered from this model's own objects by Utils.addResource under the given flags.
		Preconditions.ensureNonNull(type);
		if (!(BusinessModelResource.class.isAssignableFrom(type))) {
			throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("Utils.MustSpecifyClassOrInterf.txt")); //$NON-NLS-1$
		}
		ArrayList<T> outList = new ArrayList<>();
		List<BusinessModelObject> bmos = this.getObjects(false, BusinessModelObject.class);
		for (BusinessModelObject bmo : bmos) {
			Utils.addResource(outList, bmo, type, flags);
		}
		return outList;
	}

    @Override
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource)
			throws MetadataException {
		// Recursive by default.
		replaceResource(oldResource, newResource, true);
	}

	@Override
	public void replaceResource(@Nonnull BusinessModelResource oldResource, @Nonnull BusinessModelResource newResource,
								boolean recursive) throws MetadataException {
		// Each object in this model's four lists replaces the resource with this model as context;
		// base models are left unchanged.
		changeableCheck();
		Preconditions.ensureNonNull(oldResource, _logger);
		Preconditions.ensureNonNull(newResource, _logger);
		List<BusinessModelObject> allObjects = getAllContainedObjects();
		Iterator<BusinessModelObject> iter = allObjects.iterator();
        while (iter.hasNext()) {
            BusinessModelObject bmo = iter.next();
            bmo.replaceResource(oldResource, newResource, this, recursive);
        }
	}

    @Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
								BusinessModel businessModel) throws MetadataException {
		replaceResource(oldResource, newResource, businessModel, true);
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
								BusinessModel businessModel, boolean recursive) throws MetadataException {
		// Only this model may be named as the context.
		if (businessModel != this) {
			throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities
					.getMessageFormatter("BusinessModelImplInvalidBusinessModel.txt")); //$NON-NLS-1$
		}
		replaceResource(oldResource, newResource, recursive);
	}


	public void ruleBasedResourceReplacement(NamedObjectInterface oldItem, NamedObjectInterface newItem,
                                    Map relinkRules, boolean recursive) throws MetadataException {
		// The rule-driven relinking is done by Utils, with this model as the target.
		Utils.ruleBasedResourceReplacement(this, oldItem, newItem, relinkRules, recursive);
    }

    @Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
	}
	
	@Override
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List<? super ModelItem> intoList) {
		// The HashSet drops duplicates but not insertion order. Besides the four lists it adds
		// every item that has been filed in a folder.
		super.accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);

		//Adding all these objectTypes in a Set makes sure that if there
		//are duplicates, only one copy is added.
		Set<ModelItem> set = new HashSet<>();
		if (_businessItems != null) set.addAll(_businessItems);
        if (_businessRules != null) set.addAll(_businessRules);
		if (_businessGroups != null) set.addAll(_businessGroups);
		if (_dataSources != null) set.addAll(_dataSources);
		set.addAll(items.keySet());

		//add the set to the intoList
		intoList.addAll(set);
	}
	
	@Override
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
		// The lists, both folder maps and the root folder are all updated, so folder bookkeeping
		// follows a replaced item or folder.
		super.replaceDirectReferences(replaceThis, withThis);
		replaceInList(_businessItems, replaceThis, withThis);
		replaceInList(_businessRules, replaceThis, withThis);
		replaceInList(_dataSources, replaceThis, withThis);
		replaceInList(_businessGroups, replaceThis, withThis);

		replaceInJavaMap(folders, replaceThis, withThis);		
		replaceInJavaMap(items, replaceThis, withThis);	
		rootMapFolder = (MapFolderImpl)replace(rootMapFolder, replaceThis, withThis);
	}

	protected AbstractModel readFromLocationV1(AbstractModelReference modelRef,
                                                     ReadingContext readingContext)
			throws MetadataException
	{
		// Only BusinessModelReferenceInfoImpl references are handled; any other reference returns
		// null. The stored absolute path must resolve to a BriefInformationMap, or the method
		// throws.
		AbstractModel outModel = null;
		if (modelRef instanceof BusinessModelReferenceInfoImpl) {

			String absolutePathToMap = ((BusinessModelReferenceInfoImpl) modelRef)
					.getAbsolutePathPersistentLocation();
			InformationMapFactory factory = InformationMapFactory
					.getInstance();
            SessionContextInterface session = getSession();

            MetadataInterface mi =
                IQModelImplUtilities.absolutePathToMetadataInterface(session,
                                                                     absolutePathToMap,
                                                                     readingContext.getMetadataServer(),
                                                                     true);
            if (mi instanceof BriefInformationMap) {
                outModel = (AbstractModel)
                    factory.newInformationMap(session, metadataService, (BriefInformationMap) mi);
            } else {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                                "V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt", //$NON-NLS-1$
                                                absolutePathToMap));
            }
		}
		return outModel;
	}

	@Override
    public RequiredDataSources newRequiredDataSources() throws MetadataException {
        // Builds a required-data-sources rule bound to this model; it is not added here.
        changeableCheck();
        RequiredDataSources requiredDataSources = new RequiredDataSourcesImpl(this);
        return requiredDataSources;
	}

    @Override
	protected IdentityHashMap getResourceConstraints() throws MetadataException {
		// Constraints are noted for table data sources of this model (server to library, library
		// to table, plus each library of an in-memory query table) and for cube data sources
		// including base models (server to schema, schema to cube). Stored process rules are tied
		// to the server of the first data source in the chain, and are skipped when there is none.
		IdentityHashMap out = super.getResourceConstraints();
		List<DataSourceTable> dsts = this.getObjects(false, DataSourceTable.class);
		for (DataSourceTable dst : dsts) {
			Server server = dst.getServer();
			ModelItem lib = dst.getAccessPath().getSchema();
			Table table = dst.getTable();
		    if (table instanceof InMemoryQueryTable) {
				List<SASLibrary> libraries = ((InMemoryQueryTable) table).getLibraries();
		        for (SASLibrary library : libraries) {
		        	notePotentialRepositoryResourceConstraint(out, server, "SASLibraries", library);
		        }
		    }
			notePotentialRepositoryResourceConstraint(out, server, "SASLibraries", lib);
			notePotentialRepositoryResourceConstraint(out, lib, "Tables", table);
		}
		List<DataSourceCube> dscs = this.getObjects(true, DataSourceCube.class);
		for (DataSourceCube dsc : dscs) {
			AccessPath accessPath = dsc.getAccessPath();
			Server server = accessPath.getServer();
			Schema schema = accessPath.getSchema();
			Cube cube = dsc.getCube();
			notePotentialRepositoryResourceConstraint(out, server, "Schemas", schema);
			notePotentialRepositoryResourceConstraint(out, schema, "Cubes", cube);
		}

		List<RunStoredProcess> rsps = this.getObjects(false, RunStoredProcess.class);

        Server server = null;
        if (rsps.size() > 0) {
			server = getServer();
			if (server != null) {
	            for (RunStoredProcess rsp : rsps) {
					notePotentialRepositoryResourceConstraint(out, server, "StoredProcesses", rsp.getStoredProcess());
	            }
			}
        }
		return out;
	}
	
	/**
	 * The first data source of this model or, failing that, of a base model decides; with none it
	 * returns null.
	 */
	private Server getServer() {
		Server out = null;
		List<DataSource> dataSources = this.getObjects(true, DataSource.class);
		if (dataSources.size() > 0) {
			DataSource ds = dataSources.get(0);
			out = ds.getServer();
		}
		return out;
	}

    @Override
    public void setQueries(final List<? extends BusinessQuery> queries) throws MetadataException {
        if (queries == null) {
            _queries = new ArrayList<BusinessQuery>();
        } else {
            _queries = new ArrayList<BusinessQuery>(queries);
            Preconditions.ensureNonNullTypedElements(_queries, BusinessQuery.class);
        }
        List<AbstractModel> lineageAndThis = getLineage();
        lineageAndThis.add(this);
        for (BusinessQuery query : _queries) {
            if (lineageAndThis.contains(query)) {
                throw new MetadataException(
                    IQModelImplUtilities.getMessageFormatter(
                    "AbstractBusinessModel.InvalidToUseQueryAsPrivateQuery.fmt.txt",
                    ((AbstractModel) query).getIdentityString()));
            }
        }
    }

    @Override
    public List<BusinessQuery> getQueries() throws MetadataException {
        if (_queries == null)
            return new ArrayList<BusinessQuery>();
        return new ArrayList<BusinessQuery>(_queries);
    }

    @Override
	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessQuery query,
																	 @Nonnull Class<T> type)
			throws MetadataException {
		// A null type means all business model objects; only this model's objects whose isBasedOn
		// reports the query are returned.
		type = type == null ? (Class<T>) (Class) BusinessModelObject.class : type;
		IdentityList out = new IdentityList();
		List<BusinessModelObject> containedObjs = this.getObjects(false, BusinessModelObject.class);
        for (BusinessModelObject abmo : containedObjs) {
			if (type.isInstance(abmo) && ((AbstractBusinessModelObject)abmo).isBasedOn(query)) {
				T obj = type.cast(abmo);
				out.add(obj);
			}
		}

		return out.toList();
    }
    
    @Override
    public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type) {
		List<BusinessGroup> gpContainingBi = new ArrayList<>();
		for (BusinessGroup bgp : _businessGroups) {
			if (bgp.getType().equals(type) && bgp.contains(bmObject, false)) {
				gpContainingBi.add(bgp);
			}
		}
		return gpContainingBi;
	}

    @Override
	public FilterCascadeRule newFilterCascadeRule() throws MetadataException{
        // Builds a cascade rule bound to this model; it is not added here.
        changeableCheck();
        FilterCascadeRule cascade = new FilterCascadeRuleImpl(this);
        return cascade;
	}

    @Override
	public AssociationRule newAssociationRule() throws MetadataException {
        changeableCheck();
        AssociationRule rule = new AssociationRuleImpl(this);
        return rule;	
	}

    @Override
	public LasrRule newLasrRule() throws MetadataException {
        changeableCheck();
        LasrRule rule = new LasrRuleImpl(this);
        return rule;	
	}

    @Override
	public LasrRule newLasrRule(LasrType usage) throws MetadataException {
        changeableCheck();
        LasrRule rule =  new LasrRuleImpl(this, usage);
        return rule;	
	}

    @Override
	public ExportRule newExportRule(ExportType usage, ExportProperties... properties) throws MetadataException {
        changeableCheck();
        Export export =  ExportUtilities.newExport(this, usage, properties);
        ExportRule rule = ExportUtilities.newExportRuleObject(this);
        rule.setExport(export);
        return rule;	
	}
	
    @Nonnull
    protected List<LocalizableModelObject> getLocalizableModelObjects() throws MetadataException {
        List<LocalizableModelObject> mapLocObjs = new ArrayList<LocalizableModelObject>();
        mapLocObjs.addAll(_businessItems);
        mapLocObjs.addAll(_dataSources);
		mapLocObjs.addAll(_businessGroups);
		getLocalizableMapFolders(mapLocObjs, getRootMapFolder());
        return mapLocObjs;
    }

	private void getLocalizableMapFolders(List<LocalizableModelObject> folders,
			MapFolder mapFolder) {
		// The contains check keeps a folder from being added twice and stops the walk if a folder
		// is reached again; folders are visited parent before children.
		if(!folders.contains(mapFolder)) {
			folders.add(mapFolder);
			List<MapFolder> subFolders = mapFolder.getSubfolders();
			int size = subFolders.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					MapFolder subFolder = subFolders.get(i);
					getLocalizableMapFolders(folders, subFolder);
				}
			}
		} 
		
	}

	@Nonnull
	protected List<String> getLocalizablePropertyNames() {
        return Arrays.asList(new String[] {
            LOCALIZATION_KEY_NESTED_DATA_SOURCES, LOCALIZATION_KEY_NESTED_DATA_ITEMS,
            LOCALIZATION_KEY_NESTED_FILTER_ITEMS, LOCALIZATION_KEY_NESTED_PROMPTS,
            LOCALIZATION_KEY_NESTED_BUSINESS_GROUP, LOCALIZATION_KEY_NESTED_MAP_FOLDERS});		
	}

	@Nonnull
	protected HashMap<String, Class<?>> getLocalizablePropertyNamesAndClasses() {
		HashMap<String, java.lang.Class<?>> loc = new LinkedHashMap<String, Class<?>>();

        loc.put(LOCALIZATION_KEY_NESTED_DATA_SOURCES, DataSource.class);
        loc.put(LOCALIZATION_KEY_NESTED_DATA_ITEMS, DataItem.class);
        loc.put(LOCALIZATION_KEY_NESTED_FILTER_ITEMS, FilterItem.class);
        loc.put(LOCALIZATION_KEY_NESTED_PROMPTS, Prompt.class);
        loc.put(LOCALIZATION_KEY_NESTED_BUSINESS_GROUP, BusinessGroup.class);
        loc.put(LOCALIZATION_KEY_NESTED_MAP_FOLDERS, MapFolder.class);
		return loc;
	}

    @Override
    public PropertyList getLocalizableProperties()
	{
        return getLocalizableProperties(null);
    }

    @Override
    public void setLocalizableProperties(PropertyMap map)
    {
        setLocalizableProperties(null, map);
    }

    @Override
	public PropertyList getLocalizableProperties(Locale locale) throws UnexpectedLocalizationException {
        PropertyList list = new PropertyList();
		List<String> nestedPropNames = getLocalizablePropertyNames();
		HashMap<String, Class<?>> nestedPropNamesAndClasses = getLocalizablePropertyNamesAndClasses();

        PropertyList props;
		try {
			List<LocalizableModelObject> localizableModelObjects = getLocalizableModelObjects();
			if (!localizableModelObjects.isEmpty()) {
				for (int i = 0; i < nestedPropNamesAndClasses.size(); i++) {
					String nestedPropName = nestedPropNames.get(i);
					Class<?> nestedPropClass = nestedPropNamesAndClasses
							.get(nestedPropName);
					props = new PropertyList();
					boolean first = true;
					Iterator<LocalizableModelObject> iter = localizableModelObjects
							.iterator();
					while (iter.hasNext()) {
                        LocalizableModelObject locObj = iter.next();
                        if (locObj != null && nestedPropClass.isAssignableFrom(locObj.getClass())) {
							if (first) {
								list.addBlankLine();
								list.addComment(nestedPropName);
								first = false;
							}
							String localizationId = locObj.getLocalizationID();
							PropertyList nestedList = locObj
									.getLocalizableProperties(locale);
                            if (nestedList != null && !nestedList.isEmpty()) {
								props.addProperty(localizationId, nestedList);
								props.addBlankLine();
							} else if (_logger.isEnabled(Level.WARN)) {
								_logger.warn(IQModelImplUtilities
										.getMessage(
												"AbstractBusinessModel.LocalizableObjectNoProperties.txt",//$NON-NLS-1$
												locObj));
							}
                            iter.remove();
						}
					}
					if (!props.isEmpty()) {
						list.addProperty(nestedPropName, props);
					}
				}
				if (!localizableModelObjects.isEmpty()) {
					if (_logger.isEnabled(Level.WARN)) {
						_logger.warn(IQModelImplUtilities
								.getMessage(
										"AbstractBusinessModel.LocalizableObjectNotAllProps.txt",//$NON-NLS-1$
										localizableModelObjects));
					}

				}
			}
			return list;
		} catch (MetadataException e) {
			throw new UnexpectedLocalizationException(e);
		}
    }

    @Override
	public void setLocalizableProperties(Locale locale, PropertyMap map)
			throws UnexpectedLocalizationException {
		// A computational locale string is split on "_" or "-": "en_US" gives Locale("en","US"),
		// and up to three parts are used. With four or more parts, the current locale, possibly
		// inherited, is stored as this model's own. Then, for each category in the map, each
		// remaining object whose localization ID is present receives the category's nested map and
		// is dropped from the working list; leftovers are logged.
		List<String> nestedPropNames = getLocalizablePropertyNames();
		try {

            if (map.containsProperty(LOCALIZATION_KEY_COMPUTATIONAL_LOCALE)) {
                String localeStr = map.getProperty(LOCALIZATION_KEY_COMPUTATIONAL_LOCALE);
                Locale dataLocale = getComputationalLocale();
                String[] values = localeStr.split("[_-]");
                int args = values.length;
                if (args > 0) {
                    switch (args) {
                        case 1:
                            dataLocale = new Locale(values[0]);
                            break;
                        case 2:
                            dataLocale = new Locale(values[0], values[1]);
                            break;
                        case 3:
                            dataLocale = new Locale(values[0], values[1], values[2]);
                            break;
                    }
                }
                setComputationalLocale(dataLocale);
            }
			List<LocalizableModelObject> localizableModelObjects = getLocalizableModelObjects();
			if (!localizableModelObjects.isEmpty()) {
				for (int i = 0; i < nestedPropNames.size(); i++) {
					String nestedPropName = nestedPropNames.get(i);
					if (map.containsNestedProperty(nestedPropName)) {
						PropertyMap nestedMap = map
								.getNestedProperties(nestedPropName);
						if (nestedMap != null && !nestedMap.isEmpty()) {
                                Iterator<LocalizableModelObject> iter = localizableModelObjects.iterator();
                            while (iter.hasNext()) {
                                LocalizableModelObject locObj = iter.next();
                                if (locObj != null) {
									String locID = locObj.getLocalizationID();
									if (nestedMap.containsNestedProperty(locID)) {
										locObj.setLocalizableProperties(locale,
												nestedMap);
										iter.remove();
									}
                                }
                            }
                        }
                    }
                }
                if (localizableModelObjects.size() > 0
                    && _logger.isEnabled(Level.WARN)) {
					String message = IQModelImplUtilities
							.getMessage(
									"AbstractBusinessModel.LocalizableObjectNotAllPropsSet.txt")//$NON-NLS-1$
							+ localizableModelObjects;
					_logger.warn(message);
                }
            }
		} catch (MetadataException e) {
			throw new UnexpectedLocalizationException(e);
		}
	}

	/**
	 * Only the first DataSource among the localizable objects is read; the locales of its labels
	 * and descriptions are collected, default locales first, and duplicates are dropped in order.
	 */
	public Collection<Locale> getLocales() {
		Collection<Locale> allLocales = new LinkedHashSet<Locale>();
		List<LocalizableModelObject> localizableModelObjects;
		try {
			localizableModelObjects = getLocalizableModelObjects();
			if (localizableModelObjects != null
					&& !localizableModelObjects.isEmpty()) {
				for (LocalizableModelObject localizableModelObject : localizableModelObjects) {
					if (localizableModelObject instanceof DataSource) {
						LocalizableString labels = localizableModelObject
								.getLabels();
						getLocales(allLocales, labels);
						LocalizableString descs = localizableModelObject
								.getDescriptions();
						getLocales(allLocales, descs);
						break;
					}
				}
			}
		} catch (MetadataException e) {
			throw new UnexpectedLocalizationException(e);
		}
		return allLocales;
	}

	private void getLocales(Collection<Locale> locales,
			LocalizableString localizableString) {
		// A null string, a null default locale or a null locale list each add nothing.
		if (localizableString != null) {
			Locale defaultLocale = localizableString.getDefaultLocale();
			if (defaultLocale != null) {
				locales.add(defaultLocale);
			}
			List<Locale> labelLocales = localizableString.getLocales();
			if (labelLocales != null && labelLocales.size() > 0) {
				locales.addAll(labelLocales);
			}
		}
	}

	/**
	 * No preparation or cleanup is needed around localization here.
	 */
	public void beginLocalization() throws UnexpectedLocalizationException {
	}

	public void endLocalization() throws UnexpectedLocalizationException {
	}

	@Override
    public MapFolder getRootMapFolder() throws MetadataException {
        // May be null after clearReferencesToModelItems, or for a model made with the no-argument
        // constructor.
        return rootMapFolder;
	}
	
	/**
	 * Registering a folder that is already present replaces its item list with a new empty one.
	 */
	void addMapFolder(MapFolder newFolder) {
		 folders.put(newFolder, new ArrayList<BusinessItem>());
	}
	
	/**
	 * Returns the live list, or null for an unregistered folder.
	 */
	List<BusinessItem> getMapFolderItems(MapFolder folder) {
		return folders.get(folder);
	}
	
	/**
	 * Moves the item out of its previous folder's list before filing it, so refiling into the same
	 * folder moves it to the end. The target folder must already be registered, since its list is
	 * looked up directly.
	 */
	void addBusinessItemToMapFolder(BusinessItem item, MapFolder folder) {
		if (items.containsKey(item)) {
			Object bif = items.get(item);
			List<BusinessItem> fil = folders.get(bif);
			fil.remove(item);
		}
		items.put(item, folder);
		List<BusinessItem> folderItems = folders.get(folder);
		folderItems.add(item);
	}
	
	/**
	 * Removes only the folder's own entry; items entries that point to it are not touched here.
	 */
	void removeMapFolder(MapFolder folder) {
		if (folder != null) {
			folders.remove(folder);
		}
	}
	
	/**
	 * Uses the folder given by the caller rather than the one recorded in items.
	 */
	void removeBusinessItem(BusinessItem item, MapFolder folder) {
		if (item != null && folder != null) {
			items.remove(item);
			List<BusinessItem> fil = folders.get(folder);
			fil.remove(item);
		}
	}

	/**
	 * Empties the folder's list, drops each item's folder mapping, and returns the removed items
	 * in their folder order; a null folder returns the immutable empty list.
	 */
	List<BusinessItem> removeAllBusinessItems(MapFolder folder) {
			List<BusinessItem> removedItems;
			if (folder != null) {
				List<BusinessItem> folderItems = getMapFolderItems(folder);
				removedItems = new ArrayList<BusinessItem>(folderItems.size());
				Iterator<BusinessItem> itemsIter = folderItems.iterator();
				while (itemsIter.hasNext()) {
					BusinessItem item = itemsIter.next();
					items.remove(item);
					removedItems.add(item);
					itemsIter.remove();
				}
			} else {
				removedItems = Collections.emptyList();
			}
			return removedItems;
	}

	/**
	 * Null lists are ignored.
	 */
	void removeFromFolders(List<BusinessItem> itemsToRemove) {
		//need to trace items and remove them from folders, if necessary
		if (itemsToRemove != null) {
			for (BusinessItem item : itemsToRemove) {
				removeFromFolder(item);
			}
		}
	}

	/**
	 * The folder is found through the items map, so an item that was never filed is ignored.
	 */
	private void removeFromFolder(BusinessItem item) {
		//remove from items
		MapFolder f = items.remove(item);
		if (f != null) {
			List<BusinessItem> fil = folders.get(f);
			fil.remove(item);
		}

	}

	/**
	 * A live view: registering or removing folders changes it.
	 */
	Set<MapFolder> getAllFolders() {
		return folders.keySet();
    }

    @Override
    public MapFolder getMapFolderContaining(BusinessItem item)
        throws MetadataException {
        // Null when the item is not filed in any folder.
        return items.get(item);
    }

	@Override
	public @Nonnull List<BusinessItem> getBusinessItemsNotInMapFolders()
            throws MetadataException {
		// Only this model's own items are checked, so unfiled items of base models are not listed.
		List<BusinessItem> resultList = new ArrayList<BusinessItem>();
		List<BusinessItem> itemsInTheModel = this.getObjects(false, BusinessItem.class);
		for (BusinessItem item:itemsInTheModel) {
			if (!items.containsKey(item)) {
				resultList.add(item);
			}
		}
		return resultList;
	}

}
