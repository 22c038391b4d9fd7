/*
 * Models a query result table whose rows come from SQL query text and whose columns are found by
 * preparing that query against a SAS workspace server. Setters hold the query text, complex flag,
 * locale, output server, output schema name and libraries. prepare first validates the output
 * server and table label and resolves the output schema to a SAS library, then builds columns from
 * a QueryConnector, a caller-supplied list or a factory pre-query run. Full query text is produced
 * by the factory with a placeholder table name that is then replaced by the label. The query text,
 * complex flag and libraries are written to and read back from the external reference XML.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.QueryTable;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.services.session.SessionContextInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The unmanaged in-memory implementation of a query result table. This class
 * behaves according to query table metadata.
 */
public class InMemoryQueryTable extends InMemoryTable implements QueryTable {

    /** In-memory factory instance */
    private final InMemoryFactory _factory = InMemoryFactory.getInstance();

    /** WORK libref */
    public static final String WORK_SCHEMA = "WORK";
    /** TEMP libref */
    public static final String TEMP_SCHEMA = "TEMP";
    /**
     * Placeholder passed to the factory in place of the output table name; getFullQueryText
     * replaces it with the table label after the text is built.
     */
    private static final String TABLE_NAME_TEMPLATE = "%FullQueryText%";

    /** List of user provided libraries to resolve output schema against */
    private final List<SASLibrary> _libraries = new ArrayList<SASLibrary>();
    /** Source query text */
    private String _queryText = null;
    /** = true if query text is complex SQL, FALSE otherwise */
    private boolean _isComplexQuery = false;
    /** Computational Locale */
    private Locale _computationalLocale = null;
    /** Resolved output SASLibrary, null for the default output library */
    private SASLibrary _outputSASLibrary = null;
    /** SASWorkspaceServer */
    private SASWorkspaceServer _outputServer = null;
    /** output schema name */
    private String _outputSchemaName = null;
    /** SessionContextInterface instance */
    private SessionContextInterface _session = null;
    /** Metadata interface */
    private IntelligentQueryMetadataServiceInterface _service = null;

    private static final Logger _perfLogger = LogManager.getLogger("com.ralnoro.iquery.perf.DataServer");
    private static final Logger _logger = LogManager.getLogger(InMemoryQueryTable.class);
    /**
     * Set once columns have been built through a QueryConnector. Afterwards getFullQueryText
     * returns an empty string for complex queries outside prepare, and buildColumns asks the
     * factory to rerun only when the retrieval policy forces it.
     */
    private boolean _alreadyPreparedOnQC = false;
    private QueryConnector _queryConnector = null;
    /**
     * Accumulates pre-query output across prepare calls; it is cleared only when buildColumns runs
     * with forceRerun, otherwise new text is appended.
     */
    private StringBuffer _prepareLog = new StringBuffer();

    /**
     * Constructor
     */
    public InMemoryQueryTable() {
    }

    /**
     * Constructor.
     * 
     * @param name
     *            -- the name
     * @param schema
     *            -- the relational schema.
     * @throws MetadataException
     *             -- if the superclass constructor fails.
     */
    InMemoryQueryTable(String name, RelationalSchema schema) throws MetadataException {
        super(name, schema);
    }

    /**
     * Constructor.
     * 
     * @param table
     *            -- the {@code InMemoryQueryTable} from which to copy values.
     */
    public InMemoryQueryTable(InMemoryQueryTable table) {
        // Field values are copied by reference, but the libraries go into this table's own list,
        // so a later setLibraries on either table does not change the other. The query connector,
        // prepared flag and prepare log are not copied, so the copy starts unprepared with an
        // empty log.
        super(table);
        this._queryText = table._queryText;
        this._isComplexQuery = table._isComplexQuery;
        this._computationalLocale = table._computationalLocale;
        this._outputSASLibrary = table._outputSASLibrary;
        this._outputServer = table._outputServer;
        this._outputSchemaName = table._outputSchemaName;
        this._session = table._session;
        this._service = table._service;
        this._libraries.addAll(table._libraries);
    }

    @Override
    public Locale getComputationalLocale() {
        // Precedence is the connector's locale, then the locale set on this table, then the
        // session default; a connector returning null falls through to the next source.
        Locale queryLocale = null;
        if (_queryConnector != null) {
            queryLocale = _queryConnector.getComputationalLocale();
        }
        if (queryLocale == null) {
            queryLocale = _computationalLocale;
            if (queryLocale == null) {
                queryLocale = LocaleUtilities.getDefaultComputationalLocale(_session);
            }
        }
        return queryLocale;
    }

    @Override
    public void setComputationalLocale(Locale computationalLocale) {
        this._computationalLocale = computationalLocale;
    }

    @Override
    public String getOutputSchemaName() {
        return this._outputSchemaName;
    }

    @Override
    public void setOutputSchemaName(String outputSchemaName) {
        this._outputSchemaName = outputSchemaName;
    }

    @Override
    public SASWorkspaceServer getOutputServer() {
        return this._outputServer;
    }

    @Override
    public void setOutputServer(SASWorkspaceServer outputServer) {
        this._outputServer = outputServer;
    }

    @Override
    public List<SASLibrary> getLibraries() {
        // defensive copy
        return new ArrayList<SASLibrary>(_libraries);
    }

    @Override
    public void setLibraries(List<? extends SASLibrary> libraries) {
        // Replaces rather than merges the contents; because getLibraries returns a copy, passing
        // that copy back in is harmless, while a null list makes ArrayList.addAll throw
        // NullPointerException.
        this._libraries.clear();
        this._libraries.addAll(libraries);
    }

    @Override
    public boolean isComplexQuery() {
        return _isComplexQuery;
    }

    @Override
    public void setComplexQuery(boolean complexQuery) {
        this._isComplexQuery = complexQuery;
    }

    @Override
    public String getQueryText() {
        return this._queryText;
    }

    @Override
    public String getFullQueryText(boolean includeLibnames, boolean prepareFlag) throws MetadataException {
        // After a connector-based prepare, a complex query yields no text unless the caller is
        // preparing; prepareFlag true always skips this shortcut.
        if (_alreadyPreparedOnQC && !prepareFlag && isComplexQuery()) {
            return "";
        }
        // The factory receives the placeholder as the table name along with the label and the
        // resolved output library, which is null for the default WORK case.
        String query = _factory.getInMemoryQueryTableText(includeLibnames, prepareFlag, TABLE_NAME_TEMPLATE, getLabel(),
                getComputationalLocale(), getOutputSchemaName(), _outputSASLibrary, getQueryText(), isComplexQuery(),
                getLibraries());
        query = _factory.resolveTemplateText(query, TABLE_NAME_TEMPLATE, getLabel());
        return query;
    }

    @Override
    public void setQueryText(String queryText) {
        this._queryText = queryText;
    }

    @Override
    public SessionContextInterface getSessionContext() {
        return this._session;
    }

    @Override
    public void setSessionContext(SessionContextInterface session) {
        this._session = session;
    }

    @Override
    public IntelligentQueryMetadataServiceInterface getService() {
        return this._service;
    }

    @Override
    public void setService(IntelligentQueryMetadataServiceInterface service) {
        this._service = service;
    }

    @Override
    public void prepare() throws ExecutionException, GenerationException, MetadataException {
        long startTime = System.nanoTime();

        _prepare();

        // Without a connector the columns are always recomputed; with one, a recompute is forced
        // only when the retrieval policy value is 0.
        boolean forceRerun = true;
        QueryConnector qc = getQueryConnector();
        if (qc != null) {
            forceRerun = qc.getRetrievalPolicy().getPolicyValue() == 0;
        }

        // A null connector is passed through as the source and, failing both instanceof checks,
        // reaches the factory pre-query branch.
        buildColumns(qc, forceRerun);
        if (qc != null) {
            // Set only after buildColumns returns normally, so a failed build leaves the flag
            // unchanged.
            _alreadyPreparedOnQC = true;
        }

        // Elapsed nanoseconds divided by 1e9 give seconds, e.g. 1,500,000,000 ns becomes 1.5,
        // formatted with the default DecimalFormat pattern.
        if (_logger.isInfoEnabled()) {
            long elapsedNanos = System.nanoTime() - startTime;
            double elapsedSeconds = (((double) elapsedNanos) / 1000000000.0);
            DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryQueryTable#prepare() " + getLabel() + " prepared; time= "
                    + formatter.format(elapsedSeconds) + " secs");
        }
    }

    private void buildColumns(Object source, boolean forceRerun)
            throws MetadataException, ExecutionException, GenerationException {
        if (forceRerun) {
            _prepareLog.setLength(0);
        }
        // Requested with libnames and the prepare flag true, so the empty-text shortcut for
        // complex queries never applies here.
        String submitText = getFullQueryText(true, true);

        // A null _outputSASLibrary means _prepare chose the default case, so WORK is used as the
        // libref.
        String libref = (_outputSASLibrary != null ? _outputSASLibrary.getLibref() : WORK_SCHEMA);
        Locale queryLocale = getComputationalLocale();
        String outputTableName = getLabel();
        SASWorkspaceServer outputServer = getOutputServer();
        SessionContextInterface sessionContext = getSessionContext();
        if (source instanceof QueryConnector) {
            QueryConnector qc = (QueryConnector) source;

            // Pushes the resolved locale into the connector; since getComputationalLocale reads
            // the connector first, both agree from here on.
            qc.setComputationalLocale(queryLocale);
            // The last argument tells the factory to run the pre-query either when a rerun is
            // forced or when this table has not yet been prepared on a connector.
            _columns = _factory.newColumns(sessionContext, outputServer, libref, queryLocale, submitText,
                    TABLE_NAME_TEMPLATE, outputTableName, qc, _prepareLog, (forceRerun || !_alreadyPreparedOnQC));
        } else if (source instanceof List) {
            // Copies the caller's list so later changes to it do not alter _columns; the column
            // objects themselves are shared and receive this table as owner below.
            _columns = new ArrayList<InMemoryColumn>((List<InMemoryColumn>) source); // defensive
            _prepareLog.append(
                    "/* user defined in-memory columns used, no pre-query run for " + libref + "." + outputTableName + " */");

        } else {
            _columns = _factory.newColumns(sessionContext, outputServer, libref, queryLocale, submitText,
                    TABLE_NAME_TEMPLATE, outputTableName, _prepareLog);
        }
        // Every column needs both a SAS type and a SAS name; the first one lacking either aborts
        // the loop with an ExecutionException, and each valid column is linked back to this table.
        for (InMemoryColumn c : _columns) {
            if (null == c.getSasType() || null == c.getSasName()) {
                String msg = IQDataServicesResourceBundle.getStringResource("InMemoryQueryTable.InvalidColumn.txt");
                throw new ExecutionException(msg);
            }
            // column must have a reference to the table
            c.setOwningTable(this);
        }
    }

    @Override
    public void prepare(List<? extends InMemoryColumn> columns)
            throws MetadataException, ExecutionException, GenerationException {
        long startTime = System.nanoTime();

        _prepare();

        // Supplied columns always count as a forced rerun, so the log is cleared before the
        // no-pre-query note is appended; the connector-prepared flag is left as it was.
        buildColumns(columns, true);

        if (_logger.isInfoEnabled()) {
            long elapsedNanos = System.nanoTime() - startTime;
            double elapsedSeconds = (((double) elapsedNanos) / 1000000000.0);
            DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryQueryTable#prepare() " + getLabel() + " prepared; time= "
                    + formatter.format(elapsedSeconds) + " secs");
        }
    }

    /**
     * Both prepare variants call this before building columns: it rejects a missing output server
     * or an invalid label, normalizes the schema name and resolves the output library.
     */
    private void _prepare() throws ExecutionException, MetadataException {

        if (_outputServer == null) {

            String msg = IQDataServicesResourceBundle.getStringResource("InMemoryQueryTable.NullWorkspaceServer.txt");
            throw new ExecutionException(msg);
        }

        String outputTableName = getLabel();
        // check in-memory output table name
        if (!GenerationUtil.isValidIdentifierName(outputTableName, 1)) {

            String msg = IQDataServicesResourceBundle.getMessageString("InMemoryQueryTable.InvalidName.fmt.txt",
                    outputTableName);
            throw new ExecutionException(msg);
        }

        // keep this variable to indicate the default case
        boolean isDefault = (_outputSchemaName == null);
        // check for WORK
        boolean isWork = isDefault || IQModelImplUtilities.sameIgnoreCase(WORK_SCHEMA, _outputSchemaName);
        if (isWork) {
            _outputSchemaName = WORK_SCHEMA;
        }

        // check for TEMP
        boolean isTemp = IQModelImplUtilities.sameIgnoreCase(TEMP_SCHEMA, _outputSchemaName);
        if (isTemp) {
            _outputSchemaName = TEMP_SCHEMA;
        }

        // check for library name
        SASLibrary outputSASLibrary = resolveSchema(_outputSchemaName, isWork, isTemp, isDefault, _libraries);
        // _schema always receives the resolved library, while _outputSASLibrary stays null in the
        // default case. Because the first prepare rewrites a null name to "WORK", a second prepare
        // no longer sees the default case and resolves WORK through the search path.
        this._schema = outputSASLibrary;
        if (!isDefault) {
            this._outputSASLibrary = outputSASLibrary;
        } else {
            this._outputSASLibrary = null;
        }
    }

    /**
     * In the default case no search happens: a preassigned, unlabeled in-memory library is bound
     * to the output server. Otherwise libraries are searched, and WORK or TEMP fall back to a
     * synthesized library.
     */
    private SASLibrary resolveSchema(String outputSchemaName, boolean isWork, boolean isTemp, boolean isDefault,
            List<SASLibrary> userProvidedLibraries) throws MetadataException, ExecutionException {
        SASWorkspaceServer outputServer = getOutputServer();
        SASLibrary schema = null;
        if (isDefault) {
            // create a new output library based off of the SASWorkspaceServer
            InMemorySASLibrary inMemorySchema = _factory.newSASLibrary();
            inMemorySchema.setIsPreassigned(true);
            inMemorySchema.setLabel(null);
            String desc = IQMetadataResourceBundle.getMessageString("InMemoryQueryTable.DefaultLibrary.fmt.txt",
                    getComputationalLocale(), new Object[] { outputSchemaName });
            inMemorySchema.setDescription(desc);
            inMemorySchema.setUsePlatformServices(false);
            inMemorySchema.setSASWorkspaceServer(outputServer);
            // default to this
            schema = inMemorySchema;
        } else {
            // match provided library name to a library on the workspace server
            // match to name first
            // user provided libraries take precedence
            schema = search(userProvidedLibraries, outputSchemaName, false, false);
            if (schema == null) {
                schema = search(_libraries, outputSchemaName, true, false);
            }
            if (schema == null) {
                List<SASLibrary> workspaceLibraries = outputServer.getSasLibraries();
                schema = search(workspaceLibraries, outputSchemaName, false, true);
                if (schema == null) {
                    schema = search(workspaceLibraries, outputSchemaName, true, true);
                }
            }
            // Only WORK and TEMP get a synthesized library when nothing matches; any other
            // unmatched name leaves schema null and triggers the exception below.
            if (schema == null) {
                // did not match
                if (isWork || isTemp) {
                    InMemorySASLibrary inMemorySchema = _factory.newSASLibrary();
                    inMemorySchema.setIsPreassigned(true);
                    inMemorySchema.setLabel(outputSchemaName);
                    String desc = IQMetadataResourceBundle.getMessageString("InMemoryQueryTable.Description.fmt.txt",
                            getComputationalLocale(), new Object[] { outputSchemaName });
                    inMemorySchema.setDescription(desc);
                    inMemorySchema.setUsePlatformServices(false);
                    inMemorySchema.setSASWorkspaceServer(outputServer);
                    schema = inMemorySchema;
                }
            } else if (schema instanceof InMemorySASLibrary) {
                // create a "shadow" copy
                InMemorySASLibrary imsl = ((InMemorySASLibrary) schema);
                if (imsl.usePlatformServices()) {
                    String options = imsl.getOptions();
                    InMemorySASLibrary newInMemorySASLibrary = _factory.newSASLibrary(imsl.getLabel(), imsl.getPath(),
                            imsl.getEngine(), options, outputServer);
                    // populate other properties
                    newInMemorySASLibrary.setIsPreassigned(schema.isPreassigned());
                    String desc = IQMetadataResourceBundle.getMessageString(
                            "InMemoryQueryTable.ShadowLibraryDesc.fmt.txt", getComputationalLocale(),
                            new Object[] { schema.getLibref() });
                    newInMemorySASLibrary.setDescription(desc);
                    newInMemorySASLibrary.setUsePlatformServices(false);

                    schema = newInMemorySASLibrary;
                }
            }
        }

        // make sure that we have found something
        if (schema == null) {
            String msg = IQDataServicesResourceBundle.getMessageString("InMemoryQueryTable.CouldNotFindOutputSchema.fmt.txt",
                    outputSchemaName);
            throw new ExecutionException(msg);
        }
        return schema;
    }

    /**
     * Returns the first library in list order whose label, or libref when matchOnLibref is set,
     * matches the text case-insensitively; with onlyPreassigned, libraries that are not
     * preassigned are skipped. An empty list or no match yields null. For example, searching
     * "Sales" by label over labels "WORK", "sales" returns the second library.
     */
    private SASLibrary search(List<SASLibrary> libraries, String searchText, boolean matchOnLibref, boolean onlyPreassigned)
            throws MetadataException {
        SASLibrary found = null;
        for (SASLibrary library : libraries) {
            String compareToText = (matchOnLibref ? library.getLibref() : library.getLabel());
            if (onlyPreassigned) {
                // match on predefined only
                if (library.isPreassigned() && IQModelImplUtilities.sameIgnoreCase(compareToText, searchText)) {
                    found = library;
                } else {
                    // not preassigned or didn't match
                    continue;
                }
            } else {
                // no preassigned conditional
                if (IQModelImplUtilities.sameIgnoreCase(compareToText, searchText)) {
                    found = library;
                } else {
                    // didn't match
                    continue;
                }
            }

            // got a match
            break;
        }

        return found;
    }

    @Override
    protected String getDefinitionElementName() {

        return "InMemoryQueryTable";
    }

    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {

        super.writeExternalReference(thisElement, writingContext);

        // Boolean.getBoolean is true only when the system property equals "true" ignoring case; in
        // every other case the writing context's model version is adjusted to VERSION_93.
        boolean suppressVersion93 = Boolean.getBoolean("SASQueryServices.suppressVersion93");
        if (!suppressVersion93) {
            writingContext.adjustModelVersion(ModelVersion.VERSION_93);
        }

        IQModelImplUtilities.setAttr(thisElement, "queryText", this.getQueryText());

        // Written with false as the default, matching the false default used when the attribute is
        // read back.
        IQModelImplUtilities.setBooleanAttr(thisElement, "complex", this._isComplexQuery, false);

        // Libraries are written as related objects under "SASLibraries", the same name
        // consumeExternalReferenceRelatedItems reads.
        this.writeRelatedObjects(this._libraries, thisElement, writingContext, "SASLibraries");

    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {

        super.consumeExternalReferenceAttributes(attrsProvider);

        // Reads back the attributes written in writeExternalReference; a missing "complex"
        // attribute yields false.
        this._queryText = attrsProvider.consumeAttr("queryText");

        this._isComplexQuery = attrsProvider.consumeBooleanAttr("complex", false);
    }

    @Override
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {

        super.consumeExternalReferenceRelatedItems(rilsHolder);

        // Appends to the current list instead of replacing it, so libraries already set are kept
        // alongside the consumed ones.
        this._libraries.addAll(rilsHolder.consumeObjects("SASLibraries", SASLibrary.class));
    }

    @Override
    protected boolean mustCallConsumeRelatedObjects() {

        return true;
    }

    @Override
    protected void registerExternalResources(WritingContext writingContext) throws MetadataException {

        super.registerExternalResources(writingContext);

        for (SASLibrary sasLibrary : _libraries) {
            // Each library is cast to AbstractBase; one of another type would throw
            // ClassCastException here.
            writingContext.registerResources((AbstractBase) sasLibrary);
        }

    }

    @Override
    public MetadataRepositoryResource getConstrainingResource() throws MetadataException {

        // _schema is replaced with the resolved output library by _prepare, so after prepare this
        // reflects the output schema rather than the schema given to the constructor.
        return (MetadataRepositoryResource) this._schema;

    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {

        return "Tables";
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }

    @Override
    public void setQueryConnector(QueryConnector queryConnector) {
        _queryConnector = queryConnector;
    }

    @Override
    public QueryConnector getQueryConnector() {
        return _queryConnector;
    }

    /**
     * Returns a snapshot of the accumulated pre-query log as a String.
     */
    public String getPrepareLog() {
        return _prepareLog.toString();
    }

}
