package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.InformationMapPersistor;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Factory class for creating instances of InformationMap.
 */
public class InformationMapFactory {
    /**
     * Created when the class loads. The constructor is private, so this is the only instance.
     */
    private static InformationMapFactory instance = new InformationMapFactory();

    /**
     * Both flags are captured once in the constructor, so a later change of log level is not seen
     * where they are tested. Other methods query Logger on every call.
     */
    private boolean debug = false;
    private boolean info = false;

    /**
     * Construct an instance of InformationMapFactory.
     */
    private InformationMapFactory () {
        super();
        debug = Logger.isDebugEnabled(this);
        info = Logger.isInfoEnabled(this);
    }

    /**
     * Returns the instance of InformationMapFactory.
     * @return the instance of InformationMapFactory.
     */
    public static InformationMapFactory getInstance() {
        return instance;
    }

    /**
     * Creates a new instance of InformationMap.
     *
     * @param session the SessionContextInterface. Must be non-null.
     * @param service the IntelligentQueryMetadataServiceInterface. Must be non-null.
     * @param prototype Prototype for the new information map
     * @param name The String used to label the new information map
     * @return A new instance of InformationMap with contents of the input prototype
     * @throws MetadataException If there was a problem contacting the
     * IntelligentQueryMetadataService.
     */
    public InformationMap newInformationMap(SessionContextInterface session,
                           IntelligentQueryMetadataServiceInterface service,
                           Element prototype, String name)
    throws MetadataException {
        // The service must return an InformationMapImpl, or this cast throws ClassCastException.
        // Session and service are not null-checked in this overload.
        InformationMapImpl ifm = (InformationMapImpl)(service.newInformationMap(session));
        // The map is filled from the prototype element using a fresh, empty resource map, and it
        // is given the supplied name.
        ifm.read(prototype, new HashMap(), name);
        return ifm;

    }

	/**
     * @see IntelligentQueryMetadataService#newInformationMap(SessionContextInterface)
     */
    public InformationMap newInformationMap(SessionContextInterface session,
    IntelligentQueryMetadataServiceInterface service) throws MetadataException {
        // Uses the JVM default locale at the time of the call.
        return newInformationMap(session, service, Locale.getDefault());
    }


    /**
     * @see IntelligentQueryMetadataService#newInformationMap(SessionContextInterface)
     */
    public InformationMap newInformationMap(SessionContextInterface session,
                           IntelligentQueryMetadataServiceInterface service, Locale locale)
    throws MetadataException {
        if (session == null) {
			throw new IllegalArgumentException(
				IQMetadataResourceBundle.getStringResource(
					"IntelligentQueryMetadataService.NullArgSession.txt"));
		}

        // A null service is rejected without a resource-bundle message, unlike the other
        // arguments.
        if (service == null) {
            throw new IllegalArgumentException();
        }

        if (locale == null) {
			throw new IllegalArgumentException(
				IQMetadataResourceBundle.getStringResource(
					"InformationMap.NullLocale.txt"));
		}

     	if (Logger.isDebugEnabled(this))
			Logger.debug(">> newInformationMap(session): " +
						   Utils.toString(session), this);

		// Logged on every call, whereas the path-URL overload logs only when the cached info flag
		// is set.
		Logger.info(	"API: newInformationMap(session)", this);

		InformationMap res = InformationMapImpl.newInformationMap(service, session, locale);

		if (Logger.isDebugEnabled(this))
			Logger.debug("<< newInformationMap: " +
						   Utils.toString(res), this);

		return res;

	}

    /**
     * Creates an information map from the given path URL.
     * @param session the SessionContextInterface.
     * @param service the IntelligentQueryMetadataServiceInterface.
     * @param pathToMap the path URL of the information map.
     * @return The information map associated with the given <code>pathToMap</code>,
     * or <code>null</code> if no metadata object is found there.
     * @throws MetadataException If the path does not refer to an information map
     * or there was a problem accessing the information map.
     */
    public InformationMap newInformationMap( SessionContextInterface session,
     	 	IntelligentQueryMetadataServiceInterface service,
			PathUrl pathToMap) throws MetadataException {

		// Uses the info flag cached at construction.
		if ( info )
    		Logger.info(	"API: newInformationMap(session, pathToMap)", this);

		InformationMap imap = null;
		MetadataInterface mmi ;

		try {
			// get the MetaDataInterface for the given URI
       		mmi = service.getMetadataInterface(session, pathToMap);
       		// A path with no metadata object behind it skips the lookup, so null is returned and
       		// no exception is thrown.
       		if (mmi != null) {
           		// check whether we have a map or not
	           	if (mmi instanceof BriefInformationMap) {
		    		BriefInformationMap bim = (BriefInformationMap) mmi;
		    		imap = getMap(session, service, bim);
				} else {
           			// invalid path url
           			String msg = IQMetadataResourceBundle.getMessageString(
                   			"IntelligentQueryMetadataService.InvalidPathUrl.fmt.txt",
                       		new String[] {pathToMap.toString()});
           			// An object that is not a BriefInformationMap is treated as a bad path, and
           			// the message includes the path.
           			throw new MetadataException(msg);
	    		}
			}
		} catch (MetadataException e) {
	    	// just throw back
	    	throw e;
		} catch (RemoteException e) {
  	    	// Remote and service failures are logged with the path and then wrapped as
  	    	// MetadataException. MetadataException itself passes through unwrapped.
  	    	String msg = IQMetadataResourceBundle.getMessageString(
	        		"IntelligentQueryMetadataService.FailedToGetInfoMapFromUrl.fmt.txt",
		    		new String[] {Utils.toString(pathToMap)});
		    Logger.error(msg, this, e);
		    throw new MetadataException(e, null);
		} catch (ServiceException e) {
	    	String msg = IQMetadataResourceBundle.getMessageString(
		        	"IntelligentQueryMetadataService.FailedToGetInfoMapFromUrl.fmt.txt",
		    		new String[] {Utils.toString(pathToMap)});
	    	Logger.error(msg, this, e);
		    throw new MetadataException(e, null);
		}

		if (debug) {
			Logger.debug("<< newInformationMap: " + Utils.toString(imap), this);
		}

		return imap;
    }

    /**
     * @see IntelligentQueryMetadataService#newInformationMap(SessionContextInterface, BriefInformationMap)
     */
    public InformationMap newInformationMap( SessionContextInterface session,
     	 	IntelligentQueryMetadataServiceInterface service,
			 BriefInformationMap briefMap) throws MetadataException {
		//Require a session and an informationm map
		if ((session == null) || (briefMap == null)) {
		    // The service is not checked here; getMap casts it, so it must be an
		    // IntelligentQueryMetadataService.
		    String msg = IQMetadataResourceBundle.getStringResource(
			    "IntelligentQueryMetadataService.NullArgSessionOrBriefMap.txt"
			    );
		    throw new IllegalArgumentException(msg);
		}

		if (Logger.isDebugEnabled(this)) {
			Logger.debug(">> newInformationMap(session, briefMap): " +
						   Utils.toString(session) + "," + Utils.toString(briefMap) , this);
		} // if (logDebugEnabled)

		Logger.info(	"API: newInformationMap(session, briefMap)", this);
		InformationMap im = null;
		try {
			im = getMap(session, service, briefMap);
		} // try
		catch (MetadataException me) {
			// just pass this execption back
			throw me;
		}// catch
		catch (ServiceException ex) {
			Logger.error(IQMetadataResourceBundle.getStringResource(
			        "IntelligentQueryMetadataService.FailedToGetInfoMap.txt"), this, ex);
			throw new MetadataException(ex, null);
		}// catch
		catch (RemoteException re) {
            Logger.error(IQMetadataResourceBundle.getStringResource(
                    "IntelligentQueryMetadataService.FailedToGetInfoMap.txt"), this, re);
			throw new MetadataException(re, null);
		}// catch

		if (debug)
			Logger.debug("<< newInformationMap: " +	Utils.toString(im), this);

        // return the new information map
		return im;
	}

    /**
     * Reads the information map for the given briefMap.
     *
     * @param session the SessionContextInterface.
     * @param service the IntelligentQueryMetadataServiceInterface.
     * @param briefMap the BriefInformationMap.
     * @return A new instance of InformationMap associated with information
     * specified in the input <code>briefMap</code>.
     * @throws MetadataException If there was a problem contacting the
     * IntelligentQueryMetadataService.
     * @throws RemoteException If there was a problem contacting the
     * IntelligentQueryMetadataService.
     * @throws ServiceException If there is a service error for the session.
     */
    private InformationMap getMap (SessionContextInterface session,
         IntelligentQueryMetadataServiceInterface service,
         BriefInformationMap briefMap)
        throws MetadataException, ServiceException, RemoteException {
        // The persistor is chosen by the brief map's repository. The service must be the concrete
        // IntelligentQueryMetadataService class, or the cast throws ClassCastException.
        InformationMap ifm = InformationMapPersistor.newPersistor(briefMap.getRepository())
                .read(session, briefMap, (IntelligentQueryMetadataService)service);
        return ifm;
    }
}
