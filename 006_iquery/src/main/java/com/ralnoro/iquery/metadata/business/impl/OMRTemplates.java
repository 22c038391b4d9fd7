package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

import java.util.List;

/**
 * The templates of the metadata server queries iquery runs: which associations of the objects
 * found are fetched with them (servers with their libraries and tables, OLAP schemas with their
 * cubes, tables with their columns, ...). The resolution templates name the server and restrict
 * the associations to the resources a model refers to.
 */
public final class OMRTemplates {

    private OMRTemplates() {
    }

    /** @return the template fetching every server context with its servers and data packages. */
    public static String getGetServersTemplate() {
        return "<Templates>"
            + "<ServerContext><Attributes/><Associations><DataPackages/><UsingComponents/><SoftwareTrees/></Associations></ServerContext>"
            + "<ServerComponent><Attributes/><Associations><SourceConnections/></Associations></ServerComponent>"
            + "</Templates>";
    }

    /**
     * @param serverName the label of the workspace server.
     * @param libs the libraries (resources or names) wanted.
     * @param tables the tables (resources or names) wanted.
     * @param storedProcesses the stored processes (resources or names) wanted.
     * @return the template resolving relational resources under one server.
     */
    public static String getRelationalResourceResolutionTemplate(String serverName, List libs, List tables,
                                                                 List storedProcesses) {
        return "<Templates>"
            + "<ServerContext" + search(serverName) + "><Attributes/><Associations>"
            + "<DataPackages" + search(libs) + "/>"
            + "<ComputeTasks" + search(storedProcesses) + "/>"
            + "</Associations></ServerContext>"
            + "<SASLibrary><Attributes/><Associations><Tables" + search(tables) + "/></Associations></SASLibrary>"
            + "<PhysicalTable><Attributes/><Associations><Columns/><UniqueKeys/><ForeignKeys/><Indexes/></Associations></PhysicalTable>"
            + "</Templates>";
    }

    /**
     * @param serverName the label of the OLAP server.
     * @param schemas the OLAP schemas (resources or names) wanted.
     * @param cubes the cubes (resources or names) wanted.
     * @param storedProcesses the stored processes (resources or names) wanted.
     * @return the template resolving OLAP resources under one server.
     */
    public static String getOLAPResourceResolutionTemplate(String serverName, List schemas, List cubes,
                                                           List storedProcesses) {
        return "<Templates>"
            + "<ServerContext" + search(serverName) + "><Attributes/><Associations>"
            + "<DataPackages" + search(schemas) + "/>"
            + "<ComputeTasks" + search(storedProcesses) + "/>"
            + "</Associations></ServerContext>"
            + "<OLAPSchema><Attributes/><Associations><Cubes" + search(cubes) + "/></Associations></OLAPSchema>"
            + "<Cube><Attributes/><Associations><Dimensions/><Measures/><CalculatedMembers/><NamedSets/></Associations></Cube>"
            + "<Dimension><Attributes/><Associations><Hierarchies/><Levels/></Associations></Dimension>"
            + "</Templates>";
    }

    /** @return the template fetching a table with its columns. */
    public static String getColumnsInTableTemplate() {
        return "<Templates><PhysicalTable><Attributes/><Associations><Columns/></Associations></PhysicalTable>"
            + "<Column><Attributes/></Column></Templates>";
    }

    /** @return the template fetching a library with its tables. */
    public static String getTablesInLibraryTemplate() {
        return "<Templates><SASLibrary><Attributes/><Associations><Tables/></Associations></SASLibrary>"
            + "<PhysicalTable><Attributes/></PhysicalTable></Templates>";
    }

    private static String search(String name) {
        return name == null ? "" : " Search=\"@Name='" + escape(name) + "'\"";
    }

    private static String search(List resources) {
        if (resources == null || resources.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" Search=\"");
        for (int i = 0; i < resources.size(); i++) {
            Object res = resources.get(i);
            String name = res instanceof PhysicalResource ? ((PhysicalResource) res).getLabel() : String.valueOf(res);
            if (i > 0) {
                sb.append(" or ");
            }
            sb.append("@Name='").append(escape(name)).append('\'');
        }
        return sb.append('"').toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("'", "&apos;");
    }
}
