package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryDef;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for connecting to repositories, running information-service searches, and
 * converting between JOMA objects and the smart objects the service works with.
 */
public class OMRUtilities extends IQObjectConvenience {

    /** Template specifying the Associated Objects */
    private static final String READ_ASSOCIATIONS_TEMPLATE =
    	"<TEMPLATES><ObjectType><AssociationName/></ObjectType></TEMPLATES>";

    /**
     * One shared Factory serves both wrap methods when turning JOMA objects into smart objects.
     */
    private static final Factory factory = new Factory();
	/**
	* Returns a JOMA Repository object when given a repository name.
	* The repository name passed in is unique within a site.
	* @return RepositoryInterface instance that is connected to the repository specified
	*/
    public static RepositoryInterface connectToRepos( SessionContextInterface serviceSession, String reposName )
    throws com.ralnoro.services.ServiceException, RemoteException
    {
		// Get the User from the serviceSession
		UserContextInterface user = serviceSession.getUserContext( );
		// A session without a user context cannot connect by name, so this fails before the
		// information service is called.
		if (user==null) throw new ServiceException(
            getMessage ("OMRUtilities.FailedToGetUserFromSession.txt"));
        // A null result means no repository of that name could be reached for this user. That case
        // is reported as a MetadataException, so this method never returns null.
        RepositoryInterface repos = OMIRepository.getInformationService( ).connectByName( user, reposName );
		//If the repository was not found, then... die
		if (repos==null) {
            String msg = getMessage (
                "OMRUtilities.FailedToConnect.fmt.txt", new String [] {reposName});
            throw new ServiceException(msg);
		}

		// The debug check keeps the message string from being built when debug logging is off.
		if (Logger.isDebugEnabled(OMRUtilities.class))
		Logger.debug( "connected to repository " + reposName, OMRUtilities.class );
		//Get the OMI interface to the repository
		if(!(repos instanceof OMIRepositoryInterface)){
          // Only OMI repositories are accepted, although the return type stays
          // RepositoryInterface.
          throw new ServiceException(getMessage(
                "IntelligentQueryMetadataService.InvalidRepository.fmt.txt", new String [] {reposName}));
		}
		return repos;
    }
    /** general search method that takes in object type & objectFlags and makes the call
     * into the information service for that object */
	private static List generalSearch ( RepositoryInterface repos, int objectFlags,
    	String template, String objectType, FilterComponent filterComponent )
		throws RemoteException, com.ralnoro.services.ServiceException {
		// A null repository is rejected before any Filter is built.
		if (repos == null) {
            throw new IllegalArgumentException();
		}
        try {
            // Each search gets its own Filter. The caller's flags are ORed into a fixed set, so
            // callers can add flags but never remove the fixed ones. For example, passing 0 sends
            // 0x18C (4|8|0x80|0x100).
            Filter objectFilter = new Filter();
            // The caller's flags are always combined with the standard search flags
            objectFilter.setOMRFlags( objectFlags | 4 | 0x80 | 0x100 | 8 );
            // A null template or filter component is passed through unchanged. The
            // searchRepositoryForObjectsOfType methods rely on this to search by type alone.
            objectFilter.setOMRTemplate( template );
            objectFilter.setType( objectType );
            objectFilter.setFilterComponent( filterComponent );

			if (Logger.isDebugEnabled(OMRUtilities.class))
			{
				// This logs the caller's flags, not the combined value set on the Filter.
				Logger.debug(
					"OMRUtilities.generalSearch():  " +
					"calling into the Information Service to search for objectType=" +
					objectType + ", omrFlags=" + objectFlags +
					", template=" + template,
					OMRUtilities.class
					);
			}

            // The list is returned as the service gave it. Callers needing JOMA objects pass it
            // through unwrapOMRSmartObjects.
            List list = repos.search( objectFilter );

			if (Logger.isDebugEnabled(OMRUtilities.class))
			{
				Logger.debug(
					"OMRUtilities.generalSearch():  " +
					"got result objects from calling into the Information Service to search: " +
					(list == null ? "null" : list.toString()),
					OMRUtilities.class
					);
			}
            return list;
		} catch(ServiceException se) {
            throw se;
		}
	}

    /** Searches for specified objects using the template */
	public static List reGetObjectsWithTemplate( RepositoryInterface repos,
		String objectType, String template, int omrFlags,
		FilterComponent filterComponent ) throws com.ralnoro.services.ServiceException, RemoteException
	{
		List retval = new ArrayList();

		List list = generalSearch( repos, omrFlags, template, objectType, filterComponent );
		// Only entries that unwrap to a Root are kept, so the result can be shorter than the
		// search result.
		retval.addAll( unwrapOMRSmartObjects( list ));

		return retval;
	}

    /** Re-Gets an object with the specified template. Used for reading associated
     * objects for a a particular smart repository object */
	public static Root reGetObjectWithTemplate( RepositoryInterface repos, Root jomaObj,
        String template, int omrFlags ) throws com.ralnoro.services.ServiceException, RemoteException
	{
		Root retval = null;

		//Get the primary key of passed in object & wrap it in a FilterComponent
    	String objectType = jomaObj.getCMetadataType();
		// The search is narrowed to this object's FQID, so at most one match is expected.
		String fqi = jomaObj.getFQID( );
        FilterComponent filterComponent = new FilterComponent ("Id",
            0, fqi);

		List list = generalSearch( repos, omrFlags, template, objectType, filterComponent );
	    int size = list.size();

        // More than one hit for a single ID means the filter did not narrow the search. This is
        // treated as fatal instead of picking one of the hits.
        if (size > 1) {
        	//Unexpected condition:  More than 1 object returned in the search.  Most
        	//likely we had an invalid filter.  This is a major problem and should
        	//halt execution.
            String msg = getMessage ("OMRUtilities.UnexpectedConditionMultipleObjectsReturned.fmt.txt",
                new String[] {objectType, fqi});
            throw new ServiceException ( msg );
        } else if (size == 1) {
        	Object obj = list.get( 0 );
        	if (obj instanceof MetadataInterface){
        		retval = unwrapOMRSmartObject((MetadataInterface) obj);
        	}
        }

		return retval;
	}

    /** Search for all objects of the specified type */
	public static List searchRepositoryForObjectsOfType(
        RepositoryInterface serverRepository, String objectType, int omrFlags )
		throws RemoteException, com.ralnoro.services.ServiceException
	{
		List foundBusinessTables;
		boolean debug = Logger.isDebugEnabled(OMRUtilities.class);

		if(debug)
			Logger.debug(
				"Searching for \"" + objectType + "\" objects in the repository",
				OMRUtilities.class
				);

		// No template and no filter component: the search is by object type only.
		foundBusinessTables = generalSearch(serverRepository, omrFlags, null, objectType, null);
        if (debug)

			Logger.debug(
				"Got " + foundBusinessTables.size() + " \"" + objectType + "\"" +
				"objects from the repository",
				OMRUtilities.class
				);
		return foundBusinessTables;
	}
    /** Search for all objects of the specified type using a template */

	public static List searchRepositoryForObjectsOfTypeWithTemplate(
		RepositoryInterface serverRepository,
		String objectType, String template, int omrFlags )
		throws RemoteException, com.ralnoro.services.ServiceException
	{
		List foundBusinessTables;
		boolean debug = Logger.isDebugEnabled(OMRUtilities.class);

		if (debug)

			Logger.debug(
				"Searching for \"" + objectType + "\" objects in the repository",
				OMRUtilities.class
				);

		// Same search as searchRepositoryForObjectsOfType, but with a template, so associated
		// objects can be read in the same call.
		foundBusinessTables = generalSearch( serverRepository, omrFlags, template, objectType, null);
        if (debug)

			Logger.debug(
				"Got " + foundBusinessTables.size() + " \"" + objectType + "\"" +
				"objects from the repository",
				OMRUtilities.class
				);
		return foundBusinessTables;
	}

    /** returns those JOMA Objects beloging to the repository */
	public static List returnGivenJomaObjectsThatAreAccessibleWhenSearchingRepos(
			RepositoryInterface reposToCheckIn,
			List jomaObjectsToCheck,
            int omrFlags
			) throws RemoteException, com.ralnoro.services.ServiceException
	{
		//Create a container to hold the JOMA objects that are accessible.
		//This is what we return, if we find any.
		List retval = new ArrayList();

		//In order to consolidate repository calls, we process/sort the objects by
		//type before calling into the repo.
		//Objects of each type are processed in the repo together with a FilterComponent.
		//Consolidate all of the different objects of each type into Collections here,
		//then do a single repository call for each.
		//Map each object type to a Collection of MetaObjects of that type.
		Map tmpObjTypeToMetaColl = new HashMap( );
		{
			// Entries that are not Root are skipped and never appear in the result.
			for (Object o : jomaObjectsToCheck) {
				if (o instanceof Root){
					Root jo = (Root)o;
					String moType = jo.getCMetadataType( );
					List moCol = (List)tmpObjTypeToMetaColl.get( moType );
					if (moCol == null){
						moCol = new ArrayList( );
						// Objects are grouped by metadata type so there is one search per type
						// rather than one per object. For example, three tables and two columns
						// cost two searches.
						tmpObjTypeToMetaColl.put( moType, moCol );
					}
					moCol.add( jo );
				}
			}
		}


		//We've put the MetaObjects in the passed-in collection into Collections of
		//like-objects.  Now go through the map & build our FilterComponent
		//for each object type.
		for (String objectType : (Set<String>)tmpObjTypeToMetaColl.keySet()){
			List moCol = (List)tmpObjTypeToMetaColl.get( objectType );

			//Collection to hold all of the FilterComponents for this type
			FilterComponent filterComponent = new FilterComponent( );
			// One parent component per type holds one Id component per object of that type.
			filterComponent.setAggregation( 1 );

			//For each MetaObject in this collection, add a FilterComponent for getting
			//the MetaObject
			for (Root jo : (List<Root>)moCol){
				String fqi = jo.getFQID( );
				filterComponent.addComponent(
						new FilterComponent( "Id",
							0, fqi )
						);
			}

			//OK..  we've got the FilterComponent.  Do the search.  All MetaObjects
			//found using this filter are accessible.
			List list = generalSearch( reposToCheckIn, omrFlags,
                null, objectType, filterComponent );

			//Add any objects that were found to our return
			retval.addAll( unwrapOMRSmartObjects( list ));
		} //end for each object type

		// Only objects found by the searches are returned, so inaccessible ones drop out. Types
		// are visited in HashMap order, so the result need not follow the input order.
		return retval;
	}

	/**
	* Given a JOMA object, a subclass of the <code>CMetadata</code> class
	* (e.g. a <code>Root</code>), and an association name, returns a list
	* of objects associated to the association name for the given JOMA object instance.
	* Returns a Collection of JOMA objects.
	*/
	public static List getAssociatedJomaObjects( RepositoryInterface repository,
					Root jomaObject, String associationName, int omrFlags )
		throws com.ralnoro.services.ServiceException, RemoteException
	{
		try {
			String objectType = jomaObject.getCMetadataType();

			//create NSTemplate
			String template = READ_ASSOCIATIONS_TEMPLATE;
			// Example: objectType "Foo" and associationName "Bar" give
			// "<TEMPLATES><Foo><Bar/></Foo></TEMPLATES>".
			template = template.replaceAll("ObjectType", objectType);
			template = template.replaceAll("AssociationName", associationName);

			//Re-read the object with associated objects appended to the
			//appropriate association collection
			Root jomaObjectSAR = reGetObjectWithTemplate(
                repository, jomaObject, template, omrFlags );
			// A null re-read means the ID search found nothing. The error message uses the name
			// from the stale object that was passed in.
			if (jomaObjectSAR == null){
				//Object was deleted - throw an exception
                String name = jomaObject.getName ();
                String msg = getMessage (
                    "OMRUtilities.ObjectHasBeenDeleted.fmt.txt", new String [] {name, objectType});
				throw new ServiceException(msg);
			}

			//Once the object was re-read in, extract the requested association
			//& return the collection
			AssociationList assocList =
				jomaObjectSAR.getMdObjectAssociation(associationName);
			// The association is copied into a plain ArrayList, because wrapJomaObjects rejects
			// AssociationList arguments.
			return new ArrayList(assocList);

		} catch(MdException mde){
			// Metadata-layer failures are converted to MetadataException with no extra message.
			throw new ServiceException( mde, null );
		}
	}
    /** Same as above, using no additional OMR flags. */
	public static List getAssociatedJomaObjects( RepositoryInterface repository,
					 Root mdTable, String associationName)
		throws com.ralnoro.services.ServiceException, RemoteException{
        // A flags value of 0 means only generalSearch's fixed flags apply.
        return getAssociatedJomaObjects(
            repository, mdTable, associationName, 0);
    }
    // - - - - - - - - - - - - - - - - - - - - Smart Repository Objects Utilities
    /** Wraps a JOMA object with a smart object which is used by the information service */
	public static MetadataInterface wrapJomaObject (RepositoryInterface repository, Root jomaObject)
			throws RemoteException, ServiceException {
		// The factory's result is cast, so it must implement MetadataInterface.
		MetadataInterface result = (MetadataInterface)factory.process(jomaObject);
		result.setRepository (repository);
        return result;
	}
    /** Wraps a collection of JOMA objects into smart objects & returns the result */
	public static List wrapJomaObjects (
		RepositoryInterface repository, List jomaObjects)
			throws RemoteException, com.ralnoro.services.ServiceException {
		// An AssociationList is rejected outright. Callers must copy it into another List first,
		// as getAssociatedJomaObjects does.
		if (jomaObjects instanceof AssociationList){
			throw new java.lang.IllegalArgumentException();
		}
		List retval = new ArrayList ();
		// Null input gives an empty list rather than an exception. Entries that are not Root are
		// dropped.
		if (jomaObjects == null) return retval;
		for (Object o : jomaObjects)
			if (o instanceof Root){
				MetadataInterface wrappedJoma = (MetadataInterface)
				    factory.process(o);
				wrappedJoma.setRepository(repository);
				retval.add(wrappedJoma);
			}
		return retval;
	}
    /** Returns the JOMA object held by the smart object, or null if there is none */
	public static Root unwrapOMRSmartObject (MetadataInterface smartObject) throws com.ralnoro.services.ServiceException, RemoteException {
        Root result = null;
		// A null smart object and an entity that is not a Root both yield null.
		if (smartObject != null){
			Object jomaObject = smartObject.getRepositoryEntity();
			if (jomaObject instanceof Root){
				result = (Root)jomaObject;
			}
		}
        return result;
	}
    /** Returns the JOMA objects held by the smart objects in the list */
	public static List unwrapOMRSmartObjects (List smartObjects)
		throws	com.ralnoro.services.ServiceException, RemoteException {
		List result = new ArrayList();
		if (smartObjects == null) return result;
		for (Object o : smartObjects)
			if (o instanceof MetadataInterface)
			{
                Root jomaObj = unwrapOMRSmartObject((MetadataInterface)o);
                // Entries that are not MetadataInterface, or hold no Root, are dropped. Null input
                // gives an empty list.
                if (jomaObj !=  null) result.add(jomaObj);
			}
		return result;
	}
    /** Returns the JOMA objects held by the OMA resources in the list */
	public static List unwrapOMAResources (List smartObjects)
	{
		List result = new ArrayList();
		if (smartObjects == null) return result;

		for (Object o : smartObjects)
			if (o instanceof OMAResource)
			{
				OMAResource smartOMAObj = (OMAResource) o;
                // The held object must be a Root, or null. Any other type fails this cast with
                // ClassCastException.
                Root jomaObj = (Root) smartOMAObj.getOMAObject();
                if (jomaObj !=  null) result.add (jomaObj);
			}
		return result;
	}
    /** Finds the repository the given metadata object belongs to, or null if none is found */
	public static RepositoryInterface getRepositoryFromObject(
        CMetadata metaObj, SessionContextInterface serviceSession)
            throws MetadataException {

        RepositoryInterface repl = null;

        try {
            String fqi = metaObj.getFQID();
            // The FQID must contain a dot, and the part before the first dot selects the
            // repository. Example: "ABC.DEF" gives reposBase "A0000001.ABC".
            int i = fqi.indexOf ('.');
            if (i != -1) {
                String reposBase = "A0000001." + fqi.substring(0, i);
                UserContextInterface user = serviceSession.getUserContext();
                List userRepositories = user.getRepositories();
                // First check if repository is in the List of User's allowed reposotories
                for (Object repObj : userRepositories) {
                    String base = ((RepositoryInterface) repObj).getBase ();
                        if (base != null && base.equals (reposBase)) {
                            repl = (RepositoryInterface) repObj;
                            break;
                        }
                }

                if (repl == null) { // Check if repository can be connected to
                    // - get the Informationservice
                    InformationServiceInterface iSvc =
                        OMIRepository.getInformationService ();
                    List reposDefList = iSvc.getReposDefs();
                    // Each defined repository is connected in turn until one's base matches. A
                    // ServiceException on any connection ends the whole lookup instead of moving
                    // on to the next definition.
                    for (Object def : reposDefList) {
                        try {
                            RepositoryInterface repo = iSvc.connect (user,
                                (RepositoryDef)def);
                            String base = repo.getBase();
                            if (base != null && base.equals(reposBase)) {
                                // found repository
                                repl = repo;
                                break;
                            }
                        } catch (ServiceException sve) {
                            throw new MetadataException(sve, sve.getLocalizedMessage());
                        }
                    }
                }
            } else {
                // An FQID with no dot is an error here, not a null result.
                String msg = getMessage (
                    "OMRUtilities.ErrorGettingReposID.txt");
                throw new MetadataException(msg);
            }
        } catch (RemoteException rei) {
            throw new MetadataException(rei, rei.getLocalizedMessage());
        }
        // This is null only when neither the user's repositories nor any repository definition has
        // a matching base.
        return repl;
    }
}
