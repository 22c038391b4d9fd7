package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.SecuredObjectInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectBase;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DataSecurityInterface implementation base for checking authorization for
 * attached tables and columns that reference OMR resources.
 */
public abstract class AbstractSecurityImpl implements DataSecurityInterface {

	/**
	 * {@link Map} with cached Boolean for authorization checked.
	 */
	private Map<Object, Boolean> _readCache = new HashMap<Object, Boolean>();
	private static final Logger _logger = LogManager.getLogger(AbstractSecurityImpl.class);

	/**
	 * Tests to see if the 'QualifiedColumn' data item is authorized. Concrete
	 * utility classes should override this method.
	 * 
	 * @param qualifiedCol
	 *            the 'QualifiedColumn' object to test
	 * @return true if the table is authorized, false otherwise
	 * @throws MetadataException
	 */
	protected abstract boolean isDataAccessible(QualifiedColumn qualifiedCol) throws MetadataException;

	/**
	 * Tests to see if the 'DataSourceTable' data item is authorized. Concrete
	 * utility classes should override this method.
	 * 
	 * @param dsTable
	 *            the 'DataSourceTable' object to test
	 * @return true if the table is authorized, false otherwise
	 * @throws MetadataException
	 */
	protected abstract boolean isDataAccessible(DataSourceTable dsTable) throws MetadataException;

	/**
	 * creates a SQL where clause for the 'DataSourceTable' filterable data
	 * item. Concrete utility classes should override this method.
	 * 
	 * @param dsTable
	 *            the 'DataSourceTable' object to create a where clause from
	 * @return the where clause for the data item, or null if none exists
	 * @throws MetadataException
	 */
	protected abstract String getDataFilter(DataSourceTable dsTable) throws MetadataException;

	/**
	 * Main constructor for an AbstractSecurityImpl element. A concrete utility
	 * class should call this constructor with their constructor code.
	 * 
	 * @param sessionInterface
	 *            the SessionContextInterface object that is to be used to check
	 *            permissions for the user represented by the object
	 * @throws MetadataException
	 */
	public AbstractSecurityImpl(SessionContextInterface sessionInterface) throws MetadataException {

		// Kept for getSessionContext and handed to cleanup by destroy; it is not checked for null
		// here.
		_session = sessionInterface;
	}

	/**
	 * Runs destroy when the object is collected, so the read cache is cleared and the session
	 * reference dropped even if no caller invoked destroy.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		destroy();
	}

	/**
	 * After this call getSessionContext returns null and all cached read results are gone, so
	 * later permission checks query the metadata again.
	 */
	public void destroy() throws MetadataException {
		cleanup(_session);
		_session = null;
	}

	/**
	 * Clears every cached read result, so later permission checks ask the server again.
	 */
	protected synchronized void cleanup(SessionContextInterface session) throws MetadataException {

		if (_readCache != null) {
			_readCache.clear();
		}
	}

	SessionContextInterface _session = null;

	/**
	 * Returns the session context used by this security object for authoring.
	 * 
	 * @return the {@link SessionContextInterface} object that is to be used to
	 *         check permissions for the user represented by the object
	 */
	public SessionContextInterface getSessionContext() {

		return _session;
	}

	/**
	 * Tests to see if passed in resource is viewable. This validation could be
	 * expensive, so the implementation is free to cache the permissions to
	 * objects.
	 * 
	 * @param resource
	 *            the resource to test
	 * @return true if the resource is viewable, false otherwise
	 * @throws MetadataException
	 */
	public boolean isDataAccessible(SecuredObjectInterface resource) throws MetadataException {

		// QualifiedColumn is tested before DataSourceTable, so an object implementing both takes
		// the column check. Any other secured object is reported accessible.
		if (resource instanceof QualifiedColumn) {
			return isDataAccessible((QualifiedColumn) resource);
		} else if (resource instanceof DataSourceTable) {
			return isDataAccessible((DataSourceTable) resource);
		}

		return true;
	}

	/**
	 * Tests to see if the secured resources attached to the data item are
	 * viewable. This validation could be expensive, so the implementation is
	 * free to cache the permissions to objects. The passed in object is tested
	 * first, then every secured resource under it. The data item must belong to
	 * a Business Model that has a session, or an exception will be thrown.
	 * 
	 * @param resource
	 *            the resource to test
	 * @return true if the resource attached to the data item is viewable, false
	 *         otherwise
	 * @throws MetadataException
	 */
	public boolean isDataAccessible(BusinessModelObject resource) throws MetadataException {

		// A missing business model or session is an error, not a denial. The session found here is
		// only checked for presence.
		BusinessModel bizModel = resource.getBusinessModel();
		if (bizModel == null) {
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("AbstractSecurityImpl.ErrorMustBeAddedToMap.fmt.txt", resource, resource.getIntraModelID()));
		}
		SessionContextInterface session = bizModel.getSession();

		if (session == null) {
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("AbstractSecurityImpl.ErrorHasNoSessionContext.fmt.txt", resource, resource.getIntraModelID()));
		}

		// The object itself is checked before its descendants. The first denial ends the walk, so
		// descendants after a denied item are never checked.
		if (resource instanceof SecuredObjectInterface) {

			boolean authorized = isDataAccessible((SecuredObjectInterface) resource);
			if (!authorized) {
				return false;
			}
		}

		List<SecuredObjectInterface> resources = resource.getResources(SecuredObjectInterface.class, BusinessModel.SEARCH_THRU_ALL);
		for (int i = 0; i < resources.size(); i++) {

			SecuredObjectInterface securedObject = resources.get(i);
			boolean authorized = isDataAccessible(securedObject);
			if (!authorized) {
				return false;
			}
		}

		return true;
	}

	/**
	 * creates a SQL where clause for the filterable data item. Data items that
	 * do not support row-level security will not contain any data filters.
	 * 
	 * @param secureFilterableObject
	 *            the object to create a where clause from
	 * @return the where clause for the data item, or an empty string for data
	 *         items that are not data source tables
	 * @throws MetadataException
	 */
	public String getDataFilter(SecuredObjectInterface secureFilterableObject) throws MetadataException {

		// Non-table objects get an empty clause. For a table the subclass result is returned as
		// is, which may be null.
		String filterClause = "";

		if (secureFilterableObject instanceof DataSourceTable) {

			filterClause = getDataFilter((DataSourceTable) secureFilterableObject);
		}

		return filterClause;
	}

	/**
	 * Returns false if the start object or its underlying Table or Column lacks Read permission.
	 * Only objects that expose a MetadataInterface are checked and cached; anything else,
	 * including a null table or column, counts as readable. The combined result is never stored
	 * under the start object's key unless the start object itself was checked.
	 */
	protected boolean hasOMRQueryReadPermission(Object startObject) throws MetadataException {

		boolean test = true;

		/*
		 * Check the start object first, then its underlying OMR table or
		 * OMR column resource.
		 */
		List<Object> toCheck = findResourceToCheck(startObject);
		for (int i = 0; i < toCheck.size(); i++) {
			Object obj = toCheck.get(i);
			Boolean cachedTest = _readCache.get(obj);
			if (cachedTest != null) {
				// A cached false from an earlier check denies without another server call.
				test = cachedTest.booleanValue();
			} else {
				/*
				 * Lets get the MetadataInterface object and check read
				 * permission on the resource. All JFS and OMIUtil exception
				 * will be rethrown as MetadataException
				 */
				MetadataInterface mi = null;
				if (obj instanceof JFSResource) {

					JFSResource jfs = (JFSResource) obj;
					mi = jfs.getMetadataInterface();
				} else if (obj instanceof OMAResource) {

					OMAResource omaResource = (OMAResource) obj;
					CMetadata cMetadata = omaResource.getOMAObject();
					// An OMA resource without an OMA object has nothing to check and is
					// treated as readable.
					if (cMetadata != null) {

						mi = omaResource.getJFSObject();
					}
				}

				if (mi != null) {

					try {
						// Both outcomes are cached, so each object reaches the server at most
						// once until cleanup clears the cache.
						boolean authorized = mi.isAuthorized("Read");
						_readCache.put(obj, new Boolean(authorized));

						if (!authorized) {
							test = authorized;
						}
					} catch (RemoteException e) {
						if (_logger.isEnabled(Level.ERROR)) {
							_logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + mi, e);
						}
						throw new MetadataException(e);
					} catch (ServiceException e) {
						if (_logger.isEnabled(Level.ERROR)) {
							_logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + mi, e);
						}
						throw new MetadataException(e);
					}

				}
			}

			if (test == false) {
				/* we can break out if any resource is not readable */
				break;
			}
		}

		return test;
	}

	/**
	 * Builds the ordered list [start object, underlying Table or Column]. The contains test stops
	 * a Table or Column that is itself the start object from being checked twice. A null table or
	 * column is still added.
	 */
	private List<Object> findResourceToCheck(Object startObject) throws MetadataException {

		List<Object> toCheck = new ArrayList<Object>();
		toCheck.add(startObject);

		/*
		 * We need to check for the underlying OMR table and OMR column object.
		 * If we have a data source table, find it's associated table resource
		 * and add it to the check list.
		 */
		if (startObject instanceof DataSourceTable) {

			DataSourceTable dst = (DataSourceTable) startObject;
			Table table = dst.getTable();
			if (!toCheck.contains(table)) {

				toCheck.add(table);
			}
		} else if (startObject instanceof QualifiedColumn) {

			QualifiedColumn qc = (QualifiedColumn) startObject;
			Column col = qc.getColumn();
			if (!toCheck.contains(col)) {

				toCheck.add(col);
			}
		}

		return toCheck;
	}

	/**
	 * Returns the 'Table' object that is attached to the 'DataSourceTable'
	 * object. A single 'Table' object must be associated to the data source
	 * table, or 'null' will be returned.
	 * 
	 * @param dsTable
	 *            the 'DataSourceTable' object to get the 'Table' object for
	 * 
	 * @return the 'Table' object representing the underlying table
	 */
	protected Table getUnderlyingTable(DataSourceTable dsTable) {

		// test to see if the resource is based on a table
		List<Table> underlyingTables = dsTable.getResources(Table.class, BusinessModel.SEARCH_THRU_ALL);
		// Zero or several Table resources both give null, so callers cannot tell the two cases
		// apart.
		if (underlyingTables.size() != 1) {

			return null;
		}

		Table table = underlyingTables.get(0);

		return table;
	}

	/**
	 * Gets fully qualified name of the passed in 'DataSourceTable' object. The
	 * fully qualified name is in the format: 'libname.tablename'. The library
	 * name in the fully qualified name is optional. The libname and tablename
	 * are the LIBNAME and TABLENAME physical resources that represent the table
	 * in the metadata.
	 * 
	 * @param dsTable
	 *            the 'DataSourceTable' object to get the fully qualified table
	 *            name for
	 * @return the fully qualified table name
	 * @throws MetadataException
	 */
	protected String getFullyQualifiedTableName(DataSourceTable dsTable) throws MetadataException {

		// A missing table and a table with no usable name raise the same message.
		Table table = getUnderlyingTable(dsTable);
		if (table == null) {

			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("AbstractSecurityImpl.ErrorGettingUnderlyingTable.fmt.txt",
					dsTable, dsTable.getIntraModelID()));
		}

		/*
		 * The 'DBMS Name' value of the 'Table' object is where the database
		 * table name for the table is stored. If it is not set, the SAS table
		 * name from the 'SAS Name' attribute is used, and if that is not set
		 * either, the 'Label' of the metadata table is used. The 'DBMS Name'
		 * takes precedence over the 'SAS Name', which takes precedence over
		 * the 'Label'.
		 */
		String dbmsName = table.getDbmsName();
		String sasName = table.getSasName();
		String label = table.getLabel();

		if (_logger.isDebugEnabled()) {

			_logger.debug("getFullyQualifiedTableName for " + dsTable.getIntraModelID() + " dbmsName=[" + dbmsName + "] sasName=[" + sasName + "] label=[" + label + "]");
		}

		String tableName = null;
		// A name counts as missing when it is null or only whitespace, and the chosen name is
		// returned untrimmed. Example: dbmsName "  ", sasName "SALES" and libref "MYLIB" give
		// "MYLIB.SALES".
		if (dbmsName == null || dbmsName.trim().length() == 0) {

			if (sasName == null || sasName.trim().length() == 0) {

				if (label == null || label.trim().length() == 0) {

					throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("AbstractSecurityImpl.ErrorGettingUnderlyingTable.fmt.txt",
							dsTable, dsTable.getIntraModelID()));
				} else {

					tableName = label;

					if (_logger.isDebugEnabled()) {

						_logger.debug("using label=[" + label + "]");
					}
				}
			} else {

				tableName = sasName;

				if (_logger.isDebugEnabled()) {

					_logger.debug("using sasName=[" + sasName + "]");
				}
			}
		} else {

			tableName = dbmsName;

			if (_logger.isDebugEnabled()) {

				_logger.debug("using dbmsName=[" + dbmsName + "]");
			}
		}

		// get the library name
		Schema schema = dsTable.getAccessPath().getSchema();
		String prefix = "";
		// Only a SASLibrary with a non-blank libref adds a prefix. Any other schema type yields
		// the bare table name.
		if (schema instanceof SASLibrary) {

			String libname = ((SASLibrary) schema).getLibref();
			if (libname != null && libname.trim().length() != 0) {

				prefix = libname + ".";
			} else {

				if (_logger.isDebugEnabled()) {

					_logger.debug("libname is [" + libname + "] for " + schema.getIdentityString() + " will not include library prefix");
				}
			}
		}

		if (_logger.isDebugEnabled()) {

			_logger.debug("fully qualified name is [" + prefix + tableName + "]");
		}

		return prefix + tableName;
	}

	/**
	 * Gets the name of the repository associated with this 'MetadataInterface'
	 * object. The repository is first looked up from the object's path url; if
	 * none is found there and the object's repository entity is a 'CMetadata'
	 * object, the repository is looked up from that entity.
	 * 
	 * @param smartObject
	 *            smart proxy obect that implements 'getRepositoryEntity'
	 * @return the repository name, or null if none was found
	 */
	protected static String getRepositoryName(MetadataInterface smartObject) throws RemoteException, ServiceException, MdException {

		String repositoryName = null;

		// The id is read only for the debug message. The lookup relies on the path URL and then on
		// the repository entity.
		String id = smartObject.getReposId();

		if (_logger.isDebugEnabled()) {
			_logger.debug("Find repository for object=" + smartObject + " id=" + id);
		}

		// Try from the smartObject.getPathUrl()
		PathUrl pathToObject = smartObject.getPathUrl();
		if (_logger.isDebugEnabled()) {
			_logger.debug("  Looking in smartObject.getPathUrl=" + pathToObject);
		}
		if (pathToObject != null) {
			repositoryName = pathToObject.getRepository();

			if ((repositoryName != null) && (_logger.isDebugEnabled())) {
				_logger.debug("Returning smart object's repository, found=" + repositoryName);
			}
		}

		// The repository entity is used only when the path URL is absent or names no repository.
		// An entity that is not CMetadata leaves the result null.
		if (null == repositoryName) {

			Object repositoryEntity = smartObject.getRepositoryEntity();
			if (repositoryEntity instanceof CMetadata) {

				CMetadata cmObject = (CMetadata) repositoryEntity;
				repositoryName = getRepositoryName(cmObject);
			}
		}

		return repositoryName;
	}

	/**
	 * Gets the name of the repository associated with a 'MdObjectBase' object.
	 * 
	 * @param mdObject
	 *            the 'MdObjectBase' object to get the repository for
	 * @return the repository name, or null if none was found
	 */
	protected static String getRepositoryName(MdObjectBase mdObject) throws RemoteException, ServiceException, MdException {
		String repositoryName = null;

		// A null object yields null without any server call.
		if (null != mdObject) {
			// We have an MdObjectBase (which is really an MdObjectProxy) and we use
			// the object to get the repositories. We assume if the MdObjectBase is in
			// the repository R, then ReposID of format R.misc.object will be part of
			// the repositories map. We call getId(), pick off head, and use it
			// to find the repository.

			String id = mdObject.getId();
			// The part of the id before the first '.' is matched against repository ids. Example:
			// id "ABC123.XYZ789" gives lookforRepository "A0000001.ABC123". An id without '.'
			// makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
			int index = id.indexOf('.');
			String suffix = id.substring(0, index);
			String lookforRepository = "A0000001." + suffix;
			if (_logger.isDebugEnabled()) {
				_logger.debug("   Looking in all repositories to find one with id=" + lookforRepository);
			}
			MdStore mdStore = mdObject.getObjectStore();
			if (_logger.isDebugEnabled()) {
				_logger.debug("   smartObject MdStore object=" + mdStore + ((mdStore != null) ? (", class=" + mdStore.getClass().getName()) : "")); //$NON-NLS-1$
			}
			MdFactory mdFactory = mdStore.getFactory();
			if (_logger.isDebugEnabled()) {
				_logger.debug("   smartObject MdFactory object=" + mdFactory + ((mdFactory != null) ? (", class=" + mdFactory.getClass().getName()) : "")); //$NON-NLS-1$
			}
			MdOMIUtil mdOMIUtil = mdFactory.getOMIUtil();
			if (_logger.isDebugEnabled()) {
				_logger.debug("   smartObject MdOMIUtil object=" + mdOMIUtil + ((mdOMIUtil != null) ? (", class=" + mdOMIUtil.getClass().getName()) : ""));
			}

			//returns List<CMetadata>
			List<CMetadata> listCMetadataRepositories = mdOMIUtil.getRepositories();
			if (_logger.isDebugEnabled()) {
				_logger.debug("   smartObject MdOMIUtil CMetadataRepositories=" + listCMetadataRepositories
						+ ((listCMetadataRepositories != null)
								? (", class=" + listCMetadataRepositories.getClass().getName())
								: ""));
			}

			if (listCMetadataRepositories != null) {

				if (_logger.isDebugEnabled()) {
					_logger.debug("   searching " + listCMetadataRepositories.size() + " repository defs");
				}

				Iterator<CMetadata> iter = listCMetadataRepositories.iterator();
				// Stops at the first repository def whose id equals lookforRepository and whose
				// name is non-null. Entries that are not MdObjectBase are skipped, and no match
				// returns null.
				while (iter.hasNext() && (null == repositoryName)) {
					CMetadata repObject = iter.next();

					// Print out the object
					if (_logger.isDebugEnabled()) {
						_logger.debug("     repository def object=" + repObject + ((repObject != null) ? (", class=" + repObject.getClass().getName()) : ""));
					}
					if (repObject instanceof MdObjectBase) {
						MdObjectBase mdRepositoryObject = (MdObjectBase) repObject;

						String cmName = mdRepositoryObject.getName();
						String cmID = mdRepositoryObject.getId();

						if (_logger.isDebugEnabled()) {
							_logger.debug("       CMetadata name=" + cmName + " id=" + cmID);
						}

						if (null != cmID && null != cmName && cmID.equals(lookforRepository)) {
							repositoryName = cmName;

							if (repositoryName != null) { // We found the repository, we are done.
								if (_logger.isDebugEnabled()) {
									_logger.debug("   MATCH found=" + repositoryName + " for id=" + lookforRepository);
								}
							}
						}
					}
				}
			}
		}

		return repositoryName;
	}

	/**
	 * Gets the flag for the 'HonorTableSecurity' extension property for the
	 * 'DataSourceTable' object. The 'DataSourceTable' object must represent a
	 * 'Table' object directly mapped to a physical resource that is attached to
	 * a 'Root' object. If any other object type is passed in, false will be
	 * returned.
	 * 
	 * @param dataSourceTable
	 *            the 'DataSourceTable' object to get table information for
	 * @return the flag for the table
	 * @throws MetadataException
	 */

	public boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException {

		// Anything other than an OMAResource table whose OMA object is a Root returns false
		// without a lookup.
		boolean ret = false;

		Table table = dataSourceTable.getTable();
		if (table instanceof OMAResource) {

			OMAResource omaResource = (OMAResource) table;
			CMetadata cMetadata = omaResource.getOMAObject();

			// Only attached tables to a root object are currently supported.
			if (cMetadata instanceof Root) {

				Root root = (Root) cMetadata;
				// Any Throwable from the extension lookup, runtime errors included, is logged and
				// rethrown as a MetadataException naming this data source table.
				try {

					ret = isHonorTableSecurityEnabled(root);
				} catch (Throwable e) {

					MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.fmt.txt", dataSourceTable
							, dataSourceTable.getIntraModelID());
					if (_logger.isEnabled(Level.ERROR)) {
						_logger.error(msg.toString());
					}
					throw new MetadataException(msg, e);
				}
			}
		}

		return ret;
	}

	/**
	 * Gets the flag for the 'HonorTableSecurity' extension property for the OMR
	 * 'Root' object. The 'Root' object must contain an extension property named
	 * 'HonorTableSecurity', that contains an upper or lowercase 'Y', or 'N', in
	 * it's value. If any other value is set in the value, a warning is logged
	 * and the default of false will be returned.
	 * 
	 * @param rootObject
	 *            the 'Root' object to test
	 * @return the flag for the given table. If there is no flag attached to the
	 *         table, the value of false will be returned.
	 * @throws RemoteException
	 *             if there is a problem retrieving the table extension
	 * @throws MdException
	 *             if there is a problem retrieving the table extension
	 */
	private boolean isHonorTableSecurityEnabled(Root rootObject) throws RemoteException, MdException {

		// Only the first extension whose name matches either spelling, ignoring case, decides the
		// result; later matches are ignored. Values are trimmed before comparison. " y " gives
		// true. null, "" and "n" give false. Anything else, such as "yes", gives false with a
		// warning.
		boolean ret = false;

		// get all the 'Extension' objects attached to the table
		List<Extension> extns = AssociationListUtil.filteredSnapshot(rootObject.getExtensions(true), Extension.class);
		if (!extns.isEmpty()) {

			// Iterate over extensions looking for 'HonorTableSecurity'
			// extension property
			boolean found = false;
			Iterator<Extension> iter = extns.iterator();
			while (iter.hasNext() && !found) {

				Extension extension = iter.next();
				String name = extension.getName();

				if (name.equalsIgnoreCase("HonorTableSecurity") || name.equalsIgnoreCase("Honor Table Security")) {
					found = true;

					String value = extension.getValue();

					// A null value is logged at info level rather than as a warning.
					if (value == null) {
						ret = false;
						MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.InfoHonorTableSecurityValueEmpty.fmt.txt", value
								, name, rootObject.getName());
						if (_logger.isInfoEnabled()) {
							_logger.info(msg.toString());
						}
					} else {

						value = value.trim();

						if (value.equalsIgnoreCase("Y")) {

							ret = true;
							if (_logger.isDebugEnabled()) {

								_logger.debug("Found value '" + value + "' for HonorTableSecurity extension '" + name + "' on OMR object '" + rootObject.getName() + "'.");
							}
						} else {
							/*
							 * if the value is not Y, N, or an empty string, then
							 * log a warning
							 */
							ret = false;
							if (value.length() > 0 && !value.equalsIgnoreCase("N")) {

								MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.WarnHonorTableSecurityValueInvalid.fmt.txt",
										value, name, rootObject.getName());
								if (_logger.isEnabled(Level.WARN)) {
									_logger.warn(msg.toString());
								}
							} else {
								// value is 'N' or an empty string
								if (_logger.isDebugEnabled()) {

									_logger.debug("Found value '" + value + "' for HonorTableSecurity extension '" + name + "' on OMR object '" + rootObject.getName() + "'.");
								}
							}
						}
					}

				}

			}
		}

		if (_logger.isDebugEnabled()) {

			_logger.debug("HonorTableSecurity for OMR object '" + rootObject.getName() + "' is " + ret + ".");
		}

		return ret;

	}

}
