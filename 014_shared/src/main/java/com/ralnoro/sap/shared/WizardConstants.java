package com.ralnoro.sap.shared;

/**
 * Constants related to SAP wizards.
 */
public class WizardConstants {
	/**
	 * BW-based wizard.
	 */
	public static final int WIZARD_TYPE_SAP_BW = 0;
	/**
	 * Non-BW-based wizard.
	 */
	public static final int WIZARD_TYPE_SAP_NON_BW = 1;
	/**
	 * BW-based wizard on SMC.
	 */
	public static final int WIZARD_TYPE_SMC_SAP_BW = 2;
	/**
	 * Non-BW-based wizard on SMC.
	 */
	public static final int WIZARD_TYPE_SMC_SAP_NON_BW = 3;
	/**
	 * Wizard data identifier for the object containing the group and connection information (AppServer type).
	 */
	public static final String WD_APP_SERVER = "AppServer";
	/**
	 * Wizard data identifier for the SAPExtractToSAS type object containing the  the DAL ActiveX adapter (MdObjectStore type).
	 */
	public static final String WD_OBJECTSTORE = "OBJECTSTORE";
	/**
	 * Wizard data identifier for the SAPExtractToSAS type object containing the repository mainfolder (MdRepository type).
	 */
	public static final String WD_REPOSITORY = "REPOSITORY";
	/**
	 * Wizard data identifier for the SAPExtractToSAS type object for tables, info packages and BW hieryarchies
	 */
	public static final String WD_MASTER_OBJECT = "MASTEROBJECT";
	/**
	 * Wizard data identifier for the destination Logical Group (LogicalGroup type).
	 */
	public static final String WD_GROUP = "GROUP";
	/**
	 * Wizard data identifier for the DAL connection information. 
	 */
	public static final String WD_DAL = "SAP_DataAccessLayer";
	/**
	 * Wizard data identifier for the SAPWizardContext object
	 */
	public static final String WD_SAP_CONTEXT = "SAPContext";
	/**
	 * Wizard data identifier for the selected SAP table descriptions (TableDescriptor[] type).
	 */
	public static final String WD_SELECTED_TABS = "SelectedSAPTables";
	/**
	 * Wizard data identifier for the unselected SAP table-column map (Map type, keys are String instances, containing the table names for which no tables are selected).
	 */
	public static final String WD_UNSELECTED_TAB_COL_MAP = "UnSelectedTableColumns";
	/**
	 * Wizard data identifier for the selected item (String type).
	 */
	public static final String WD_SELECTED_ITEM = "SelectedInfoCubeOrODS";
	/**
	 * Wizard data identifier for the state of the BW CDC option ("enable" checkbox, Boolean type, valid only on the first page of the CDC maintainance wizard).
	 */
	public static final String WD_BW_CDC_ENABLE = "BWEnableCDC";
	/**
	 * Wizard data identifier for the state of the BW CDC option ("enable CDC" checkbox).
	 */
	public static final String WD_BW_CDC = "BWCDCSelectState";
	/**
	 * Wizard data identifier for the state of the ODS as the in Views option.
	 */
	public static final String WD_BW_ODS_AS_VIEW = "BWODSAsViewSelectState";
	/**
	 * Wizard data identifier for the date of change for the BW InfoCube data.
	 */
	public static final String WD_BW_INFOCUBE_DATE = "BWInfoCubeDate";
	/**
	 * Wizard data identifier for the selected BW target library.
	 */
	public static final String WD_BW_TARGET_LIBRARY = "BWTargetLibrary";
	/**
	 * Wizard data identifier for the subgroup object on which to store the new Tables, InfoCubes or ODS Views.
	 */
	public static final String WD_BW_SUB_GROUP = "SubGroupObjectName";
	/**
	 * Wizard data identifier for requesting BW metadata extract and storing it in the repository.
	 */
	public static final String WD_IS_BW_METADATA_EXTRACT_REQUESTED = "isBWMetadataExtractRequested";
	/**
	 * Wizard data identifier for enabling the save of the SAS code on a file.
	 */
	public static final String WD_SAVE_SASCODE_FILE = "SaveSASCodeFile";
	/**
	 * Wizard data identifier for the hierarchy type.
	 */
	public static final String WD_HIERARCHY_TYPE = "HierarchyType";
	/**
	 * Wizard data identifier for the object storing EFI data model information (MdTable type for Source Designer V9).
	 */
	public static final String WD_EFI_DATA_MODEL = "EFIDATAMODEL";
	/**
	 * Wizard data identifier for the object storing job metadata information (SASJob type for Source Designer V9).
	 */
	public static final String WD_JOB_METADATA_OBJECT = "JOB_METADATA_OBJECT";

    /**
     * Wizard data identifier for the col description
     */
    public static final String WD_COLUMN_DESCRIPTION = "COLUMN_DESCRIPTION";
    
	/**
	 * Wizard data identifier for the InfopackageMetaData.
	 */
	public static final String WD_INFO_PACKAGE_METADATA = "INFO_PACKAGE_METADATA";    
	
	/**
	 * Wizard data identifier for the external file description.
	 */
    public static final String WD_EXTERNAL_FILE_NAME = "EXTERNAL_FILE_NAME";
    
	/**
	 * Wizard data identifier for the external data model type.
	 */
    public static final String WD_EFITYPE = "EFITYPE";
    
	/**
	 * Wizard data identifier for the transform model.
	 */
    public static final String WD_TRANSFORM_MODEL = "TRANSFORM_MODEL";
        
	/**
	 * Wizard data identifier for the selected InfoPackage.
	 */
    public static final String WD_SELECTED_INFO_PACKAGE = "SelectedIPAK";
    
    /**
	 * Wizard data identifier for the selected node.
	 */
    public static final String WD_SELECTED_NODE = "SelectedNode";
	/**
	 * The help product used by the HelpDialog
	 */
	public static final String HELP_PRODUCT = "wdbr3";

	/**
	 * Holds only static constants, so instances are blocked. The WD_ strings are keys into the
	 * wizard data map. Readers cast what they fetch (for example, WD_APP_SERVER to WsAppServer and
	 * WD_SELECTED_TABS to TableDescriptor[]), so a value stored under a key must have that type or
	 * the read throws ClassCastException.
	 */
	private WizardConstants() {
		// no instances allowed
	}
}
