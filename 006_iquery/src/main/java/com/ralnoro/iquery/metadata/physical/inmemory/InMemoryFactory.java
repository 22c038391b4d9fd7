package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SAS.ILibref;
import com.ralnoro.iom.SAS.ILibrefPackage.NoMember;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.InvalidLName;
import com.ralnoro.iom.SAS.InvalidPName;
import com.ralnoro.iom.SAS.InvalidPassword;
import com.ralnoro.iom.SAS.LNameNoAssign;
import com.ralnoro.iom.SAS.NoAccessMethod;
import com.ralnoro.iom.SAS.NoReplace;
import com.ralnoro.iom.SASIOMDefs.DateTimeHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.SASSubmitHandler;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SchemaContainer;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.rio.MVAResultSetMetaData;
import com.ralnoro.rio.RIOException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * Singleton factory for in-memory metadata objects (tables, columns,
 * libraries and query tables), and for retrieving the physical metadata
 * of those objects from a SAS workspace server.
 * Get the instance using the method <code>getInstance()</code>.
 */
public class InMemoryFactory {

    /**
     * A private inner class that can be used to create a counter for
     * the auto numbering of libnames
     * that are temporarily assigned during processing.
     */
    private class LibrefCounter {

        /** The counter used to assign the numeric values in the
         *  "internal" librefs. */
        private final AtomicInteger _counter = new AtomicInteger(-1);

        /** The null-parameter constructor, made default scope. */
        LibrefCounter() {

        }

        /** Handle the key generation atomically, so we can guarantee
         *  that concurrent callers do not get the same value. The counter
         *  wraps around after 9999.
         *  @return A string that is of the form UDL_n where n is a number
         *  between 0 and 9999, inclusive.
         */
        String nextLibref() {
            int current;
            int next;
            // Lock-free compare-and-set loop. Two threads that read the same value cannot both
            // store the same successor, so no two callers get the same number at the same time.
            // The counter starts at -1, so the first libref handed out is UDL_0.
            do {
                current = _counter.get();
                // The value wraps modulo 10000. For example, a current value of 41 gives UDL_42,
                // and 9999 gives (9999 + 1) % 10000 = 0, so UDL_0 again. After 10000 calls the
                // same libref is produced a second time. The highest name, UDL_9999, is 9
                // characters long.
                next = (current + 1) % 10000;
            } while (! _counter.compareAndSet(current, next));
              // The libref is built from the value this thread stored, not from a second read of
              // the counter, so a concurrent increment cannot change it.
              final String userDefinedLibref = "UDL_" + next;
              return userDefinedLibref;
        }

    } // end of nested class LibrefCounter


    /** The singleton instance of the class (eager init).
     *  Note that this is declared as private and final to make it immutable.
     */
    private static final InMemoryFactory _instance =
                new InMemoryFactory();


    /** The instance of the counter used to auto-generate the assigned librefs
     *  when a user defined library is created. */
    private LibrefCounter _librefCounter =
        new LibrefCounter();

    /** A log4j Category to log event occurrences. */
    private static final Logger _logger =
        LogManager.getLogger(InMemorySASLibrary.class);

    /** Performance logging. */
    private static final Logger _perfLogger =
        LogManager.getLogger("com.ralnoro.iquery.perf.DataServer");

    /** Name used to lock a session for server connection. */
    private static final String LOCK_OBJECT_NAME = "InMemoryFactory";


    /**
     * The private constructor; this class is a singleton, use
     * <code>getInstance()</code>.
     */
    private InMemoryFactory() {
        // Use this default constructor.
    }


    /**
     * Get the instance distributed by this factory.
     * @return The singleton class instance.
     */
    public static InMemoryFactory getInstance() {
        // The instance is created during class initialization, before the static loggers declared
        // after it are set. The constructor must therefore not use those loggers.
        return _instance;
    }


    /**
     * Obtain the value used to generate unique librefs for user defined
     * libraries.
     *
     * @return The instance used for auto-generating librefs.
     */
    private LibrefCounter getLibrefCounter() {
        // There is one counter for the whole factory, because the factory is a singleton.
        // Generated librefs are unique across all callers until the counter wraps.
        return _librefCounter;
    }


    /**
     * Create an In Memory Table to represent the contents of a given
     * Business Query. The In Memory Table will have no PFS tables associated
     * with the columns.
     *
     * @param businessQuery The query for which to create the table.
     *
     * @return The table that represents the contents of the data set
     * which would be generated by running the query.
     *
     * @throws MetadataException This will wrap any other exception
     * encountered during the processing.
     */
    public InMemoryTable newTable(final BusinessQuery businessQuery)
                throws MetadataException {
        // The table gets one column per output-result item, in the query's selection order. The
        // columns have no PFS table behind them.
        final InMemoryTable table = newTable();
        final List<Column> columns = new ArrayList<Column>();

        // Loop for items in the query
        final List<SelectedItem> selectedItems =
            businessQuery.getSelectedItems();

        for (final SelectedItem selectedItem : selectedItems) {

            final DataItem item = selectedItem.getItem();
            final Role role = selectedItem.getRole();

            final boolean isOutputResultItem =
                Role.isOutputResultRole(businessQuery, role);

            // Items whose role does not produce an output column, as decided by
            // Role.isOutputResultRole for this query, are skipped.
            if (!isOutputResultItem) {

                // Item does not result in an output column,
                // so skip it.
                continue;

            }

            // Create the column and get type, length from the DataItem but
            // item.getName() is the column label from the Information Map,
            // InMemoryColumn constructor will generate the name
            final Column column =
                DataSelectionUtilities.createColumn(item, table);

            columns.add(column);
        }

        // Attach the columns to the table
        table.setColumns(columns);

        return table;
    }



    /** Create a simple in-memory query table.  The text submitted for a
     *  simple query will be run in a PROC SQL step, so that we can
     *  contain the behavior of the commands executed.
     * @param label The label for the query (needed by the embedding
     *  display object)
     * @param  model  The business model that will be used to obtain needed
     *                information like session context, etc.
     * @param queryText The text that is to be submitted.
     * @param libraries A list of <code>SASLibrary</code> instances that
     *                  provide locations for input and output data sets.
     * @param output  A reference must be provided to a subclass of a
     *                physical workspace server. This is the server that
     *                will be submitted to for processing.
     * @return An instance of a query that can handle submission to SAS.
     */
    public InMemoryQueryTable newSimpleQueryTable(final String label,
            final BusinessModel model,
            final String queryText,
            final List<? extends SASLibrary> libraries,
            final SASWorkspaceServer output) {
        InMemoryQueryTable query;
        query = newSimpleQueryTable(label, queryText, libraries, output,
                                              model.getComputationalLocale(),
                                              model.getSession(),
                                              model.getMetadataService());
        return query;
    }


    /** Create a simple in-memory query table.  The text submitted for a
     *  simple query will be run in a PROC SQL step, so that we can
     *  contain the behavior of the commands executed.
     * @param label The label for the query (needed by the embedding
     *  display object)
     * @param queryText The text that is to be submitted.
     * @param libraries A list of <code>SASLibrary</code> instances that
     *                  provide locations for input and output data sets.
     * @param output  A reference must be provided to a subclass of a
     *                physical workspace server. This is the server that
     *                will be submitted to for processing.
     * @param computationalLocale The Java Locale to be used for the
     *  the computational locale on the SAS server.
     * @param session A reference to an active session on the metadata
     *                server.
     * @param service A reference to the non-transient metadata service.
     * @return An instance of a query that can handle submission to SAS.
     */
    private InMemoryQueryTable newSimpleQueryTable(final String label,
            final String queryText,
            final List<? extends SASLibrary> libraries,
            final SASWorkspaceServer output,
            final Locale computationalLocale,
            final SessionContextInterface session,
            final IntelligentQueryMetadataServiceInterface service) {
        final InMemoryQueryTable query = new InMemoryQueryTable();
        query.setComputationalLocale(computationalLocale);
        query.setSessionContext(session);
        query.setService(service);
        // This is the only difference from newComplexQuery, apart from where the locale, session
        // and service come from. The flag makes the text run inside a PROC SQL step.
        query.setComplexQuery(false);
        query.setQueryText(queryText);
        query.setOutputServer(output);
        query.setLibraries(libraries);
        query.setLabel(label);
        return query;
    }

    /** Create a complex in-memory query table.  Unlike a simple query,
     *  the text of a complex query is not wrapped in a PROC SQL step,
     *  so it may contain steps and statements (for example analytic
     *  procedures or %GLOBAL, %LOCAL, %LET statements) that cannot be
     *  placed inside a PROC SQL step.
     *
     * @param label The string to label this query with.
     * @param model  The model to be used to obtain needed
     *                information like session context, etc.
     * @param queryText The text that is to be submitted.
     * @param libraries A list of <code>SASLibrary</code> instances that
     *                  provide locations for input and output data sets.
     * @param output  A reference must be provided to a subclass of a
     *                physical workspace server. This is the server that
     *                will be submitted to for processing.
     * @return A table containing the executable results.
     */
    public InMemoryQueryTable newComplexQuery(String label,
        BusinessModel model,
        String queryText,
        List<? extends SASLibrary> libraries,
        SASWorkspaceServer output) {
        final InMemoryQueryTable query = new InMemoryQueryTable();
        query.setComputationalLocale(model.getComputationalLocale());
        query.setSessionContext(model.getSession());
        query.setService(model.getMetadataService());
        // With this flag set, getInMemoryQueryTableText emits the text without the PROC SQL
        // wrapper.
        query.setComplexQuery(true);
        query.setQueryText(queryText);
        query.setOutputServer(output);
        query.setLibraries(libraries);
        query.setLabel(label);
        return query;
    }


    /**
     * Create a new <code>InMemoryQueryTable</code>.
     *
     * @return Create an in memory instance of a query with no properties.
     * @throws MetadataException This exception will be thrown when the
     *                           in memory query cannot be created.
     */
    public InMemoryQueryTable newQuery() throws MetadataException {

        // Create an object.
        final InMemoryQueryTable query = new InMemoryQueryTable();

        return query;
    }

    /**
     * Create a new <code>InMemoryTable</code>.
     *
     * @return Create an in memory instance of a table with no properties.
     * @throws MetadataException This exception will be thrown when the
     *                           in memory table cannot be created.
     */
    public InMemoryTable newTable() throws MetadataException {

        // Create an object.
        final InMemoryTable table = new InMemoryTable();

        return table;
    }

    /**
     * Create a new <code>InMemoryColumn</code>.
     *
     * @return Create an in memory instance of a column with no properties.
     * @throws MetadataException This exception will be thrown when the
     *                           in memory column cannot be created.
     */
    public InMemoryColumn newColumn() throws MetadataException {

        // Create an object.
        final InMemoryColumn column = new InMemoryColumn();

        return column;
    }

    /**
     * Create a new <code>InMemorySASLibrary</code>.
     *
     * @return Create an in memory instance of a library with no properties.
     * @throws MetadataException This exception will be thrown when the
     *                           in memory library cannot be created.
     */
    public InMemorySASLibrary newSASLibrary() throws MetadataException {

        // Create an object.
        final InMemorySASLibrary library = new InMemorySASLibrary();

        return library;
    }

    /**
     * Use this instance factory method to create a library that is
     * to be associated with a workspace server, usually the input
     * server used to submit.  Note that this factory method does NOT
     * automatically associate the library to the table.
     *
     * @param libref The SAS library reference.
     * @param path       Path to the SAS library location.
     * @param engine     The engine name to associate with this library
     *                   instance.
     * @param options Options used in the assignment of this library.
     * @param inputServer The SAS input server that this library will be
     *               associated with.
     * @return Create an instance of a library that can be used for
     *         assigning SASLibraries and communicating with the workspace
     *         server engine.
     */
    public InMemorySASLibrary newSASLibrary(final String libref,
                                            final String path,
                                            final String engine,
                                            final String options,
                                            final SASWorkspaceServer inputServer) {

        final InMemorySASLibrary library =
            new InMemorySASLibrary(libref, path, engine, options);
        library.setSASWorkspaceServer(inputServer);
        return library;
    }

    /**
     * Use this instance factory method to create a library that is
     * to be assigned on the SAS server when needed.  This call must
     * provide valid service and session context handle for use by the
     * library object.
     *
     * @param libref The SAS library reference that will be
     *               assigned when needed. If it is null, a libref of
     *               the form UDL_n is generated.
     * @param path       Path to the SAS library location.
     * @param engine     The engine name to associate with this library
     *                   instance.
     * @param options Options used in the assignment of this library.
     * @param session The session context handle that will be used when
     *                this library is assigned.
     * @param service The non-transient service client handle that will
     *                be used in communication of this library instance.
     * @param inputServer The workspace server that this library will be
     *                associated with.
     * @return Create an instance of a library that can be used for
     *         assigning SASLibraries and communicating with the workspace
     *         server engine.
     * @throws MetadataException This exception will be thrown when the
     *                           given libref is a reserved libref.
     */
    public InMemorySASLibrary newUserDefinedSASLibrary(String libref,
                                    final String path,
                                    final String engine,
                                    final String options,
                                    final SessionContextInterface session,
                                    final IntelligentQueryMetadataServiceInterface
                                        service,
                                    final SASWorkspaceServer inputServer)
                                throws MetadataException {


        // Assign an auto-generated, assigned libref if none given.
        String userDefinedLibref;
        if (libref == null) {
            // A null libref takes the next generated UDL_n name from the shared counter.
            userDefinedLibref = getLibrefCounter().nextLibref();

        } else if (GenerationUtil.isReservedLibref(libref) ) {
            // Check if it is a reserved libref  - throw an exception
            // to inform client.
            final String msg = IQMetadataResourceBundle.
                getMessageString("InMemoryFactory.reservedLibref.fmt.txt",
                                 libref);
            // Reserved librefs are rejected before any library object is created.
            final MetadataException me = new MetadataException(msg);
            throw me;

        } else {
            // Assume the user has used a legitimate libref.
            // If not, any code using this library will blow up spectacularly.
            userDefinedLibref = libref;
        }

        final InMemorySASLibrary library =
            new InMemorySASLibrary(userDefinedLibref, path, engine, options);

        library.setSASWorkspaceServer(inputServer);
        library.setSessionContext(session);
        library.setService(service);
        // Unlike the five-argument newSASLibrary, this library is marked as using platform
        // services, so updateTable fetches metadata for its tables.
        library.setUsePlatformServices(true);
        return library;
    }

    /**
     * Use this instance factory method to create a library from a
     * predefined libref on the SAS server.  This call must
     * provide valid service and session context handle for use by the
     * library object.
     *
     * @param libref The SAS library reference of the predefined library.
     * @param path   Path to the SAS library location (normally blank).
     * @param engine The engine name to associate with this library
     *                   instance (normally blank).
     * @param options Options used in the assignment of this library (normally
     *               blank).
     * @param session The session context handle that will be used when
     *                this library is used.
     * @param service The non-transient service client handle that will
     *                be used in communication of this library instance.
     * @param inputServer The workspace server that this library will be
     *                associated with.
     * @return Create an instance of a library that can be used for
     *         assigning SASLibraries and communicating with the workspace
     *         server engine.
     */
    public InMemorySASLibrary newPreassignedLibrary(final String libref,
                                    final String path,
                                    final String engine,
                                    final String options,
                                    final SessionContextInterface session,
                                    final IntelligentQueryMetadataServiceInterface
                                        service,
                                    final SASWorkspaceServer inputServer) {
        final InMemorySASLibrary library =
            new InMemorySASLibrary(libref, path, engine, options);
        // Marked preassigned, so no libname statement or AssignLibref call is ever issued for it.
        library.setIsPreassigned(true);
        library.setSASWorkspaceServer(inputServer);
        library.setSessionContext(session);
        library.setService(service);
        library.setUsePlatformServices(true);
        return library;
    }


    /** Handle the process of inserting a table name into the existing body
     *  of the text that represents the in-memory table query instructions.
     * @param unresolvedText The template string that has the table name
     *                       template included within it.
     * @param tableNameTemplate The name of the template that will be
     *                          replaced with a table name, or a table
     *                          name specification.
     * @param tableName The name (possibly a specification) for the output
     *                  table.
     * @return A string that now has the table name specification (if set)
     *                  in the output data set.
     */
    String resolveTemplateText(String unresolvedText,
        String tableNameTemplate, String tableName) {
        // Escape the table name as required.
        String tableIdentifier = tableName;
        // The name is escaped only when GenerationUtil reports that it needs it. Ordinary names
        // are inserted unchanged, so existing text that already uses plain names is not altered.
        final boolean tableNeedsEscaping =
            GenerationUtil.tableNeedsEscaping(
                tableIdentifier, 1);
        if (tableNeedsEscaping) {
            tableIdentifier = GenerationUtil.
                generateEscapedIdentifier(tableIdentifier,1);
        }
        // Every occurrence of the template is handled by GenerationUtil.replaceTableName. Both the
        // submit text and the probing SELECT go through this same method, so they always name the
        // same table.
        String resolvedText = GenerationUtil.
        replaceTableName(unresolvedText,
            tableNameTemplate,
            tableIdentifier);
        return resolvedText;
    }

    /** Handle the generation of a query table body, which will
     *  include Libname statements, proc sql step for select operations,
     *  and handling of the prepared operation.
     *
     * @param includeLibnames If a set of <code>SASLibrary</code> instances
     *   are being provided, then this flag should be true, and these libraries
     *   will be included in the table query body.
     * @param prepareFlag Set this flag to true when the query is only being
     *  prepared: the PROC SQL query then returns no rows, which establishes
     *  the output columns. Set it to false when the text is used in the
     *  execution.
     * @param tableNameTemplate The name substituted for the resultant data
     *   set returned by the SQL query below.  This will be replaced later
     *   with the name of the output data set.
     * @param tableLabel The table label to associate with the query.
     * @param computationalLocale The Locale to be set within the SAS session
     *  when the text is submitted to the workspace server.
     * @param outputSchemaNam The name of the output library, or null.
     * @param outputSASLibrary The output library, or null.
     * @param queryText The text that is to be submitted (usually a simple
     *  SELECT SQL query)
     * @param isComplexQuery A flag used to control the submission of complex
     *   queries, whose text is not wrapped in a proc sql step when being
     *   submitted to SAS.
     * @param libraries A list of <code>SASLibrary</code> items that provide
     *  the input/output data set locations.
     * @return A complete and valid set of execution instructions which can be
     *   submitted to SAS as-is.
     * @throws MetadataException If there are issues while building
     *  the text.
     */
    String getInMemoryQueryTableText(final boolean includeLibnames,
            final boolean prepareFlag,
            final String tableNameTemplate,
            String tableLabel,
            final Locale computationalLocale,
            final String outputSchemaNam,
            final SASLibrary outputSASLibrary,
            final String queryText,
            final boolean isComplexQuery,
            final List<SASLibrary> libraries) throws MetadataException {

        // We will be constructing a proc sql step, for select query.
        final StringBuilder sb = new StringBuilder();

        // Add some documentation within the submitted text for review
        // in the SAS log.
        sb.append("/* Processing user defined query */\n\n");
        // The prepare text changes options without saving them, and nothing restores them
        // afterwards. Only the execution text, in the else branch, saves and restores VALIDMEMNAME
        // and VALIDVARNAME.
        if (prepareFlag) {

            sb.append("/* query table prepare time */\n");

            // the query is being prepared as a sample, do not return any rows.
            // All we want to be able to do is establish the set of columns
            // in the returned data set.
            sb.append("\n/* clear syscc before new query */\n" +
                      "%let syscc=0;\n%let sysrc=0;\n");
            // The locale's toString form is written as-is, so a Locale for French in Canada
            // produces "options Locale=fr_CA;". With a null locale, the session keeps its current
            // locale.
            if (computationalLocale != null) {
                sb.append("options Locale=");
                sb.append(computationalLocale);
                sb.append(";\n");
            }
            sb.append("options VALIDMEMNAME=EXTEND;\n");
            sb.append("options VALIDVARNAME=ANY;\n");

        } else {
            final String above63 = "/* query table requires " +
                "VALIDMEMNAME=EXTEND, VALIDVARNAME=ANY */";
            sb.append(above63).append("\n");
            // The current option values are saved into macro variables before they are changed.
            // The epilogue added below restores them with "options &_BIQVALIDMEMNAME ;". getoption
            // with the keyword argument returns the "NAME=value" form, which can be placed
            // straight into an OPTIONS statement.
            sb.append(
            "%let _BIQVALIDMEMNAME = %sysfunc(getoption(validmemname,keyword)) ;\n");
            sb.append(
            "%let _BIQVALIDVARNAME = %sysfunc(getoption(validvarname,keyword)) ;\n");
            sb.append("options VALIDMEMNAME=EXTEND;\n");
            sb.append("options VALIDVARNAME=ANY;\n");
            sb.append("\n");
        }


        // Some or all of the libraries shown are going to use assigned
        // librefs, even if not associated with the output.
        // This simply ensures that the library names are available
        // within the submitted statement code.
        if (includeLibnames) {

            // The WORK schema name is compared case-sensitively. WORK is always assigned in a SAS
            // session, so no libname statement is written for it.
            if ("WORK".equals(outputSchemaNam)) {
                sb.append("/* User output library is predefined WORK */\n");
            } else if ((outputSchemaNam != null) && (outputSASLibrary == null)) {
                // A schema name with no library object is treated as a library already assigned on
                // the server. Only a note is written to the log.
                sb.append("/* Ignoring user specified predefined SAS Library " +
                          outputSchemaNam + " */\n");
            } else {
                sb.append("/* User specified SAS output library " +
                          (outputSchemaNam) + " */\n");

                // A preassigned output library already exists on the server. Writing a libname
                // statement for it would reassign the libref.
                if ((outputSASLibrary != null) && ! outputSASLibrary.isPreassigned()) {
                    final String librefStatement =
                                     outputSASLibrary.getLibnameStatement();
                    sb.append(librefStatement + "\n");
                }
            }

            if (! libraries.isEmpty()) {
                // Walk the list of libraries, generating libname statements
                sb.append("/* User specified SAS input libraries */\n");

                for (SASLibrary library : libraries) {

                    // Input libraries whose label matches the output schema name, ignoring case,
                    // are skipped. The output library's libname statement has already been written
                    // above, so it is not written twice. An input library with no label is also
                    // skipped when there is no output schema name.
                    final String libraryLabel = library.getLabel();
                    // Skip any input libraries with the same label as
                    // the output library label.
                    if ((libraryLabel != null) &&
                        (outputSchemaNam != null) &&
                        libraryLabel.equalsIgnoreCase(outputSchemaNam)) {
                        continue;
                    } else if (((libraryLabel == null)  &&
                                (outputSchemaNam == null))) {
                        continue;
                    }
                    // Preassigned input libraries only get a log note, so their server-side
                    // assignment is left unchanged.
                    if (! library.isPreassigned()) {
                        final String librefStatement =
                            library.getLibnameStatement();
                        sb.append(librefStatement);
                    } else {
                        sb.append("/* Ignoring user specified predefined SAS Library " +
                                  library.getLabel() + " */\n");
                    }

                }
                sb.append("\n");
            }
        }

        // A simple query becomes an inline view inside a CREATE TABLE. For an output libref of
        // UDL_3 and a template of T, the text is: PROC SQL; Create table UDL_3.T as select * from
        // ( <query> ) checkTable; QUIT;
        if (! isComplexQuery) {
            sb.append("PROC SQL;\n");

            // Start up a query to create a data set.
            sb.append("Create table ");
            // Without an output library, the table name has one level, so PROC SQL creates it in
            // the session's default library.
            if (outputSASLibrary != null) {
                sb.append(outputSASLibrary.getLibref());
                sb.append(".");
            }
            // Only the template is written here. The real table name is substituted later through
            // resolveTemplateText.
            sb.append(tableNameTemplate);
            sb.append(" as\n");
            sb.append("select * from (\n");
        }


        // Include the query text
        sb.append("/* Begin user specified query table, " +
                   tableLabel + " */\n");
        // The query text is inserted verbatim. For a simple query it sits inside the parentheses
        // of the inline view, so it must be a single SELECT with no terminating semicolon. A
        // complex query is submitted as it stands.
        sb.append(queryText);
        sb.append("\n").append("/* End user specified query table, " +
                  tableLabel + " */\n");

        if (!isComplexQuery) {
            // Close the subquery.
            sb.append(" ) checkTable ");

            // "where 0" is always false. The prepare run therefore creates an empty table that
            // still has the query's full column set, which is read back afterwards.
            if (prepareFlag) {
                // Change the body so even if it is valid, return no rows.
                sb.append("where 0");
            }
            // End the query
            sb.append(";\nQUIT;\n");
        }

        // Restores the values saved at the top of the execution text. It must stay paired with the
        // %let statements there, because without them the macro references would not resolve.
        if (!prepareFlag) {
            sb.append("\n");

            // Reset to previous values.
            sb.append("/* reset VALIDVARNAME and " +
                       "VALIDMEMNAME options to previous values */" +
                       "\n" +
                       "options &_BIQVALIDMEMNAME ;\n" +
                       "options &_BIQVALIDVARNAME ;\n");
        }

        // Return the text as a string
        return sb.toString();
    }

    /** Query a workspace server for the set of data set names
     * within a given <code>SASLibrary</code>.
     *
     * @param sessionContext The session context that is to be used for
     *                       the communication with the server.
     * @param server The RelationalServer that will identify the relational
     *               metadata server within the current session to send the
     *               data service request.
     * @param sasLibrary The SAS library that is to be queried for available
     *                   data sets.
     * @return The list of data sets within the given library.
     * @throws MetadataException Thrown if there are issues communicating with
     *                           the metadata server.
     * @throws ExecutionException Thrown if there are errors communicating with
     *                            the execution server.
     */
    List<String> getDataSetNames(final SessionContextInterface sessionContext,
                                     final RelationalServer server,
                                     final SASLibrary sasLibrary)
                throws MetadataException, ExecutionException {


        final long startTime = System.nanoTime();

        // Blow up if any don't exist
        checkForNulls(sessionContext, server);

        final LogicalServerInterface logicalServer =
            server.getLogicalServerInterface();

        // Method to find the default locale - property of the server
        // and the sas library. Still not clear what happens if the
        // server computational encoding does not match the one held in
        // sasLibrary.

        final Locale connectionLocale =
            LocaleUtilities.getDefaultComputationalLocale(sessionContext);

        Object lockObject = null;
        ConnectionInterface connection = null;

        List<String> dataSetNames;
        try {

            // Prevent other thread access to session.
            lockObject = lockSession(sessionContext, LOCK_OBJECT_NAME);

            // Get and save the connection to the server.
            connection =
                newConnection(sessionContext, logicalServer, newPolicy(),
                                    connectionLocale);

            // Retrieve the data sets
            dataSetNames = getDataSetNames(connection, sasLibrary);

        } finally {

            // The connection is closed before the session is unlocked, so it is released while
            // this thread still holds the session.
            closeConnection(connection, sessionContext);

            unlockSession(sessionContext, lockObject);
        }

        // Elapsed time includes waiting for the session lock and the connection. For example,
        // 1,500,000,000 ns is logged as "1.5 secs". The default DecimalFormat groups thousands and
        // keeps at most three decimals, so 1234.5678 seconds prints as "1,234.568". Nothing is
        // logged when the call throws.
        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#getDataSetNames"
                             + "(SessionContextInterface,RelationalServer,SASLibrary)"
                             + " library= "
                             + sasLibrary.getLibref()
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }

        return dataSetNames;
    }

    /** Query a connection handle for the set of data set names within
     * a given <code>SASLibrary</code>.  The handle must be valid (and
     * logged in to a valid session), and be configured properly.
     *
     * @param connection The connection handle that is to be used for the
     *         DataService communication.
     * @param sasLibrary The SAS library that is to be queried for available
     *                   data sets.
     * @return The list of data sets within the given library.
     * @throws MetadataException Thrown if there are issues communicating with
     *                           the server.
     */

    List<String> getDataSetNames(final ConnectionInterface connection,
                                     final SASLibrary sasLibrary)
                throws MetadataException {

        // Create and use the handle
        final ILibref iLibref = assignLibref(connection, sasLibrary);

        // Queries the workspace server for the data sets in the library.
        final List<String> dataSetNames = getDataSetNames(iLibref);

        return dataSetNames;
    }

    /** Return the list of data sets known in the given library.
     * The library reference and the library must already be defined.
     *
     * @param iLibref The assigned library to scan for data sets.
     * @return A list of the data sets known in that library.
     * @throws MetadataException Wrapper for the CORBA exception which
     *           may be thrown.
     */
    private List<String> getDataSetNames(final ILibref iLibref)
                throws MetadataException {
        List<String> dataSetNames = null;

        try {

            final StringSeqHolder stringHolder = new StringSeqHolder();
            // Arrays.asList returns a fixed-size view over the server's array. Callers can replace
            // elements but cannot add or remove them.
            iLibref.ListDataSets(stringHolder);

            // Convert the string set to a list of String
            dataSetNames = Arrays.asList(stringHolder.value);

        } catch (final GenericError e) {
            // Server errors from the listing are wrapped without an added message.
            final MetadataException me = new MetadataException(e);
            throw me;
        }

        return dataSetNames;
    }

    /** Create a list of tables for a given library that can be
     *  used in the data selection panel of the workspace.
     * @param sessionContext The SAS metadata session context handle.
     * @param server The server within that session that will be used to
     *               execute the code to return the set of library members.
     * @param sasLibrary The library that has been selected.
     * @return A list of members (tables) for the displays.
     * @throws MetadataException If there are problems with the request.
     * @throws ExecutionException If the server cannot handle the request.
     */
    List<InMemoryTable> newTables(
            final SessionContextInterface sessionContext,
            final RelationalServer server,
            final SASLibrary sasLibrary)
        throws MetadataException, ExecutionException {

        final long startTime = System.nanoTime();

        // Blow up if any don't exist
        checkForNulls(sessionContext, server);

        final LogicalServerInterface logicalServer =
            server.getLogicalServerInterface();

        final Locale connectionLocale =
            LocaleUtilities.getDefaultComputationalLocale(sessionContext);

        // Get and save the connection to the server.
        ConnectionInterface connection = null;

        Object lockObject = null;
        List<InMemoryTable> inMemoryTables;

        try {

            // Prevent other thread access to session.
            lockObject = lockSession(sessionContext, LOCK_OBJECT_NAME);

            // Get a connection and set the default locale
            connection =
                newConnection(sessionContext, logicalServer, newPolicy(),
                              connectionLocale);

            inMemoryTables = newTables(connection, sasLibrary);

        } finally {
            closeConnection(connection, sessionContext);
            unlockSession(sessionContext, lockObject);
        }

        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#newTables"
                             + "(SessionContextInterface,RelationalServer,SASLibrary)"
                             + " library= "
                             + sasLibrary.getLibref()
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }

        return inMemoryTables;
    }

    /**
     * Retrieve and return a list of tables located in a library.
     *
     * @param connection A handle to a connection for a given server. The
     *                   server should have a valid "output" capability.
     * @param sasLibrary The SAS library containing the collection of
     *                   tables.
     * @return A list of tables for the given library.
     * @throws MetadataException Thrown when any exceptions occur.
     */
    public List<InMemoryTable> newTables(final ConnectionInterface connection,
                                         final SASLibrary sasLibrary)
        throws MetadataException {

        // The libref is assigned once. Each data set is then opened separately to read its
        // columns, so a library with n data sets costs n + 1 server calls.
        final ILibref iLibref = assignLibref(connection, sasLibrary);

        // Queries the workspace server for the data sets in the library.
        final List<String> tableLabels = getDataSetNames(iLibref);

        final List<InMemoryTable> inMemoryTables =
            new ArrayList<InMemoryTable>();

        for (final String tableLabel : tableLabels) {

            // Create an InMemoryTable for the current table label.
            final InMemoryTable inMemoryTable = newTable(iLibref, tableLabel);
            inMemoryTable.setSchema(sasLibrary);
            inMemoryTables.add(inMemoryTable);
        }

        return inMemoryTables;
    }

    /**
     * Retrieve and return a table from the library.
     *
     * @param sessionContext    The SAS metadata session context handle.
     * @param server            The server within that session that will be
     *                          used to execute the code to return the set
     *                          of library members.
     * @param sasLibrary        The library that has been selected for
     *                          output.
     * @param tableName         The name of the table to be returned.
     * @return A <code>InMemoryTable</code> object for the given table
     *         in the library.
     * @throws MetadataException If there are problems with the request.
     * @throws ExecutionException If the server cannot handle the request.
     */
    public InMemoryTable newTable(final SessionContextInterface sessionContext,
                                  final RelationalServer server,
                                  final SASLibrary sasLibrary,
                                  final String tableName)
        throws MetadataException, ExecutionException {

        final long startTime = System.nanoTime();
        checkForNulls(sessionContext, server);

        final LogicalServerInterface logicalServer =
                server.getLogicalServerInterface();

        final Locale connectionLocale =
            LocaleUtilities.getDefaultComputationalLocale(sessionContext);

        // Get and save the connection to the server.
        ConnectionInterface connection = null;

        Object lockObject = null;

        InMemoryTable outTable;

        try {

            // Prevent other thread access to session.
            lockObject = lockSession(sessionContext, LOCK_OBJECT_NAME);

            // Get a connection and set the default locale
            connection =
                newConnection(sessionContext, logicalServer,
                              newPolicy(),
                              connectionLocale);

            outTable = newTable(connection, sasLibrary, tableName);

        } finally {
            closeConnection(connection, sessionContext);
            unlockSession(sessionContext, lockObject);
        }



        // The schema is set again here, after the connection has been closed and the session
        // unlocked.
        outTable.setSchema(sasLibrary);

        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#newTable" +
                             "(SessionContextInterface, RelationalServer, SASLibrary, String)"
                             + ' ' + tableName + " created"
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }

        return outTable;

    }


    /**
     * Retrieve and return a table from the library.
     *
     * @param connection A handle to a connection for a given server. The
     *                   server should have a valid "output" capability.
     * @param sasLibrary        The library that has been selected for
     *                          output.
     * @param tableLabel         The name of the table to be returned.
     * @return A <code>InMemoryTable</code> object for the given table
     *         in the library.
     * @throws MetadataException If there are problems with the request.
     */
    public InMemoryTable newTable(final ConnectionInterface connection,
                        final SASLibrary sasLibrary,
                        final String tableLabel) throws MetadataException {

        final ILibref iLibref = assignLibref(connection, sasLibrary);

        final InMemoryTable inMemoryTable = newTable(iLibref, tableLabel);

        inMemoryTable.setSchema(sasLibrary);

        return inMemoryTable;

    }


    /** Creates a new table with the columns found.  Calls
     *  <code>newColumns</code> to create a set of columns describing
     *  the input data set.
     * @param iLibref The library where the data set resides.
     * @param dataSetName The name of the data set to open and resolve.
     * @return The resulting table.
     * @throws MetadataException Thrown in the event of IOM/CORBA
     *                  errors in communicating with the server.
     */
    InMemoryTable newTable(final ILibref iLibref,
                           final String dataSetName)
        throws MetadataException {

        // Create the result table.
        final InMemoryTable inMemoryTable = newTable();
        // The data set name becomes the table label. updateTable later uses this label to reopen
        // the data set.
        inMemoryTable.setLabel(dataSetName);

        // Holder for the data set label
        final StringHolder dataSetLabelHolder = new StringHolder();

        // Create the columns for the named table, but wait
        // before updating the table with columns.
        // This next will set the data set label value.
        final List<InMemoryColumn> columns =
            newColumns(iLibref, dataSetName, dataSetLabelHolder);

        final String dataSetLabel = dataSetLabelHolder.value;
        inMemoryTable.setDescription(dataSetLabel);

        // Connect the columns to the new table.
        for (final InMemoryColumn column : columns) {
            // Columns point to their owning table before the table takes the list.
            column.setOwningTable(inMemoryTable);
        }
        inMemoryTable.setColumns(columns);
        // The columns were just read from the server, so the table is marked as holding current
        // PFS metadata.
        inMemoryTable.setHasCurrentPfsMetadata(true);

        return inMemoryTable;
    }

    /** Given a library reference and a data set name,
     * generate a list of the set of columns represented by the set in
     * that library.  The data set is opened and its column definitions
     * are read with a single GetColumnDefs call.
     *
     * @param iLibref the logical library reference for the source.
     * @param dataSetName the name of the data set to be probed for
     *          column values.
     * @param dataSetLabelHolder the container whose value the data set
     *          label will be reflected in upon exit.
     * @return a new set of columns.
     * @throws MetadataException Thrown in the event of IOM/CORBA
     *                  errors in communicating with the server.
     */
    private List<InMemoryColumn> newColumns(final ILibref iLibref,
                                            final String dataSetName,
                                            final StringHolder
                                              dataSetLabelHolder)
        throws MetadataException {

        final List<InMemoryColumn> columns = new ArrayList<InMemoryColumn>();

        try {

            // Step 1 - open the data set.
            final int flags = 5;
            final String options = "";
            final String[] password = { "", "", "" };
            final StringHolder dataSetTypeHolder = new StringHolder();
            final DateTimeHolder dateCreatedHolder = new DateTimeHolder();
            final DateTimeHolder dateModifiedHolder = new DateTimeHolder();
            final IntHolder recordLengthHolder = new IntHolder();
            final StringHolder compressionRoutineHolder = new StringHolder();
            final IntHolder bookmarkLengthHolder = new IntHolder();
            final IntHolder logRecordCountHolder = new IntHolder();
            final IntHolder phyRecordCountHolder = new IntHolder();
            final IntHolder attributesHolder = new IntHolder();
            // OpenDataSet also fills dataSetLabelHolder. That holder belongs to the caller, which
            // reads the data set label from it after this method returns.
            final IDataSet dataSet =
                iLibref.OpenDataSet(flags,
                                    dataSetName, options,
                                    password,
                                    dataSetLabelHolder,
                                    dataSetTypeHolder,
                                    dateCreatedHolder,
                                    dateModifiedHolder,
                                    recordLengthHolder,
                                    compressionRoutineHolder,
                                    bookmarkLengthHolder,
                                    logRecordCountHolder,
                                    phyRecordCountHolder,
                                    attributesHolder);
            try {
            // Step 2 - load holder and get the details about the columns.

            final IntHolder numberColumnsHolder = new IntHolder();
            final StringSeqHolder columnNamesHolder = new StringSeqHolder();
            final LongSeqHolder columnTypesHolder = new LongSeqHolder();
            final LongSeqHolder columnLengthsHolder = new LongSeqHolder();
            final StringSeqHolder columnLabelsHolder = new StringSeqHolder();
            final StringSeqHolder formatNamesHolder = new StringSeqHolder();
            final ShortSeqHolder formatWidthsHolder = new ShortSeqHolder();
            final ShortSeqHolder formatDecimalsHolder = new ShortSeqHolder();
            final ShortSeqHolder formatLengthsHolder = new ShortSeqHolder();
            final StringSeqHolder informatNamesHolder = new StringSeqHolder();
            final ShortSeqHolder informatWidthsHolder = new ShortSeqHolder();
            final ShortSeqHolder informatDecimalsHolder = new ShortSeqHolder();
            final OctetSeqHolder sortedByHolder = new OctetSeqHolder();
            // All column attributes come back in parallel arrays from this single call. Index i of
            // each array describes the same column.
            dataSet.GetColumnDefs(new boolean[] {},
              numberColumnsHolder,
              columnNamesHolder,
              columnTypesHolder,
              columnLengthsHolder,
              columnLabelsHolder,
              formatNamesHolder,
              formatWidthsHolder,
              formatDecimalsHolder,
              formatLengthsHolder,
              informatNamesHolder,
              informatWidthsHolder,
              informatDecimalsHolder,
              sortedByHolder);

            // Create a column for each column definition returned.
            for (int columnIndex = 0;
                 columnIndex < numberColumnsHolder.value;
                 columnIndex++) {

                // Column label.
                final String columnLabel =
                                columnLabelsHolder.value[columnIndex];
                // Column name.
                final String columnName =
                    columnNamesHolder.value[columnIndex];

                // Get column length, type
                final long columnLength =
                    columnLengthsHolder.value[columnIndex];
                long columnType = columnTypesHolder.value[columnIndex];

                // Format name, width and decimals.
                final String formatName =
                    formatNamesHolder.value[columnIndex];
                int formatWidth = formatWidthsHolder.value[columnIndex];
                int formatDecimals = formatDecimalsHolder.value[columnIndex];


                // Column now sets column label, name, length, type, etc.
                final InMemoryColumn column =
                    InMemoryFactory.getInstance().
                        newColumn(columnLabel, columnName, columnLength,
                                  columnType, formatName, formatWidth,
                                  formatDecimals);
                columns.add(column);
            }

            } finally {
            // Release the data set from the server
            dataSet.Close();
            }

        } catch (final GenericError e) {

            // All four failure types are wrapped with the same message, naming the member as
            // libref.dataset, for example "MYLIB.CLASS".
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                     iLibref.Name()
                                     + '.'
                                     + dataSetName);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final InvalidPassword e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                     iLibref.Name()
                                     + '.'
                                     + dataSetName);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoMember e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                     iLibref.Name()
                                     + '.'
                                     + dataSetName);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoReplace e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                     iLibref.Name()
                                     + '.'
                                     + dataSetName);
            final MetadataException me = new MetadataException(e, msg);
            throw me;
        }

        return columns;
    }

    /**
     * Method to create a new column given a given set of values.
     *
     * @param columnLabel column label.
     * @param columnName column name.
     * @param columnLength column length.
     * @param columnType column type.
     * @param formatName format name.
     * @param formatWidth format length.
     * @param formatDecimals format decimals.
     * @return A populated <code>InMemoryColumn</code> object for the
     *                given data parameters.
     * @throws MetadataException Thrown if any exceptions occur.
     */
    public InMemoryColumn newColumn(final String columnLabel,
                                    final String columnName,
                                    final long columnLength,
                                    final long columnType,
                                    final String formatName,
                                    final int formatWidth,
                                    final int formatDecimals)
        throws MetadataException {

        final InMemoryColumn column = newColumn();

        // Assign column label.
        if (columnLabel.length() > 0) {
            // An empty label falls back to the column name. The description, set below, is always
            // the raw label, even when it is empty.
            column.setLabel(columnLabel);
        } else {
            // It better exist.
            column.setLabel(columnName);
        }
        column.setDescription(columnLabel);

        column.setSasName(columnName);
        column.setDbmsName(columnName);
        // Lengths arrive as long and are narrowed to int for both the SAS and the DBMS length.
        column.setSasLength((int) columnLength);
        column.setDbmsLength((int) columnLength);

        // Column type: 0=N, otherwise C
        final String sasType; // = "N" or "C"
        final int sqlType;  // = 0
        // Type code 0 maps to numeric "N", and every other code maps to character "C". In both
        // branches the DBMS type is set to 0.
        if (columnType == 0) {
            sasType = "N";
            sqlType = 0;
        } else {
            sasType = "C";
            sqlType = 0;
        }
        column.setSasType(sasType);
        column.setDbmsType(sqlType);

        // Format name.
        if (formatName != null && formatName.length() != 0) {

            // The format is assembled as name, optional width, period, optional decimals. For
            // example, ("COMMA", 10, 2) gives "COMMA10.2", ("DATE", 9, 0) gives "DATE9.", and
            // ("$", 0, 0) gives "$.".
            final StringBuilder sasFormat = new StringBuilder(formatName);

            // Width.
            if (formatWidth > 0) {
                sasFormat.append(formatWidth);
            }

            // Period.
            sasFormat.append(".");

            // Decimals.
            if (formatDecimals > 0) {
                sasFormat.append(formatDecimals);
            }

            column.setSasFormat(sasFormat.toString());

        } else {
            // A null or empty format name gives an empty format string rather than null.
            column.setSasFormat("");
        }

        return column;
    }

    /**
     * Submit the given text to the output server, and generate the
     * columns of the resulting table. A new connection to the output
     * server is opened and closed for this call.
     *
     * @param session The SAS metadata session context handle.
     * @param outputServer The output server where the SAS code will be
     *                     submitted.
     * @param libref The client provided identifier for this SAS library.
     * @param computationalLocale The locale that will be used when
     *                         submitting code to the output server.
     * @param submitText The text that is to be submitted to SAS server.
     * @param tableNameTemplate The template that exists within the submit
     *                          which will be replaced with the outputTableName.
     * @param outputTableName This will be the name assigned to the table
     *                        that will created under some caveats
     * @param logBuffer The buffer to which the SAS log is appended.
     *
     * @return The list of columns that result from the submitted text.
     * @throws MetadataException This is thrown when the generation fails
     *                             due to lack of metadata.
     * @throws ExecutionException This is thrown when there are problems
     *                           executing the (cursory) query.
     */
    List<InMemoryColumn> newColumns(final SessionContextInterface session,
                       final RelationalServer outputServer,
                       final String libref,
                       final Locale computationalLocale,
                       final String submitText,
                       final String tableNameTemplate,
                       final String outputTableName,
                       final StringBuffer logBuffer)
        throws MetadataException, ExecutionException {

        final long startTime = System.nanoTime();

        // Use the new retrieval strategy
        final RetrievalPolicy retrievalPolicy = newPolicy();

        final LogicalServerInterface logicalServer =
            outputServer.getLogicalServerInterface();

        // An execution context that holds some of the in-formation that
        // can move between asynch calls.
        final ExecutionContext context =
            new ExecutionContext(retrievalPolicy);

        Object lockObject = null;
        List<InMemoryColumn> outColumns;
        ConnectionInterface connection = null;
        // The finally block appends the running log to the caller's buffer even when the build
        // fails, so the SAS log of a failed submit is still available.
        try {
            // Lock session
            lockObject = lockSession(session, LOCK_OBJECT_NAME);

            // Set up the connection
            connection =
                newConnection(
                        session, logicalServer, retrievalPolicy, computationalLocale);

            // Set the connection into the context (as representative
            // of open server connection)
            context.setConnection(connection);

            // Save of the work item that has been created.
            final IWorkspace workspaceItem = IOMServerUtils.
                GetIWorkspace(connection.getObject());
            context.setWorkspace(workspaceItem);

            // Save the table name, normally passed by value
            context.setTemporaryTableName(outputTableName);

            // Generate the in memory columns for the body.
            outColumns = newColumns(context, libref, submitText,
                                    tableNameTemplate);

        } finally {
            // Save the log to the string buffer provided by caller.
            logBuffer.append(context.getRunningLog());

            closeConnection(connection, session);
            unlockSession(session, lockObject);
        }

        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#newColumns" +
                             "(SessionContextInterface,RelationalServer," +
                             "String,Locale,String,String,String)"
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }

        return outColumns;
    }

    /** Setup and run the prepare step in SAS to generate a set
     * of InMemoryTable columns from the metadata properties for
     * the table.
     *
     * @param context The keeper of the connection and workspace
     *  handles for the SAS server.
     * @param libref The library to query, which will be null
     *   if this library has been allocated into the
     *   default SAS library. If it has an assigned SAS libref,
     *   then that value must be passed in.
     * @param submitText The text to be submitted to the server.
     * @param tableNameTemplate The name that will be replaced
     *                         with the actual output table name.
     * @return A list of <code>InMemoryColumns</code> which have been
     *  populated using the SAS PFS database.
     * @throws ExecutionException If there are requests made to run
     *  that fail.
     * @throws MetadataException If other errors occur.
     */
    private List<InMemoryColumn> newColumns(
                           final ExecutionContext context,
                           final String libref,
                           final String submitText,
                           final String tableNameTemplate)
        throws ExecutionException, MetadataException {

        // Get the table name that will be used for the output.
        final String outputTableName = context.getTemporaryTableName();
        // The text is submitted first. Reading the columns depends on the table that this submit
        // builds.
        submitTableBuild(context, submitText,
                                   tableNameTemplate, outputTableName);

        return getBuiltTableColumns(context, libref,
                tableNameTemplate, outputTableName);
    }

    /**
     * Resolve the table name template in the text and submit it to
     * the server to build the table.
     *
     * @param context The keeper of the connection and workspace handles.
     * @param submitText The text to be submitted.
     * @param tableNameTemplate The template to be replaced in the text.
     * @param outputTableName The name of the output table.
     * @throws ExecutionException If the submit fails.
     */
    private void submitTableBuild(final ExecutionContext context,
            String submitText, final String tableNameTemplate,
            final String outputTableName) throws ExecutionException {
        // Resolve the table name template
        submitText = resolveTemplateText(
                submitText, tableNameTemplate, outputTableName);

        // Submit the instructions.
        final SASSubmitHandler submitHandler = new SASSubmitHandler();
        submitHandler.execute(false, context, submitText, true);
    }

    /**
     * Read the columns of a built table from the JDBC metadata of a
     * query against that table.
     *
     * @param context The keeper of the workspace handle.
     * @param libref The libref of the table, or null.
     * @param tableNameTemplate The template to be replaced in the query.
     * @param outputTableName The name of the output table.
     * @return The columns of the table.
     * @throws ExecutionException If the connection or the query fails.
     * @throws MetadataException If a column cannot be created.
     */
    private List<InMemoryColumn> getBuiltTableColumns(
            final ExecutionContext context, final String libref,
            final String tableNameTemplate,
            final String outputTableName) throws ExecutionException,
            MetadataException {
        // The result list is filled only after every column has been created. A caller gets either
        // the complete list or an exception, never a partial list.
        List<InMemoryColumn> outColumns = new ArrayList<InMemoryColumn>();

        // Properties are needed for the data server.
        final Properties props = new Properties();

        // The JDBC connection wraps the workspace already held in the context, so the probe sees
        // the same SAS session, and the same librefs, as the earlier submit.
        Connection sqlConnection = null;
        try {
            // Create a jdbc connection, which use the workspace specific
            // implementation of the JDBC connection.
            sqlConnection =
                new MVAConnection(context.getWorkspace(), props);

        } catch (final SQLException e) {
            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                getMessageFormatter("InMemoryQueryTable.Connection.SQLException.txt");
            _logger.error(msg, e);
            throw new ExecutionException(msg, e);
        }

        // Build a valid query string to probe the server and pick up the metadata.
        String sql = "select * "
          + "from "
          + (libref != null ? libref + ".": "")
          + tableNameTemplate;

        PreparedStatement ps = null;
        try {

            // Resolve the table name template
            // in the table query to produce the table metadata.
            sql =
                resolveTemplateText(
                        sql, tableNameTemplate, outputTableName);


            // The statement is only prepared, never executed. Its metadata describes the table's
            // columns without fetching any rows. For libref WORK, template T and output name X,
            // the SQL is "select * from WORK.X", provided X needs no escaping.
            ps = sqlConnection.prepareStatement(sql);

            final ResultSetMetaData rsmd = ps.getMetaData();

            final List<InMemoryColumn> columns =
                new ArrayList<InMemoryColumn>();

            // Fetch metadata and use the values in the table.
            final int columnCount = rsmd.getColumnCount();
            // JDBC column indexes are 1-based, so the loop runs from 1 to columnCount inclusive.
            for (int i = 1; i <= columnCount; i++) {

                InMemoryColumn inMemoryColumn =
                    newColumn(rsmd, i);

                columns.add(inMemoryColumn);
            }

            outColumns.addAll(columns);

        } catch (final SQLException e) {

            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                    getMessageFormatter("InMemoryQueryTable.Query.SQLException.txt");

            // The template, the resolved name and the final SQL are logged so that a failed probe
            // can be matched to the table it targeted.
            _logger.error("table name template = " + '[' + tableNameTemplate
                    + ']');
            _logger.error("output table name = " + '[' + outputTableName
                    + ']');
            _logger.error(sql);
            _logger.error(msg, e);
            throw new ExecutionException(msg, e);

        } finally {
            // The statement is closed before the connection. Close failures are only logged as
            // warnings, so they never replace the exception being thrown.
            if (ps != null) {
                try {
                    ps.close();
                } catch (final SQLException sqle) {
                    _logger.warn("", sqle); // $NON-NLS-1$
                }
            }
            if (sqlConnection != null) {
                try {
                    sqlConnection.close();
                } catch (final SQLException sqle) {
                    _logger.warn("", sqle); // $NON-NLS-1$
                }
            }
        }

        return outColumns;
    }


    /** Create a new column instance from the ResultSet Meta Data.
     * @param rsmd the result set meta data obtained from the jdbc prepare call.
     * @param columnIndex the column index (1-based).
     * @return an initialized column.
     * @throws SQLException if there is an unrecoverable SQL exception reading
     *  the column.
     * @throws MetadataException If there are other problems in creating a
     *         new column.
     */
    InMemoryColumn newColumn(final ResultSetMetaData rsmd,
                             final int columnIndex)
                throws SQLException, MetadataException {

        final String columnName =
            rsmd.getColumnName(columnIndex);

        // MVA ResultSet meta data is the same as the result
        // set meta data, but with some extra methods.
        String format = null;

        // Only the SAS driver's metadata exposes format names. With other ResultSetMetaData
        // implementations the format stays null and no format is set on the column.
        if (rsmd instanceof MVAResultSetMetaData) {

            final MVAResultSetMetaData mvaRsmd =
                (MVAResultSetMetaData) rsmd;

            // If the format name cannot be read, the column simply gets no format. The column is
            // still created.
            try {
                // Obtain the format name.
                format = mvaRsmd.getColumnFormatName(columnIndex);
                // Format names without a period get one appended, so "DATE9" becomes "DATE9.". A
                // name such as "DOLLAR8.2" is kept unchanged.
                if ((format != null) && (format.length() > 0)
                        && (format.indexOf('.') == -1)) {
                    // Append the period at the end.
                    format = format + ".";
                }

            } catch (final RIOException e) {
                // The format value is fully defaulted, nothing added.
            }
        }

        // Set up the columns in the table based on the ResultSetMetaData.
        // Null dbms name because we do not know it.
        final String sasColumnLabel = rsmd.getColumnLabel(columnIndex);

        final String sasName = columnName;
        final int sqlType = rsmd.getColumnType(columnIndex);
        final int expressionType = ExpressionUtil.getExprType(sqlType);

        // The display size is used for both the DBMS length and the SAS length.
        final int dbmsLength =
            rsmd.getColumnDisplaySize(columnIndex);

        // TODO - SAS lengths should be obtained from the PFS columns
        // correct here?
        final int sasLength =
            rsmd.getColumnDisplaySize(columnIndex);

        // Expression type 3 is character, all others are numeric.
        final String sasType =
            (expressionType == 3) ? "C" : "N";

        final String description =
            rsmd.getColumnLabel(columnIndex);

        final InMemoryColumn inMemoryColumn =
            InMemoryFactory.getInstance().newColumn();
        inMemoryColumn.setLabel(sasColumnLabel);
        inMemoryColumn.setDescription(description);
        // The SQL name is stored only as the SAS name. The DBMS name is left null.
        inMemoryColumn.setDbmsName(null);
        inMemoryColumn.setDbmsType(sqlType);
        inMemoryColumn.setDbmsLength(dbmsLength);
        inMemoryColumn.setSasName(sasName);
        inMemoryColumn.setSasType(sasType);
        inMemoryColumn.setSasLength(sasLength);
        // A blank format is not stored. The column keeps whatever format its constructor gave it.
        if ((format != null) && (format.trim().length() > 0)) {
            inMemoryColumn.setSasFormat(format);
        }

        return inMemoryColumn;
    }

    /**
     * Method to validate a library.
     *
     * @param sessionContext the session context used to connect to
     *                the server.
     * @param inputServer that can be used for input purposes only.
     * @param library The <code>InMemorySASLibrary</code> whose library
     *                reference is to be validated for name correctness
     *                and reference capability.
     * @throws MetadataException Thrown if any exceptions occur.
     * @throws ExecutionException Thrown if any exceptions occur.
     */
    void validate(final SessionContextInterface sessionContext,
                  final RelationalServer inputServer,
                  final InMemorySASLibrary library)
        throws MetadataException, ExecutionException {
        validate(sessionContext, inputServer,
                 library.getLibref(),
                 library.getEngine(),
                 library.getPath(),
                 library.getOptions(),
                 library.isPreassigned());
    }


    /**
     * Method to validate a library. This method opens a connection and
     * calls "validate(ConnectionInterface, ...)".
     *
     * @param sessionContext the session context used to connect to
     *                the server.
     * @param server that can be used for input purposes only.
     * @param libref The library reference that should be assigned.
     * @param libEngine The engine name to be used for the instance
     * @param libPath The path to the library that is to be assigned.
     * @param libOptions The options to be used with the library.
     * @param libIsPreassigned Flag being true means that the libref is
     *          already assigned on the server, if it is false, a call to
     *          DataService.AssignLibref used before adding to server
     *          library list.
     * @throws MetadataException Thrown if any exceptions occur.
     * @throws ExecutionException Thrown if any exceptions occur.
     */
    void validate(final SessionContextInterface sessionContext,
                  final RelationalServer server,
                  final String libref,
                  final String libEngine,
                  final String libPath,
                  final String libOptions,
                  final boolean libIsPreassigned)
        throws MetadataException, ExecutionException {

        final long startTime = System.nanoTime();
        checkForNulls(sessionContext, server);
        final LogicalServerInterface logicalServer =
            server.getLogicalServerInterface();

        final Locale connectionLocale =
            LocaleUtilities.getDefaultComputationalLocale(sessionContext);

        // Get and save the connection to the server.
        Object lockObject = null;
        ConnectionInterface connection = null;

        try {

            // Prevent other thread access to session.
            lockObject = lockSession(sessionContext, LOCK_OBJECT_NAME);

            // Get a connection on which we can make a validate call.
            connection =
                newConnection(sessionContext, logicalServer, newPolicy(),
                              connectionLocale);

            // Validate the Library description.
            validate(connection, libref, libEngine,
                     libPath,
                     libOptions,
                     libIsPreassigned);

        } finally {

            closeConnection(connection, sessionContext);

            unlockSession(sessionContext, lockObject);
        }

        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#validate"
                             + "(SessionContextInterface,RelationalServer,"
                             + "String,String,String,String,boolean)"
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }
    }


    /**
     * Method to validate a library on a connection.
     *
     * @param connection The connection handle that will be checked for
     *                   an assignment, or used to assign this library.
     * @param libref The libref associated with this validation attempt.
     * @param libEngine The engine name to be used for the instance
     * @param libPath The path to the library that is to be assigned.
     * @param libOptions The options to be used with the library.
     * @param libIsPreassigned Flag being true means that the libref is
     *          already assigned on the server, if it is false, a call to
     *          DataService.AssignLibref used before adding to server
     *          library list.
     * @throws MetadataException Thrown if there is a problem communicating with
     *                           the server.
     */
    void validate(final ConnectionInterface connection,
                  final String libref,
                  final String libEngine,
                  final String libPath,
                  final String libOptions,
                  final boolean libIsPreassigned)
        throws MetadataException {

        try {
            // Get the iWorkspace object from the connection object
            final org.omg.CORBA.Object obj = connection.getObject();
            final IWorkspace iWorkspace =
                IOMServerUtils.GetIWorkspace(obj);

            // Get an interface to the IWorkspace's data services.
            final IDataService iData = IOMServerUtils.GetIDataService(iWorkspace);

            final StringSeqHolder librefNamesHolder = new StringSeqHolder();
            iData.ListLibrefs(librefNamesHolder);

            //
            // Call IDataService.ListLibrefs to find if currently assigned
            //
            final List<String> assignedLibraries =
                            Arrays.asList(librefNamesHolder.value);
            // This membership test is an exact, case-sensitive string match against the names the
            // server returns.
            if (assignedLibraries.contains(libref)) {
                // Libref already assigned
                iData.UseLibref(libref);
            } else {
                // Assign at this time
                boolean weAssignedIt = false;
                // A preassigned library that is not in the server's list is not assigned here. The
                // UseLibref call that follows then fails, and validation reports the failure.
                if (! libIsPreassigned) {
                    // Assign the library
                    iData.AssignLibref(libref, libEngine, libPath, libOptions);
                    weAssignedIt = true;
                }

                // Try to access the assigned libref
                iData.UseLibref(libref);
                // Only a libref assigned by this validation is deassigned, so the session ends in
                // the state it started in. A libref that was already present stays assigned.
                if (weAssignedIt) {
                    iData.DeassignLibref(libref);
                }
            }

        } catch (final LNameNoAssign e) {
            // Every failure type below is reported with the same assignment-failed message for the
            // libref.
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoLibrary e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final GenericError e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final InvalidPName e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoAccessMethod e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final InvalidLName e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final InvalidEngine e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final IllegalStateException e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoWorkDeassign e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final LibraryInUse e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.AssignFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;
        }
    }

    /** Return a new policy.
     * @return a new policy reference. Note that the retrieval target is
     *  set externally.
     */
    private RetrievalPolicy newPolicy() {

        final RetrievalPolicy policy = new RetrievalPolicy();

        // Each call builds a new policy. None is shared between calls, and the retrieval target is
        // left unset.
        policy.setPolicyValue(0);
        policy.getConnectionConfiguration().
            setConnectionLifetime(0);

        return policy;
    }

    /**
     * Lock the session, getting the session-unique key to allow it to be
     * unlocked.
     * Used to control access to the session context so two or more
     * objects cannot be using it at the same time.
     * @param sessionContext the metadata session context that will be
     *  used to communicate with the remote server.
     * @param lockObjectName the name of the object that will be used
     *  as the lock identifier.  It should be descriptive of the
     *  calling entity to aid in debugging.
     * @return the lock object needed to unlock the session.
     * @throws MetadataException if the session context cannot be locked
     *  for exclusive activity.
     */
    private Object lockSession(final SessionContextInterface sessionContext,
                               final String lockObjectName)
            throws MetadataException {
        // The lock is taken before a connection is obtained. Every public path releases it in a
        // finally block through unlockSession.
        Object lockObject = null;
        try {
            // Lock the session to prevent other threads automatic access.
            // Save the object for the unlock later
            lockObject = sessionContext.lock(lockObjectName);

        } catch (final java.lang.IllegalStateException stateException) {
            // Both a session in the wrong state and a remote failure are reported with the same
            // invalid-session message.
            final MessageFormatter msg =
                IQMetadataResourceBundle.
                    getMessageFormatter("InMemorySASLibrary.InvalidSessionContext.txt");
            throw new MetadataException(msg, stateException);
        } catch (final RemoteException remoteException) {
            final MessageFormatter msg =
                IQMetadataResourceBundle.
                    getMessageFormatter("InMemorySASLibrary.InvalidSessionContext.txt");
            throw new MetadataException(msg, remoteException);
        }

        return lockObject;
    }

    /** Create a new workspace connection using the connection recycler.
     *  This call is used as the core for get data set methods.
     * @param sessionContext the metadata session context that will be
     *  used to communicate with the remote server.
     * @param logicalServer the server that will be logged on to.
     * @param policy the retrieval policy that controls how the server
     *  returns its data.
     * @param connectionLocale the Java locale that will be used for
     *  the connection to the server. Note that this is the target
     *  locale to set on the server.
     * @return a connection that can be used to query a server's libraries.
     * @throws MetadataException if there are any exceptions thrown.
     * @throws ExecutionException if the connection cannot be obtained.
     */
    private ConnectionInterface newConnection(
                                  final SessionContextInterface sessionContext,
                                  final LogicalServerInterface logicalServer,
                                  final RetrievalPolicy policy,
                                  final Locale connectionLocale)
        throws MetadataException, ExecutionException {

        final ConnectionRecycler recycler =
            ConnectionUtil.getConnectionRecycler(sessionContext);
        try {
            // The recycler decides whether an existing workspace connection is reused. Every
            // failure is logged and then rethrown as MetadataException.
            final ConnectionInterface connection =
                recycler.getWorkspaceConnection(logicalServer,
                                                sessionContext.getUserContext(),
                                                policy,
                                                connectionLocale);
            return connection;

        } catch (final RemoteException e) {

            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                getMessageFormatter("ConnectionInstruction.execute.Remote.txt");
            _logger.error(msg, e);
            throw new MetadataException(msg, e);

        } catch (final ConnectionFactoryException e) {

            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                getMessageFormatter("ConnectionInstruction.execute.ConnectionFactory.txt");
            _logger.error(msg, e);
            throw new MetadataException(msg, e);

        } catch (final ServiceException e) {

            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                getMessageFormatter("ConnectionInstruction.execute.ConnectionFactory.txt");
            _logger.error(msg, e);
            throw new MetadataException(msg, e);

        } catch (final IllegalStateException e) {

            final MessageFormatter msg =
                IQDataServicesResourceBundle.
                getMessageFormatter("ConnectionInstruction.execute.Remote.txt");
            _logger.error(msg, e);
            throw new MetadataException(msg, e);
        }
    }


    /** Assign or associate a SASLibrary to a connection - returns the
     *  handle to the library (libref).
     * @param connection The connection that will be used for the lib
     *  assignment for the given library.
     * @param sasLibrary The library to be handled (assigned).
     * @throws MetadataException If there are problems with the
     *   assignment or association.
     * @return an assigned library.
     */
    private ILibref assignLibref(final ConnectionInterface connection,
                                 final SASLibrary sasLibrary)
        throws MetadataException {

        // Blow up if any don't exist
        checkForNulls(connection, sasLibrary);

        // Get the iWorkspace object from the connection object
        final org.omg.CORBA.Object obj = connection.getObject();
        final IWorkspace iWorkspace =
            IOMServerUtils.GetIWorkspace(obj);

        // Get an interface to the IWorkspace's data services.
        final IDataService iData = IOMServerUtils.GetIDataService(iWorkspace);

        final String libref = sasLibrary.getLibref();

        ILibref iLibref = null;
        try {

            // A preassigned library is used as it is, with no assignment. Otherwise an
            // InMemorySASLibrary is assigned through the data service call, and any other
            // SASLibrary by submitting its libname statement.
            if (! sasLibrary.isPreassigned()) {
                if (sasLibrary instanceof InMemorySASLibrary) {
                    final InMemorySASLibrary inMemoryLibrary =
                        (InMemorySASLibrary) sasLibrary;
                    iData.AssignLibref(libref,
                                       inMemoryLibrary.getEngine(),
                                       inMemoryLibrary.getPath(),
                                       inMemoryLibrary.getOptions());
                } else {
                    // Create a libname statement from the sasLibrary object
                    final String stmt =
                                 sasLibrary.getLibnameStatement(true);
                    // Build an execution context using an available
                    // connection.
                    final ExecutionContext context =
                        new ExecutionContext(new RetrievalPolicy());
                    // Set in the workspace handle and the connection
                    // that are in use for these statements
                    context.setWorkspace(iWorkspace);
                    context.setConnection(connection);

                    // Submit the libname statement.
                    final SASSubmitHandler ssh =
                        new SASSubmitHandler();
                    try {
                    // The libname statement runs in the same workspace as the connection, so the
                    // libref is visible to the UseLibref call that follows.
                    ssh.execute(true,
                                context,
                                stmt,
                                true);
                    } catch (ExecutionException e) {
                        throw new MetadataException(e);
                    }

                    System.out.println(context.getSASLog());
                    System.out.flush();

                }
            }

            // UseLibref supplies the handle in every branch. Unlike validate, the libref stays
            // assigned on the connection afterwards.
            iLibref = iData.UseLibref(libref);
        } catch (final InvalidPName e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                     libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoAccessMethod e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final InvalidLName e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final LNameNoAssign e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final NoLibrary e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;


        } catch (final InvalidEngine e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final GenericError e) {
            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final IllegalStateException e) {

            final String msg =
                IQMetadataResourceBundle.
                getMessageString("InMemorySASLibrary.PfsRetrievalFailed.fmt.txt",
                                 libref);
            final MetadataException me = new MetadataException(e, msg);
            throw me;
        }

        return iLibref;
   }

    /** Close the connection to the workspace.
     * @param connection The connection to the server that must be
     *   explicitly closed, so as to reduce the locks on the
     *   server.
     * @param sessionContext the metadata session context that will be
     *  used to communicate with the remote server.
     * @throws MetadataException if there are issues communicating
     *   with the workspace as to releasing it.
     */
    private void closeConnection(
                               final ConnectionInterface connection,
                               final SessionContextInterface sessionContext)
         throws MetadataException {

        try {

            // A null connection means newConnection failed, and the close is skipped. Connections
            // go back through the recycler rather than being closed directly.
            if (connection != null) {
                final ConnectionRecycler recycler =
                    ConnectionRecycler.getInstance(sessionContext);
                recycler.closeConnection(connection);
            }

        } catch (final IllegalStateException e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemoryFactory.CloseFail.txt");
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final RemoteException e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemoryFactory.CloseFail.txt");
            final MetadataException me = new MetadataException(e, msg);
            throw me;

        } catch (final ServiceException e) {
            final String msg =
                IQMetadataResourceBundle.
                    getMessageString("InMemoryFactory.CloseFail.txt");
            final MetadataException me = new MetadataException(e, msg);
            throw me;
        }
    }

    /** Unlock the session given the lock object.
     * @param sessionContext The session context under which this code was
     *   executed.
     * @param lockObject The id obtained from the lock call.
     */
    private void unlockSession(
            final SessionContextInterface sessionContext,
            final Object lockObject) {
        // A null lock object means locking failed or was never attempted, so there is nothing to
        // release.
        if (lockObject != null) {
            try {
                // Unlock failures are logged and swallowed, so an exception already propagating
                // from the try block is not hidden.
                sessionContext.unlock(lockObject);
            } catch (final Exception e) {
                // Error is logged, otherwise ignored.
                _logger.error(e);
            }
        }
    }


   /** Update the table with a new set of properties and columns obtained
    * from a fetch of DataService properties for the current libref.table,
    * using the session context and workspace server of the library.
    * Nothing is done if the library does not use platform services.
    *
    * @param libContainer The library instance container.
    * @param inMemoryTable The in-memory table to be processed.
    * @param oldColumns The set of (old) columns that will have updated
    *  properties retrieved from the PFS catalog. No attempt is made
    *  to link the columns to the table; they have already
    *  been assigned to the table.
    * @throws MetadataException Thrown if any exceptions occur.
    * @throws ExecutionException Thrown if any exceptions occur.
    */
    void updateTable(InMemorySASLibrary libContainer,
            final InMemoryTable inMemoryTable,
            final List<InMemoryColumn> oldColumns)
    throws MetadataException, ExecutionException {

        // Test to see if this assigned SAS Library uses platform services.
        final boolean usePlatformServices =
            libContainer.usePlatformServices();


        // Libraries that do not use platform services are left untouched. The table and its
        // columns keep their current metadata.
        if (usePlatformServices) {
            // Use the session context, and server supplied by library
            final SessionContextInterface sessionContext =
                libContainer.getSessionContext();
            final SASWorkspaceServer workspaceServer =
                libContainer.getSASWorkspaceServer();

            updateTable(sessionContext, workspaceServer,
                        libContainer, inMemoryTable,
                               oldColumns);
        }
    }

    /** Update the columns using an IDataService-based census of the
     *  library content. This will
     *  read the information provided
     *  by the IDataService group of methods, which come from the PFS table.
     *  Each old column that has a physically equivalent PFS column is
     *  updated; the others are marked as unresolved.
     *
     * @param sessionContext The SAS metadata session context handle.
     * @param workspaceServer The server within that session that will
     *  be used to execute the code to return the set of library
     *  members.
     * @param sasLibrary The library that has been selected as containing
     *  physical data sets.
     * @param inMemoryTable The table to be resolved to the map.
     * @param oldColumns The columns that are to be associated
     *   with the table. These columns are assumed to be valid.
     * @throws MetadataException If there are problems in retrieving
     *  the properties for the current in-memory table columns.
     * @throws ExecutionException If the server cannot handle the request.
     */
    void updateTable(
            final SessionContextInterface sessionContext,
            final RelationalServer workspaceServer,
                              final SASLibrary sasLibrary,
                              final InMemoryTable inMemoryTable,
                              final List<InMemoryColumn> oldColumns)
            throws MetadataException, ExecutionException {

        final long startTime = System.nanoTime();
        checkForNulls(sessionContext, workspaceServer);

        final LogicalServerInterface logicalServer =
            workspaceServer.getLogicalServerInterface();

        // Method to find the default locale - property of the server.
        final Locale connectionLocale =
            LocaleUtilities.getDefaultComputationalLocale(sessionContext);

        // Get and save the connection to the server.
        Object lockObject = null;
        ConnectionInterface connection = null;
        try {

            // Prevent other thread access to session.
            lockObject = lockSession(sessionContext, LOCK_OBJECT_NAME);

            // Get a connection and set the default locale
            connection =
                newConnection(sessionContext, logicalServer, newPolicy(),
                              connectionLocale);

            // Set aside space for the label result from
            // these queries.
            final StringHolder dataSetLabelHolder = new StringHolder();

            final List<InMemoryColumn> pfsColumns;

            // The library is assigned on the new connection. The table label is then used as the
            // data set name to open.
            ILibref iLibref = assignLibref(connection, sasLibrary);

            // Get the columns using newColumns()
            // Use the table label as the key to the columns.
            pfsColumns = newColumns(iLibref,
                                          inMemoryTable.getLabel(),
                                          dataSetLabelHolder);

            final String dataSetLabel =
                        dataSetLabelHolder.value;
            inMemoryTable.setDescription(dataSetLabel);


            // Compare each column in the old columns with each
            // column in the PFS columns set. If physically
            // equivalent, then update with the property values.
            for (final InMemoryColumn oldColumn : oldColumns) {
                // Each old column is compared with every PFS column. When several PFS columns are
                // physically equivalent, each one updates the column in turn, so the last match
                // wins.
                boolean foundColumn = false;

                for (final InMemoryColumn pfsColumn : pfsColumns) {

                    // if the columns are physically equivalent,
                    // then do the update
                    if (oldColumn.isPhysicallyEquivalent(pfsColumn)) {
                        oldColumn.updatePfsMetadata(pfsColumn);
                        foundColumn = true;
                    }
                }

                // Did not find it in the PFS set, so mark the column
                // as unresolved.
                if (! foundColumn) {
                    // An old column with no physical match is kept but marked unresolved, so the
                    // table keeps the same number of columns.
                    oldColumn.setUnresolved();
                }
            }

            // The flag is set only after every column has been compared. Any exception before this
            // point leaves it unchanged.
            inMemoryTable.setHasCurrentPfsMetadata(true);

        } finally {
            closeConnection(connection, sessionContext);
            unlockSession(sessionContext, lockObject);
        }

        if (_perfLogger.isInfoEnabled()) {
            final long elapsedNanos = System.nanoTime() - startTime;
            final double elapsedSeconds = elapsedNanos / 1.0E9d;
            final DecimalFormat formatter = new DecimalFormat();
            _perfLogger.info("InMemoryFactory#updateTable"
                             + "(SessionContextInterface,RelationalServer,SASLibrary,InMemoryTable,List<InMemoryColumn>)"
                             + "; time= "
                             + formatter.format(elapsedSeconds)
                             + " secs");
        }

    }

    /**
     * Check that the session context and the server are not null.
     *
     * @param sessionContext The metadata session context to be used
     *                       for processing.
     * @param workspaceServer The server that will be accessed to obtain
     *                        the processing capabilities.
     * @throws MetadataException Thrown if either of the values are null.
     */
    private void checkForNulls(
                             final SessionContextInterface sessionContext,
                             final SchemaContainer workspaceServer)
        throws MetadataException {

        // Check the session context.
        if (sessionContext == null) {
            // The session context is checked before the server, so a call with both null reports
            // the session error.
            final MessageFormatter msg =
                IQMetadataResourceBundle.
                getMessageFormatter("InMemorySASLibrary.InvalidSessionContext.txt");
            throw new MetadataException(msg);
        }

        // Check the server property.
        if (workspaceServer == null) {

            final MessageFormatter msg =
                IQMetadataResourceBundle.
                    getMessageFormatter(
                    "InMemorySASLibrary.NullWorkspaceServer.txt");
            throw new MetadataException(msg);
        }
    }

    /**
     * Check that the connection and the library are not null.
     *
     * @param connection is the connection to the server.
     * @param sasLibrary is sasLibrary from iquery.
     * @throws MetadataException Thrown if either of the values are null.
     */
    private void checkForNulls(final ConnectionInterface connection,
                               final SASLibrary sasLibrary)
        throws MetadataException {

        // Check the connection.
        if (connection == null) {
            final MessageFormatter msg =
                IQMetadataResourceBundle.
                getMessageFormatter("InMemorySASLibrary.NullConnection.txt");
            throw new MetadataException(msg);
        }

        // Check the library.
        if (sasLibrary == null) {

            final MessageFormatter msg =
                IQMetadataResourceBundle.
                    getMessageFormatter(
                    "InMemorySASLibrary.NullSASLibrary.txt");
            throw new MetadataException(msg);
        }

    }


    /**
     * Generate the columns of a table built on the output server, using
     * the connection and workspace of the given query connector. If the
     * connector has none, they are created and, on success, stored in
     * the connector.
     *
     * @param session The SAS metadata session context handle.
     * @param outputServer The output server where the SAS code will be
     *                     submitted.
     * @param libref The client provided identifier for this SAS library.
     * @param computationalLocale The locale that will be used when
     *                         submitting code to the output server.
     * @param submitText The text that is to be submitted to SAS server.
     * @param tableNameTemplate The template that exists within the submit
     *                          which will be replaced with the outputTableName.
     * @param outputTableName This will be the name assigned to the table
     *                        that will created under some caveats
     * @param qc The query connector holding the connection and workspace.
     * @param logBuffer The buffer to which the SAS log is appended.
     * @param forceRerun If true, the text is submitted before the columns
     *                   are read.
     *
     * @return The list of columns that result from the submitted text.
     * @throws MetadataException This is thrown when the generation fails
     *                             due to lack of metadata.
     * @throws ExecutionException This is thrown when there are problems
     *                           executing the (cursory) query.
     */
    public List<InMemoryColumn> newColumns(
            final SessionContextInterface session,
            final SASWorkspaceServer outputServer,
            final String libref,
            final Locale computationalLocale,
            final String submitText,
            final String tableNameTemplate,
            final String outputTableName,
            final QueryConnector qc,
            final StringBuffer logBuffer,
            boolean forceRerun)
        throws MetadataException, ExecutionException
    {

        // Use the new retrieval strategy
        final RetrievalPolicy retrievalPolicy = qc.getRetrievalPolicy();
        final ConnectionRecycler recycler =
            ConnectionUtil.getConnectionRecycler(session);

        ConnectionInterface connection = qc.getConnection();
        // Ownership is captured before the connection variable is reassigned below. The finally
        // block only saves or closes a connection that this call created. A connection the
        // connector already held is neither closed nor replaced here.
        final boolean newConnection = connection == null;
        IWorkspace workspace = qc.getWorkspace();
        // As with the connection, only a workspace obtained in this call is stored back into the
        // connector.
        final boolean newWorkspace = workspace == null;

        // An execution context that holds some of the in-formation that
        // can move between asynch calls.
        final ExecutionContext context =
            new ExecutionContext(retrievalPolicy);

        // Get a new connection if the connector has none
        if (newConnection) {
            final LogicalServerInterface logicalServer =
                outputServer.getLogicalServerInterface();
            try {
                final UserContextInterface userContext =
                    session.getUserContext();
                connection = recycler.getWorkspaceConnection(logicalServer,
                    userContext, retrievalPolicy, computationalLocale);
            } catch (final ServiceException e) {
                throw new MetadataException(e);
            } catch (final RemoteException e) {
                throw new MetadataException(e);
            } catch (final IllegalStateException e) {
                throw new MetadataException(e);
            } catch (final ConnectionFactoryException e) {
                throw new MetadataException(e);
            }
        }

        // Get the workspace on the connection
        List<InMemoryColumn> columns;
        // Set true only as the last step of the try block. Any exception from the workspace
        // lookup, the submit or the metadata query leaves it false.
        boolean ok = false;
        try {
            if (newWorkspace) {
                workspace = IOMServerUtils.GetIWorkspace(connection.getObject());
            }

            // Set the connection and workspace to the context
            context.setConnection(connection);
            context.setWorkspace(workspace);

            // Save the table name, normally passed by value
            context.setTemporaryTableName(outputTableName);

            context.setComputationalLocale(computationalLocale);

            // Submit the text if requested, then
            // generate the in memory columns for the body.
            if (forceRerun) {
                // When forceRerun is false, nothing is submitted. The columns are read from
                // whatever table the workspace already has under outputTableName, normally one
                // built by an earlier submit on the same connector.
                submitTableBuild(context, submitText, tableNameTemplate,
                                 outputTableName);
            }

            columns = getBuiltTableColumns(context, libref,
                                           tableNameTemplate, outputTableName);

            // Reaching this line means the columns were read successfully. The finally block then
            // keeps the new workspace and connection in the connector for reuse.
            ok = true;

        } finally {
            // Save the log to the string buffer provided by caller.
            logBuffer.append(context.getRunningLog());

            // If the workspace was created here, store it in the connector
            if (newWorkspace  &&  ok) {
                // A workspace obtained here is stored only on success. After a failure the
                // connector still has no workspace, and the next call looks it up again.
                qc.setWorkspace(workspace);
            }

            // If the connection was created here, it must be saved and set
            // into the query connector, so that it can be reused and
            // closed later.
            if (newConnection) {
                // On success the new connection is handed to the connector, which then owns it. On
                // failure it is closed through the recycler so it does not stay open. A close
                // failure throws MetadataException, which replaces the original exception.
                if (ok) {
                    qc.setConnection(connection);
                } else {
                    // There may be an open/bad connection, so close
                    // it and continue to fail
                    closeConnection(connection, session);
                }
            }
        }

        return columns;
    }

}
