/*
 * Builds, for one test, an application server on a named in-memory H2 database. It fills that
 * database with a small ERP data dictionary, a MARA table and an extracted-metadata copy. It then
 * registers the two schemas as libraries in a fresh metadata store and sets a wizard context on
 * them. Tests reach the pieces through the public fields, run further SQL through sql, and hand
 * data access layers to init so they share the same server, context and store.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.sap.shared.dal.AbstractBaseDataAccessLayer;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;

import java.sql.Statement;

/**
 * Test fixture: an application server on its own H2 database holding a small ERP dictionary
 * (library SAPLIB: DD02L, DD03L, DD03T, DD04T and the table MARA) and extracted SAP metadata
 * (library SAPMETA: TABLES, FIELDS), the two libraries in the metadata store, and a wizard
 * context on them.
 */
public final class SapFixture
{
	public final WsAppServer server;
	public final MdObjectStore store;
	public final SASLibrary engineLib;
	public final SASLibrary metaLib;
	public final SAPWizardContext ctx;

	public SapFixture(String db, boolean metadataLibrary) throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the H2 database alive for the life of the JVM after its
		// connections close. A distinct db name gives each test its own data.
		server = new WsAppServer("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		server.openSQLConnection();
		// The DD03L rows give MANDT and MATNR key flag X and leave MTART unkeyed with no data
		// element. Only MTART has a DD03T text, while MANDT and MATNR have texts in DD04T under
		// their data elements.
		sql("CREATE SCHEMA IF NOT EXISTS SAPLIB", "CREATE SCHEMA IF NOT EXISTS SAPMETA",
			"CREATE TABLE SAPLIB.DD02L (TABNAME VARCHAR(30), AS4LOCAL VARCHAR(1), TABCLASS VARCHAR(8))",
			"INSERT INTO SAPLIB.DD02L VALUES ('MARA','A','TRANSP')",
			"CREATE TABLE SAPLIB.DD03L (TABNAME VARCHAR(30), FIELDNAME VARCHAR(30), AS4LOCAL VARCHAR(1), POSITION VARCHAR(4), KEYFLAG VARCHAR(1),"
				+ " ROLLNAME VARCHAR(30), DATATYPE VARCHAR(4), INTTYPE VARCHAR(1), DECIMALS VARCHAR(6), INTLEN VARCHAR(6), LENG VARCHAR(6), ADMINFIELD VARCHAR(1))",
			"INSERT INTO SAPLIB.DD03L VALUES ('MARA','MANDT','A','0001','X','MANDT','CLNT','C','000000','000006','000003','0'),"
				+ " ('MARA','MATNR','A','0002','X','MATNR','CHAR','C','000000','000036','000018','0'),"
				+ " ('MARA','MTART','A','0003','','','CHAR','C','000000','000008','000004','0')",
			"CREATE TABLE SAPLIB.DD03T (TABNAME VARCHAR(30), FIELDNAME VARCHAR(30), DDLANGUAGE VARCHAR(1), AS4LOCAL VARCHAR(1), DDTEXT VARCHAR(60))",
			"INSERT INTO SAPLIB.DD03T VALUES ('MARA','MTART','E','A','Material type')",
			"CREATE TABLE SAPLIB.DD04T (ROLLNAME VARCHAR(30), DDLANGUAGE VARCHAR(1), AS4LOCAL VARCHAR(1), DDTEXT VARCHAR(60))",
			"INSERT INTO SAPLIB.DD04T VALUES ('MANDT','E','A','Client'), ('MATNR','E','A','Material number')",
			"CREATE TABLE SAPLIB.MARA (MANDT VARCHAR(3), MATNR VARCHAR(18), MTART VARCHAR(4))",
			"INSERT INTO SAPLIB.MARA VALUES ('800','M-01','FERT'), ('800','M-02','ROH'), ('800','M-03','HALB')",
			"CREATE TABLE SAPMETA.TABLES (TABNAME VARCHAR(30), TABTEXT VARCHAR(60), LANGUAGE VARCHAR(1), TABCLASS VARCHAR(8))",
			"INSERT INTO SAPMETA.TABLES VALUES ('MARA','General Material Data','E','TRANSP'), ('MARC','Plant Data for Material','E','TRANSP'),"
				+ " ('T001','Company Codes','E','TRANSP'), ('MARA','Allgemeine Materialdaten','D','TRANSP')",
			"CREATE TABLE SAPMETA.FIELDS (TABNAME VARCHAR(30), FLDNAME VARCHAR(30), FLDTEXT VARCHAR(60), FLDFMT VARCHAR(4), FLDAFMT VARCHAR(1), KEYFLAG VARCHAR(1),"
				+ " FLDDEC VARCHAR(6), FLDDBLEN VARCHAR(6), FLDMLEN VARCHAR(6), FLDOFFS VARCHAR(6), ADMINFIE VARCHAR(1), ROLLNAME VARCHAR(30), LANGUAGE VARCHAR(1))",
			"INSERT INTO SAPMETA.FIELDS VALUES ('MARA','MATNR','Material number','CHAR','C','X','000000','000036','000018','000003','0','MATNR','E'),"
				+ " ('MARA','.INCLUDE','','','','','000000','000000','000000','000000','0','','E'),"
				+ " ('MARA','MANDT','Client','CLNT','C','X','000000','000006','000003','000000','0','MANDT','E')");
		MdFactory factory = Workspace.getMdFactory();
		// The store must be assigned before library runs, since library creates each library in
		// it.
		store = ((MdFactoryImpl)factory).createObjectStore();
		engineLib = library(factory, "SAP Library", "SAPLIB");
		metaLib = library(factory, "SAP Metadata", "SAPMETA");
		ctx = new SAPWizardContext(false, true, null);
		ctx.setSAPEngineLibrary(engineLib);
		// The metadataLibrary flag fills only the first two of the five settings; the other three
		// stay false.
		ctx.setSAPMetaLibrary(metaLib, new boolean[] { metadataLibrary, metadataLibrary, false, false, false });
		// The third argument E is the language code carried by the English rows in DD03T, DD04T,
		// TABLES and FIELDS.
		ctx.setMacroVars("DEV", "", "E", false);
	}

	SASLibrary library(MdFactory factory, String name, String libref) throws Exception
	{
		SASLibrary lib = (SASLibrary)factory.createComplexMetadataObject(store, name, "SASLibrary", "A5000001");
		lib.attribute("Libref", libref);
		lib.attribute("Engine", "BASE");
		lib.attribute("PublicType", "Library");
		lib.updateMetadataAll();
		return lib;
	}

	/** Gives the data access layer this fixture's server, context and store. */
	public <T extends AbstractBaseDataAccessLayer> T init(T dal)
	{
		// Returns the same layer, so a test can build it and set it up in one expression.
		dal.setAppServer(server);
		dal.setSAPContext(ctx);
		dal.setMdObjectStore(store);
		return dal;
	}

	public void sql(String... stmts) throws Exception
	{
		// All statements share one Statement, which is closed afterwards. They run in order, and
		// the first failure throws and leaves the remaining statements unrun.
		try (Statement s = server.getSQLConnection().createStatement())
		{
			for (String stmt : stmts)
				s.execute(stmt);
		}
	}
}
