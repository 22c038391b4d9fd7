package com.ralnoro.sap.shared.example;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.sap.shared.AbstractWizardBase;
import com.ralnoro.sap.shared.AbstractWizardFinishTab;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.SAPMetadataWriter;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.sap.shared.WizardConstants;
import com.ralnoro.sap.shared.dal.AbstractSourceDesignerDAL;
import com.ralnoro.sap.shared.dal.IDataAccessLayer;
import com.ralnoro.sap.shared.dal.SAPExtractDataAccessLayer;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.descriptor.TableDescriptorImpl;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WATransitionWizardModel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Statement;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Does a caller's part for the SAP designer library (an ERP source designer): puts a small ERP
 * dictionary (DD02L, DD03L, DD03T, DD04T) and two ERP tables (MARA, T001) into the application
 * server's H2 database, registers the SAP library and the SAP metadata library in the metadata
 * store, signs in through the platform services (services.xml), and then
 * <ol>
 * <li>runs a wizard with the library's tabs on a WAWizardDialog: SAP connection, save code and
 * finish, whose save step registers MARA and T001 as table metadata in the folder "Tables";</li>
 * <li>opens the table metadata and table contents dialogs on MARA;</li>
 * <li>prints the generated ERP metadata extract code (saved to the file chosen on the save-code tab).</li>
 * </ol>
 * The user steps through the wizard's three tabs (Next, Next, Finish) and closes the dialogs (OK).
 */
public class SAPDesignerExample
{
	private static final String TABLES_FOLDER_ID = "A5000001.AT000003";

	/** The caller's wizard: SAP connection, save code, finish. */
	static class ExtractWizard extends AbstractWizardBase
	{
		ExtractWizard()
		{
			super(WizardConstants.WIZARD_TYPE_SAP_NON_BW);
		}

		public boolean initializeWizard(WAWizardDialog wizard, WATransitionWizardModel model)
		{
			initializeWizardData(wizard);
			addSAPLoginTab(wizard);
			addSaveSASCodeTab(wizard);
			addFinishTab(wizard);
			return true;
		}

		protected IDataAccessLayer getDataAccessLayerImpl()
		{
			return new AbstractSourceDesignerDAL();
		}

		protected WAPropertyTab getFinishTabImpl()
		{
			return new FinishTab();
		}
	}

	/** Save step: the selected ERP tables become table metadata in the folder of the wizard. */
	public static class FinishTab extends AbstractWizardFinishTab
	{
		public void writeMetadata() throws com.ralnoro.workspace.WsAppServerFailException, com.ralnoro.workspace.WsAppServerCodeException,
				com.ralnoro.workspace.WsAppServerLibraryException, MdException, RemoteException, java.sql.SQLException
		{
			WAWizardDialog dlg = getParentDialog();
			SAPMetadataWriter writer = new SAPMetadataWriter(getAppServer(), getObjectStore(), getSAPWizardContext(),
					(CMetadata)dlg.getWizardData(WizardConstants.WD_REPOSITORY), (Tree)dlg.getWizardData(WizardConstants.WD_GROUP),
					(TableDescriptor[])dlg.getWizardData(WizardConstants.WD_SELECTED_TABS), null);
			writer.writeMetadata();
			if (writer.getWarnings() != null)
				System.out.println("Warnings: " + writer.getWarnings());
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (System.getProperty("workspace.services.deployment") == null)
			System.setProperty("workspace.services.deployment", SAPDesignerExample.class.getResource("/com/ralnoro/sap/shared/services.xml").toString());
		if (System.getProperty("workspace.user") == null)
		{
			// a user of the sign-in stand-in's users file
			System.setProperty("workspace.user", "sasadm");
			System.setProperty("workspace.password", "Admin123");
		}

		final WsAppServer server = new WsAppServer();
		server.openSQLConnection();
		createErpTables(server);

		MdFactory factory = Workspace.getMdFactory();
		final MdObjectStore store = ((MdFactoryImpl)factory).createObjectStore();
		library(factory, store, "SAP ERP", "SAPLIB");
		library(factory, store, "SAP ERP Metadata", "SAPMETA");
		final CMetadata repository = factory.createComplexMetadataObject(store, null, "RepositoryBase", "A0000001.A5000001");
		final Tree folder = (Tree)factory.createComplexMetadataObject(store, null, "Tree", TABLES_FOLDER_ID);

		final File codeFile = File.createTempFile("sap-extract", ".sas");
		codeFile.deleteOnExit();

		final WAWizardDialog[] wizard = new WAWizardDialog[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				Workspace ws = new Workspace("SAP Source Designer");
				try
				{
					ws.startFoundationServices();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				ws.startConnection(ws, true);

				wizard[0] = new WAWizardDialog(ws, "Register SAP Tables");
				new ExtractWizard().initializeWizard(wizard[0], new WATransitionWizardModel());
				wizard[0].addWizardData(WizardConstants.WD_APP_SERVER, server);
				wizard[0].addWizardData(WizardConstants.WD_OBJECTSTORE, store);
				wizard[0].addWizardData(WizardConstants.WD_REPOSITORY, repository);
				wizard[0].addWizardData(WizardConstants.WD_GROUP, folder);
				wizard[0].addWizardData("SAPEngineLibraryName", "SAP ERP");
				wizard[0].addWizardData("SAPMetaLibraryName", "SAP ERP Metadata");
				wizard[0].addWizardData(WizardConstants.WD_SAVE_SASCODE_FILE, codeFile);
				// a table selection tab of the caller would put these
				wizard[0].addWizardData(WizardConstants.WD_SELECTED_TABS, new TableDescriptor[] {
					new TableDescriptorImpl("MARA", TableDescriptor.TRANSP, "General Material Data"),
					new TableDescriptorImpl("T001", TableDescriptor.TRANSP, "Company Codes") });
				wizard[0].show();

				// the table metadata and contents dialogs on the first selected table
				DefaultListModel tables = new DefaultListModel();
				tables.addElement("MARA - General Material Data");
				JList list = new JList(tables);
				list.setSelectedIndex(0);
				R3SDUtil.displayTableMetadata(list.getSelectionModel(), list, wizard[0]);
				R3SDUtil.displayTableContents(list.getSelectionModel(), list, wizard[0], 10);
			}
		});

		System.out.println("Table metadata in the folder " + folder.getName() + ":");
		for (Object member : folder.getMembers())
		{
			if (!(member instanceof PhysicalTable))
				continue;
			StringBuilder cols = new StringBuilder();
			for (Object col : ((PhysicalTable)member).getColumns())
				cols.append(' ').append(((Column)col).getName());
			System.out.println("  " + ((PhysicalTable)member).getName() + ":" + cols);
		}

		// the ERP metadata extract of the connected libraries, saved where the save-code tab says
		SAPWizardContext ctx = (SAPWizardContext)wizard[0].getWizardData(WizardConstants.WD_SAP_CONTEXT);
		SAPExtractDataAccessLayer extract = new SAPExtractDataAccessLayer();
		extract.setAppServer(server);
		extract.setSAPContext(ctx);
		extract.setMdObjectStore(store);
		File saveTo = (File)wizard[0].getWizardData(WizardConstants.WD_SAVE_SASCODE_FILE);
		extract.extractMetaData(extract.getRangeClause(new String[][] { { "MARA", null }, { "T001", "T001Z" } }),
				true, true, true, false, false, true, saveTo);
		System.out.println("Generated extract code (" + saveTo + "):");
		System.out.print(new String(Files.readAllBytes(saveTo.toPath()), "UTF-8"));
		System.exit(0);
	}

	private static SASLibrary library(MdFactory factory, MdObjectStore store, String name, String libref) throws MdException, RemoteException
	{
		SASLibrary lib = (SASLibrary)factory.createComplexMetadataObject(store, name, "SASLibrary", "A5000001");
		lib.attribute("Libref", libref);
		lib.attribute("Engine", "BASE");
		lib.attribute("PublicType", "Library");
		lib.updateMetadataAll();
		return lib;
	}

	/**
	 * The ERP system's data dictionary and two of its tables (library SAPLIB), the table list of the
	 * extracted SAP metadata (library SAPMETA; without its field list the columns come from the
	 * dictionary), and the macro variables the SAP engine sets when it connects: its system ID,
	 * BW flag, language and character type.
	 */
	private static void createErpTables(WsAppServer server) throws Exception
	{
		String[] sql = {
			"CREATE SCHEMA IF NOT EXISTS SAPLIB", "CREATE SCHEMA IF NOT EXISTS SAPMETA",
			"CREATE TABLE SAPLIB.DD02L (TABNAME VARCHAR(30), AS4LOCAL VARCHAR(1), TABCLASS VARCHAR(8))",
			"INSERT INTO SAPLIB.DD02L VALUES ('MARA','A','TRANSP'), ('T001','A','TRANSP')",
			"CREATE TABLE SAPLIB.DD03L (TABNAME VARCHAR(30), FIELDNAME VARCHAR(30), AS4LOCAL VARCHAR(1), POSITION VARCHAR(4), KEYFLAG VARCHAR(1),"
				+ " ROLLNAME VARCHAR(30), DATATYPE VARCHAR(4), INTTYPE VARCHAR(1), DECIMALS VARCHAR(6), INTLEN VARCHAR(6), LENG VARCHAR(6), ADMINFIELD VARCHAR(1))",
			"INSERT INTO SAPLIB.DD03L VALUES ('MARA','MANDT','A','0001','X','MANDT','CLNT','C','000000','000006','000003','0'),"
				+ " ('MARA','MATNR','A','0002','X','MATNR','CHAR','C','000000','000036','000018','0'),"
				+ " ('MARA','ERSDA','A','0003','','ERSDA','DATS','D','000000','000016','000008','0'),"
				+ " ('MARA','MTART','A','0004','','MTART','CHAR','C','000000','000008','000004','0'),"
				+ " ('MARA','BRGEW','A','0005','','BRGEW','QUAN','P','000003','000007','000013','0'),"
				+ " ('T001','MANDT','A','0001','X','MANDT','CLNT','C','000000','000006','000003','0'),"
				+ " ('T001','BUKRS','A','0002','X','BUKRS','CHAR','C','000000','000008','000004','0'),"
				+ " ('T001','BUTXT','A','0003','','BUTXT','CHAR','C','000000','000050','000025','0')",
			"CREATE TABLE SAPLIB.DD03T (TABNAME VARCHAR(30), FIELDNAME VARCHAR(30), DDLANGUAGE VARCHAR(1), AS4LOCAL VARCHAR(1), DDTEXT VARCHAR(60))",
			"CREATE TABLE SAPLIB.DD04T (ROLLNAME VARCHAR(30), DDLANGUAGE VARCHAR(1), AS4LOCAL VARCHAR(1), DDTEXT VARCHAR(60))",
			"INSERT INTO SAPLIB.DD04T VALUES ('MANDT','E','A','Client'), ('MATNR','E','A','Material Number'), ('ERSDA','E','A','Created On'),"
				+ " ('MTART','E','A','Material Type'), ('BRGEW','E','A','Gross Weight'), ('BUKRS','E','A','Company Code'), ('BUTXT','E','A','Name of Company Code')",
			"CREATE TABLE SAPLIB.MARA (MANDT VARCHAR(3), MATNR VARCHAR(18), ERSDA VARCHAR(8), MTART VARCHAR(4), BRGEW DECIMAL(13,3))",
			"INSERT INTO SAPLIB.MARA VALUES ('800','M-01','20240105','FERT',12.5), ('800','M-02','20240211','ROH',3.2),"
				+ " ('800','M-03','20240302','HALB',7.75), ('800','M-04','20240417','FERT',1.1)",
			"CREATE TABLE SAPLIB.T001 (MANDT VARCHAR(3), BUKRS VARCHAR(4), BUTXT VARCHAR(25))",
			"INSERT INTO SAPLIB.T001 VALUES ('800','1000','Ralnoro Manufacturing'), ('800','2000','Ralnoro Sales')",
			"CREATE TABLE SAPMETA.TABLES (TABNAME VARCHAR(30), TABTEXT VARCHAR(60), LANGUAGE VARCHAR(1), TABCLASS VARCHAR(8))",
			"INSERT INTO SAPMETA.TABLES VALUES ('MARA','General Material Data','E','TRANSP'), ('T001','Company Codes','E','TRANSP')" };
		try (Statement s = server.getSQLConnection().createStatement())
		{
			for (String stmt : sql)
				s.execute(stmt);
		}
		server.submitSASCode("%let SYSR3_SISYSID=DEV; %let SYSR3_SIBW=; %let SYSR3_SILANG=E; %let SYSR3_SICHRTYP=UNICODE;");
	}
}
