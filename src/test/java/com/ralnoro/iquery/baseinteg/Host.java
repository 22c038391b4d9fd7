package com.ralnoro.iquery.baseinteg;

import java.sql.Connection;
import java.sql.Statement;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;

/**
 * The host's part for the tests: the platform services, the SALES.CUSTOMERS rows on the compute
 * stand-in's H2 database, and a ProcInfoMaps signed in with the ten connection strings.
 */
final class Host {
	static final String FOLDER = "/Shared Data/Information Maps";
	static final String TABLE = "CUSTOMERS";
	static final String LIBRARY = "Sales Library";
	static final String SERVER = "AppServer";

	private Host() {
	}

	static String[] connection(String password) {
		return new String[] { "localhost", "8561", "Foundation", "demo", password, "DefaultAuth", "en_US", null, null, null };
	}

	/** Starts the services and loads the rows (once per JVM), and signs in. */
	static synchronized ProcInfoMaps connect() throws Exception {
		if (CorePlatformServices.getSessionService() == null) {
			PlatformServices.setServicesConfiguration(new PlatformServicesConfiguration(new MetadataSourceInterface[0], null));
			CorePlatformServices.startServices();
			try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
				s.execute("create schema if not exists SALES");
				s.execute("create table if not exists SALES.CUSTOMERS (CUST_ID double, NAME varchar(40), REGION varchar(20), SALES double)");
				s.execute("delete from SALES.CUSTOMERS");
				s.execute("insert into SALES.CUSTOMERS values (1,'Acme','East',1200.5),(2,'Birch','West',830),(3,'Cobalt','East',455.25)");
			}
		}
		return new ProcInfoMaps(connection("Demo123"), false);
	}

	/** A new map in FOLDER (replacing one of that name) on CUSTOMERS (ID "Cust", all columns). */
	static void newMap(ProcInfoMaps proc, String name) throws Exception {
		proc.newMap(new String[] { FOLDER, name, name + " map", null }, null,
				new boolean[] { false, false, false, true, false, true, true, false, false });
		proc.addDataSourceTable(SERVER, LIBRARY, TABLE, "Cust", true, "Customers", null, 0);
	}

	/** openMap as the host calls it to update an existing map. */
	static Object[] openMap(ProcInfoMaps proc, String name) throws Exception {
		return proc.openMap(new String[] { FOLDER, name, null, null },
				new boolean[] { false, false, false, false, false, false, true }, new int[4], new String[4][]);
	}
}
