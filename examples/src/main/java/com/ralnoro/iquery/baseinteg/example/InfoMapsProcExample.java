package com.ralnoro.iquery.baseinteg.example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.baseinteg.IMEMapList;
import com.ralnoro.iquery.baseinteg.JavaExceptionUtil;
import com.ralnoro.iquery.baseinteg.ProcInfoMaps;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Does the host procedures' part for ProcInfoMaps and IMEMapList: signs in with the ten
 * connection strings, builds an information map on the seeded SALES library's CUSTOMERS table,
 * saves it, reopens it, then reads it back through IMEMapList (contents, and the rows of a filter
 * from the compute stand-in's H2 database). Each call's log text is printed as the host writes it
 * to its log: the "%3z" notes, "%2z" warnings and "%1z" errors the calls return.
 */
public class InfoMapsProcExample {
	static final String FOLDER = "/Shared Data/Information Maps";

	public static void main(String[] args) throws Exception {
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
		org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.WARN);
		// The host's platform services (all of them: no deployment sources given).
		PlatformServices.setServicesConfiguration(new PlatformServicesConfiguration(new MetadataSourceInterface[0], null));
		CorePlatformServices.startServices();
		// The host's data: the SALES library (a schema of the compute stand-in's database).
		try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
			s.execute("create schema if not exists SALES");
			s.execute("create table if not exists SALES.CUSTOMERS (CUST_ID double, NAME varchar(40), REGION varchar(20), SALES double)");
			s.execute("delete from SALES.CUSTOMERS");
			s.execute("insert into SALES.CUSTOMERS values (1,'Acme','East',1200.5),(2,'Birch','West',830),(3,'Cobalt','East',455.25)");
		}
		// host, port, repository, user, password, authentication domain, locale, SSPI package, package list, SPN
		String[] connection = { "localhost", "8561", "Foundation", "demo", "Demo123", "DefaultAuth", "en_US", null, null, null };
		ProcInfoMaps proc = new ProcInfoMaps(connection, false);
		try {
			log("connect", "%3zConnected to " + proc.getConnectionServerName() + "%n");
			// initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, create_folder, autoReplace, MFT, drillThrough
			boolean[] flags = { false, false, false, true, false, true, true, false, false };
			log("newMap", proc.newMap(new String[] { FOLDER, "Customers", "Customers by region", null }, null, flags)[0]);
			log("addDataSourceTable", proc.addDataSourceTable("AppServer", "Sales Library", "CUSTOMERS", "Cust", true,
					"Customers", "The customers table", 0)[0]);
			log("addDataSourceTable", proc.addDataSourceTable("AppServer", "Sales Library", "CUSTOMERS", "Peer", false,
					"Peers", "The customers table again, for the join", 0)[0]);
			log("addFolder", proc.addNewFolder("Measures", null, "Computed items", null, true)[0]);
			// name, expression, folder, description, format, aggregation, data source, column, ID;
			// expression type 2 (numeric), ..., create folder
			log("addDataItem", proc.addDataItem(new String[] { "Sales x2", "<<Cust.SALES>>*2", "Measures", "Twice the sales",
					"DOLLAR12.2", null, null, null, "SalesX2" }, new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 1 },
					new String[][] { null, null, null }));
			log("addFilter", proc.addFilter("East", "<<Cust.REGION>>='East'", null, "Eastern customers", "East", null, false,
					false));
			log("addRelationship", proc.addRelationship("Cust", "Peer", ProcInfoMaps.JOIN_TYPE_INNER,
					"<<Cust.REGION>>=<<Peer.REGION>>", "Same region", "Join1", ProcInfoMaps.MANY_TO_MANY, null));
			log("saveMapToFolder", "%3zReturn code " + proc.saveMapToFolder("Customers", FOLDER, "First version", true) + "%n");
			proc.closeCurrentMap();
			log("closeCurrentMap", null);

			// reopen the saved map (isUpdate: it must exist)
			log("openMap", proc.openMap(new String[] { FOLDER, "Customers", null, null },
					new boolean[] { false, false, false, false, false, false, true }, new int[4], new String[4][])[0]);
			String[] kinds = { null, "data items", "filters", null, "data sources", "relationships" };
			for (int what : new int[] { 4, 1, 2, 5 }) {
				System.out.println("getDataInfo(" + what + "): " + kinds[what]);
				for (String[] row : proc.getDataInfo(what))
					System.out.println("  " + Arrays.toString(row));
			}
			proc.closeCurrentMap();
			log("closeCurrentMap", null);
		} catch (Exception e) {
			log("error", "%1z" + JavaExceptionUtil.getMessageFromException(e, JavaExceptionUtil.GET_DEFAULT, "en_US") + "%n");
			throw e;
		} finally {
			proc.destroySession();
			log("destroySession", null);
		}

		// The reading host (the map as a data set) signs in on its own and reads the saved map.
		MetadataSourceDef source = StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth");
		SessionContextInterface session = StartPFS.openConnection(source, StartPFS.getDefaultSoftwareComponentName(),
				"demo", "Demo123", new HashMap<String, String>());
		IMEMapList list = new IMEMapList("Foundation", FOLDER, "Customers", 0, source, session);
		try {
			System.out.println("IMEMapList: " + list.getCountOfMaps() + " map(s) " + Arrays.toString(list.getMapMetadata()));
			System.out.println("contents (name, type, length, format, label, folder, description, ...):");
			for (String[] row : list.getContentsInfo(0))
				System.out.println("  " + Arrays.toString(row));
			list.initializeFilterInfo(0);
			System.out.println("filters: " + Arrays.toString(list.getFilterName(0)));
			// filter-index clause over the filters chosen by the reader
			list.setFilterInfo(0, "0", new String[] { "East" }, null);
			list.executeQuery(0, 100);
			int columns = list.getColumnCount(0);
			String[] values = list.getRows(0, 1, list.getRowCount(0)).split("\0");
			System.out.println("rows where East:");
			for (int i = 0; i + columns <= values.length; i += columns)
				System.out.println("  " + Arrays.toString(Arrays.copyOfRange(values, i, i + columns)));
			list.closeResultSet(0);
		} finally {
			list.destroySession();
			log("destroySession", null);
		}
	}

	/** Prints a call's log text, one line per "%Nz...%n" message. */
	static void log(String call, Object text) {
		if (text instanceof String[])
			text = ((String[]) text)[0];
		String t = text == null ? "" : String.valueOf(text);
		System.out.println(call + ":" + (t.isEmpty() ? " done" : ""));
		for (String line : t.split("%n"))
			if (!line.isEmpty())
				System.out.println("  " + line.replace("%1z", "ERROR: ").replace("%2z", "WARNING: ").replace("%3z", "NOTE: "));
	}
}
