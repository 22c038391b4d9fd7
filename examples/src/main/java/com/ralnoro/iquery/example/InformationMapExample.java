package com.ralnoro.iquery.example;

import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A caller of the query engine (iquery): puts a small table in H2 (library SALES of the compute
 * stand-in, registered as "Sales Library" in the metadata stand-in's seed), builds an information
 * map on it with data items and a filter, saves and reopens it, builds a data selection, prints
 * the generated code and the rows it returns.
 */
public final class InformationMapExample {

	private InformationMapExample() {
	}

	public static void main(String[] args) throws Exception {
		try (Connection c = DriverManager.getConnection(ComputeDatabase.url(), "sa", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA IF NOT EXISTS SALES");
			s.execute("CREATE TABLE SALES.CUSTOMERS (CUST_ID DOUBLE, NAME VARCHAR(40), REGION VARCHAR(20), SALES DOUBLE)");
			s.execute("INSERT INTO SALES.CUSTOMERS VALUES (1,'Ames','East',120.5),(2,'Bell','West',80),"
					+ "(3,'Cole','East',42.25),(4,'Dunn','North',300)");
		}
		CorePlatformServices.startServices();
		SessionContextInterface session = StartPFS.openConnection(
				StartPFS.getMetadataSourceDef("localhost", "8561", null, "DefaultAuth"),
				StartPFS.getDefaultSoftwareComponentName(), "demo", "Demo123", new HashMap<String, String>());
		IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();

		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		map.setLabel("Customer Sales");
		DataSourceTable table = map.newDataSourceTable("AppServer", "Sales Library", "CUSTOMERS");
		table.setIntraModelID(map.generateIntraModelID("CUSTOMERS"));
		map.addDataSource(table);
		for (QualifiedColumn column : table.getQualifiedColumns()) {
			DataItem item = map.newDataItem(column, new Properties());
			map.addBusinessItem(item);
			map.getRootMapFolder().addBusinessItem(item);
		}
		FilterItem east = map.newFilterItem();
		east.setLabel("East");
		east.setIntraModelID(map.generateIntraModelID("East"));
		east.setExpression(IQModelImplUtilities.newPredicate(map, "<<CUSTOMERS.REGION>> = 'East'",
				ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		map.addBusinessItem(east);
		map.getRootMapFolder().addBusinessItem(east);

		String folderPath = "/Shared Data/Information Maps";
		PathUrl folderUrl = PathUrl.newPathUrlFromAbsolutePath(session.getUserContext().getAuthServer(), folderPath + "(Folder)");
		map.save((FolderInterface) service.getMetadataInterface(session, folderUrl), "Customer Sales");
		PathUrl mapUrl = PathUrl.newPathUrlFromAbsolutePath(session.getUserContext().getAuthServer(),
				folderPath + "/Customer Sales(InformationMap)");
		InformationMap reopened = InformationMapFactory.getInstance().newInformationMap(session, service, mapUrl);
		System.out.println("Map " + reopened.getLabel() + ": " + reopened.getObjects(false, DataItem.class).size()
				+ " data items, " + reopened.getObjects(false, FilterItem.class).size() + " filter(s)");

		DataSelection selection = DataSelectionFactory.newDataSelection(reopened);
		for (Object item : reopened.getObjects(false, DataItem.class)) {
			selection.addResultItem((DataItem) item, Role.COLUMN);
		}
		selection.setFilters(Collections.singletonList((FilterItem) reopened.getBusinessItemByID(east.getIntraModelID())));
		StringBuffer sql = new StringBuffer();
		DataSelectionUtilities.getGeneratedCode(session, selection, null, null, sql, new StringBuffer(), new StringBuffer());
		System.out.println("Generated code:\n" + sql);

		IQDataServices dataServices = IQDataServicesFactory.newService();
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(Collections.singletonList(selection));
		ResultSetInterface result = (ResultSetInterface) results.get(selection.getID());
		ResultSet rows = (ResultSet) result.getResultSet();
		int n = rows.getMetaData().getColumnCount();
		while (rows.next()) {
			StringBuilder line = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				line.append(i > 1 ? " | " : "").append(rows.getString(i));
			}
			System.out.println(line);
		}
		IQDataServices.closeQueryConnector(connector, session, results);
	}
}
