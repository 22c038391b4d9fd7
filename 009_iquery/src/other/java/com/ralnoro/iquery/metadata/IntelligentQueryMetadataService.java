package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.OMRUtilities;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *  This class implements IntelligentQueryMetadataServiceInterface.  Though,
 *  Service in the title, it does not implement sun.rmi.server.UnicastRemoteObject
 *  thus making it not remotable.
 */
public class IntelligentQueryMetadataService implements IntelligentQueryMetadataServiceInterface {

    /**
     * Set once in initService. Methods that test this field or info keep the log level seen at
     * construction. getBIPTreeRootFolder and newInformationMap ask the Logger on every call
     * instead.
     */
    private boolean debug = false;
    private boolean info = false;

    private InformationServiceInterface infoService;
    /**
     * Replaced by whichever constructor runs. Lookups scan it in order, so the first matching
     * entry wins over any later one.
     */
    private List serverProperties = new ArrayList();
    /**
     * Keys are held weakly, so an entry goes once its SoftwareServer is no longer strongly
     * reachable. The synchronized wrapper makes each get and put atomic, but not the
     * lookup-then-put pair in getPropertiesForServer(SoftwareServer).
     */
    private Map cachedServersWithProperties = Collections.synchronizedMap(new WeakHashMap());

    private static final String linesep = System.getProperty("line.separator");

    /**
     * Constructor.
     * <p>
     * <code>initService</code> is called here to intialize the class. This reads
     * the default properties file.
     * 
     * @exception MetadataException 
     */
    IntelligentQueryMetadataService() throws MetadataException {
        // The information service lookup runs first. If it fails, construction stops with a
        // MetadataException before any properties file is read.
        initService();
        if (debug) Logger.debug("Reading the default server properties file", this);            
        this.serverProperties = ServerProperties.readServerProperties();
    }

    /**
     * Constructor.
     * <p>
     * This constructor allows you to specify the properties file.
     * 
     * @param serverPropertiesFile properties file holding information about
     *                             server properties
     */
    IntelligentQueryMetadataService(File serverPropertiesFile) throws MetadataException {
        // A null file is a caller error, so it raises IllegalArgumentException rather than
        // MetadataException.
        if (serverPropertiesFile == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullServerPropFile.txt");
            throw new IllegalArgumentException(errMsg);
        }

        try {
            initService();
            
            if (debug) Logger.debug("Reading user specified server properties file", this);            
            this.serverProperties = ServerProperties.readServerProperties(new FileInputStream(serverPropertiesFile));
        } catch (FileNotFoundException fnfe) {
            Logger.error(IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.ServerPropFileNotFound.txt"), this, fnfe);
            throw new MetadataException(fnfe, null);
        }
    }

    /**
     * Method to initialize the class.  It looks up the information service,
     * which is required.
     * 
     * @exception MetadataException           thrown upon error.
     */
    private void initService () throws MetadataException {
        try {
            // The flags are fixed here and are not refreshed later, so all "if (debug)" and "if
            // (info)" checks in this object use the level in force now.
            debug = Logger.isDebugEnabled(this);
            info = Logger.isInfoEnabled(this);

            if (debug) Logger.debug("Getting the information service", this);            
            InformationServiceInterface informationService = (InformationServiceInterface) findService(InformationServiceInterface.class);

        } catch (ServiceNotAvailableException srvNotAvlblExcptn) {
            if (debug) Logger.debug("Information Service unavailable ... and is required", this);            
            String errorTxt = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.FailedToLoadInfoService.txt");
            throw new MetadataException(srvNotAvlblExcptn, errorTxt);
        } catch (InitializationException intlzatnExcptn) {
            throw new MetadataException(intlzatnExcptn, null);
        } catch (RemoteException rmte) {
            throw new MetadataException(rmte, null);
        } catch (ServiceException servExcptn) {
            throw new MetadataException(servExcptn, null);
        }
    }


    /**
     * Method to retrieve the BIPTree root folder.  The reposName is the name
     * of the repository.  It also is the value used in the Information Map API.
     * 
     * @param sess                the session to the metadata server.
     * @param reposName           the name of the repository
     * 
     * @return FolderInterface    the root folder for the BIPTree
     * 
     * @exception MetadataException           thrown upon error.
     */
    public FolderInterface getBIPTreeRootFolder(SessionContextInterface sess, String reposName) throws MetadataException {
        if (sess == null || reposName == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");
            throw new IllegalArgumentException(errMsg);
        }

        try {
            // Read per call, so this method follows log level changes made after construction.
            boolean debugEnabled = Logger.isDebugEnabled(this);
            if (debugEnabled) Logger.debug(">> getBIPTreeRootFolder(session, reposName): "
                                           + com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," + reposName, this);

            Logger.info("API: getBIPTreeRootFolder", this);

            RepositoryInterface repos = OMRUtilities.connectToRepos(sess, reposName);
            // The root folder is looked up by the fixed name "BIP Tree" in the named repository.
            FolderInterface result = repos.getRootFolder("BIP Tree");
            
            if (debugEnabled) Logger.debug("<< getBIPTreeRootFolder: "
                                           + com.ralnoro.iquery.metadata.impl.Utils.toString(result), this);
                
            return result;
        } catch (ServiceException srvExcptn) {
            String txt = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.FailedToGetBIPTree.txt");
            Logger.error(txt, this, srvExcptn);
            throw new MetadataException(srvExcptn, null);
        } catch (RemoteException re) {
            Logger.error(IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.FailedToGetBIPTree.txt"), this, re);
            throw new MetadataException(re, null);
        }
    }

    /** 
     * Get a new, empty information map. (i.e., doesn't contain any contexts).
     * Uses the default locale.
     *
     * @param sess is the session to the metadata server
     * 
     * @return InformationMap is the new information map
     * 
     * @exception MetadataException is thrown upon error.
     */
    public InformationMap newInformationMap(SessionContextInterface sess) throws MetadataException {
        // The default locale is read at call time, not when the service was built.
        return newInformationMap(sess, Locale.getDefault());
    }
    
    /** 
     * Get a new, empty information map. (i.e., doesn't contain any contexts).
     *
     * @param sess is the session to the metadata server
     * @param loc is the Locale for the map.
     * 
     * @return InformationMap is the new information map
     * 
     * @exception MetadataException   is thrown upon error.
     */
    public InformationMap newInformationMap(SessionContextInterface sess, Locale loc) throws MetadataException {
        if (sess == null) {
            String emsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSession.txt");
            throw new IllegalArgumentException(emsg);
        }
        if (loc == null) {
            String emsg = IQMetadataResourceBundle.getStringResource("InformationMap.NullLocale.txt");
            throw new IllegalArgumentException(emsg);
        }
        
        if (Logger.isDebugEnabled(this)) Logger.debug(">> newInformationMap(session): " 
                                     + com.ralnoro.iquery.metadata.impl.Utils.toString(sess), this);
        Logger.info("API: newInformationMap(session)", this);
        
        // The service passes itself so the new map can reach this service.
        InformationMap result = InformationMapImpl.newInformationMap(this, sess, loc);
        
        if (Logger.isDebugEnabled(this)) Logger.debug("<< newInformationMap: " 
                                     + com.ralnoro.iquery.metadata.impl.Utils.toString(result), this);
        return result;
    }
    
    /**
     * Method to retrieve the InformationMap described by a brief information map.
     * 
     * @param sess                the session to the metadata server.
     * @param briefInfoMap        a brief form of an information map
     * 
     * @return InformationMap     the InformationMap for the brief information map
     * 
     * @exception MetadataException           thrown upon error.
     */
    public InformationMap getInformationMap(SessionContextInterface sess, BriefInformationMap briefInfoMap) 
            throws MetadataException {
        // No argument checks happen here; validation is left to the factory. The cast names the
        // BriefInformationMap overload explicitly.
        return InformationMapFactory.getInstance().newInformationMap(sess,
            this, (BriefInformationMap)briefInfoMap);
    }
    
    /**
     * Method to retrieve the MetadataInterface object pointed to by 
     * pathToMap.
     * 
     * @param sess                the session to the metadata server.
     * @param pathToMap           URL from reposName to the map
     * 
     * @return MetadataInterface     the metadata object at the PathToMap
     * 
     * @exception MetadataException           thrown upon error.
     */
    public MetadataInterface getMetadataInterface(SessionContextInterface sess, PathUrl pathToMap) 
            throws MetadataException {
        // Null arguments are caller errors. A path whose repository is missing is reported below
        // as a MetadataException instead.
        if (sess == null || pathToMap == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrPathUrl.txt");
            throw new IllegalArgumentException(errMsg);
        }

        if (debug) Logger.debug(">> getMetadataInterface(session, pathToMap): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(pathToMap), this);

        if (info) Logger.info("API: getMetadataInterface(session, pathToMap)", this);
            
        RepositoryInterface repository = null;
        String reposName = null;
        MetadataInterface   mEntity    = null;
        
        try {


            // The repository name comes from the path itself. Null or empty is rejected with the
            // formatted path in the message.
            reposName = pathToMap.getRepository();

            if (reposName == null || reposName.length() == 0) {
                String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.InvalidRepositoryForPathUrl.fmt.txt",
                                  new String [] {com.ralnoro.iquery.metadata.impl.Utils.toString(pathToMap)});
                throw new MetadataException(errMsg);
            }

            if (debug) Logger.debug("Got the repository", this);

            repository = OMRUtilities.connectToRepos(sess, reposName);
            // Whatever getObjectByPath returns is passed back unchecked.
            mEntity = repository.getObjectByPath(pathToMap);
            
        } catch (RemoteException re) {
            String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedToGetMetadataInterface.fmt.txt",
                                new String [] {com.ralnoro.iquery.metadata.impl.Utils.toString(pathToMap)});
            Logger.error(errMsg, this, re);                                
            throw new MetadataException(re, null);
        } catch (ServiceException serviceException) {
            String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedToGetMetadataInterface.fmt.txt",
                                new String [] {com.ralnoro.iquery.metadata.impl.Utils.toString(pathToMap)});
            Logger.error(errMsg, this, serviceException);
            throw new MetadataException(serviceException, null);
        }

        if (debug) Logger.debug("<< MetadataInterface: " + com.ralnoro.iquery.metadata.impl.Utils.toString(mEntity), this);
     
        return mEntity;
    }
    
    /**
     * Method to retrieve the InformationMap object pointed to by PathToMap
     * 
     * @param sess                the session to the metadata server.
     * @param pathToMap           URL from reposName to the map
     * 
     * @return InformationMap     the InformationMap from the PathToMap
     * 
     * @exception MetadataException           thrown upon error.
     */
    public InformationMap getInformationMap(SessionContextInterface sess, PathUrl pathToMap) 
            throws MetadataException {
        // The cast picks the factory's PathUrl overload. Argument checks are left to the factory.
        return InformationMapFactory.getInstance().newInformationMap(sess,
            this, (PathUrl)pathToMap);
    }
    
    /**
     * Get a List of Schemas
     * 
     * @param            sess the session to the metadata server.
     * @param   reposName - The name of the repository
     * @param schemaType  - The type of schema to retrieve.
     * 
     * @return   List of Schemas
     * 
     * @exception MetadataException           thrown upon error.
     */
    public List getSchemas(SessionContextInterface sess, String reposName, Class schemaType) 
            throws MetadataException {
        // schemaType may be null. It then defaults to Schema, as the branch below shows.
        if (sess == null || reposName == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");
            throw new IllegalArgumentException(errMsg);
        }

        if (debug) Logger.debug(">> getSchemas(session, reposName, type): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(reposName) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(schemaType), this);

        if (info) Logger.info("API: getSchemas(session, reposName, type)", this);
            
        List list = new ArrayList();
        String objType = null;
        
        try {
            // The cast assumes the connection is an OMI repository. Any other kind raises
            // ClassCastException, which is not wrapped in MetadataException.
            OMIRepositoryInterface omiReposInterface = (OMIRepositoryInterface)OMRUtilities.
                                                       connectToRepos(sess, reposName);
                    
            // Maps the requested class to the repository object type. The match uses ==, so
            // subclasses of a listed type are not recognized. A null or unrecognized class falls
            // back to Schema with DeployedDataPackage and does not fail.
            if (schemaType == null) {
                schemaType = Schema.class;
                objType = "DeployedDataPackage";
            } else if (schemaType == Schema.class) {
                objType = "DeployedDataPackage";
            } else if (schemaType == RelationalSchema.class) {
                objType = "RelationalSchema";
            } else if (schemaType == DatabaseSchema.class) {
                objType = "DatabaseSchema";
            } else if (schemaType == SASLibrary.class) {
                objType = "SASLibrary";
            } else if (schemaType == SASOlapSchema.class) {
                objType = "OLAPSchema";
            } else {
                schemaType = Schema.class;
                objType = "DeployedDataPackage";
            }

            /* search for all metadata objects of the specified type */
            List omiMetadataObjectWrappers = OMRUtilities.searchRepositoryForObjectsOfType(
                omiReposInterface, objType, 8192);

            /* unwrap the objects and find out what we got back */
            List omiMetadataObjects = OMRUtilities.unwrapOMRSmartObjects(omiMetadataObjectWrappers);
            // schemaType is passed on so the factory returns objects of the requested kind.
            list = OMAResourceFactory.getReposObjects(omiMetadataObjects, schemaType, sess);
                    
        } catch (ServiceException serviceException) {
            // If the connection failed, objType is still null here, and the message is formatted
            // with a null argument.
            Logger.error(IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
                                   new String [] {objType}), this, serviceException);
                
            throw new MetadataException(serviceException, null);
        } catch (RemoteException remoteException) {
            Logger.error(IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
                                   new String [] {objType}), this, remoteException);
                
            throw new MetadataException(remoteException, null);
        }
        
        if (debug) Logger.debug("<< getSchemas: " + com.ralnoro.iquery.metadata.impl.Utils.toString(list), this);

        return list;
    }
    
    /**
     * Get a schema with the specified label
     * 
     * @param            sess the session to the metadata server.
     * @param   reposName - The name of the repository
     * @param type - the type of schema to look for.
     * @param   label  - The label to use
     * 
     * @return Schema, null if not found
     * 
     * @exception MetadataException           thrown upon error, or if more than
     *                                        one schema has the label.
     */
    public Schema getSchemaWithLabel(SessionContextInterface sess, String reposName, Class type, 
                                    String label) throws MetadataException {
        Schema schema = null;
        // Argument checks and schemaType defaulting happen in getSchemas.
        List schemas = getSchemas(sess, reposName, type);
                
        // The loop does not stop at the first match, so a second schema with the same label
        // anywhere in the list is detected.
        for (Iterator iter = schemas.iterator(); iter.hasNext();) {
            Schema potential = (Schema)iter.next();

            // Labels compare without regard to case, so "Sales" and "SALES" count as duplicates.
            if (ObjectUtilities.sameIgnoreCase(potential.getLabel(), label)) {
                if (schema != null) {
                    String [] parms = new String [] {label, reposName};
                    String msgID = "IntelligentQueryMetadataService.DuplicateSchemaFound.fmt.txt"; 
                    String dupErrMsg = IQMetadataResourceBundle.getMessageString(msgID, parms); 
                    MetadataException e = new MetadataException(dupErrMsg);
                    // Callers can detect this case with hasReasonWithCodes(6, 80) on the caught
                    // exception.
                    e.setReason(new Reason(this, 6, 80, msgID, parms));
                    throw e;
                } else {
                    schema = potential;
                }
            }
        }
        return schema;
    }
        
    /////////////////////////////////////////////////////////////////////////////////
    //    Properties Methods
    /////////////////////////////////////////////////////////////////////////////////
        
    /**
     * Get a the properties for the specified Server.
     * 
     * @param    sess the session to the metadata server.
     * @param server -The Server to use
     * 
     * @return ServerProperties
     * 
     * @exception MetadataException           thrown upon error.
     */
    public ServerProperties getPropertiesForServer(SessionContextInterface sess, 
                                                   SoftwareServer server) 
                                throws MetadataException {
        // sess is only checked for null. The lookup itself depends only on server.
        if (sess == null || server == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrServer.txt");
            throw new IllegalArgumentException(errMsg);
        }

        if (debug) Logger.debug(">> getPropertiesForServer(session, server): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(server), this);

        if (info) Logger.info("API: getPropertiesForServer", this);
            
        ServerProperties returnServerProps = getPropertiesForServer(server);
        
        if (debug) Logger.debug("<< getPropertiesForServer: " + com.ralnoro.iquery.metadata.impl.Utils.toString(returnServerProps), this);
        return returnServerProps;
    }
        
    /**
     * Get a the properties with the specified ID.  Returns null if no such
     * server properties exists.
     * 
     * @param  sess the session to the metadata server.
     * @param   id - The id to get the server properties
     * 
     * @return ServerProperties (null if none
     * 
     * @exception MetadataException   thrown upon error
     */
    public ServerProperties getPropertiesForServer(SessionContextInterface sess, String id) 
        throws MetadataException {
        if (sess == null || id == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrID.txt");
            throw new IllegalArgumentException(errMsg);
        }

        if (debug) Logger.debug(">> getPropertiesForServer(session, id): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," + id, this);

        if (info) Logger.info("API: getPropertiesForServer", this);
            
        ServerProperties returnServerProps = null;
        
        // Stops at the first entry whose ID equals id exactly, with case counting. An earlier
        // entry shadows later ones with the same ID.
        for (Iterator iter = this.serverProperties.iterator(); 
             iter.hasNext() && returnServerProps == null;) {
             ServerProperties qProps = (ServerProperties)iter.next();
             if (qProps.getID().equals(id)) {
                returnServerProps = qProps;
             }
        }
        
        // Not finding an ID is not an error; null is returned.
        if (returnServerProps == null) {
            if (debug) Logger.debug(" ServerProperties for id " + id + "does not exist", this);
	    }
        
        if (debug) Logger.debug("<< getPropertiesForServer: " + com.ralnoro.iquery.metadata.impl.Utils.toString(returnServerProps), this);
        
        return returnServerProps;
    }

    /**
     * Get a the properties for the specified Server.
     * 
     * @param server The Server to use to derive the properties
     * 
     * @return {@link ServerProperties}, null if not found
     * 
     * @throws MetadataException  thrown upon error
     */
    private ServerProperties getPropertiesForServer(SoftwareServer server) 
        throws MetadataException {

        /* See if we've already cached it, if so, then use it */
        ServerProperties retValue = (ServerProperties)cachedServersWithProperties.get(server);
        
        // Only hits are cached. A server with no matching properties is rescanned on every call.
        // Two threads may both miss and scan, but both store the same first match.
        if (retValue == null) {
            Iterator itr = this.serverProperties.iterator();
            // Stops at the first entry whose server identification accepts this server, so list
            // order decides between overlapping entries.
            while (itr.hasNext() && retValue == null) {
                ServerProperties qProps = (ServerProperties)itr.next();
                if (qProps.getServerIdentification().isPropertiesFor(server)) {
                    retValue = qProps;
                    /* cache it now */
                    cachedServersWithProperties.put(server, retValue);
                }
            }
        }
        
        return retValue;
    }   
    
    /*===========================================================*/
    /* utility private methods for getting a discovery service   */
    /*===========================================================*/
    private Object findService(Class serviceInterface)
        throws ServiceNotAvailableException, InitializationException, RemoteException, ServiceException {
        // Asks the default discovery service for a provider of exactly this one interface.
        return DiscoveryService.defaultInstance().findService(new ServiceTemplate(new Class[] { serviceInterface }));    
    }
    
    
    /**
     * Check if the specified repository is writable.
     * 
     * @param sess - the session to the metadata server.
     * @param reposName - the name of the repository to check out
     * 
     * @return true is writable, false if not
     * 
     * @exception MetadataException           thrown upon error.
     */
    public boolean isRepositoryWritable(SessionContextInterface sess, String reposName) throws MetadataException {
        if (sess == null || reposName == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposName.txt");
            throw new IllegalArgumentException(errMsg);
        }

        RepositoryInterface repository = null;
        MetadataInterface   mEntity    = null;
        boolean    isWritable          = false;

        if (debug) Logger.debug(">> isRepositoryWritable(session, reposName): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess)  + "," +
                               reposName, this);

        if (info) Logger.info("API: isRepositoryWritable", this);
            
        // Writability is tested by creating a TextStore object, saving it, then deleting it. The
        // repository is left as it was unless the delete fails.
        try {
        	   
        	   repository = OMRUtilities.connectToRepos(sess, reposName);
            
            // strip prefix
            String baseName = repository.getBase();
            String base = baseName;
            // Keeps only the text after the first dot. For example "ab.cd" becomes "cd", and
            // "a.b.c" becomes "b.c". A name with no dot is used whole.
            int baseIndex = baseName.indexOf('.');
            
            if (baseIndex != -1) {
            	base = baseName.substring(baseIndex+1);
            }
            
            // The test object is named after this class plus " isRW", so it can be recognized if
            // it is left behind.
            mEntity = repository.newMetadata(base, getClass().getName() + " isRW", "TextStore");
            
            if (mEntity== null)
            {
      		   String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt",
                                   new String [] {reposName});
            	throw new MetadataException(errMsg);
            }
            
            try {
            	// A ServiceException on save is taken to mean the repository refuses writes, so
            	// the answer is false. A RemoteException is a communication failure and is
            	// rethrown.
            	mEntity.update();
            	isWritable = true;
            }
            catch (ServiceException e){
            	isWritable = false; 
            }
            catch (RemoteException re) {
            	String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt",
                                        new String [] {reposName});
            	Logger.error(errMsg, this, re);
            	throw new MetadataException(re, null);
            }

            // The delete is attempted whether or not the save succeeded. Its failures are ignored
            // and never change the result.
            try {
            	// delete
                repository.deleteEntity(mEntity);	
            }
            catch (ServiceException e) {
            }
            catch (RemoteException re) {
            }
            
            mEntity = null;
            
        } catch (ServiceException se) {
        	String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt",
                                     new String [] {reposName});
        	Logger.error(errMsg, this, se);
        	throw new MetadataException(se, null);
        } catch (RemoteException re) {
        	String errMsg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.ErrorTestingIsRepositoryWritable.fmt.txt",
                                     new String [] {reposName});
        	Logger.error(errMsg, this, re);
        	throw new MetadataException(re, null);
        }
        
        if (debug) Logger.debug("<< isRepositoryWritable: " + isWritable, this);
     
        return isWritable;
    }

    /**
     * Get a list of software servers.
     * 
     * @param   sess the session to the metadata server.
     * @param reposName - The name of the repository
     * @param serverTypes - The types of servers to retrieve
     * 
     * @return - List of SoftwareServers
     * 
     * @exception MetadataException           thrown upon error.
     */
    public List getSoftwareServers(SessionContextInterface sess, String reposName,
                                   List serverTypes) throws MetadataException {
        // An empty serverTypes list is allowed. The repository is still connected, so connection
        // errors still surface, but the result is an empty list.
        if (sess == null || reposName == null || serverTypes == null) {
            String errMsg = IQMetadataResourceBundle.getStringResource("IntelligentQueryMetadataService.NullArgSessionOrReposNameOrServerTypes.txt");
            throw new IllegalArgumentException(errMsg);
        }

        if (debug) Logger.debug(">> getSoftwareServers(session, reposName, serverTypes): " +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(sess) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(reposName) + "," +
                               com.ralnoro.iquery.metadata.impl.Utils.toString(serverTypes), this);

        if (info) Logger.info("API: getSoftwareServers(session, reposName, serverTypes)", this);
            
        final String objTypeToFetch = "LogicalServer";
        ArrayList returnList = new ArrayList();
            
        try {

            OMIRepositoryInterface omiReposInterface = (OMIRepositoryInterface)OMRUtilities.
                                                       connectToRepos(sess, reposName);
                    
            if (serverTypes.size() > 0) {
                /* Fetch all of the objects of the type that we need ... kind of over inclusive */
                if (debug) Logger.debug("setting up filter to do OMR search", this);

                // All LogicalServer objects are fetched and then filtered here by class. The
                // result keeps the search order.
                Iterator itr = OMRUtilities.searchRepositoryForObjectsOfType(omiReposInterface,
                                   objTypeToFetch, 8192).iterator();
                while (itr.hasNext()) {
                    MetadataInterface mi = (MetadataInterface)itr.next();
                    /* get the platform specific class for the object */
                    CMetadata cmeta = ((CMetadata)mi.getRepositoryEntity());
                    // Objects with no repository entity are skipped rather than treated as errors.
                    if (cmeta == null) continue;

                    OMASoftwareServer result = (OMASoftwareServer)OMAResourceFactory.
                                            getReposObject(cmeta, sess);
                
                    // Objects the factory cannot turn into a server are dropped.
                    if (result != null) {
                        /* Now filter it down ... */
                        boolean foundIt = false;
                        Iterator i = serverTypes.iterator();
                        // Stops at the first matching type, so a server that matches several
                        // requested types is added only once.
                        while (i.hasNext() && !foundIt) {
                            Class nextType = (Class)i.next();
                            if (nextType.isInstance(result)) {
                                returnList.add(result);
                                foundIt = true;
                            }
                        }
                    }
                }
            } /* end if serverTypes.size() > 0 */

        } catch (ServiceException serviceException) {
            Logger.error(IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
                                   new String [] {objTypeToFetch}), this, serviceException);
                
            throw new MetadataException(serviceException, null);
        } catch (RemoteException remoteException) {
            Logger.error(IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.FailedQueryingForObjectsOfType.fmt.txt",
                                   new String [] {objTypeToFetch}), this, remoteException);
                
            throw new MetadataException(remoteException, null);
        }
        
            
        if (debug) Logger.debug("<< getSoftwareServers: " + com.ralnoro.iquery.metadata.impl.Utils.toString(returnList), this);
     
        return returnList;
    }
}
