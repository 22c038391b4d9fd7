/*
 * Base for reading and writing information maps stored as XML in a repository. newPersistor
 * chooses the concrete subclass from the repository type. getMapDocument fetches the stored text
 * through the subclass, checks its persistence version and parses it into a DOM Document.
 * write(info, brief, parent, ctx) stores the map in the shared field map before calling the
 * abstract write, so subclasses read the map from that field. Errors are logged and reported as
 * MetadataException through persistenceError and rethrowError.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class InformationMapPersistor extends IQObjectConvenience {

	public static final String PHYSICAL_RESOURCE_ID_PREFIX = "XR";

	/**
	 * Versions are eight-digit, zero-padded strings, compared numerically after Long.parseLong.
	 */
	public static final String XML_PERSISTENCE_SYNTAX_VERSION = "00000006";
	public static final String XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912 = "00000007";

    protected static final String ELEMENT_INFORMATIONMAP = "InformationMap";

    protected BriefInformationMap briefMap;
    protected InformationMap map;
    protected String mapURL;
    protected IntelligentQueryMetadataServiceInterface service;
    
    /**
     * Only OMIRepositoryInterface repositories are supported; every other non-null repository gets
     * a MetadataException.
     */
    public static InformationMapPersistor newPersistor(RepositoryInterface ri) throws MetadataException {
    	if(ri == null){
    		String msg = getMessage("InformationMapPersistor.NullRepository.txt");
    		throw new IllegalArgumentException(msg);
    	}
    	if(ri instanceof OMIRepositoryInterface){
    		return new OMRInformationMapPersistor();
    	}
    	
		// If getISName throws RemoteException, the exception is ignored and the message is built
		// without a repository name.
		String repoName = "";
		try{
			repoName = ri.getISName();
		}catch(RemoteException ex){
		}
		
		String msg = getMessage("InformationMapPersistor.PersistenceNotSupported.fmt.txt", new String[] { repoName });
		throw new MetadataException(msg);
    }

    protected abstract String getStoredMapText() throws MetadataException;

    protected Document getMapDocument() throws MetadataException {
    	boolean debug = Logger.isDebugEnabled(this);
        String tableXML = getStoredMapText();
        if(debug) Logger.debug("InformationMap XML:" + tableXML, this);
        
        String version = getMapVersion();
        if(debug) Logger.debug("Persistence version of InformationMap:" + version, this);

        // The current version skips parsing. Otherwise "00000006" parses to 6 and passes both
        // checks, "00000008" parses to 8, which is greater than 7, and is rejected, and "00000004"
        // parses to 4, which is below 5, and fails. A non-numeric version throws
        // NumberFormatException.
        if(!version.equals(XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912)){
        	long versionNumber = Long.parseLong(version);
        	
        	if(versionNumber > Long.parseLong(XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912) ){
        		String msg = getMessage("InformationMapPersistor.CannotReadMapNewerFormat.txt");
        		MetadataException ex = new MetadataException(msg);
        		ex.setReason(new Reason(this, 9, 87, ex));
        		throw ex;
        	}
        	
        	// Versions 5 and 6 fall through and are parsed like the current format.
        	if(versionNumber < 5) {
        		String msg = getMessage("InformationMapPersistor.CannotReadMapOldFormat.txt");
        		persistenceError(msg, this);
        	}
        }
        
        try {
            return DOMUtilities.newDocument(tableXML);
        } catch (ParserConfigurationException e) {
			String msg = getMessage("InformationMapPersistor.FailedToParseXML.fmt.txt",new String[] { tableXML });
			rethrowError(e, msg, this);
    	} catch (IOException e) {
			String msg = getMessage("InformationMapPersistor.FailedToParseXML.fmt.txt",new String[] { tableXML });
			rethrowError(e, msg, this);
    	} catch (SAXException e) {
			String msg = getMessage("InformationMapPersistor.FailedToParseXML.fmt.txt",new String[] { tableXML });
			rethrowError(e, msg, this);
    	}
        
        // Never reached, because rethrowError always throws; the compiler still needs a return
        // here.
        return null;
    }

    /** ***************NOT PART OF INTERFACE********************* 
     @param info the information to be written to the storage mechanism
     @param parent the opaque object that can be used to figure out where to write the information
     @param ctx the context in which the write is being done
     @return the brief map of what was written
     **/    
    public synchronized BriefInformationMap write(InformationMap info, BriefInformationMap brief, FolderInterface parent, SessionContextInterface ctx) throws MetadataException {
        if (info == null) {
			String msg = getMessage("InformationMapPersistor.NullMapToWrite.txt");
			throw new MetadataException(msg);
    	}
        
        map = info;
        return write(brief, parent);
    }
    
	protected abstract String getMapVersion();
	
	public abstract BriefInformationMap write(BriefInformationMap brief, FolderInterface parent) throws MetadataException;
	public abstract InformationMap read(SessionContextInterface ctx, BriefInformationMap briefMap, IntelligentQueryMetadataService svc) throws MetadataException;

    /**
     * Always throws after logging, so callers can treat a call to it as the end of their control
     * flow.
     */
    protected static void persistenceError(String errorMsg, Object source) throws MetadataException{
    	Logger.error(errorMsg, source);
    	throw new MetadataException(errorMsg);
    }
    
    /**
     * Logs the original exception, then wraps it as the cause of the thrown MetadataException, so
     * its stack trace is kept.
     */
    protected static void rethrowError(Throwable ex, String errorMsg, Object source) throws MetadataException{
    	Logger.error(errorMsg, source, ex);
    	throw new MetadataException(ex, errorMsg);
    }
}
