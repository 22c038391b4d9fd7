package com.ralnoro.iquery.example;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.PossibleFilterValue;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.parser.StringCoreExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * A caller of the query engine (iquery): puts a small table in H2 (library SALES of the compute
 * stand-in), registers it in the metadata stand-in, builds an information map on it with data
 * items and a filter, saves and reopens the map, builds a data selection, prints the generated
 * code and the rows it returns, then the MDX of a selection on the seeded cube.
 */
public final class InformationMapExample {

	public static final String FOLDER = "/Foundation/Shared Data/Information Maps";

	private InformationMapExample() {
	}

	public static void main(String[] args) throws Exception {
		Configurator.setRootLevel(Level.WARN);
		SessionContextInterface session = start();
		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();

		// A map with one data item per column and a filter, saved and opened again.
		newOrdersMap(session, service).save((FolderInterface) service.getMetadataInterface(session,
				path(session, FOLDER + "(Folder)")), "Orders");
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service,
				path(session, FOLDER + "/Orders(InformationMap)"));
		System.out.println("Map " + map.getLabel() + ":");
		for (Object item : map.getObjects(false, DataItem.class)) {
			System.out.println("  data item " + ((DataItem) item).getLabel() + " = " + ((DataItem) item).getExpression());
		}
		System.out.println("  filter East = " + StringCoreExpression.getReadableText(((FilterItem) map.getBusinessItemByID("East")).getExpression()));

		// A data selection of every item, filtered: its code, then its rows.
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		for (Object item : map.getObjects(false, DataItem.class)) {
			selection.addResultItem((DataItem) item, Role.COLUMN);
		}
		selection.setFilters(Collections.singletonList((FilterItem) map.getBusinessItemByID("East")));
		StringBuffer code = new StringBuffer();
		DataSelectionUtilities.getGeneratedCode(session, selection, null, null, code, new StringBuffer(), new StringBuffer());
		System.out.println("Generated code:" + code);

		IQDataServices dataServices = IQDataServicesFactory.newService();
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(Collections.singletonList(selection));
		ResultSet rows = (ResultSet) ((ResultSetInterface) results.get(selection.getID())).getResultSet();
		System.out.println("Rows:");
		while (rows.next()) {
			StringBuilder line = new StringBuilder(" ");
			for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
				line.append(" | ").append(rows.getString(i));
			}
			System.out.println(line);
		}
		IQDataServices.closeQueryConnector(connector, session, results);
		StringBuilder values = new StringBuilder("Values of Region:");
		for (PossibleFilterValue value : dataServices.getPossibleFilterValues((DataItem) map.getBusinessItemByID("Region"))) {
			values.append(' ').append(value.getFormatted());
		}
		System.out.println(values);

		// A map on the seeded cube and the MDX of its sample selection.
		InformationMap cubeMap = newCubeMap(session, service);
		DataSelection cubeSelection = DataSelectionFactory.newSampleDataSelection(cubeMap, null);
		StringBuffer mdx = new StringBuffer();
		DataSelectionUtilities.getGeneratedCode(session, cubeSelection, null, null, mdx, new StringBuffer(), new StringBuffer());
		System.out.println("Generated MDX:\n" + mdx);
	}

	/**
	 * Puts the table SALES.ORDERS in H2 (library SALES of the compute stand-in), registers it in
	 * the metadata stand-in (library "Sales Library" of server "AppServer"), starts the platform
	 * services and signs in as demo.
	 */
	public static SessionContextInterface start() throws Exception {
		try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA IF NOT EXISTS SALES");
			s.execute("CREATE TABLE SALES.ORDERS (CUSTOMER VARCHAR(20), REGION VARCHAR(10), AMOUNT DOUBLE)");
			s.execute("INSERT INTO SALES.ORDERS VALUES ('Ames','East',120.5),('Bell','West',80),('Ames','East',10),"
					+ "('Cole','East',42.25),('Dunn','North',300)");
		}
		register("ORDERS", "CUSTOMER:C", "REGION:C", "AMOUNT:N");
		PlatformServices.setServicesConfiguration(new PlatformServicesConfiguration(new MetadataSourceInterface[0], null));
		CorePlatformServices.startServices();
		return StartPFS.openConnection(StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"),
				StartPFS.getDefaultSoftwareComponentName(), "demo", "Demo123", new HashMap<String, String>());
	}

	/** A new map "Orders" on SALES.ORDERS: a data item per column (Region with a value list) and the filter "East". */
	public static InformationMap newOrdersMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service)
			throws Exception {
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		map.setLabel("Orders");
		DataSourceTable table = map.newDataSourceTable("AppServer", "Sales Library", "ORDERS");
		table.setIntraModelID(map.generateIntraModelID("ORDERS"));
		map.addDataSource(table);
		for (QualifiedColumn column : table.getQualifiedColumns()) {
			DataItem item = map.newDataItem(column, new Properties());
			map.addBusinessItem(item);
			map.getRootMapFolder().addBusinessItem(item);
		}
		// the values of Region can be listed (for filters)
		((RootDataItem) map.getBusinessItemByID("Region")).setLookupType(LookupByDataItem.VALUE);
		FilterItem east = map.newFilterItem();
		east.setLabel("East");
		east.setIntraModelID(map.generateIntraModelID("East"));
		east.setExpression(IQModelImplUtilities.newPredicate(map, "<<ORDERS.REGION>> = 'East'",
				ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		map.addBusinessItem(east);
		map.getRootMapFolder().addBusinessItem(east);
		return map;
	}

	/** A new map on the seeded cube SALESCUBE (schema "Sales OLAP Schema" of "AppServer"): an item per hierarchy and measure. */
	public static InformationMap newCubeMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service)
			throws Exception {
		InformationMap cubeMap = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		DataSourceCube cube = cubeMap.newDataSourceCube("AppServer", "Sales OLAP Schema", "SALESCUBE");
		cube.setIntraModelID(cubeMap.generateIntraModelID("SALESCUBE"));
		cubeMap.addDataSource(cube);
		for (DataItem item : cubeMap.newDataItems(cube, new Properties())) {
			cubeMap.addBusinessItem(item);
		}
		return cubeMap;
	}

	/** Registers a table of the seeded library "Sales Library" (libref SALES): columns "NAME:N" or "NAME:C". */
	public static void register(String name, String... columns) throws Exception {
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		CMetadata library = factory.createComplexMetadataObject(store, null, "SASLibrary", "A5000001.AL000001");
		CMetadata table = factory.createComplexMetadataObject(store, library, name, "PhysicalTable", "A5000001", "Tables");
		table.attribute("TableName", name);
		table.attribute("SASTableName", name);
		table.attribute("MemberType", "DATA");
		for (String column : columns) {
			String[] nameAndType = column.split(":");
			boolean numeric = nameAndType[1].equals("N");
			CMetadata col = factory.createComplexMetadataObject(store, table, nameAndType[0], "Column", "A5000001", "Columns");
			col.attribute("ColumnName", nameAndType[0]);
			col.attribute("SASColumnName", nameAndType[0]);
			col.attribute("SASColumnType", nameAndType[1]);
			col.attribute("SASColumnLength", numeric ? 8 : 20);
			col.attribute("ColumnType", numeric ? 8 : 12);
			col.attribute("ColumnLength", numeric ? 8 : 20);
		}
		library.updateMetadataAll();
	}

	public static PathUrl path(SessionContextInterface session, String path) throws Exception {
		return PathUrl.newPathUrlFromAbsolutePath(session.getUserContext().getAuthServer(), path);
	}
}
