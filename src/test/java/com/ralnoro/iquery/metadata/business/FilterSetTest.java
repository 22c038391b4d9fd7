/*
 * Checks row-level security on information maps against two small tables in the compute database:
 * PRODUCTS holds five products in two categories and LINES holds seven sales lines. The setup
 * creates and fills the tables once for the class and registers them as map sources. Each test
 * builds or saves a map, then reads it through rows, which selects items, runs the selection
 * through a query connector and flattens each row to label|number. The first test compares
 * category totals before and after a general filter set is attached, and the second saves a map
 * with a read condition for a user and reads it back.
 */
package com.ralnoro.iquery.metadata.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.baseinteg.ProcInfoMaps;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.example.InformationMapExample;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.services.session.SessionContextInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Row-level security: the general filter set of a map and the read condition of the signed-in user. */
class FilterSetTest {
	/**
	 * Set once in start and shared by both tests; rows also uses it to open and close the query
	 * connector.
	 */
	private static SessionContextInterface session;
	private static IntelligentQueryMetadataServiceInterface service;

	/**
	 * Runs once before both tests, so the tables and their registrations exist before any map
	 * names PRODUCTS or LINES.
	 */
	@BeforeAll
	static void start() throws Exception {
		session = InformationMapExample.start();
		service = IntelligentQueryMetadataServiceFactory.newService();
		try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE SALES.PRODUCTS (PID DOUBLE, NAME VARCHAR(20), CATEGORY VARCHAR(20))");
			s.execute("INSERT INTO SALES.PRODUCTS VALUES (1,'Hammer','Tools'),(2,'Saw','Tools'),(3,'Lamp','Home'),"
					+ "(4,'Rug','Home'),(5,'Drill','Tools')");
			s.execute("CREATE TABLE SALES.LINES (LID DOUBLE, PID DOUBLE, STORE VARCHAR(20), QTY DOUBLE)");
			// Per category the quantities sum to 15 for Tools (PIDs 1, 2 and 5: 4 + 3 + 8) and 14
			// for Home (PIDs 3 and 4: 2 + 1 + 5 + 6); the Oslo lines sum to 20 (4 + 2 + 8 + 6).
			s.execute("INSERT INTO SALES.LINES VALUES (1,1,'Oslo',4),(2,2,'Bergen',3),(3,3,'Oslo',2),(4,5,'Oslo',8),"
					+ "(5,4,'Bergen',1),(6,3,'Bergen',5),(7,4,'Oslo',6)");
		}
		// Each column is given as name:type, N for the DOUBLE columns and C for the VARCHAR ones,
		// matching the CREATE TABLE statements above.
		InformationMapExample.register("PRODUCTS", "PID:N", "NAME:C", "CATEGORY:C");
		InformationMapExample.register("LINES", "LID:N", "PID:N", "STORE:C", "QTY:N");
	}

	/** The rows of a selection of the map's items, "label|value|..." with numbers read as numbers. */
	private static List<String> rows(InformationMap map, String... items) throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		for (String item : items) {
			// Items are added in the order given, so the first ID becomes column 1, read as text,
			// and the second becomes column 2, read as a double.
			selection.addResultItem((DataItem) map.getBusinessItemByID(item), Role.COLUMN);
		}
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(List.of(selection));
		// The result map is keyed by selection ID, and its entry wraps a JDBC result set.
		ResultSet rows = (ResultSet) ((ResultSetInterface) results.get(selection.getID())).getResultSet();
		List<String> out = new ArrayList<String>();
		while (rows.next()) {
			out.add(rows.getString(1) + "|" + rows.getDouble(2));
		}
		// Closes the connector together with the results it produced, only after every row has
		// been read.
		IQDataServices.closeQueryConnector(connector, session, results);
		return out;
	}

	@Test
	void generalFilterSetOfTheMap() throws Exception {
		// lines joined to their products; the general filter set keeps the products of one category
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		// Both tables come from the same server and library, and each gets an intra-model ID
		// before it is added to the map.
		DataSourceTable products = map.newDataSourceTable("AppServer", "Sales Library", "PRODUCTS");
		products.setIntraModelID(map.generateIntraModelID("PRODUCTS"));
		map.addDataSource(products);
		DataSourceTable lines = map.newDataSourceTable("AppServer", "Sales Library", "LINES");
		lines.setIntraModelID(map.generateIntraModelID("LINES"));
		map.addDataSource(lines);
		Join join = map.newJoin();
		join.setLeftDataSource(lines);
		join.setRightDataSource(products);
		join.setType(JoinType.INNER);
		ConditionalExpressionAdapter condition = new ConditionalExpressionAdapter();
		condition.setExpression(StringExpressionUtil.getInstance().newExpression(map, "<<LINES.PID>> = <<PRODUCTS.PID>>", 9,
				ResourceScope.PHYSICAL_SCOPE));
		join.setJoinCondition(condition);
		map.addBusinessRule(join);
		// Adds one data item per column of both tables, which gives the map the Category and Qty
		// items that rows looks up.
		for (DataSourceTable table : List.of(products, lines)) {
			for (QualifiedColumn column : table.getQualifiedColumns()) {
				map.addBusinessItem(map.newDataItem(column, new Properties()));
			}
		}
		FilterItem tools = map.newFilterItem();
		tools.setIntraModelID(map.generateIntraModelID("Tools"));
		tools.setExpression(IQModelImplUtilities.newPredicate(map, "<<PRODUCTS.CATEGORY>> = 'Tools'",
				ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		map.addBusinessItem(tools);
		// The Tools filter item only sits in the map and is not part of the selection, so both
		// categories come back: Home 14 and Tools 15.
		assertEquals(List.of("Home|14.0", "Tools|15.0"), rows(map, "Category", "Qty"));

		// The map itself serves as the container of its filter sets.
		FilterSetRulesContainer container = (FilterSetRulesContainer) map;
		FilterSet filterSet = container.newFilterSet();
		// Ties the Tools filter to the PRODUCTS source, the member whose rows it restricts.
		filterSet.setFilterSetRuleItems((FilterSetMember) products, container.newFilterSetRuleItems(List.of(tools), false));
		container.setGeneralFilterSet(filterSet);
		map.addBusinessRule(filterSet);
		// Once the filter set is the map's general one, the Home rows are dropped even though the
		// selection names no filter.
		assertEquals(List.of("Tools|15.0"), rows(map, "Category", "Qty"));
	}

	@Test
	void readConditionOfTheUser() throws Exception {
		// a map on the lines saved by the host's procedure, then Read granted to demo on the Oslo rows only
		ProcInfoMaps proc = new ProcInfoMaps(session, "Foundation");
		proc.newMap(new String[] { "/Shared Data/Information Maps", "Lines", null, null }, null,
				new boolean[] { false, false, false, true, false, true, true, false, false });
		proc.addDataSourceTable("AppServer", "Sales Library", "LINES", "LINES", true, "Lines", null, 0);
		proc.addFilter("Oslo", "<<LINES.STORE>> = 'Oslo'", null, null, "Oslo", null, false, false);
		proc.saveMapToFolder("Lines", "/Shared Data/Information Maps", null, false);
		// Grants the read condition to demo on LINES with the Oslo filter; the map is saved again
		// so the reopened copy carries the grant.
		proc.updateRLP(new int[] { 0, 0, 1 }, 2, "demo", new String[][] { { "LINES", "Oslo" } });
		proc.saveMapToFolder("Lines", "/Shared Data/Information Maps", null, false);
		proc.closeCurrentMap();

		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service,
				InformationMapExample.path(session, InformationMapExample.FOLDER + "/Lines(InformationMap)"));
		// Only the Oslo rows pass, and their quantities sum to 4 + 2 + 8 + 6 = 20.
		assertEquals(List.of("Oslo|20.0"), rows(map, "STORE", "QTY"));
	}
}
