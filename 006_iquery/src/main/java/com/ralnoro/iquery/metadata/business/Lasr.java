/*
 * Builds the text of a "proc lasr" statement with a "performance" clause from values set through
 * chained builder methods that each return this. The input data comes either from a name passed in
 * directly or from a physical Table; in the Table case a DataSourceTable is built, registered with
 * the business model and kept here. The usage type chosen at construction decides whether either
 * data call is allowed at all. Call the setters first, then generateLasrStatement, which checks
 * that host, install, create and path are set.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.Iterator;
import java.util.List;

public class Lasr extends AbstractModelItem 
{

    /**
     * Supplies the session and the newDataSourceTable and addDataSource calls that
     * createDataSourceTable uses.
     */
    BusinessModel _businessModel = null;
    /**
     * Default usage; while it holds, both data overloads throw a GenerationException without
     * changing any state.
     */
    private LasrType _usage = LasrType.SUBMIT_POST_PROCESS;
    private String _data = null;
    private String _create = null;
    private String _path = null;
    private String _host = null;
    private String _install = null;
    /**
     * Zero, the default, or any negative value leaves nodes= or nthreads= out of the statement.
     */
    private int _nodes = 0;
    private int _nthreads = 0;
    private DataSourceTable _dataSourceTable = null;

    public Lasr(BusinessModel businessModel)
    {
        super();
        this._businessModel = businessModel;
    }

    public Lasr(BusinessModel businessModel, LasrType usage)
    {
        super();
        this._businessModel = businessModel;
        this._usage = usage;
    }

    /**
     * Stores the name as given, so a later data(Table) call overwrites it, and this call
     * overwrites a name derived from a Table.
     */
    public Lasr data(String data) throws GenerationException {
        if (_usage == LasrType.SUBMIT_POST_PROCESS) {
            throw new GenerationException();
        }
        this._data = data;
        return this;
    }

    /**
     * The DataSourceTable is added to the model before the data name is set, so a failure in the
     * libref or SAS-name lookup leaves the table added while _data keeps its earlier value.
     */
    public Lasr data(Table table) throws GenerationException {
        if (_usage == LasrType.SUBMIT_POST_PROCESS) {
            throw new GenerationException();
        }
        // Exceptions raised while building the data source table are printed and rethrown as a
        // GenerationException.
        try {
            createDataSourceTable(table);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new GenerationException(e);
        }
        return this;
    }

    public Lasr create(String create)
    {
        this._create = create;
        return this;
    }

    public Lasr path(String path)
    {
        this._path = path;
        return this;
    }

    public Lasr host(String host)
    {
        this._host = host;
        return this;
    }

    public Lasr install(String install)
    {
        this._install = install;
        return this;
    }

    public Lasr nodes(int nodes)
    {
        this._nodes = nodes;
        return this;
    }

    public Lasr nthreads(int nthreads)
    {
        this._nthreads = nthreads;
        return this;
    }

    /**
     * If neither data overload was called, _data is null and StringBuilder writes the text null
     * after data=.
     */
    public StringBuffer generateLasrStatement() {
        return generateLasrStatement(_data);
    }

    /**
     * For example, inputTable SASHELP.CLASS, create c, path /p, host h, install /i, nodes 4 and
     * nthreads 0 give: proc lasr data=SASHELP.CLASS create='c' path='/p'; performance host='h'
     * install='/i' nodes=4;run;
     */
    public StringBuffer generateLasrStatement(String inputTable) {
        // The check runs before any text is built, so a missing value never yields a partial
        // statement.
        if (_host == null || _install == null || _create == null || _path == null) {
            throw new IllegalStateException("host, install, create and path must be set: host=" + _host
                + ", install=" + _install + ", create=" + _create + ", path=" + _path);
        }
        StringBuffer snapStatement = new StringBuffer();
        snapStatement.append(
            new StringBuilder()
            .append("proc lasr data=")
            .append(inputTable)
            .append(" create='")
            .append(_create)
            .append("' path='")
            .append(_path)
            .append("'")
            .append(';')
            .append(" performance host='")
            .append(_host)
            .append("' install='")
            .append(_install)
            .append("'")
            .toString());
        if (_nodes > 0) {
            snapStatement.append(" nodes=" + _nodes); 
        }
        if (_nthreads > 0) {
            snapStatement.append(" nthreads=" + _nthreads);
        }
        // Closes the performance clause and ends the step with run.
        snapStatement.append(";run;");
        return snapStatement;
    }

    public LasrType getUsage()
    {
        return this._usage;
    }

    public DataSourceTable getDataSourceTable()
    {
        return this._dataSourceTable;
    }

    private void createDataSourceTable(Table table) throws Exception
    {
        this._businessModel.getSession();
        IntelligentQueryMetadataServiceInterface iqService = null;
        SASWorkspaceServer server = null;
        DataSourceTable dataSourceTable = null;
        
        // Only a table whose parent resource is a SASLibrary is supported.
        if (!(((ResourceRelationshipInterface) table).getParentResource() instanceof SASLibrary)) {
            throw new Exception("The parent resource of the table is not a SAS library");
        }
        SASLibrary lib = (SASLibrary) ((ResourceRelationshipInterface) table)
            .getParentResource();
        // Any library that is not an OMASASLibrary is rejected, even though it passed the
        // SASLibrary check above.
        if (lib instanceof OMASASLibrary) {
            List<SoftwareServer> servers = lib.getSoftwareServers();
            Iterator iterator = servers.iterator();
            // The first matching server wins; if none matches, server stays null and is passed to
            // AccessPathToRelationalData as it is.
            while (iterator
                .hasNext()) {
                SoftwareServer sws = (SoftwareServer) iterator.next();
                LogicalServerInterface logicalServer = sws.getLogicalServerInterface();
                if (logicalServer != null) {
                    // pick the first server whose logical server has one of these class identifiers
                    String serverID = logicalServer.getClassIdentifier();
                    // Compares against two fixed class identifiers, ignoring case.
                    if (serverID.equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c")||serverID.equalsIgnoreCase("620963ee-32bf-4128-bf5f-4b0df8ff90eb")) {
                        server = (SASWorkspaceServer) sws;
                        break;
                    }
                }
            }
        }
        else {
            throw new Exception("Unsupported library type: " + lib.getClass().getName());
        }
        AccessPathToRelationalData ap = new AccessPathToRelationalData(
        	server, lib);
        // The new table is registered with the model and then cached, so getDataSourceTable
        // returns it afterwards.
        dataSourceTable = this._businessModel.newDataSourceTable(ap, table);
        this._businessModel.addDataSource(dataSourceTable);
        this._dataSourceTable = dataSourceTable;

        // TODO : verify how we can retrieve library reference and sasname
        // For example, libref SASHELP and SAS name CLASS give "SASHELP.CLASS". A MetadataException
        // from either lookup is passed on to data(Table).
        this._data = lib.getLibref() + "." + table.getSasName();
    }

    /**
     * Lasr has no referenced items to report, no definition element name (it returns null) and no
     * references to replace, so these three overrides do nothing.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {      
    }

    @Override
    protected String getDefinitionElementName() {
        return null;
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    }
}
