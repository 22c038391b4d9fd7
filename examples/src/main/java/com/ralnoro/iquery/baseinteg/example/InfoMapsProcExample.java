package com.ralnoro.iquery.baseinteg.example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.baseinteg.IMEMapList;
import com.ralnoro.iquery.baseinteg.JavaExceptionUtil;
import com.ralnoro.iquery.baseinteg.ProcInfoMaps;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;

/**
 * Does the host procedure's part for ProcInfoMaps and IMEMapList: signs in with the ten
 * connection strings, builds an information map on the seeded CUSTOMERS table, saves it, reads it
 * back through IMEMapList with its rows (from the compute stand-in's H2 database), and prints the
 * log text each call returns ("%3z" note, "%2z" warning, "%1z" error lines).
 */
public class InfoMapsProcExample {
	static final String FOLDER = "/Shared Data/Information Maps";

	public static void main(String[] args) throws Exception {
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
		String[] connection = { "localhost", "8561", "Foundation", "demo", "Demo123", "DefaultAuth", "en_US", null, null, null };
		ProcInfoMaps proc = null;
		try {
			proc = new ProcInfoMaps(connection, false);
			log("connect", "%3zConnected to " + proc.getConnectionServerName() + "%n");
			boolean[] flags = { false, false, false, true, false, true, true, false, false };
			log("newMap", proc.newMap(new String[] { FOLDER, "Customers", "Customers by region", null }, null, flags)[0]);
			log("addDataSourceTable", proc.addDataSourceTable("AppServer", "Sales Library", "CUSTOMERS", "Cust", true,
					"Customers", "The customers table", 0)[0]);
			log("addDataSourceTable", proc.addDataSourceTable("AppServer", "Sales Library", "CUSTOMERS", "Peer", false,
					"Peers", "The customers table again, for the join", 0)[0]);
			log("addFolder", proc.addNewFolder("Measures", null, "Computed items", null, true)[0]);
			log("addDataItem", proc.addDataItem(new String[] { "Sales x2", "<<Cust.SALES>>*2", "Measures", "Twice the sales",
					"DOLLAR12.2", null, null, null, "SalesX2" }, new int[9], new String[][] { null, null, null }));
			log("addFilter", proc.addFilter("East", "<<Cust.REGION>>='East'", null, "Eastern customers", "East", null, false,
					false));
			log("addRelationship", proc.addRelationship("Cust", "Peer", ProcInfoMaps.JOIN_TYPE_INNER,
					"<<Cust.REGION>>=<<Peer.REGION>>", "Same region", "Join1", ProcInfoMaps.MANY_TO_MANY, null));
			log("saveMapToFolder", "%3zReturn code " + proc.saveMapToFolder("Customers", FOLDER, "First version", true)
					+ "%n");
			for (int what : new int[] { 4, 1, 2, 5 }) {
				System.out.println("getDataInfo(" + what + "):");
				for (String[] row : proc.getDataInfo(what))
					System.out.println("  " + Arrays.toString(row));
			}
			proc.closeCurrentMap();
			log("closeCurrentMap", null);

			IMEMapList list = new IMEMapList(null, FOLDER, "Customers", 0,
					StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"), proc.getSessionContext());
			System.out.println("IMEMapList: " + list.getCountOfMaps() + " map(s), " + Arrays.toString(list.getMapMetadata()));
			for (String[] row : list.getContentsInfo(0))
				System.out.println("  " + Arrays.toString(row));
			list.setFilterInfo(0, "0", new String[] { "East" }, null);
			list.executeQuery(0, 100);
			System.out.println("rows (" + list.getRowCount(0) + "): " + list.getRows(0, 1, list.getRowCount(0)));
			list.closeResultSet(0);
		} catch (Exception e) {
			log("error", "%1z" + JavaExceptionUtil.getMessageFromException(e) + "%n");
			throw e;
		} finally {
			if (proc != null) {
				proc.destroySession();
				log("destroySession", null);
			}
		}
	}

	/** Prints a call's log text, one line per "%Nz...%n" message. */
	static void log(String call, Object text) {
		String t = text instanceof String[] ? String.join("", (String[]) text) : text == null ? "" : String.valueOf(text);
		System.out.println(call + ":" + (t.isEmpty() ? " done" : ""));
		for (String line : t.split("%n"))
			if (!line.isEmpty())
				System.out.println("  " + line.replace("%1z", "ERROR: ").replace("%2z", "WARNING: ").replace("%3z", "NOTE: "));
	}
}
