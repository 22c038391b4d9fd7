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
 * DataSecurity is intended to be subclassed
 * by different IQ Impls 
 *
 */
public abstract class AbstractSecurityImpl
					implements DataSecurityInterface {
	/**
	 * Prefix for this class's resource bundle keys, e.g.
	 * "AbstractSecurityImpl.ErrorHasNoSessionContext.txt".
	 */
	public static final String RB_KEY = "AbstractSecurityImpl.";

	/**
	 * Caches read-authorisation results as Boolean values, keyed by the object that was checked.
	 */
	private Map _readCache = new HashMap();
	public void finalize()
	{		
		_readCache.clear();
		_readCache = null;
   }

	
   SessionContextInterface _session = null;

	public AbstractSecurityImpl( SessionContextInterface session) throws MetadataException {
		 setSessionContext(session);
	}
	
    public SessionContextInterface getSessionContext() {
        return _session;
    }

    public void setSessionContext(SessionContextInterface session) throws MetadataException {
        _session = session;
    }

	/**
	 * Determine whether or not the secured object is
	 * accessible to the current user.
	 *
	 * @param securedObject the secured object.
	 *
	 * @return <code>true</code> If the secured object is accessible,
	 *		   <code>false</code> otherwise.
	 *
	 * @exception MetadataException if some error occurs accessing the
	 *			  repository.
	 */
	public boolean isDataAccessible( SecuredObjectInterface securedObject)
							throws MetadataException {
		// QualifiedColumn is tested before DataSourceTable; any other secured object is treated as
		// accessible.
		if ( securedObject instanceof QualifiedColumn) {
			return isDataAccessible( (QualifiedColumn)securedObject);
		} else if ( securedObject instanceof DataSourceTable) {
			return isDataAccessible( (DataSourceTable)securedObject);
		} else {
			return true;
		}
	}

	public boolean isDataAccessible( BusinessModelObject bmo) throws MetadataException{
		/* Check the object itself and every secured object it
		 * references */
		BusinessModel businessModel = bmo.getBusinessModel();
		// The object must belong to a model that has a session, otherwise a MetadataException is
		// thrown before any permission check.
		if (businessModel == null) {
			String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "ErrorMustBeAddedToMap.txt", new String[] {bmo.getLabel(), bmo.getIntraModelID()});
			throw new MetadataException( message);
		}

		SessionContextInterface session = businessModel.getSession();
		if (session == null) {
			String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "ErrorHasNoSessionContext.txt", new String[] {bmo.getLabel(), bmo.getIntraModelID()});
			throw new MetadataException( message);
		}

		if ( bmo instanceof SecuredObjectInterface ) {
			SecuredObjectInterface securedObject = (SecuredObjectInterface)bmo;

			if ( !isDataAccessible( securedObject) ) {
				return false;
			}
		}

		// Collects every nested secured resource down to depth 65535. The first one that is not
		// accessible makes the whole object inaccessible.
		List nestedObject = bmo.getResources( ( securedObjectInterfaceClass == null ? (securedObjectInterfaceClass = classForName("com.ralnoro.iquery.metadata.business.impl.SecuredObjectInterface")) : securedObjectInterfaceClass), 65535);

		// do any of these nested objects turn off data accessibility
		// in which case we must turn off data accessibility.
		for ( int i = 0; i < nestedObject.size(); ++i) {
			SecuredObjectInterface securedObject = (SecuredObjectInterface)nestedObject.get( i);

			if ( !isDataAccessible( securedObject) ) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Get the text of the data filter query for the secured object.
	 * Returns an empty string if there is no dataFilter for the Column.
	 *
	 * @param securedObject the secured object.
	 *
	 * @return the text of the data filter for the specified column.
	 *
	 * @exception MetadataException if some error occurs accessing the
	 *			  repository.
	 */
	public String getDataFilter( SecuredObjectInterface securedObject)
							throws MetadataException {

		// Only a DataSourceTable can carry a data filter; every other secured object gets an empty
		// string.
		if ( securedObject instanceof DataSourceTable) {
			return getDataFilter( (DataSourceTable)securedObject);
		} else {
			return "";
		}
	}


	protected boolean hasOMRQueryReadPermission(Object dataSourceTable) throws MetadataException {
		boolean isAuthorized = true;		
		// A cached denial for the object itself is returned at once. A cached grant still goes on
		// to check its table or column below.
		Boolean readAuth = (Boolean)_readCache.get(dataSourceTable);
		if (readAuth != null && !readAuth.booleanValue()) {
			return readAuth.booleanValue();
		} else {
			List resourceToCheck = findResourceToCheck(dataSourceTable);
			for (int i=0 ;i<resourceToCheck.size();i++ ){

				Object resource =resourceToCheck.get(i);
				readAuth = (Boolean)_readCache.get(resource);
				// A cached result for this resource is used instead of asking the repository
				// again.
				if (readAuth != null) {	
					isAuthorized = readAuth.booleanValue();
				} else {
					MetadataInterface metaInterface = null;
					if ( resource instanceof JFSResource) {
						JFSResource jfsResource = (JFSResource)resource;
						metaInterface = jfsResource.getMetadataInterface();
	
	
					} else if ( resource instanceof OMAResource) {
						com.ralnoro.metadata.remote.CMetadata cMetadata =
														((OMAResource)resource).getOMAObject();
						// An OMI object is built only when the resource is an OMAResourceImpl with
						// a non-null OMA object, because its repository must be attached to the
						// new object.
						if (cMetadata != null && resource instanceof OMAResourceImpl) {
		
							OMAResourceImpl omaResourceImpl = (OMAResourceImpl)resource;
							RepositoryInterface repository = omaResourceImpl.getRepository();
		
							Factory omrFactory = new Factory();
		
							//create a new OMI object for the cMetadata.
							try {
								metaInterface = omrFactory.process(cMetadata);
								metaInterface.setRepository(repository);
							} catch(RemoteException re) {
								Logger.error("Error in omrFactory while processing cMetadata Object="+cMetadata,this,re);
								throw new MetadataException(re,null);
							} catch(ServiceException se) {
								Logger.error("Error in omrFactory while processing cMetadata Object="+cMetadata,this,se);
								throw new MetadataException(se,null);
							}
						}
					}
					// Resources with no metadata interface are not checked and leave isAuthorized
					// unchanged, which is still true at this point because a false result breaks
					// out of the loop.
					if (metaInterface != null) {
							try {
								isAuthorized = metaInterface.isAuthorized("Read");
								// Only answers actually fetched from the repository are cached.
								// Failures are logged and rethrown as MetadataException without
								// caching anything.
								_readCache.put(resource,new Boolean(isAuthorized));
							}
							catch(RemoteException re) {
								Logger.error("Error reading isAuthrorized on MetadataInterface of Object="+metaInterface,this,re);
								throw new MetadataException(re,null);
					
							} catch(ServiceException se) {
								Logger.error("Error reading isAuthrorized on MetadataInterface of Object="+metaInterface,this,se);
								throw new MetadataException(se,null);
	
							}
					   
					} 

				}

				// The first denied resource ends the check, so later resources are neither queried
				// nor cached.
				if (!isAuthorized) {
					break;
				}	
			}
			return isAuthorized;
		}
	}
	
	/**
	 * The object itself comes first, followed by its physical table or column; the contains check
	 * keeps the same object from being listed twice.
	 */
	private List findResourceToCheck(Object dataSourceTable) throws MetadataException{
		List resourceList = new ArrayList();
		resourceList.add(dataSourceTable);
		
		if (dataSourceTable instanceof DataSourceTable) {
			Table table = ((DataSourceTable)dataSourceTable).getTable();
			if (!resourceList.contains(table)) {
				resourceList.add(table);				
			}
		}else if ( dataSourceTable instanceof QualifiedColumn) {
			Column column = ((QualifiedColumn)dataSourceTable).getColumn();
			if (!resourceList.contains(column)){
				resourceList.add(column);
			}
		}
		return resourceList;
	}


	/**
	 *	Retrieves login information stored in the user context and
	 *	password encrypts it.
	 *
	 * @param userContext the userContext from which to extract login information.
	 *
	 * @returns the login information where the array indices
	 *		indicate the following values:
	 *		0 - userID
	 *		1 - authenticationInfo (encrypted password)
	 *		2 - domain
	 *		3 - host
	 *		4 - port
	 */
	protected String[] getLoginInformation( UserContextInterface userContext)
											throws RemoteException,
												   SasPasswordEncodingException {
		String userID	= null;
		String authenticationInfo = null;
		String domain	= null;
		String host		= null;
		String port		= null;

		UserIdentityInterface userIdentity	= null;

		// Only the first identity is used; with no identities, userID, password and domain stay
		// null.
		List identities = userContext.getIdentities();

		if (identities.size() > 0) {
			Object identity = identities.get(0);

			if (identity instanceof UserIdentityInterface) {
				userIdentity = (UserIdentityInterface)identity;

				userID		= (String)userIdentity.getUserIdentity();
				authenticationInfo = (String)userIdentity.getCredential();
				domain		= userIdentity.getDomain();
			}
		}

		// Obtain Metadata Server login information.
		Set principals = userContext.getPrincipals();
		// Host and port are taken only from a server principal whose user id equals userID; with
		// no match, or a null userID, both stay null.
		if ( principals != null) {
			Iterator iterator = principals.iterator();

			ServerPrincipalInterface currentPrincipal = null;
			while( iterator.hasNext()) {
				Object item = iterator.next();

				if ( item instanceof ServerPrincipalInterface) {
					currentPrincipal = (ServerPrincipalInterface)item;

					// if our current userID matches the userID of the
					// current principal, then we can safely gather the
					// hostname and port info from it.
					if ( currentPrincipal.getUserId().equals( userID)){
						host = currentPrincipal.getHost();
						port = Integer.toString(currentPrincipal.getPort());
						break;
					}
				}
			}
		}

		// encrypt the password.
		if ( authenticationInfo == null) {
			// A missing password becomes an empty string and is returned without encoding.
			authenticationInfo = "";
		}
		if ( authenticationInfo.length() > 0) {
			authenticationInfo = encrypt( authenticationInfo);
		}
		// finished.
		String[] loginInformation = new String[] {userID,
												  authenticationInfo,
												  domain,
												  host,
												  port};
		// Index order is fixed: userID, encoded password, domain, host, port.
		return loginInformation;
	}

	/**
	 * Encrypts the parameter string using the SasPasswordString
	 * encryption method with encoding key sas001.
	 */
	protected String encrypt( String authenticationInfo)
											throws SasPasswordEncodingException {
		String decryptedPassword = null;

		// Decoding first means an already encoded password is not encoded twice. If decoding
		// throws, the input is taken as clear text.
		try {
			decryptedPassword = SasPasswordString.decode( authenticationInfo );
		} catch (Exception e)
		{
			// the password is clear.
			decryptedPassword = authenticationInfo;
		}

		return SasPasswordString.encode( "sas001", decryptedPassword);
	}

	/**
	 * Get the underlying table for a DataSourceTable
	 *
	 * @param dst the DataSourceTable
	 */
	protected Table getUnderlyingTable( DataSourceTable dst) {

		// Returns null unless exactly one Table is found among the resources, searched to depth
		// 65535.
		List tables = dst.getResources( ( tableClass == null ? (tableClass = classForName( "com.ralnoro.iquery.metadata.physical.Table")) : tableClass),
										65535);

		if ( tables.size() != 1) {
			return null;
		}

		return (Table)tables.get( 0);

	}

	/**
	 * Get the fully qualified name of the underlying table.
	 *
	 * @param dst the DataSourceTable
	 *
	 * @return the fully qualified name
	 */
	protected String getFullyQualifiedTableName( DataSourceTable dst)
								throws MetadataException
	{
		// The table serves only as an existence check; the name itself comes from the
		// DataSourceTable's DBMS name.
		Table table = getUnderlyingTable( dst);
		if ( table == null ) {
			String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "ErrorGettingUnderlyingTable.txt", new String[] {dst.getLabel(), dst.getIntraModelID()});
			throw new MetadataException( message);
		}

		// Get the DBMSName for the table.
		String tableName = dst.getDbmsName();

		// Now attempt to prefix the libref
		RelationalSchema schema = dst.getAccessPath().getRelationalSchema();
		String prefix = "";
		// A libref prefix is added only for SAS libraries, e.g. libref MYLIB with DBMS name SALES
		// gives "MYLIB.SALES"; any other schema yields the bare name.
		if ( schema instanceof SASLibrary ) {
			prefix = ((SASLibrary)schema).getLibref() + '.';
		}

		// full name is ...
		return prefix + tableName;
	}
	/**
	 * Get the repository name for a DataSourceTable
	 *
	 * @param session the session context from which to get
	 *			the user's repositories.
	 * @param dst the DataSourceTable
	 *
	 * @return the name of the repository or an empty string
	 *		   if none was found.
	 *
	 * @exception MetadataException upon any error while looking
	 *			  up the repository.
	 */
	protected String getRepositoryName( SessionContextInterface session,
										DataSourceTable dst)

											throws MetadataException {
		try {
			Table table = dst.getTable();

			// Only tables that are OMAResources with a non-null OMA object are looked up; anything
			// else falls through to the empty-string result.
			if ( table instanceof OMAResource) {
				CMetadata dataSourceCMO =
					((OMAResource)table).getOMAObject();

				if ( dataSourceCMO != null) {
					// if dataSource is not null proceed else a null string
					// will be returned as the repositoryName.

					String repositoryId = dataSourceCMO.getRepositoryID();

					// search the user's repositories for the matching id

					List userRepositories =
						session.getUserContext().getRepositories();

					for( int ii = 0; ii < userRepositories.size(); ++ii) {
						RepositoryInterface userRep =
							(RepositoryInterface)userRepositories.get( ii);

						if ( userRep instanceof OMIRepositoryInterface) {
							OMIRepositoryInterface repository =
								(OMIRepositoryInterface)userRep;

							// Ids match by suffix. Each user repository's default id is tried
							// before its inner repositories, and the first match wins.
							if ( repository.getDefaultRepositoryId().
													endsWith( repositoryId))
							{
								return repository.getDefaultRepositoryName();
							}

							List innerRepositories =
								repository.getRepositories();

							for( int jj = 0; jj < innerRepositories.size();
																++jj)
							{
								MetadataInterface metaRep =
									(MetadataInterface)innerRepositories.get( jj);

								if ( metaRep.getReposId().endsWith(
																repositoryId))
								{
									return metaRep.getName();
								}
							}
						}
					}
					// end for each user repository...
				}
			}
		} catch ( Throwable th) {
			// Any failure in the lookup, including runtime errors, is logged and rethrown as a
			// MetadataException naming the DataSourceTable.
			String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "ErrorGettingRepositoryName.txt", new String[] {dst.getLabel(), dst.getIntraModelID()});
			Logger.error( message, this, th);
			throw new MetadataException( th, message);
		}

		// not found.  return a safe default value.
		return "";
	}

	/**
	 * Determine whether or not the QualifiedColumn
	 * is accessible to the current user.
	 *
	 * @param qualifiedColumn the qualified column to check in the business model.
	 *
	 * @return <code>true</code> If the secured object is accessible,
	 *		   <code>false</code> otherwise.
	 *
	 * @exception MetadataException if some error occurs accessing the
	 *			  repository.
	 */
	protected abstract boolean isDataAccessible( QualifiedColumn qualifiedColumn)
										throws MetadataException;

	/**
	 * Determine whether or not the DataSourceTable
	 * is accessible to the current user.
	 *
	 * @param dataSourceTable the DataSourceTable.
	 *
	 * @return <code>true</code> If the Table is accessible,
	 *		   <code>false</code> otherwise.
	 *
	 * @exception MetadataException if some error occurs accessing the
	 *			  repository.
	 */
	protected abstract boolean isDataAccessible( DataSourceTable dataSourceTable)
										throws MetadataException;

	/**
	 * Get the text of the data filter query for the dataSourceTable.
	 * Returns an empty string if there is no dataFilter for the Column.
	 *
	 * @param dataSourceTable the DataSourceTable.
	 *
	 * @return the text of the data filter for the specified column.
	 *
	 * @exception MetadataException if some error occurs accessing the
	 *			  repository.
	 */
	protected abstract String getDataFilter( DataSourceTable dataSourceTable)
									throws MetadataException;


    /**
     * Filled lazily on first use by the lookups above.
     */
    private static Class securedObjectInterfaceClass;
    private static Class tableClass;

    static Class classForName( String className) {
        try {
            return Class.forName( className);
        } catch ( ClassNotFoundException cnfe) {
            // A missing class is turned into an unchecked NoClassDefFoundError, so callers need no
            // ClassNotFoundException handling.
            throw new NoClassDefFoundError( cnfe.getMessage());
        }
    }
}
