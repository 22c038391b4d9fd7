/*
 * Exercises information maps end to end. Maps are built with the example helpers, saved to the
 * shared example folder and reopened by path, and their selections and an export are run through a
 * query connector. Other tests check expression errors, folder copies, listeners, OLAP dimension
 * names, member repair and maps read from older XML. The session and metadata service are made
 * once for the class and shared by every test, and open turns a path relative to the example
 * folder into a map. Several tests build OLAP metadata directly in an object store and commit it
 * before a map looks the cube up by name.
 */
package com.ralnoro.iquery.metadata.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.example.InformationMapExample;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl2;
import com.ralnoro.iquery.metadata.business.impl.ExportCubeProcessor;
import com.ralnoro.iquery.metadata.business.impl.ExportOlapImpl;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.OLAPStringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.parser.StringCoreExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.FilterType;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.OLAPMemberRepairElement;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl.OrphanMapMembers;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator2;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.MappingChangedEvent;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.ExportUtilities;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Maps made, saved and opened through InformationMapFactory, the errors of their expressions, and an export of their data. */
class InformationMapFactoryTest {
	/**
	 * Set once in start and shared by every test and by open.
	 */
	private static SessionContextInterface session;
	private static IntelligentQueryMetadataServiceInterface service;

	@BeforeAll
	static void start() throws Exception {
		session = InformationMapExample.start();
		service = IntelligentQueryMetadataServiceFactory.newService();
	}

	/**
	 * Resolves the path under the example folder and builds the map from it; as createSaveAndOpen
	 * checks, a path with no map gives null and a folder path gives a MetadataException.
	 */
	private static InformationMap open(String path) throws Exception {
		return InformationMapFactory.getInstance().newInformationMap(session, service,
				InformationMapExample.path(session, InformationMapExample.FOLDER + path));
	}

	@Test
	void createSaveAndOpen() throws Exception {
		// The example helper gives an orders map with data items Customer, Region and Amount, a
		// filter East and one table, as the assertions below expect.
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		map.setLabel("Saved Orders");
		map.setDescription("Orders by region");
		// Saves into the example folder; the reopened path below is the folder, the label and the
		// (InformationMap) suffix.
		map.save((FolderInterface) service.getMetadataInterface(session,
				InformationMapExample.path(session, InformationMapExample.FOLDER + "(Folder)")), "Saved Orders");

		InformationMap reopened = open("/Saved Orders(InformationMap)");
		assertEquals("Saved Orders", reopened.getLabel());
		assertEquals("Orders by region", reopened.getDescription());
		List<String> labels = new ArrayList<String>();
		// Lists only the top-level data items, in the order the reopened map holds them.
		for (Object item : reopened.getObjects(false, DataItem.class)) {
			labels.add(((DataItem) item).getLabel());
		}
		assertEquals(List.of("Customer", "Region", "Amount"), labels);
		FilterItem east = (FilterItem) reopened.getBusinessItemByID("East");
		assertEquals("<<ORDERS.REGION>> = 'East'", StringCoreExpression.getReadableText(east.getExpression()));
		assertEquals(1, reopened.getObjects(false, DataSourceTable.class).size());

		// no map at the path: null; a folder's path: the map factory's own error
		assertNull(open("/No Such Map(InformationMap)"));
		MetadataException notAMap = assertThrows(MetadataException.class, () -> open("(Folder)"));
		// The message must name Information Maps so the caller can tell which kind of object was
		// expected; the message is also passed as the failure text.
		assertTrue(notAMap.getMessage().contains("Information Maps"), notAMap.getMessage());
	}

	@Test
	void savedCubeMapRuns() throws Exception {
		InformationMap cubeMap = InformationMapExample.newCubeMap(session, service);
		cubeMap.setLabel("Sales Cube");
		cubeMap.save((FolderInterface) service.getMetadataInterface(session,
				InformationMapExample.path(session, InformationMapExample.FOLDER + "(Folder)")), "Sales Cube");

		// the reopened map reads its cube back through the OLAP server, and its sample selection runs
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(open("/Sales Cube(InformationMap)"), null);
		QueryConnectorInterface connector = IQDataServices.newQueryConnector(session, -1, -1);
		Map results = connector.retrieveQueryResultMap(List.of(selection));
		// For a cube map the result is an OLAP data set, not a JDBC result set.
		OLAPDataSetInterface cells = (OLAPDataSetInterface) ((ResultSetInterface) results.get(selection.getID())).getResultSet();
		assertEquals("SALESCUBE", cells.getCubeName());
		// Collapses every run of whitespace to one space, so the check does not depend on how the
		// MDX is laid out.
		String mdx = cells.getQueryStatement().replaceAll("\\s+", " ");
		assertTrue(mdx.contains("SELECT { [Region].[Region].[Region].MEMBERS} ON COLUMNS , { [Measures].[SalesSUM]} ON ROWS"), mdx);
		IQDataServices.closeQueryConnector(connector, session, results);
	}

	@Test
	void editItemsFiltersJoinsAndFolders() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		map.setLabel("Edited Orders");
		// a second data source on the table, joined on the region
		DataSourceTable orders = (DataSourceTable) map.getObjects(false, DataSourceTable.class).get(0);
		// A second source on the same ORDERS table gets its own ID, Peer, so the join condition
		// can tell the two sources apart.
		DataSourceTable peer = map.newDataSourceTable("AppServer", "Sales Library", "ORDERS");
		peer.setIntraModelID(map.generateIntraModelID("Peer"));
		map.addDataSource(peer);
		Join join = map.newJoin();
		join.setLeftDataSource(orders);
		join.setRightDataSource(peer);
		join.setType(JoinType.INNER);
		ConditionalExpressionAdapter condition = new ConditionalExpressionAdapter();
		condition.setExpression(StringExpressionUtil.getInstance().newExpression(map, "<<ORDERS.REGION>> = <<Peer.REGION>>",
				9, ResourceScope.PHYSICAL_SCOPE));
		join.setJoinCondition(condition);
		map.addBusinessRule(join);
		// a computed item in a new folder, a filter changed, an item removed
		MapFolder folder = map.getRootMapFolder().newSubfolder();
		folder.setLabel("Computed");
		RootDataItem twice = map.newDataItem();
		twice.setLabel("Twice");
		twice.setIntraModelID(map.generateIntraModelID("Twice"));
		twice.setExpression(StringExpressionUtil.getInstance().newExpression(map, "<<ORDERS.AMOUNT>> * 2", 2,
				ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		map.addBusinessItem(twice);
		folder.addBusinessItem(twice);
		((FilterItem) map.getBusinessItemByID("East")).setExpression(IQModelImplUtilities.newPredicate(map,
				"<<ORDERS.REGION>> in ('East', 'North')", ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		// Customer is taken out of the root folder and then out of the map, so the reopened map
		// has neither the item nor a folder entry for it.
		map.getRootMapFolder().removeBusinessItem(map.getBusinessItemByID("Customer"));
		map.removeBusinessItem(map.getBusinessItemByID("Customer"));
		map.save((FolderInterface) service.getMetadataInterface(session,
				InformationMapExample.path(session, InformationMapExample.FOLDER + "(Folder)")), "Edited");

		// The path uses the label Edited Orders, not the name Edited passed to save.
		InformationMap reopened = open("/Edited Orders(InformationMap)");
		// Two sources are expected: the original ORDERS and Peer.
		assertEquals(2, reopened.getObjects(false, DataSourceTable.class).size());
		Join readJoin = (Join) reopened.getObjects(false, Join.class).get(0);
		assertEquals(JoinType.INNER, readJoin.getType());
		assertEquals("Twice", reopened.getRootMapFolder().getSubfolder("Computed").getItems().get(0).getLabel());
		assertNull(reopened.getBusinessItemByID("Customer"));
		// The in keyword is read back upper-cased as IN.
		assertEquals("<<ORDERS.REGION>> IN ('East', 'North')", StringCoreExpression.getReadableText(
				((FilterItem) reopened.getBusinessItemByID("East")).getExpression()));
	}

	@Test
	void exportKeepsTheSelectionsFilters() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem((DataItem) map.getBusinessItemByID("Customer"), Role.COLUMN);
		selection.setFilters(List.of((FilterItem) map.getBusinessItemByID("East")));
		// Detail rows with the selection's filters applied, written as CSV.
		Export export = ExportUtilities.newExport(selection, ExportType.CSV, ExportProperties.DETAIL_WITH_FILTERS);
		QueryConnector connector = (QueryConnector) IQDataServices.newQueryConnector(session, 1, 1);
		// The export runs through the connector and returns a JDBC result set whose first column
		// is Customer.
		ResultSetInterface result = export.run(connector);
		ResultSet rows = (ResultSet) result.getResultSet();
		List<String> customers = new ArrayList<String>();
		while (rows.next()) {
			customers.add(rows.getString(1));
		}
		// The result is closed here, before the connector, and the connector is then closed with
		// no result map.
		result.close();
		IQDataServices.closeQueryConnector(connector, session, null);
		// the East customers only
		assertEquals(List.of("Ames", "Cole"), customers);
	}

	@Test
	void expressionErrors() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		// an unknown data item: the locator's error for that item
		ResourceIdentificationException unknownItem = assertThrows(ResourceIdentificationException.class,
				() -> IQModelImplUtilities.newPredicate(map, "<<ORDERS.PRICE>> > 10", ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		// One unknown item gives exactly one error.
		assertEquals(1, unknownItem.getErrors().size());
		String message = unknownItem.getErrors().get(0).getMessage();
		assertTrue(message.startsWith("The item <<[ORDERS].[PRICE]>> ") && message.endsWith(" was not found."), message);
		// The exception's own message ends with a line break followed by that item's error text.
		assertTrue(unknownItem.getMessage().endsWith("\n" + message), unknownItem.getMessage());
		// an invalid filter: the parser's error with its position
		MetadataException invalid = assertThrows(MetadataException.class, () -> IQModelImplUtilities.newPredicate(map,
				"<<ORDERS.REGION>> = = 'East'", ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
		// Position 20 is the zero-based index of the second =: <<ORDERS.REGION>> takes indexes 0
		// to 16, the first = sits at 18 and the second at 20.
		assertEquals("Unexpected \"=\" at position 20 in the expression: <<ORDERS.REGION>> = = 'East'", invalid.getMessage());
	}

	@Test
	void relativeDateFromToday() throws Exception {
		// a relative date as the factory makes it, with no date to shift from (so from today): usable
		assertEquals(List.of(), AbstractRelativeTimeValueExpression.getRelativeSASDateExpression().getReasonsUnusable());
	}

	@Test
	void queryTableTextBeforeItIsPrepared() throws Exception {
		// a query table with no output library: its text with libnames is built before any prepare
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		InMemoryQueryTable big = InMemoryFactory.getInstance().newSimpleQueryTable("BIG", map,
				"select * from SALES.ORDERS where AMOUNT > 100", List.of(), null);
		// The full text wraps the user's query in a Create table statement named BIG, followed by
		// a begin marker comment.
		String text = big.getFullQueryText(true, false);
		assertTrue(text.contains("Create table BIG as\nselect * from (\n/* Begin user specified query table, BIG */\n"
				+ "select * from SALES.ORDERS where AMOUNT > 100\n"), text);
	}

	@Test
	void builtInFormatIsNotUserDefined() throws Exception {
		// the map's server has only its built-in formats, none made by PROC FORMAT
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		// BEST12. is one of the server's built-in formats, so it is not reported as user defined.
		assertFalse(SASFormatDescriptionUtil.isFormatUserDefined("BEST12.", map, Locale.US));
	}

	@Test
	void copiedFolders() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		MapFolder first = map.getRootMapFolder().newSubfolder();
		first.setLabel("First");
		MapFolder second = map.getRootMapFolder().newSubfolder();
		second.setLabel("Second");
		// a copy has a localization ID of its own
		MapFolder copy = (MapFolder) ((FolderItem) first).copyTo(second, false).get(first);
		assertNotEquals(first.getLocalizationID(), copy.getLocalizationID());
		// a folder is not copied into itself, and nothing is left behind
		assertThrows(MetadataException.class, () -> ((FolderItem) second).copyTo(second, true));
		// After the refused copy, the second folder still holds only the earlier copy and the root
		// still has its two subfolders.
		assertEquals(List.of(copy), second.getSubfolders());
		assertEquals(2, map.getRootMapFolder().getSubfolders().size());
	}

	@Test
	void itemEdits() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		DataItem region = (DataItem) map.getBusinessItemByID("Region");
		// a listener that unregisters on its first event: the edit goes through and the other listener hears it too
		List<String> heard = new ArrayList<String>();
		// Removes itself inside its own callback, while the event is still being delivered.
		PropertyChangeListener once = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				heard.add("once");
				((PropertyChangeListenee) region).removeListener(this);
			}
		};
		((PropertyChangeListenee) region).addListener(once);
		((PropertyChangeListenee) region).addListener(event -> heard.add("other"));
		// Both listeners are called in the order they were added: once first, then other.
		region.setLabel("Area");
		assertEquals("Area", region.getLabel());
		assertEquals(List.of("once", "other"), heard);
		// member properties refused for a column item: the item keeps none
		assertThrows(MetadataException.class, () -> region.setMemberProperties(List.of("Caption")));
		// The refused call leaves an empty list, not a partial one.
		assertEquals(List.of(), region.getMemberProperties());
	}

	@Test
	void multiValueAttributeKeepsEmptyLastValues() throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Step");
		// Writes two trailing empty strings that must survive the round trip, so three values come
		// back rather than one.
		DOMUtilities.setMultiValueAttr(element, "values", List.of("AND", "", ""));
		assertEquals(List.of("AND", "", ""), DOMUtilities.getMultiValueAttr(element, "values"));
	}

	@Test
	void negativeDecimalWidthIsRefused() throws Exception {
		// 8.-2 has width 8 and decimals -2, and the negative decimals make the parse throw.
		assertThrows(SASFormatException.class, () -> SASFormatDescriptionUtil.getFormatAttributes("8.-2"));
	}

	@Test
	void cloneOfATableKeepsTheOriginalsAccessPath() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		DataSourceTable table = (DataSourceTable) map.getObjects(false, DataSourceTable.class).get(0);
		Schema schema = table.getAccessPath().getSchema();
		Schema other = InMemoryFactory.getInstance().newSASLibrary();
		// Clones through the implementation class, then swaps the schema on the copy only.
		DataSourceTable copy = (DataSourceTable) ((DataSourceTableImpl2) table).clone();
		copy.replaceResource(schema, other, map);
		// The copy now points at the new library while the original keeps its schema, so the two
		// do not share one access path.
		assertSame(other, copy.getAccessPath().getSchema());
		assertSame(schema, table.getAccessPath().getSchema());
	}

	@Test
	void dimensionWithNoHierarchyReadsAsItself() throws Exception {
		// a regular dimension with no hierarchy, in a cube of its own
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		// The OLAP schema is the root of the tree, and the cube and dimension are added under it
		// by association name.
		CMetadata schema = factory.createComplexMetadataObject(store, null, "OLAPSchema", "A5000001.AO000001");
		CMetadata cube = factory.createComplexMetadataObject(store, schema, "FLATCUBE", "Cube", "A5000001", "Cubes");
		CMetadata product = factory.createComplexMetadataObject(store, cube, "Product", "Dimension", "A5000001", "Dimensions");
		product.attribute("DimensionType", "REGULAR");
		// Commits the whole tree before the map looks the cube up by name.
		schema.updateMetadataAll();
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		DataSourceCube flat = map.newDataSourceCube("AppServer", "Sales OLAP Schema", "FLATCUBE");
		// With no hierarchy, the dimension's readable text is its own name alone in double angle
		// brackets.
		assertEquals("<<Product>>", OLAPStringExpressionUtil.getReadableText(flat.getDimensions().get(0)));
	}

	@Test
	void serverPropertiesWithAnUnknownBase() throws Exception {
		byte[] xml = "<ServerPropertiesList><ServerProperties nameId=\"mine\" baseServerProperties=\"nosuch\"/></ServerPropertiesList>"
				.getBytes("UTF-8");
		// No entry in the list is named nosuch, so the base cannot be resolved and reading fails.
		assertThrows(MetadataException.class, () -> ServerProperties.readServerProperties(new ByteArrayInputStream(xml)));
	}

	@Test
	void allMemberNames() throws Exception {
		// the Region dimension of the seeded cube: its all member is its default hierarchy's
		InformationMap cubeMap = InformationMapExample.newCubeMap(session, service);
		DataSourceCube sales = (DataSourceCube) cubeMap.getObjects(false, DataSourceCube.class).get(0);
		// The Region dimension name joined with its all member, [All Region].
		assertEquals("[Region].[All Region]", sales.getDimensions().get(0).getUniqueNameWithHierarchyAllMember());
		// a hierarchy with neither an all member nor a caption for one: its level has no all member
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		CMetadata schema = factory.createComplexMetadataObject(store, null, "OLAPSchema", "A5000001.AO000001");
		CMetadata cube = factory.createComplexMetadataObject(store, schema, "NOALLCUBE", "Cube", "A5000001", "Cubes");
		CMetadata shop = factory.createComplexMetadataObject(store, cube, "Shop", "Dimension", "A5000001", "Dimensions");
		CMetadata hier = factory.createComplexMetadataObject(store, shop, "Shop", "Hierarchy", "A5000001", "Hierarchies");
		// The level is made under the hierarchy and attached to the dimension's Levels
		// association, and no all member is set anywhere.
		shop.association("Levels").add(factory.createComplexMetadataObject(store, hier, "City", "Level", "A5000001", "Levels"));
		schema.updateMetadataAll();
		DataSourceCube noAll = cubeMap.newDataSourceCube("AppServer", "Sales OLAP Schema", "NOALLCUBE");
		Level city = (Level) ((OMADimension) noAll.getDimensions().get(0)).getLevels().get(0);
		// With no all member to name, the level gives null rather than a unique name.
		assertNull(city.getUniqueNameWithHierarchyAllMember());
		// its hierarchy gives its own name, under which its members lie, with no [null] part
		assertEquals("[Shop]", noAll.getDimensions().get(0).getHierarchies().get(0).getAllMember());
	}

	@Test
	void logicalLibraryPassesALocalChangeToItsListeners() throws Exception {
		// a logical library mediator under a server mediator, with a listener of its own
		BasicResource library = new BasicResource(InMemoryFactory.getInstance().newSASLibrary());
		// Both mediators wrap the same library for the Column type and differ only in server type:
		// WorkspaceServer for the parent and Library for the child.
		BasicResourceReplacementMediator2 server = BasicResourceReplacementMediator2.getInstance(ExternalResourceType.Column,
				library, null, null, ExternalResourceType.WorkspaceServer, null, null);
		BasicResourceReplacementMediator2 logical = BasicResourceReplacementMediator2.getInstance(ExternalResourceType.Column,
				library, null, null, ExternalResourceType.Library, null, null);
		server.addChildMediator(logical);
		List<Object> heard = new ArrayList<Object>();
		logical.addMappingChangedListener(event -> heard.add(event.getSource()));
		// The event raised for the server reaches the child's listener with the logical mediator,
		// not the server, as its source.
		logical.updateLocalChildren(new MappingChangedEvent(server));
		assertEquals(List.of(logical), heard);
	}

	@Test
	void repairOfTimeFilters() throws Exception {
		// Anonymous subclass that exposes the protected fixFilterExpression to the test.
		var tool = new OrphanMapMembers() {
			boolean fix(ExpressionInterface filter, OLAPMemberRepairElement element) throws IQueryServicesException {
				return fixFilterExpression(filter, element);
			}
		};
		// a date member the user chose to remove: the filter is to be deleted
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		// A parent filter named Since on the [Time].[2020] member, built on an empty selection of
		// the orders map.
		OLAPMemberRepairElement removal = new OLAPMemberRepairElement(FilterType.PARENT_FILTER, "Since", "[Time].[2020]",
				DataSelectionFactory.newDataSelection(map), tool, null, map);
		// Marks the member for removal, so fixFilterExpression answers true, meaning the filter is
		// to be deleted.
		removal.removeValue("[Time].[2020]");
		TimeFilterNPeriodsExpression since = new TimeFilterNPeriodsExpression();
		ConstantExpression year = new ConstantExpression();
		year.setValue("[Time].[2020]");
		since.setDate(year);
		assertTrue(tool.fix(since, removal));
		// a date that is neither a constant nor a string cannot be repaired: the repair fails, the filter keeps its date
		TimeFilterNPeriodsExpression lastPeriods = new TimeFilterNPeriodsExpression();
		ExpressionInterface today = AbstractRelativeTimeValueExpression.getRelativeSASDateExpression();
		lastPeriods.setDate(today);
		// The relative date is neither a constant nor a string, so the repair throws and the
		// filter keeps the same date object.
		assertThrows(IQueryServicesException.class, () -> tool.fix(lastPeriods, removal));
		assertSame(today, lastPeriods.getDate());
	}

	@Test
	void repairOfAMemberFilterDropsTheOldMembersTuples() throws Exception {
		var tool = new OrphanMapMembers() {
			boolean fix(ExpressionInterface filter, OLAPMemberRepairElement element) throws IQueryServicesException {
				return fixFilterExpression(filter, element);
			}
		};
		// a filter on the cube's regions East and North, its tuples built for them
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(InformationMapExample.newCubeMap(session, service), null);
		// The sample selection's first result item is the Region item the filter compares.
		DataItem region = selection.getResultItems().get(0);
		MemberFilterExpression filter = new MemberFilterExpression();
		filter.setWhatToCompare(region);
		filter.setMemberNames(List.of(new ConstantExpression("[Region].[Region].[East]", 3), new ConstantExpression("[Region].[Region].[North]", 3)), region);
		// The tuple list built for East and North, kept so the test can check it is replaced
		// rather than reused.
		List eastTuples = filter.getFilterTupleList();
		// East repaired to West: the tuples of East are neither kept nor saved for West, and are built again when the names are read
		OLAPMemberRepairElement element = new OLAPMemberRepairElement(FilterType.PARENT_FILTER, "Regions", "[Region].[Region].[East]",
				selection, tool, null, selection.getBusinessModel());
		// Maps the East member to West within this repair element.
		element.replaceMemberValue("[Region].[Region].[East]", "[Region].[Region].[West]");
		// A false result means the filter is kept; its member level root and tuple list are
		// cleared rather than carried over to West.
		assertFalse(tool.fix(filter, element));
		assertNull(filter.getMemberLevelRoot());
		assertEquals(List.of(), filter.getFilterTupleList());
		// Reading the names rebuilds the tuples, this time with one entry and in a new list.
		filter.getMemberNames();
		assertEquals(1, filter.getFilterTupleList().size());
		assertNotSame(eastTuples, filter.getFilterTupleList());
	}

	@Test
	void exportOfAllFormatsLeavesTheSharedCubeProcessorOpen() throws Exception {
		// a cube loaded from ORDERS, with a measure in dollars
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		CMetadata schema = factory.createComplexMetadataObject(store, null, "OLAPSchema", "A5000001.AO000001");
		CMetadata cube = factory.createComplexMetadataObject(store, schema, "ORDERSCUBE", "Cube", "A5000001", "Cubes");
		CMetadata amount = factory.createComplexMetadataObject(store, cube, "AmountSUM", "Measure", "A5000001", "Measures");
		amount.attribute("UniqueName", "[Measures].[AmountSUM]");
		amount.attribute("ColumnName", "AMOUNT");
		amount.attribute("SASFormat", "DOLLAR12.2");
		CMetadata load = factory.createComplexMetadataObject(store, cube, "Load", "ClassifierMap", "A5000001", "TargetClassifierMaps");
		factory.createComplexMetadataObject(store, load, "ORDERS", "PhysicalTable", "A5000001", "ClassifierSources")
				.attribute("TableName", "ORDERS");
		schema.updateMetadataAll();
		InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service, Locale.US);
		DataSourceCube orders = map.newDataSourceCube("AppServer", "Sales OLAP Schema", "ORDERSCUBE");
		orders.setIntraModelID(map.generateIntraModelID("ORDERSCUBE"));
		map.addDataSource(orders);
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		// Anonymous subclass that calls the protected getBaseFormatNames with the export's own
		// selection.
		var export = new ExportOlapImpl(selection, ExportType.CSV) {
			Set<String> allFormatNames() throws Exception {
				return getBaseFormatNames(false, selection);
			}
		};
		// the processor set on the export is its caller's: still open once the cube's formats are read
		ExportCubeProcessor shared = new ExportCubeProcessor(orders);
		export.setCubeProcessor(shared);
		// DOLLAR12.2 gives the base name DOLLAR, without width or decimals.
		assertEquals(Set.of("DOLLAR"), export.allFormatNames());
		assertFalse(shared.isClosed());
		shared.close();
	}

	@Test
	void savedAndOlderMapsKeepTheirItemsDatesAndHiddenFlags() throws Exception {
		InformationMap map = InformationMapExample.newOrdersMap(session, service);
		map.setLabel("Dated Orders");
		map.save((FolderInterface) service.getMetadataInterface(session,
				InformationMapExample.path(session, InformationMapExample.FOLDER + "(Folder)")), "Dated Orders");
		BusinessModelObject region = (BusinessModelObject) map.getBusinessItemByID("Region");
		BusinessModelObject read = (BusinessModelObject) open("/Dated Orders(InformationMap)").getBusinessItemByID("Region");
		// The created and updated dates come back unchanged after the save and reopen.
		assertEquals(region.getCreated(), read.getCreated());
		assertEquals(region.getUpdated(), read.getUpdated());
		// a map in the older XML form: its booleans are 1 or 0, its dates milliseconds
		Element older = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				("<InformationMap ver=\"9.1.3\"><BusinessItemList><DataItem imid=\"Old\" label=\"Old\" hidden=\"1\" "
						+ "creationTimestamp=\"1000\"/></BusinessItemList></InformationMap>").getBytes("UTF-8"))).getDocumentElement();
		// Builds the map straight from the parsed XML element, with no metadata path.
		BusinessModelObject old = (BusinessModelObject) InformationMapFactory.getInstance()
				.newInformationMap(session, service, older, null).getBusinessItemByID("Old");
		assertTrue(old.isHidden());
		// creationTimestamp 1000 is read as milliseconds since the epoch, which gives new
		// Date(1000).
		assertEquals(new java.util.Date(1000), old.getCreated());
	}
}
