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
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.security.login.ServerPrincipalInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * AbstractSecurityImpl.java
 * <p>
 * Implementation of the data security plug-in support for accessing IQ Fact and Dimension table data in
 * DataProviders.
 */
public abstract class AbstractSecurityImpl implements DataSecurityInterface
	{
	public	static final	String	RB_KEY = "AbstractSecurityImpl.";
	
	/**
	 * Read-permission results keyed by resource object. Entries are removed only in finalize, so a
	 * permission change on the server is not seen by an existing instance. The HashMap is
	 * unsynchronized.
	 */
	private			Map			_readCache = new HashMap();

	SessionContextInterface _session = null;
				
	public void finalize()
		{
		// Nulling the map makes any later permission check on this instance throw a
		// NullPointerException.
		_readCache.clear();
		_readCache = null;
		}

	public AbstractSecurityImpl(SessionContextInterface session) throws MetadataException
		{
		setSessionContext(session);
		}
	
	/**
	 * <p>Get the session context
	 * 
	 * @return the session context
	 */
	public SessionContextInterface getSessionContext()
		{
		return _session;
		}

	/**
	 * <p>Set the session context that the isDataAccessible and getDataFilter call. The behavior
	 * of these methods may be customized by storing additional information in the
	 * session. 
	 * 
	 * @param session the session context
	 */
	public void setSessionContext(SessionContextInterface session) throws MetadataException
		{
		_session = session;
		}
	
	/**
	 * <p>
	 * Check if the DataProvider should return data form the table associated with the QualifiedColumn or to
	 * the table columns associated with the DataSourceTable. This is used when a client instance creates a
	 * DataProvider. It is important to realize that this applies the data that associated with the tables, not
	 * the metadata. Users may still visibly query BO's associated with the table without restraint.
	 * <p> 
	 * This default implementation delegates QualifiedColumn and DataSourceTable objects to their
	 * specific checks; any other object is accessible.
	 * 
	 * @param securedObject - SecuredObjectInterface the QualifiedColumn or DataSourceTable to check
	 * @return boolean - true if data for the column should be returned in the result set
	 * @throws MetadataException
	 */
	public boolean isDataAccessible(SecuredObjectInterface securedObject) throws MetadataException
		{
		if (securedObject instanceof QualifiedColumn)
			return isDataAccessible((QualifiedColumn)securedObject);
		else if (securedObject instanceof DataSourceTable)
				return isDataAccessible((DataSourceTable)securedObject);

		// Objects that are neither columns nor tables are never restricted.
		return true;
		}
	
	public boolean isDataAccessible(BusinessModelObject resource) throws MetadataException
		{
		BusinessModel model = resource.getBusinessModel();
		if (model == null)
			{
			String msgArgs[] = new String[2];
			msgArgs[0] = resource.getLabel();
			msgArgs[1] = resource.getIntraModelID();
			
			String msg = IQMetadataResourceBundle.getMessageString(RB_KEY +  "ErrorMustBeAddedToMap.txt", msgArgs);
			throw new MetadataException(msg);
			}

		// The session is only required to be present here. The checks below do not read it.
		SessionContextInterface sessionContext =  model.getSession();
		if (sessionContext == null)
			{
			String msgArgs[] = new String[2];
			msgArgs[0] = resource.getLabel();
			msgArgs[1] = resource.getIntraModelID();
			
			String msg = IQMetadataResourceBundle.getMessageString(RB_KEY +  "ErrorHasNoSessionContext.txt", msgArgs);
			throw new MetadataException(msg);
			}
		
		// The object itself is checked before its children, and the first denial anywhere returns
		// false.
		if (resource instanceof SecuredObjectInterface)
			{
			boolean authorized = isDataAccessible((SecuredObjectInterface)resource);
			if (!authorized)
				return false;
			}

		// Fetches every SecuredObjectInterface below this object; the depth of 65535 means all
		// levels. The lazy class load can race between threads, but both threads store the same
		// Class.
		List resources = resource.getResources(securedObjectInterfaceClass == null 	//return all resources (depth all levels)
				? (securedObjectInterfaceClass = loadClass("com.ralnoro.iquery.metadata.business.impl.SecuredObjectInterface"))
				: securedObjectInterfaceClass, 65535);
		for (int i = 0; i < resources.size(); i++)
			{
			SecuredObjectInterface securedObject = (SecuredObjectInterface)resources.get(i);
			boolean authorized = isDataAccessible(securedObject);
			if (!authorized)
				return false;
			}

		return true;
		}
	
	/**
	 * <p>
	 * Return a data filter for the DataProvider table
	 * <p> 
	 * This default implementation delegates DataSourceTable objects to their specific filter;
	 * any other object gets an empty filter.
	 * 
	 * @param securedFilterableObject - SecuredObjectInterface the data table to check
	 * @return String - "BUSINESSTABLE.COLUMN EQ 'VALUE'" the filter, returns only usable for
	 * the client instance data grid
	 * @throws MetadataException
	 */
	public String getDataFilter(SecuredObjectInterface securedFilterableObject) throws MetadataException
		{
		if (securedFilterableObject instanceof DataSourceTable)
			return getDataFilter((DataSourceTable)securedFilterableObject);

		// Any other object gets no filter.
		return "";
		}
	
	/** Lazily loaded class types used for resource lookups */
	static Class tableClass;
	static Class securedObjectInterfaceClass;

	protected abstract boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException;

	protected abstract boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException;

	protected abstract String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException;
	
	

	/**
	 * <p>
	 * Read the metadata to determine if this object has read access
	 * <p>
	 * This method determines if the metadata can be read for the Object as well as
	 * its underlying Table or Column object. Results are cached per object.
	 * @param startObject any 
	 * @return <code>true<code> if the object has read permission <code>false</code> 
	 * @throws MetadataException
	 *
	 */
	protected boolean hasOMRQueryReadPermission(Object startObject) throws MetadataException
		{
		boolean test = true;
		// A stored denial for the start object is returned at once. A stored grant still goes on
		// to check its table or column below.
		Boolean cachedTest = (Boolean) _readCache.get(startObject);
		if (cachedTest != null && !cachedTest.booleanValue())
			{
			test = cachedTest.booleanValue();
			return test;
			}
		else
			{
			List toCheck = findResourceToCheck(startObject);

			for (int i = 0; i < toCheck.size(); i++)
				{
				Object obj = toCheck.get(i);
				
				// A stored true sets test back to true. That is harmless because the loop breaks
				// as soon as test turns false.
				cachedTest = (Boolean) _readCache.get(obj);
				if (cachedTest != null)
					{
					test = cachedTest.booleanValue();
					}
				else
					{
					MetadataInterface metadataInterface = null;
					if (obj instanceof JFSResource)
						{
						JFSResource jfs = (JFSResource) obj;
						metadataInterface = jfs.getMetadataInterface();
						}
					else if (obj instanceof OMAResource)
						{
						OMAResource omaResource = (OMAResource) obj;
						CMetadata cMetadata = omaResource.getOMAObject();
						if (cMetadata != null && obj instanceof OMAResourceImpl)
							{
							RepositoryInterface repos = ((OMAResourceImpl)obj).getRepository();
							Factory omrFactory = new Factory();
							
							try
								{
								metadataInterface = omrFactory.process(cMetadata);
								metadataInterface.setRepository(repos);
								}
							catch (RemoteException e)
								{
								Logger.error("Error in omrFactory while processing cMetadata Object=" + cMetadata, this, e);
								throw new MetadataException(e,null);
								}
							catch (ServiceException e)
								{
								Logger.error("Error in omrFactory while processing cMetadata Object=" + cMetadata, this, e);
								throw new MetadataException(e,null);
								}
							}
						}
					
					// An object that yields no MetadataInterface counts as readable and is not
					// cached, so it is resolved again on every call.
					if (metadataInterface != null)
						{
						try
							{
							boolean authorized = metadataInterface.isAuthorized("Read");
							// Only results that were actually evaluated are cached. When
							// isAuthorized throws, nothing is stored and the error propagates as a
							// MetadataException.
							_readCache.put(obj, new Boolean(authorized));
							if (!authorized)
								test = authorized;
							}
						catch (RemoteException e)
							{
							Logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + metadataInterface, this, e);
							throw new MetadataException(e,null);
							}
						catch (ServiceException e)
							{
							Logger.error("Error reading isAuthrorized on MetadataInterface of Object=" + metadataInterface, this, e);
							throw new MetadataException(e,null);
							}
						}
					}
				// Stop at the first denied object. The start object comes first, so its denial
				// skips the table or column check.
				if (!test)
					break;
				}
			return test;
			}
		}
	
	private List findResourceToCheck(Object startObject) throws MetadataException
		{
		List toCheck = new ArrayList();
		// Order matters: the start object is checked before its table or column. The contains
		// check keeps a resource that is its own table or column from being checked twice. A null
		// table or column is still added, and it is then treated as readable.
		toCheck.add(startObject);
		
		if (startObject instanceof DataSourceTable)
			{
			DataSourceTable dst = (DataSourceTable) startObject;
			Table table = dst.getTable();
			if (!toCheck.contains(table))
				toCheck.add(table);
			}
		else if (startObject instanceof QualifiedColumn)
			{
			QualifiedColumn qc = (QualifiedColumn) startObject;
			Column col = qc.getColumn();
			if (!toCheck.contains(col))
				toCheck.add(col);
			}
		
		return toCheck;
		}
	
	/** 
	 * @return debug enabled flag 
	 */
	protected boolean debugEnabled()
		{
		return Logger.isDebugEnabled(getClass());
		}
	
	/** 
	 * Prints a debug string. The calling class name will also be printed. 
	 * @param info message string
	 */
	protected void debug(String info)
		{
		Logger.debug(info, getClass());
		}
 
	/**
	 * <p>
	 * Get a set of login values.
	 * @return String[5], values are user, encoded pwd, domain, host and port in string values.
	 * @param userContext UserContextInterface instance to use as a source to obtain the identity.
	 * @throws RemoteException
	 * @throws SasPasswordEncodingException
	 */
	protected String[] getLoginInformation(UserContextInterface userContext) throws RemoteException, SasPasswordEncodingException
		{
		//attempt to obtain a cidentity from the environment
		String userid = null;
		String password = null;
		String domain = null;
		
		String host = null;
			String port = null;
		
		Set principles = null;
		
		//get an identity from logon credentials
		List identities = userContext.getIdentities();
		// Only the first identity is used; any further identities are ignored.
		if (identities.size() > 0)
			{
			Object object = identities.get(0);
			if (debugEnabled())
				debug("Checking identity=" + object + ", class=" + object.getClass().getName());
			if (object instanceof UserIdentityInterface)
				{
				UserIdentityInterface identity = (UserIdentityInterface) object;
				userid = (String) identity.getUserIdentity();
				password = (String) identity.getCredential();
				domain = identity.getDomain();
				if (debugEnabled())
					debug("FOUND! Userid=" + userid + ", Domain=" + domain);
				}
			}
		
		if (debugEnabled())
			debug("Userid=" + userid + ", THIS SHOULD NOT BE NULL!!!");
		
		//now, lookup host and port information from matching principle
		principles = userContext.getPrincipals();
		if (principles != null)
			{
			Iterator iterPrinciples = principles.iterator();
			while (iterPrinciples.hasNext())
				{
				Object item = iterPrinciples.next();
				if (debugEnabled())
					debug("Checking principle=" + item + ", class=" + item.getClass().getName());

				if (item instanceof ServerPrincipalInterface)
					{
					ServerPrincipalInterface spi = (ServerPrincipalInterface) item;
					
					String name = spi.getUserId();
					String tmpHost = spi.getHost();
					// The int port becomes a string, for example 8561 becomes "8561".
					String tmpPort = Integer.toString(spi.getPort());
					String tmpDomain = spi.getDomain();
					
					if (debugEnabled())
						{
						debug("ServerPrincipalInterface found, userid=" + name + ", host=" + tmpHost + ", port=" + tmpPort + ", domain=" + tmpDomain);
						debug("Checking for match betwen ServerPrincipal userid=" + name + " domain=" + tmpDomain + " and Identity userid=" + userid + " domain=" + domain);
						}
					
					// The host and port are taken from the first server principal whose user id
					// equals the identity's. If userid is null, nothing matches and host and port
					// stay null.
					if (name.equals(userid))
						{
						if (debugEnabled())
							debug("Matched userid, using host=" + tmpHost + ", port=" + tmpPort);
						host = tmpHost;
						port = tmpPort;
						break;
						}
					}
				}
			}
		
		// A missing password becomes an empty string in the result, and it is never encoded.
		if (password == null)
			password = "";
		
		String encPassword = "";
		if (password.length() > 0)
			encPassword = encrypt(password);
		
		if (debugEnabled())
			debug("after scanning principles> host=" + host + ", port=" + port + ", user=" + userid + ", pwd=" + (encPassword.length() > 0 ? "****" : "") + ", domain" + domain);

		// The order is fixed: user, encoded password, domain, host, port. Any entry except the
		// password may be null.
		return new String[] { userid, encPassword, domain, host, port };
		}
	
	/**
	 * <p>
	 * Encrypt the value using the sas001 encoding algorithm.
	 * @param value to be encrypted
	 * @return String encrypted value
	 * @throws SasPasswordEncodingException
	 */
	protected String encrypt(String value) throws SasPasswordEncodingException
		{
		String valToEncrypt = null;
		
		try
			{
			// Decoding first keeps an already encoded password from being encoded twice. If
			// decoding fails for any reason, the raw value is encoded instead.
			valToEncrypt = SasPasswordString.decode(value);
			}
		catch (Exception e)
			{
			valToEncrypt = value;
			}
		
		String encValue =  SasPasswordString.encode("sas001" , valToEncrypt);
		return encValue;
		}
	
	/**
	 * <p>
	 * Get the underlying table resource of the DataSourceTable.
	 * @param dsTable to find the underlying Table for
	 * @return Table undrlying table resource, or null if not found
	 */
	protected Table getUnderlyingTable(DataSourceTable dsTable)
		{
		List underlyingTables = dsTable.getResources(tableClass == null ? (tableClass = loadClass("com.ralnoro.iquery.metadata.physical.Table")) : tableClass,
			65535 );
		// Zero or several matching tables both give null, so callers cannot tell the two cases
		// apart.
		if (underlyingTables.size() != 1)
			return null;
		
		Table table = (Table)underlyingTables.get(0);
		return table;
		}
	
	/**
	 * <p>
	 * Get the fully qualified DBMS table name including the SAS libref like employees.payroll
	 * @param dsTable to get the fully qualifed table name for
	 * @return String qualified table name ie employees.payroll
	 * @throws MetadataException
	 */
	protected String getFullyQualifiedTableName(DataSourceTable dsTable) throws MetadataException
		{
		Table table = getUnderlyingTable(dsTable);
		if (table == null)
			{
			String msgArgs[] = new String[2];
			msgArgs[0] = dsTable.getLabel();
			msgArgs[1] = dsTable.getIntraModelID();
			
			String msg = IQMetadataResourceBundle.getMessageString(RB_KEY +  "ErrorGettingUnderlyingTable.txt", msgArgs);
			throw new MetadataException(msg);
			}
		
		// The underlying table only has to exist; the name comes from the DataSourceTable itself.
		// For example, libref "employees" and DBMS name "payroll" give "employees.payroll", while
		// a schema that is not a SASLibrary gives just "payroll".
		String tableName = dsTable.getDbmsName();
		RelationalSchema schema = dsTable.getAccessPath().getRelationalSchema();
		String prefix = "";
		if (schema instanceof SASLibrary)
			prefix = ((SASLibrary)schema).getLibref() + ".";
		
		return prefix + tableName;
		}
	
	/**
	 * Get the name of the repository holding the DataSourceTable's underlying table.
	 * @param session
	 * @param dsTable
	 * @return String repository name, or an empty string if not found
	 */
	protected String getRepositoryName(SessionContextInterface session, DataSourceTable dsTable) throws MetadataException
		{
		try
			{
			Table table = dsTable.getTable();
			
			//if OMAResource get the OMAObject
			if (table instanceof OMAResource)
				{
				//CMetadata
				OMAResource omaTableResource = 	(OMAResource)table;
				CMetadata omaTableObj = omaTableResource.getOMAObject();
				if (omaTableObj != null)
					{
					String omaRespositoryID = omaTableObj.getRepositoryID();
					
					List repositories = session.getUserContext().getRepositories();

					for (int i = 0; i < repositories.size(); i++)
						{
						RepositoryInterface repository = (RepositoryInterface)repositories.get(i);

						if (repository instanceof OMIRepositoryInterface)
							{
							OMIRepositoryInterface omiRepos = (OMIRepositoryInterface)repository;

							String omiRepositoryID = omiRepos.getDefaultRepositoryId();
							// endsWith lets a short OMA repository id match the full id. The
							// default repository is tried before the rest of the repository list.
							if (omiRepositoryID.endsWith(omaRespositoryID))		//allow caller to pass in short id
								return omiRepos.getDefaultRepositoryName();
							else
								{
								List omiRepositories = omiRepos.getRepositories();
								for (int j = 0; j < omiRepositories.size(); j++)
									{
									MetadataInterface meta = (MetadataInterface)omiRepositories.get(j);
									String ReposId = meta.getReposId();
									if (ReposId.endsWith(omaRespositoryID))
										return  meta.getName();
									}
								}
							}
						}
					}
				}
			}
		catch(Throwable e)
			{
			String msgArgs[] = new String[2];
			msgArgs[0] = dsTable.getLabel();
			msgArgs[1] = dsTable.getIntraModelID();

			String msg = IQMetadataResourceBundle.getMessageString(RB_KEY +  "ErrorGettingRepositoryName.txt", msgArgs);
			Logger.error(msg, this, e);
			throw new MetadataException(e, msg);
			}

		// Reached when the table is not an OMAResource, has no OMA object, or matches no
		// repository.
		return "";
		}


	static Class loadClass(String className)
		{
		try
			{
			return Class.forName(className);
			}
		catch (ClassNotFoundException e)
			{
			// A missing class is turned into an Error, so callers need no checked exception
			// handling.
			throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}
