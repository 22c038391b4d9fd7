/*
 * Answers the new-model remote interface by building one Teradata fetch command per request,
 * running it, and casting the untyped result of `execute()` to the type the interface returns. The
 * public methods keep no state between calls, and `close` has no work to do. A private nested
 * holder builds fixed sample data: one run group, a three-level product hierarchy, the metadata
 * for a replaced-part lookup table, and graph results that it loads from a sample class found at
 * runtime.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata.FetchTeradataGraphicResultsCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata.FetchTeradataHierarchyCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata.FetchTeradataRunGroupHeaderCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata.FetchTeradataRunGroupsCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata.FetchTeradataTableCommand;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleGraphData;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResultFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResults;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteNewModelInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RemoteNewModelImpl implements RemoteNewModelInterface {
    private static final long serialVersionUID = 16512L;

    /**
     * The session alone selects the run groups. A WarrantyException thrown by `execute` propagates
     * unchanged. A result that is not a List fails the cast with a ClassCastException.
     */
    public List getRunGroups(SessionInfo si) throws WarrantyException {

        FetchTeradataRunGroupsCommand cmd = new FetchTeradataRunGroupsCommand(si);
        return (List) cmd.execute();
    }


    /**
     * The run group ID is passed to the command unchanged, and the header it returns is handed
     * back as is.
     */
    public EIHeaderInformation getRunGroupHeaderInformation(SessionInfo si, ID runGroupId) throws WarrantyException {

        FetchTeradataRunGroupHeaderCommand cmd = new FetchTeradataRunGroupHeaderCommand(si, runGroupId);
        EIHeaderInformation header = (EIHeaderInformation) cmd.execute();

        return header;
    }

    /**
     * `isUserView` is only forwarded to the command, so this method does not decide which view the
     * tree shows.
     */
    public Tree getHierarchy(SessionInfo si, ID runGroupId, boolean isUserView) throws WarrantyException {

        FetchTeradataHierarchyCommand cmd = new FetchTeradataHierarchyCommand(si, runGroupId, isUserView);
        Tree hierarchy = (Tree) cmd.execute();

        return hierarchy;
    }

    /**
     * The node picks which table rows to fetch, and `resultFilter` narrows them. Both go to the
     * command untouched.
     */
    public TableInfo getTable(SessionInfo si, NewModelHierarchyNode node, NewModelResultFilter resultFilter) throws WarrantyException {

        FetchTeradataTableCommand cmd = new FetchTeradataTableCommand(si, node, resultFilter);
        return (TableInfo) cmd.execute();
    }


    /**
     * `rowKeys` names the rows of the table described by `td` whose graphics are wanted. The
     * command's result must be a NewModelResults, or the cast fails.
     */
    public NewModelResults getGraphics(SessionInfo si, TableDescriptor td, List rowKeys) throws WarrantyException {
        FetchTeradataGraphicResultsCommand cmd = new FetchTeradataGraphicResultsCommand(si, td, rowKeys);
        return (NewModelResults) cmd.execute();
    }

    /**
     * No connection or other resource is held between calls, so there is nothing to release.
     */
    public void close(SessionInfo si) throws WarrantyException {
    }

    /**
     * Static builders that produce stand-alone new-model results without a database. The run group
     * list is created once, when the class is initialised.
     */
    private static class NewModelMockData {
        private static List RUN_GROUPS;
        static {
            RUN_GROUPS = new ArrayList();
            // A single NEWMODEL organizer with a fixed mock ID, stamped with the time the class is
            // loaded.
            EIAlertOrganizer eiao = new EIAlertOrganizer(new ID("MOCK-NEW-MODEL"), EIType.NEWMODEL,
                                                         "New Model Run Group 1", new Date(), 0, 0);
            RUN_GROUPS.add(eiao);

            // The list is wrapped as read-only because it is shared and static. Any attempt to add
            // to it or remove from it throws UnsupportedOperationException.
            RUN_GROUPS = Collections.unmodifiableList(RUN_GROUPS);
        }

        private static EIHeaderInformation mockNewModelHeaderInfo(ID runGroupId) {
            return new EIHeaderInformation(runGroupId, new Date(), "status", 0);
        }

        /**
         * "Hidden" and "Products" are both added as top-level nodes, and only "Products" gets
         * children. For each product there are two level-2 nodes, each with three level-3 leaves,
         * so the tree holds 2 + 3 + 6 + 18 = 29 nodes.
         */
        private static Tree mockNewModelHierarchy(ID runGroupId) {
            Tree hierarchy = new HashTree();

            NewModelHierarchyNode hiddenRoot = new NewModelHierarchyNode(runGroupId, new ID("Hidden"), "Hidden");
            hierarchy.add(hiddenRoot);
            NewModelHierarchyNode hierarchyRoot = new NewModelHierarchyNode(runGroupId, new ID("Products"), "Products");
            hierarchy.add(hierarchyRoot);
            addLevel1(runGroupId, hierarchy, hierarchyRoot);
            return hierarchy;
        }

        /**
         * Each of the three products uses its label as both its ID and its display text, then
         * receives its own level-2 children.
         */
        private static void addLevel1(ID runGroupId, Tree hierarchy, NewModelHierarchyNode parent) {
            String label = "Prod A";
            NewModelHierarchyNode node = new NewModelHierarchyNode(runGroupId, new ID(label), label);
            hierarchy.add(parent, node);
            addLevel2(runGroupId, hierarchy, node);

            label = "Prod B";
            node = new NewModelHierarchyNode(runGroupId, new ID(label), label);
            hierarchy.add(parent, node);
            addLevel2(runGroupId, hierarchy, node);

            label = "Prod C";
            node = new NewModelHierarchyNode(runGroupId, new ID(label), label);
            hierarchy.add(parent, node);
            addLevel2(runGroupId, hierarchy, node);
        }

        /**
         * Child names are the parent label plus a suffix, so "Prod A" yields "Prod A1" and "Prod
         * A2".
         */
        private static void addLevel2(ID runGroupId, Tree hierarchy, NewModelHierarchyNode parent) {
            String name = parent.getLabel() + "1";
            NewModelHierarchyNode node = new NewModelHierarchyNode(runGroupId, new ID(name), name);
            hierarchy.add(parent, node);
            addLevel3(runGroupId, hierarchy, node);

            name = parent.getLabel() + "2";
            node = new NewModelHierarchyNode(runGroupId, new ID(name), name);
            hierarchy.add(parent, new NewModelHierarchyNode(runGroupId, new ID(name), name));
            addLevel3(runGroupId, hierarchy, node);
        }

        /**
         * Leaves add a letter to the parent label, so "Prod A1" yields "Prod A1a", "Prod A1b" and
         * "Prod A1c".
         */
        private static void addLevel3(ID runGroupId, Tree hierarchy, NewModelHierarchyNode parent) {
            String name = parent.getLabel() + "a";
            hierarchy.add(parent, new NewModelHierarchyNode(runGroupId, new ID(name), name));
            name = parent.getLabel() + "b";
            hierarchy.add(parent, new NewModelHierarchyNode(runGroupId, new ID(name), name));
            name = parent.getLabel() + "c";
            hierarchy.add(parent, new NewModelHierarchyNode(runGroupId, new ID(name), name));
        }

        /**
         * Describes a lookup over the replaced-material view with two free-text columns. Both
         * columns share one validator and one list of search options. Only the ID column receives
         * the `true` flag, and the columns sit at positions 1 and 2. The session, node and filter
         * are not read.
         */
        private static TableInfo mockNewModelTable(SessionInfo si, NewModelHierarchyNode node,
                                                   NewModelResultFilter resultFilter) throws WarrantyException {

            // The validator uses the JVM default locale, not the session locale.
            FreeTextInputFieldValidator fieldValidator = new FreeTextInputFieldValidator(Locale.getDefault());
            List searchOptions =
                Arrays.asList(SearchOption.getSearchOptionsByInputFieldType(InputFieldType.FREE_TEXT));
            DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor("SWADMREF", "SWADMREF");
            DefaultTableDescriptor td =
                new DefaultTableDescriptor(ld, "REPLACED_MATERIAL_V", "Values for attribute: Replaced Part ID");
            DefaultTableColumnMetadata idCol =
                new DefaultTableColumnMetadata("MATERIAL_ID", "Replaced Part ID Value", InputFieldType.FREE_TEXT,
                                               fieldValidator, searchOptions, true, 1);
            DefaultTableColumnMetadata nameCol =
                new DefaultTableColumnMetadata("MATERIAL_NM", "Replaced Part ID Label", InputFieldType.FREE_TEXT,
                                               fieldValidator, searchOptions, false, 2);
            ArrayList colMetadata = new ArrayList(2);
            colMetadata.add(idCol);
            colMetadata.add(nameCol);

            DefaultPagination pagination = new DefaultPagination(10000, 250);
            LookupTableMetadata tableMeta = new LookupTableMetadata(td, colMetadata, pagination, null);

            TableInfo tableInfo = new TableInfo(tableMeta, 6);

            return tableInfo;
        }

        /**
         * Loads the sample graph class by name, so it only has to be present at runtime. Any
         * failure is caught and rethrown as a WarrantyException, including a missing class, a
         * class without a usable no-argument constructor, a failed cast, a null session or an
         * error from `createSampleResult`.
         */
        private static NewModelResults mockNewModelGraphs(SessionInfo si, TableDescriptor td, List rowKeys) throws WarrantyException  {

            AnalysisResult results = null;
            try {
                Class sampleGraphClass = Class.forName("com.ralnoro.analytics.mfg.warranty.core.data.SampleGraphData");
                ISampleGraphData stub = (ISampleGraphData)sampleGraphClass.newInstance();
                // The analysis type takes its name and label from NEWMODEL, belongs to the
                // emerging-issues report group, and is given an empty list.
                AnalysisType atype = new AnalysisType(EIType.NEWMODEL.getMetadataName(), EIType.NEWMODEL.getLabel(),
                    ReportGroupType.EMERGINGISSUES, 0, Collections.EMPTY_LIST);


                results = stub.createSampleResult(atype, si.getLocale(), null);
            } catch(Exception e) {
                throw new WarrantyException("Error while executing in stub mode", e);
            }

            // The title is fixed text, whatever run group or rows were asked for.
            return new NewModelResults("SAS Warranty Analysis: New Model Results: New Model Run Group 1: Segments 20 and 22", results);
        }
    }
}
