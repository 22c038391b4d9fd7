package com.ralnoro.iquery.metadata.resourceutil.memberRepair;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.OrphanMapMembers;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.OrphanReportMembers;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.OrphanToolBase;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.ToolsUtility;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.PartialResultsException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Usage order: analyze, then closeCommitRepair or closeCancelRepair.
 */
public class OLAPMemberRepairAnalyzer {

	private FolderInterface _folderLocation = null;
	private boolean _hasAnalzed = false;
	private IntelligentQueryMetadataServiceInterface _iqService = null;
	private SessionContextInterface _session = null;

	/** reference to the tool used to do the repair */
	private OrphanToolBase _tool = null;
	private BusinessModel _toRepairObject = null;

	private static final Logger _logger = LogManager.getLogger(OLAPMemberRepairAnalyzer.class);

	public void analyze(BusinessModel toRepairObject) throws IQueryServicesException{
		// Reports get OrphanReportMembers. Information maps get OrphanMapMembers.
		Class classIn = OrphanReportMembers.class;
		if (toRepairObject instanceof InformationMap){
			classIn = OrphanMapMembers.class;
		}
		_tool = (OrphanToolBase) ToolsUtility.getInstance().getRequestTool(classIn);
		String reposName = "";

		try{
			/*
			 * If it is not a model object we need than raise an exception
			 */
			if (!(toRepairObject instanceof BusinessModel)){
				/*
				 * Only throw an exception if we are giving the user a problem something other than
				 * a BusinessModel
				 */
				if (_logger.isEnabled(Level.ERROR))
					_logger.error( toRepairObject.toString());
				throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerOnlyBusinessModel.txt"));
			}
			_toRepairObject = toRepairObject;
			BusinessModel businessModel = _toRepairObject;

			_iqService = businessModel.getMetadataService();
			/*
			 * if we are dealing with an information map then we can get the metadata repository
			 * name.
			 */
			if (toRepairObject instanceof InformationMap){
				InformationMap map = (InformationMap) toRepairObject;
				reposName = map.getBriefMap().getRepositoryName();
			}
			_session = businessModel.getSession();
			if (_toRepairObject instanceof InformationMap){
				_folderLocation = ((InformationMap)_toRepairObject).getBriefMap().getOwningFolder();
			} else if (_toRepairObject instanceof DataSelection){
				/*
				 * user is acting on data selection.  Get owning folder
				 * and add folder location
				 */
				BusinessModel baseModel = _toRepairObject.getBaseModel();
				if (baseModel instanceof InformationMap){
					_folderLocation = ((InformationMap)baseModel).getBriefMap().getOwningFolder();
				}
			}

			// The repository root folder is used only when no owning folder was found. reposName
			// is set only for an InformationMap.
			if ((_folderLocation == null) && (reposName.length() > 0)) {
				_folderLocation = _iqService.getBIPTreeRootFolder(_session, reposName);
			}

			if (_folderLocation != null)
				_tool.setFolderLocation(_folderLocation);
			/*
			 * Analyze the object to be repaired
			 */
			_tool.analyze(toRepairObject);
		} catch (Throwable t){
			// Any failure, including runtime errors, is wrapped. _hasAnalzed stays false, so
			// isRepairNeeded then returns false.
			throw new IQueryServicesException(t);
		}

		// Finding no orphans only logs a debug line. The object still counts as analyzed.
		if (!_tool.hasOrphans())
			MDXGenerationUtil.applyDebugStatement("No stale member string filter conditions were found after analysis, no repair is necessary",
				this.getClass());
		/*
		 * Mark the analyze flag as true
		 */
		_hasAnalzed = true;
	}

	/**
	 * This method will analyze all the information maps (that are mapped to olap cubes)
	 * that are located directly in the given folder.
	 * @param bipTreeFolder
	 * @param sessionContext
	 * @param iqService
	 * @param recurseFolders
	 * @return List of orphaned conditions
	 * @throws IQueryServicesException
	 */
	public List analyze(FolderInterface bipTreeFolder, SessionContextInterface sessionContext, IntelligentQueryMetadataServiceInterface iqService, boolean recurseFolders) throws IQueryServicesException {
		_hasAnalzed = true;
		List output = new ArrayList();
		_folderLocation = bipTreeFolder;
		// Only maps directly in the folder are read, and recurseFolders is not consulted.
		Iterator iter = getInfoMapForThisFolder(bipTreeFolder).iterator();
		while (iter.hasNext()) {
			BriefInformationMap briefMap = (BriefInformationMap) iter.next();
			InformationMap map = InformationMapFactory.getInstance().newInformationMap(sessionContext, iqService, briefMap);
			// Non-OLAP maps are built but skipped.
			if (map.getStructure().isOLAP()) {
				analyze(map);
			}

		}
		// Orphans come from whichever tool the last analyze(map) call set. They are copied into
		// output before release so the returned list no longer depends on that tool.
		if (_tool != null) {
			output.addAll(_tool.getOrphans());
		}
		releaseTool();


		return output;
	}

	/**
	 * _tool is nulled after release so a second call does not release it again.
	 */
	private void releaseTool(){
		if (_tool != null){
			_tool.release();
			_tool = null;
		}
	}

	private void cleanOut(){
		releaseTool();
		_folderLocation = null;
		_toRepairObject = null;
	}

	/**
	 * Releases the repair tool and clears the references held for the repair.
	 */
	public void closeCancelRepair(){
		cleanOut();
	}

	/**
	 * If repair throws, _hasAnalzed stays set and cleanOut does not run.
	 */
	public void closeCommitRepair() throws IQueryServicesException{
		if (_tool != null)
			_tool.repair(_toRepairObject);
		_hasAnalzed = false;
		/*
		 * Tell the toolbox to cleanout variable.
		 */
		cleanOut();

	}

	private List getInfoMapForThisFolder(FolderInterface folder) throws IQueryServicesException
	{
		List briefMaps;
		try {
			briefMaps = folder.getItemsByClass(BriefInformationMap.class );
		} catch (PartialResultsException e) {
			// Only the localized message is passed on, not the original exception.
			throw new IQueryServicesException(e.getLocalizedMessage());
		} catch (ServiceException e) {
			throw new IQueryServicesException(e.getLocalizedMessage());
		} catch (RemoteException e) {
			throw new IQueryServicesException(e.getLocalizedMessage());
		}
		return briefMaps;
	}

	/**
	 * Requires a prior analyze; with no tool set this throws NullPointerException.
	 */
	public List getOrphanedConditions(){
		return _tool.getOrphans();
	}

	/**
	 * Returns false and logs an error unless analyze has completed and the tool is still held.
	 */
	public boolean isRepairNeeded(){
		boolean returnValue = false;
		if (_tool != null && _hasAnalzed)
			returnValue = _tool.isRepairNeeded();
		else
			if (_logger.isEnabled(Level.ERROR))
				_logger.error(IQDataServicesResourceBundle.getStringResource("MemberRepairStatusIncomplete.txt"));
		return returnValue;
	}

}
