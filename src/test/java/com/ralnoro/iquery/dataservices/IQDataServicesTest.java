/*
 * Runs queries through IQDataServices connectors and IQDataServicesFactory, and checks the
 * results. The tests cover paging over a scrollable result, distinct filter values, by-group
 * extraction, a date item on a table the test creates, detection of by-group filters,
 * FFGeneration's choice of unformatted data, and clone removal. The session and the orders map are
 * built once in start and shared by all tests, so a change to a shared item stays for later tests,
 * such as the sort direction set on Customer. Tests that change Amount build a fresh orders map
 * for that reason. Each connector a test opens is closed at its end with closeQueryConnector.
 */
package com.ralnoro.iquery.dataservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupDataExtractor;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupRowData;
import com.ralnoro.iquery.example.InformationMapExample;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.prompts.definitions.TextDefinition;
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

/** Queries run through the data services of IQDataServicesFactory, on the example's table in H2. */
class IQDataServicesTest {
	/**
	 * Shared by every test and passed to each connector that is opened.
	 */
	private static SessionContextInterface session;
	/**
	 * The shared orders map. Its business items are looked up by ID through item.
	 */
	private static InformationMap map;

	@BeforeAll
	static void start() throws Exception {
		session = InformationMapExample.start();
		map = InformationMapExample.newOrdersMap(session, IntelligentQueryMetadataServiceFactory.newService());
	}

	/**
	 * The cast fails if the ID names a business item of another kind, such as a filter.
	 */
	private static DataItem item(String id) throws Exception {
		return (DataItem) map.getBusinessItemByID(id);
	}

	private static String row(ResultSet rows) throws Exception {
		// Columns 1 and 2 are read as text and column 3 as a double, so 80 prints as "80.0" and
		// 130.5 as "130.5".
		return rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getDouble(3);
	}

	@Test
	void runAndPage() throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Customer"), Role.COLUMN);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.addResultItem(item("Amount"), Role.COLUMN);
		// The sort direction is set on the map's shared item and only takes effect once the item
		// is listed in the sort precedence.
		item("Customer").setSortDirection(DataItemActionType.SORT_ASCENDING);
		selection.setSortOrderPrecedence(List.of(item("Customer")));
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(List.of(selection));
		// The results map is keyed by the selection's ID. Its value wraps the JDBC result set.
		ResultSet rows = (ResultSet) ((ResultSetInterface) results.get(selection.getID())).getResultSet();

		// Ames's two orders summed; the rows in Customer order, read forwards, then paged to
		List<String> all = new ArrayList<String>();
		while (rows.next()) {
			all.add(row(rows));
		}
		// Four rows for five orders: Amount is summed per customer and region. The sort makes the
		// order fixed.
		assertEquals(List.of("Ames|East|130.5", "Bell|West|80.0", "Cole|East|42.25", "Dunn|North|300.0"), all);
		// The result set must be scrollable: absolute(3) lands on Cole, previous moves back to
		// Bell, and absolute(5) is past the four rows, so it returns false.
		assertTrue(rows.absolute(3));
		assertEquals("Cole|East|42.25", row(rows));
		assertTrue(rows.previous());
		assertEquals("Bell|West|80.0", row(rows));
		assertFalse(rows.absolute(5));
		// Closes the connector together with the results map it produced.
		IQDataServices.closeQueryConnector(connector, session, results);
	}

	@Test
	void filterValuesAndByGroups() throws Exception {
		List<String> values = new ArrayList<String>();
		// Distinct formatted values of Region. The assertion expects them in alphabetical order,
		// each region once.
		for (PossibleFilterValue value : IQDataServicesFactory.newService().getPossibleFilterValues(item("Region"))) {
			values.add(value.getFormatted());
		}
		assertEquals(List.of("East", "North", "West"), values);

		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		// Iterating the extractor yields one ByGroupRowData per distinct Region value, with the
		// raw value and the label at index 0.
		ByGroupDataExtractor extractor = new ByGroupDataExtractor(selection, connector);
		List<String> groups = new ArrayList<String>();
		for (ByGroupRowData group : extractor) {
			groups.add(group.getValue(0) + "/" + group.getLabel(0));
		}
		// one group per region of the five orders, with the query and its log
		assertEquals(List.of("East/East", "North/North", "West/West"), groups);
		// The query text and its log stay readable on the extractor after iteration. The two
		// spaces before DISTINCT are matched as generated.
		assertTrue(extractor.getQuery().contains("SELECT  DISTINCT"), extractor.getQuery());
		assertTrue(extractor.getLog().contains("NOTE: Table WORK."), extractor.getLog());
		// No results map was taken from this connector, so null is passed.
		IQDataServices.closeQueryConnector(connector, session, null);
	}

	/** A date kept as the server keeps it (days since 1 January 1960) under DATE9.: filtered by a date constant, listed and grouped as dates. */
	@Test
	void dateItemOfAnOwnTable() throws Exception {
		try (Connection c = ComputeDatabase.open(null); Statement s = c.createStatement()) {
			// The table must not exist yet, since CREATE TABLE has no IF NOT EXISTS.
			s.execute("CREATE TABLE SALES.CARS (MAKE VARCHAR(20), BOUGHT DOUBLE)");
			// 01JAN2024, 15FEB2024, 01MAR2024
			s.execute("INSERT INTO SALES.CARS VALUES ('Saab',23376),('Volvo',23421),('Fiat',23436)");
		}
		// Registered before the map is built, so newDataSourceTable below can name CARS in the
		// Sales Library.
		InformationMapExample.register("CARS", "MAKE:C", "BOUGHT:N");
		InformationMap cars = InformationMapFactory.getInstance().newInformationMap(session, IntelligentQueryMetadataServiceFactory.newService(), Locale.US);
		DataSourceTable table = cars.newDataSourceTable("AppServer", "Sales Library", "CARS");
		table.setIntraModelID(cars.generateIntraModelID("CARS"));
		cars.addDataSource(table);
		// Adds one data item per column. Their IDs Make and Bought are then looked up by name.
		for (QualifiedColumn column : table.getQualifiedColumns()) {
			cars.addBusinessItem(cars.newDataItem(column, new Properties()));
		}
		DataItem bought = (DataItem) cars.getBusinessItemByID("Bought");
		// With DATE9. forced, usage set to category and lookup by value, the stored day counts are
		// listed and grouped as formatted dates.
		bought.setFormat("DATE9.");
		bought.setFormattingForced(true);
		bought.setUsage(DataItemActionType.USAGE_CATEGORY);
		((RootDataItem) bought).setLookupType(LookupByDataItem.VALUE);
		FilterItem recent = cars.newFilterItem();
		// The date constant '01FEB2024'd is compared with the stored day counts, so only the Volvo
		// and Fiat rows pass.
		recent.setExpression(IQModelImplUtilities.newPredicate(cars, "<<CARS.BOUGHT>> > '01FEB2024'd", ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		cars.addBusinessItem(recent);

		DataSelection selection = DataSelectionFactory.newDataSelection(cars);
		selection.addResultItem((DataItem) cars.getBusinessItemByID("Make"), Role.COLUMN);
		selection.setFilters(List.of(recent));
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(List.of(selection));
		ResultSet rows = (ResultSet) ((ResultSetInterface) results.get(selection.getID())).getResultSet();
		List<String> makes = new ArrayList<String>();
		while (rows.next()) {
			makes.add(rows.getString(1));
		}
		// Sorted here because the selection sets no sort order, so the row order is not fixed.
		makes.sort(null);
		assertEquals(List.of("Fiat", "Volvo"), makes);
		IQDataServices.closeQueryConnector(connector, session, results);

		List<String> values = new ArrayList<String>();
		for (PossibleFilterValue value : IQDataServicesFactory.newService().getPossibleFilterValues(bought)) {
			values.add(value.getFormatted());
		}
		// Sorted as text, not as dates, so 01MAR2024 comes before 15FEB2024.
		values.sort(null);
		assertEquals(List.of("01JAN2024", "01MAR2024", "15FEB2024"), values);
		DataSelection byDate = DataSelectionFactory.newDataSelection(cars);
		byDate.addResultItem(bought, Role.COLUMN);
		// A new connector, because the first one was closed above.
		connector = IQDataServices.newQueryConnector(session, -1, -1);
		List<String> groups = new ArrayList<String>();
		for (ByGroupRowData group : new ByGroupDataExtractor(byDate, connector)) {
			groups.add(group.getLabel(0));
		}
		groups.sort(null);
		assertEquals(List.of("01JAN2024", "01MAR2024", "15FEB2024"), groups);
		IQDataServices.closeQueryConnector(connector, session, null);
	}

	/** An old by-group filter, as stored filters are read (hidden by-group prompt), beside a plain comparison: the prompt belongs to its own item. */
	@Test
	void oldByGroupFilterBesideAPlainComparison() throws Exception {
		TextDefinition definition = new TextDefinition();
		// The prompt's name is the by-group prefix followed by the item ID Amount, which is how a
		// stored by-group filter is recognized.
		definition.setPromptName(ByGroupCreator.ENTITYATTRIBUTE_DATAITEM_ID + "Amount");
		definition.setHidden(true);
		Prompt prompt = map.newPrompt();
		prompt.setPromptDefinition(definition);
		SimpleConditionalExpression_Comparison plain = new SimpleConditionalExpression_Comparison();
		plain.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		plain.setLeftExpression(item("Region"));
		plain.setRightExpression(new ConstantExpression("East", 3));
		SimpleConditionalExpression_Comparison byGroup = new SimpleConditionalExpression_Comparison();
		byGroup.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
		byGroup.setLeftExpression(item("Amount"));
		// The hidden prompt is the right side of the comparison with Amount, so Amount, not
		// Region, is paired with it.
		byGroup.setRightExpression(prompt);
		CompoundConditionalExpression both = new CompoundConditionalExpression();
		both.setRelationType(ConditionalRelationType.AND);
		both.setLeftExpression(plain);
		both.setRightExpression(byGroup);
		FilterItem filter = map.newFilterItem();
		filter.setExpression(both);

		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.setFilters(List.of(filter));
		// Only the comparison that holds the by-group prompt gives an entry. The plain comparison
		// with a constant adds none, so the map has one pair.
		assertEquals(Map.of(item("Amount"), definition), ByGroupCreator.getByGroupFilterMap(selection));
	}

	/** A distinct query, formatted, needs the unformatted value of a category item with forced formatting even unsorted; asking for unformatted data alone does not. */
	@Test
	void unformattedValueOfAnUnsortedForcedFormatCategory() throws Exception {
		// A fresh map, so the format and usage set on Amount do not reach the shared map.
		InformationMap orders = InformationMapExample.newOrdersMap(session, IntelligentQueryMetadataServiceFactory.newService());
		DataItem amount = (DataItem) orders.getBusinessItemByID("Amount");
		amount.setFormat("8.");
		amount.setFormattingForced(true);
		amount.setUsage(DataItemActionType.USAGE_CATEGORY);
		DataSelection distinct = DataSelectionFactory.newDataSelection(orders);
		distinct.addResultItem(amount, Role.COLUMN);
		distinct.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
		// The selection has no sort at all. The distinct query with forced formatting on a
		// category item is enough to need the unformatted value.
		assertTrue(FFGeneration.isUnformattedDataNeededForItem(amount, distinct));
		DataSelection unformatted = DataSelectionFactory.newDataSelection(orders);
		unformatted.addResultItem(amount, Role.COLUMN);
		unformatted.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
		// Asking only for unformatted data gives false for the same item.
		assertFalse(FFGeneration.isUnformattedDataNeededForItem(amount, unformatted));
	}

	/** Removing the clones of a selection keeps a selection whose ID only begins with the same characters. */
	@Test
	void removingClonesKeepsAnotherSelectionOfALongerId() throws Exception {
		InformationMap orders = InformationMapExample.newOrdersMap(session, IntelligentQueryMetadataServiceFactory.newService());
		// newDataSelection registers each selection as a child of the map, as the containsAll
		// check shows.
		DataSelection first = DataSelectionFactory.newDataSelection(orders);
		first.setID("Selection1");
		DataSelection tenth = DataSelectionFactory.newDataSelection(orders);
		tenth.setID("Selection10");
		assertTrue(orders.getChildren().containsAll(List.of(first, tenth)));
		// Removes first itself but keeps tenth, even though "Selection10" begins with
		// "Selection1". Afterwards tenth is the only child left.
		CloneDataSelectionFactory.removeOldClonesOfRelational(first);
		assertEquals(List.of(tenth), orders.getChildren());
	}
}
