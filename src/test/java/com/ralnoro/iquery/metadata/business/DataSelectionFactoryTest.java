/*
 * Builds data selections on the shared orders map and on cube maps from InformationMapExample,
 * validates them, and compares the code from DataSelectionUtilities.getGeneratedCode with expected
 * fragments: SQL with PROC steps for the table map, MDX for the cube. Other tests cover parsing of
 * filter text, copies of filters and limits, optimization of set operations, summary metadata, the
 * older MDX step generator and property-change listeners. The session, service and orders map are
 * created once and shared. A change one test makes to the map's items stays for the tests after
 * it, such as a sort direction or an added filter or share item. Cube tests build a new cube map
 * each time.
 */
package com.ralnoro.iquery.metadata.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.iquery.example.InformationMapExample;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.GoverningImpl;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.StringCoreExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPMetadataFactory;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.LevelInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Data selections built through DataSelectionFactory on the example's map, checked and turned into code. */
class DataSelectionFactoryTest {
	/**
	 * Shared by all tests. The code helper generates with it.
	 */
	private static SessionContextInterface session;
	private static IntelligentQueryMetadataServiceInterface service;
	private static InformationMap map;

	@BeforeAll
	static void start() throws Exception {
		session = InformationMapExample.start();
		// The same service builds both the orders map and each cube map.
		service = IntelligentQueryMetadataServiceFactory.newService();
		map = InformationMapExample.newOrdersMap(session, service);
	}

	/**
	 * The cast fails if the ID names a non-data item, such as the filter East.
	 */
	private static DataItem item(String id) throws Exception {
		return (DataItem) map.getBusinessItemByID(id);
	}

	private static String code(DataSelection selection) throws Exception {
		StringBuffer code = new StringBuffer();
		// Only the first buffer is read. The other two are passed new and then discarded.
		DataSelectionUtilities.getGeneratedCode(session, selection, null, null, code, new StringBuffer(), new StringBuffer());
		// the temporary table's name counts up across the queries of the session
		return code.toString().replaceAll("WORK\\.A[0-9]+", "WORK.An");
	}

	@Test
	void buildValidateAndGenerate() throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.addResultItem(item("Amount"), Role.COLUMN);
		// East is a filter already on the example map, so it is fetched, not built.
		selection.setFilters(List.of((FilterItem) map.getBusinessItemByID("East")));
		item("Amount").setSortDirection(DataItemActionType.SORT_DESCENDING);
		// The direction set on the item only orders the query once the item is listed in the
		// precedence.
		selection.setSortOrderPrecedence(List.of(item("Amount")));
		// An empty list of reasons means the selection is valid.
		assertEquals(List.of(), selection.getReasonsNotValid());

		String code = code(selection);
		assertTrue(code.contains("libname SALES BASE \"data/sales\";\n"), code);
		// Region becomes the grouped column DII_3 and Amount is summed as DII_4. The East filter
		// becomes the WHERE clause, and the descending sort becomes ORDER BY DII_4 DESC.
		assertTrue(code.contains("PROC SQL NOPRINT;\nCREATE TABLE WORK.An AS\nSELECT \n"
				+ "\ttable0.REGION AS DII_3 LABEL='Region' FORMAT=$CHAR.,\n"
				+ "\tSUM(table0.AMOUNT) AS DII_4 LABEL='Amount' FORMAT=BEST12. \n"
				+ "FROM\n\tSALES.ORDERS table0 \nWHERE\n\t(table0.REGION = 'East')\n GROUP BY\n\tDII_3\n"
				+ "ORDER BY\n\tDII_4 DESC ;\nQUIT;"), code);

		// a grand total: summed by a later step, labelled "Total"
		selection.setTotalingType(TotalingType.ALLTOTAL, Role.COLUMN);
		// With ALLTOTAL on the columns, a PROC SUMMARY reads the same work table with DII_4 as its
		// VAR, and the label text goes into the totlabel macro variable.
		code = code(selection);
		assertTrue(code.contains("PROC SUMMARY data=WORK.An;\nvar DII_4 ;"), code);
		assertTrue(code.contains("%let totlabel='Total';"), code);
	}

	@Test
	void filtersWithNumbersParenthesesAndCase() throws Exception {
		List<FilterItem> filters = new ArrayList<FilterItem>();
		for (String text : List.of("<<ORDERS.AMOUNT>> * (<<ORDERS.AMOUNT>> + 1) > 2000",
				"CASE <<ORDERS.REGION>> WHEN 'East' THEN 1 ELSE 0 END = 1")) {
			FilterItem filter = map.newFilterItem();
			filter.setExpression(IQModelImplUtilities.newPredicate(map, text, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
			map.addBusinessItem(filter);
			// The parse round-trips: the readable text equals the input exactly, spaces included.
			assertEquals(text, StringCoreExpression.getReadableText(filter.getExpression()));
			filters.add(filter);
		}
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.setFilters(filters);
		String code = code(selection);
		// Each filter is wrapped in parentheses and the two are joined by AND. The inner addition
		// gets extra parentheses, and each column reference becomes table0.
		assertTrue(code.contains("WHERE\n\t((table0.AMOUNT * (((table0.AMOUNT + 1)))) > 2000) AND \n"
				+ "\t((CASE table0.REGION WHEN 'East' THEN 1 ELSE 0 END) = 1)\n"), code);
	}

	@Test
	void modelQualifiedColumnResolvesToTheColumn() throws Exception {
		String text = "<<" + map.getID() + ".ORDERS.AMOUNT>> > 2000";
		// The map's ID in front of the table and column is dropped, so the reference resolves to
		// the plain column ORDERS.AMOUNT.
		assertEquals("<<ORDERS.AMOUNT>> > 2000", StringCoreExpression.getReadableText(
				IQModelImplUtilities.newPredicate(map, text, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE)));
	}

	@Test
	void invalidSelections() throws Exception {
		DataSelection empty = DataSelectionFactory.newDataSelection(map);
		List<String> reasons = new ArrayList<String>();
		for (Reason reason : empty.getReasonsNotValid()) {
			reasons.add(reason.getReasonString(Locale.US));
		}
		// An empty selection gives two reasons, in this order.
		assertEquals(List.of("The data selection returns no result item.", "The query uses no data source."), reasons);
		// Code generation refuses an invalid selection. The message starts with a fixed phrase and
		// lists the reasons.
		GenerationException notValid = assertThrows(GenerationException.class, () -> code(empty));
		assertTrue(notValid.getMessage().startsWith("The query is not valid:"), notValid.getMessage());
		assertTrue(notValid.getMessage().contains("The data selection returns no result item."), notValid.getMessage());

		IllegalArgumentException noModel = assertThrows(IllegalArgumentException.class,
				() -> DataSelectionFactory.newDataSelection((BusinessModel) null));
		assertEquals("A data selection needs a business model (information map).", noModel.getMessage());
	}

	@Test
	void sampleSelectionOfACubeAndItsMdx() throws Exception {
		// one hierarchy and one measure: the hierarchy on the columns, the measure by itself on the rows
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(InformationMapExample.newCubeMap(session, service), null);
		assertEquals(List.of(), selection.getReasonsNotValid());
		// The sample selection takes the hierarchy first and the measure second as its result
		// items.
		assertEquals(List.of("Region", "Sales Sum"), List.of(selection.getResultItems().get(0).getLabel(),
				selection.getResultItems().get(1).getLabel()));
		String mdx = code(selection).replaceAll("\\s+", " ");
		assertTrue(mdx.contains("SELECT { [Region].[Region].[Region].MEMBERS} ON COLUMNS , { [Measures].[SalesSUM]} ON ROWS FROM [SALESCUBE]"), mdx);
	}

	@Test
	void copyOfAMemberFilter() throws Exception {
		// a member filter whose compared item is not set yet: its names read back, and a copy gets names of its own
		MemberFilterExpression filter = new MemberFilterExpression();
		ConstantExpression east = new ConstantExpression("[Region].[Region].[East]", 3);
		filter.setMemberNames(List.of(east));
		MemberFilterExpression copy = (MemberFilterExpression) filter.clone();
		// The original keeps the very same constant object, while the clone holds a separate one.
		assertSame(east, filter.getMemberNames().get(0));
		assertNotSame(east, copy.getMemberNames().get(0));
	}

	/** The MDX, spaces collapsed, of the cube map's sample selection with its first item (Region) sorted in the direction by the criteria. */
	private static String sortedRegionMdx(DataItemActionType direction, String[]... criteria) throws Exception {
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(InformationMapExample.newCubeMap(session, service), null);
		DataItem region = selection.getResultItems().get(0);
		region.setSortDirection(direction);
		// Copied into a mutable list. Each String[] is one criterion, and an empty array names no
		// measure.
		region.setSortCriteria(new ArrayList<String[]>(List.of(criteria)));
		return code(selection).replaceAll("\\s+", " ");
	}

	@Test
	void cubeSortWithAnEmptyMeasureList() throws Exception {
		// sort criteria that name no measure: the members are ordered by their caption
		String mdx = sortedRegionMdx(DataItemActionType.SORT_ASCENDING, new String[0]);
		// Ordered by CURRENTMEMBER.CAPTION with BASC, and the member set keeps its braces inside
		// ORDER.
		assertTrue(mdx.contains("SELECT { ORDER({[Region].[Region].[Region].MEMBERS},[Region].[Region].CURRENTMEMBER.CAPTION, BASC)} ON COLUMNS"), mdx);
	}

	@Test
	void cubeSortByAMemberWithNoMeasure() throws Exception {
		// sort criteria that name no measure but a member: the members are ordered by the value at that member
		String mdx = sortedRegionMdx(DataItemActionType.SORT_DESCENDING, new String[0], new String[] { "[Measures].[SalesSUM]" });
		// The empty criterion is followed by one naming the measure, so ORDER uses the measure
		// with BDESC. Here the member set appears without braces.
		assertTrue(mdx.contains("SELECT { ORDER([Region].[Region].[Region].MEMBERS,([Measures].[SalesSUM]), BDESC)} ON COLUMNS"), mdx);
	}

	@Test
	void cubeSlicerAfterADataBasedFilter() throws Exception {
		// regions whose sales pass 100, then a slicer on the measure, which is not a result item: both reach the MDX
		InformationMap cubeMap = InformationMapExample.newCubeMap(session, service);
		DataSelection sample = DataSelectionFactory.newSampleDataSelection(cubeMap, null);
		DataItem region = sample.getResultItems().get(0);
		DataItem sales = sample.getResultItems().get(1);
		DataBasedFilterExpression over100 = new DataBasedFilterExpression();
		// The filter keeps the Region members whose Sales Sum is greater than 100.
		over100.setWhatToCompare(region);
		over100.setLeftExpression(List.of(sales));
		over100.setComparisonOperator(ComparisonOperator.COMPARE_GT);
		over100.setRightExpression(List.of(new ConstantExpression("100", 1)));
		SlicerFilterExpression onSales = new SlicerFilterExpression();
		onSales.setWhatToCompare(sales);
		// The slicer names the measure, which the selection below does not return as a result
		// item.
		onSales.setMemberNames(List.of(new ConstantExpression("[Measures].[SalesSUM]", 3)));
		List<FilterItem> filters = new ArrayList<FilterItem>();
		for (ExpressionInterface expression : List.of(over100, onSales)) {
			FilterItem filter = cubeMap.newFilterItem();
			filter.setExpression(expression);
			cubeMap.addBusinessItem(filter);
			filters.add(filter);
		}
		DataSelection selection = DataSelectionFactory.newDataSelection(cubeMap);
		// Only Region is a result item. The measure reaches the MDX through the two filters alone.
		selection.addResultItem(region, Role.COLUMN);
		selection.setFilters(filters);
		String mdx = code(selection).replaceAll("\\s+", " ");
		// The data-based filter wraps the member set in FILTER on the columns, and the slicer
		// becomes the WHERE clause.
		assertTrue(mdx.contains("SELECT { FILTER({[Region].[Region].[Region].MEMBERS}, ([Measures].[SalesSUM] > 100))} ON COLUMNS "
				+ "FROM [SALESCUBE] WHERE ({[Measures].[SalesSUM]} )"), mdx);
	}

	@Test
	void timeFiltersWithADirectionGivenAtRunTime() throws Exception {
		// the direction is equal text, not the constant itself, as a caller builds it
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(InformationMapExample.newCubeMap(session, service), null);
		DataItem region = selection.getResultItems().get(0);
		region.addStep(new DataItemTimeNPeriodsFilter(3, new String("FORWARD"), "[Region].[Region].[East]"));
		String mdx = code(selection);
		// FORWARD with 3 periods is written as LASTPERIODS with a count of -3.
		assertTrue(mdx.contains("{ LASTPERIODS(-3, [Region].[Region].[East])}"), mdx);
		// Clears the steps, so the second generation sees only the parallel-period step.
		region.setSteps(new ArrayList<StepInterface>());
		region.addStep(new DataItemTimeNParallelPeriodsFilter(1, new String("BACKWARD"), "[Region].[Region].[Region]", "[Region].[Region].[East]"));
		mdx = code(selection);
		// BACKWARD by 1 gives a set of the PARALLELPERIOD member and the given member itself.
		assertTrue(mdx.contains("{ {PARALLELPERIOD([Region].[Region].[Region], 1, [Region].[Region].[East]), [Region].[Region].[East]}}"), mdx);
	}

	@Test
	void memberPropertySteps() throws Exception {
		DataSelection selection = DataSelectionFactory.newSampleDataSelection(InformationMapExample.newCubeMap(session, service), null);
		DataItem region = selection.getResultItems().get(0);
		DataItemMemberPropertiesFilter owner = new DataItemMemberPropertiesFilter("Owner", ComparisonOperator.COMPARE_EQ, "O'Brien");
		// the older generator's step manager opens the cube's metadata itself: the step is applied, not dropped
		region.addStep(owner);
		// The older StepManager writes MDX over the set expression it is given, here wrapping it
		// in FILTER.
		String mdx = new com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager(region).generateMDX(selection, "[Region].[Region].MEMBERS");
		assertTrue(mdx.contains("FILTER({[Region].[Region].MEMBERS}"), mdx);
		// a text with an apostrophe in double quotes keeps it single
		mdx = com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberPropertyFilter.getMDXExpression(selection, "", owner, String.class,
				region, List.of("Region"));
		// The property name and the value are both written in double quotes, and the apostrophe in
		// O'Brien stays a single character.
		assertTrue(mdx.contains("properties(\"Owner\") = \"O'Brien\""), mdx);
	}

	@Test
	void summaryMetadataGivesEachElementItsOwnUniqueName() throws Exception {
		// the region on the columns with two values: its member level and its all member are different elements
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.addResultItem(item("Amount"), Role.ROW);
		// A root node with an empty name and two children stands in for the Region values on the
		// column axis.
		NamedNode regions = new NamedNode("");
		regions.addChild(new NamedNode("East"));
		regions.addChild(new NamedNode("West"));
		ROLAPMetadataFactory factory = new ROLAPMetadataFactory();
		// "C", "S" and "CUBE" are passed as given, with empty maps for the last two arguments.
		factory.buildAxisMembers(new ROLAPBuilderInformation(selection).getAxisInformation(Role.COLUMN), "C", "S", "CUBE",
				regions, Map.of(), Map.of());
		for (LevelInterface level : factory.getMetadataCache().getLevels()) {
			// For every level, no member shares its unique name. The unique name is also the
			// assertion's message.
			assertNull(factory.getMetadataCache().getMember(level.getUniqueName()), level.getUniqueName());
		}
	}

	@Test
	void unionWithAnUnfilteredBranchKeepsEveryRow() throws Exception {
		// (East UNION all rows) UNION East: the nested union is optimized first and merged with the last branch
		List<DataSelection> branches = new ArrayList<DataSelection>();
		// The first and third branches are filtered to East, while the second has no filter.
		for (boolean east : new boolean[] { true, false, true }) {
			DataSelection branch = DataSelectionFactory.newDataSelection(map);
			branch.addResultItem(item("Region"), Role.COLUMN);
			branch.addResultItem(item("Customer"), Role.COLUMN);
			if (east) {
				branch.setFilters(List.of((FilterItem) map.getBusinessItemByID("East")));
			}
			branches.add(branch);
		}
		SetOperationDataSelection inner = DataSelectionFactory.getInstance().newSetOperationDataSelection(map);
		inner.setSetOperation(SetOperationType.UNION);
		// The inner union gets copies of the first two branches in a new list, and the outer union
		// pairs it with the third branch.
		inner.setDataSelections(new ArrayList<DataSelection>(branches.subList(0, 2)));
		SetOperationDataSelection outer = DataSelectionFactory.getInstance().newSetOperationDataSelection(map);
		outer.setSetOperation(SetOperationType.UNION);
		outer.setDataSelections(new ArrayList<DataSelection>(List.of(inner, branches.get(2))));
		String code = code(DataSelectionUtilities.optimizeSetOperation(outer));
		// Because one branch reads every row, the optimized code has no WHERE clause at all.
		assertTrue(code.contains("FROM\n\tSALES.ORDERS table0 ") && !code.contains("WHERE"), code);
	}

	@Test
	void shareOfTheTotal() throws Exception {
		RootDataItem share = map.newDataItem();
		FractionOfTotalExpression ofAll = new FractionOfTotalExpression();
		ofAll.setNumerator(item("Amount"));
		// The share's denominator is the grand total of Amount.
		ofAll.setDenominatorType(FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL);
		share.setExpression(ofAll);
		share.setLabel("Share");
		// Added to the shared map, so later tests see the Share item too.
		map.addBusinessItem(share);
		// beside a summarized measure, on a selection with rows
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.ROW);
		selection.addResultItem(item("Amount"), Role.COLUMN);
		selection.addResultItem(share, Role.COLUMN);
		String code = code(selection);
		// Beside a summarized measure, a data step builds the summary table from the hierarchies
		// table.
		assertTrue(code.contains("data WORK.An_SUMMARY_TMP;\n\tset WORK.An_SUMMARY_HIERARCHIES;\n"), code);

		// a category and only a share of the total: reported, not a summary step with an empty VAR list
		DataSelection alone = DataSelectionFactory.newDataSelection(map);
		alone.addResultItem(item("Region"), Role.ROW);
		alone.addResultItem(share, Role.COLUMN);
		GenerationException noMeasure = assertThrows(GenerationException.class, () -> code(alone));
		// With no measure but the share, generation is refused with this exact message.
		assertEquals("Check is valid at least one measure.", noMeasure.getMessage());
	}

	@Test
	void newChildKeepsTheOrderOfResultItems() throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.addResultItem(item("Amount"), Role.COLUMN);
		// The child is inserted with an empty list, and its result items keep the parent's order.
		List<DataItem> items = selection.insertNewChild(new ArrayList<Object>()).getResultItems();
		assertEquals(List.of("Region", "Amount"), List.of(items.get(0).getLabel(), items.get(1).getLabel()));
	}

	@Test
	void referenceKeepsLabelsOfEveryLocale() throws Exception {
		// A reference to Region in a new selection. Labels set on it are kept per locale.
		DataItem reference = DataSelectionFactory.newDataSelection(map).newDataItemReference(item("Region"));
		reference.setLabel("Gebiet", Locale.GERMAN);
		reference.setLabel("Secteur", Locale.FRENCH);
		// Both labels are kept: the French label does not replace the German one.
		assertEquals(List.of("Gebiet", "Secteur"), List.of(reference.getLabel(Locale.GERMAN), reference.getLabel(Locale.FRENCH)));
	}

	@Test
	void governingCopiesEveryLimit() throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		// The cast to GoverningImpl gives access to the setters. The copy is made through the
		// Governing interface.
		GoverningImpl limits = (GoverningImpl) selection.newGoverning();
		limits.setOutputObservations(10);
		limits.setInputObservations(20);
		limits.setExecutionTimeLimit(30);
		Governing copy = selection.newGoverning();
		copy.copy(limits);
		// All three limits are copied.
		assertEquals(List.of(10, 20, 30), List.of(copy.getOutputObservations(), copy.getInputObservations(),
				copy.getExecutionTimeLimit()));
	}

	@Test
	void listenerThatUnregistersOnItsEvent() throws Exception {
		CreateTableDataSelection table = DataSelectionFactory.getInstance().newCreateTableDataSelection(
				DataSelectionFactory.newDataSelection(map));
		// the first listener removes itself when it hears the change: the other one still hears it
		List<String> heard = new ArrayList<String>();
		// An anonymous class is used because a lambda's this would not be the listener, so it
		// could not remove itself.
		table.addListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				heard.add("once");
				table.removeListener(this);
			}
		});
		table.addListener(event -> heard.add("other"));
		// Setting the name fires the change both listeners hear.
		table.setName("ORDERS_COPY");
		// A listener removing itself during the event does not keep the next listener from hearing
		// it.
		assertEquals(List.of("once", "other"), heard);
	}

	@Test
	void listenerSeesTheNewRoleOfAResultItem() throws Exception {
		DataSelection selection = DataSelectionFactory.newDataSelection(map);
		selection.addResultItem(item("Region"), Role.COLUMN);
		selection.addResultItem(item("Amount"), Role.COLUMN);
		List<List<DataItem>> rowsSeen = new ArrayList<List<DataItem>>();
		// getResultItems throws the checked MetadataException, which a listener lambda cannot
		// throw, so it is rethrown unchecked.
		selection.addListener(event -> {
			try {
				rowsSeen.add(selection.getResultItems(Role.ROW));
			} catch (MetadataException e) {
				throw new IllegalStateException(e);
			}
		});
		selection.setResultItemRole(item("Region"), Role.ROW);
		// The first event already sees Region in the row role, so listeners are told after the
		// role has changed.
		assertEquals(List.of(item("Region")), rowsSeen.get(0));
	}
}
