/*
 * Holds the shared state of one SAP wizard run. Flags fixed at construction are whether this is a
 * BW wizard, whether metadata must be checked, and the log file. The engine and metadata
 * libraries, the metadata-existence flags and the SAP system values from setMacroVars are set
 * later. The libref getters need their library to be set first. The metadata checks just answer
 * false until setSAPMetaLibrary supplies the flags.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.SASLibrary;

import java.io.File;
import java.rmi.RemoteException;

public class SAPWizardContext 
{
	private SASLibrary sapEngine;									// Metadata repository backed SAP Engine library with DAL				
	private SASLibrary sapMetaLib;  								// Metadata repository backed meta data library
	/**
	 * Indexed flags: entries 0 and 1 together mean general metadata exists, entry 2 covers the
	 * data model and entry 3 the entities. The array is kept by reference exactly as the caller
	 * passed it.
	 */
	private boolean [] metaExists;									// Indicates if meta data exists
	private boolean checkMeta;										// Indicates if metadata needs to be checked
	private boolean isBW;
	private String sysr3_sisysid = null;							// &sysr3_sisysid
	private boolean sysr3_sibw = false;								// &sysr3_sibw
	private String sysr3_silang = null;								// &sysr3_silang
	private boolean bUnicode = false;
	private File logFile;
	
	public SAPWizardContext(boolean isBWWizard, boolean checkMetaDataExistence, File logfile)
	{
		super();
		isBW = isBWWizard;
		checkMeta = checkMetaDataExistence;
		logFile = logfile;
	}
	
	/**
	 * @param sapLib
	 */
	public void setSAPEngineLibrary(SASLibrary sapLib) { sapEngine = sapLib; }
	public SASLibrary getSAPEngineLibrary() { return sapEngine;	}
	public String getSAPEngineLibref() throws RemoteException { return sapEngine.getLibref(); }
	public void setSAPMetaLibrary(SASLibrary sapLib, boolean [] metadataExistsState)
	{ 
		sapMetaLib = sapLib; 
		metaExists = metadataExistsState;
	}
	public SASLibrary getSAPMetaLibrary() { return sapMetaLib; }
	/**
	 * Both of the first two flags must be true. With no array every check answers false, and the
	 * entity check needs an array of at least four entries.
	 */
	public boolean isMetadataAvailable() { return (metaExists != null) ? (metaExists[0] && metaExists[1]) : false; }
	public boolean isDatamodelMetadataAvailable() { return (metaExists == null) ? false : metaExists[2]; }
	public boolean isEntityMetadataAvailable() { return (metaExists == null) ? false : metaExists[3]; }
	public String getSAPMetaLibref() throws RemoteException { return sapMetaLib.getLibref(); }
	public boolean checkMetaDataExistence() { return checkMeta; }
	public boolean isBWWizard()	{ return isBW; }
	
	/**
	 * 
	 * @param sisysid
	 * @param sibw
	 * @param silang
	 * @param pUnicode
	 * 
	 */
	public void setMacroVars(String sisysid, String sibw, String silang, boolean pUnicode)
	{
		sysr3_sisysid = sisysid;
		// Any non-empty string marks a BW system, so "N" gives true just as "X" does. Null or ""
		// gives false.
		sysr3_sibw = (sibw != null) ? (sibw.length() > 0) : false;
		sysr3_silang = silang;
		bUnicode = pUnicode;
	}

	public boolean isBWSystem() { return sysr3_sibw; }
	public boolean isUnicodeSystem() { return bUnicode; }
	public String getSYSID() { return sysr3_sisysid; }
	public String getLANG() {return sysr3_silang; }
	
	public File getLogFile() { return logFile; };
}
