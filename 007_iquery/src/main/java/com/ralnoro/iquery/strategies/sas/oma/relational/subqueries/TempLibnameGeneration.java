package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.QueryTable;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A class to keep track of temp libname references within a 
 * DataSelection and its subDataSelections. 
 * This is important for obtaining one, single libname and
 * using it for all temp tables created in this context.
 * 
 * This class will generate the libname statements in the preamble
 * of the query for temporary ds creation
 * 
 * Is this an SPDS query or not?
 * If it isn't all of these, then set everything to null.
 */
public class TempLibnameGeneration {

	private String _tempLibnameStatement;
	private String _tempLibname;
	private boolean _isSPDS;
	private String _connectStatement;
	
	public static final String WORK = "WORK"; //$NON-NLS-1$
	
	
	private static final String SPDS_TEMP_OPTIONS = "TEMP=YES"; //$NON-NLS-1$
	
	DataSelectionProcessorAbstract _processor;

	/** The data source read by populateTempLibnames, null until then. */
	private MetadataDataSource _metadataDataSource;

	/** Whether a non-preassigned library of the query uses the SPDS engine. */
	private boolean _hasSPDSLibrary;

	/** Whether the query reads a table defined by a query (created as a view before it runs). */
	private boolean _usesView;

	/** Whether the query reads an in-memory (IMLE) table. */
	private boolean _isIMLE;

	public TempLibnameGeneration(DataSelectionProcessorAbstract processor) {
		super();
		// The query starts as non-SPDS with no connect statement. Only populateTempLibnames
		// changes these.
		_isSPDS = false;
		_connectStatement = null;
		_processor = processor;
	}
	
	/**
	 * Populate the references to the libref and the generation of the statement.
	 * @param ds
	 * @throws GenerationException
	 */
	public void populateTempLibnames(DataSelection ds) throws GenerationException {
		try {
			//need to look at all ds ...
			MetadataDataSource mds = new RelationalMetadataDataSource(_processor);
			_metadataDataSource = mds;
			// Metadata for ds and its parts must be loaded before getLibraryList is read.
			mds.initializeData();
			List libraryList = mds.getLibraryList();
			for (DataSource dataSource : mds.getUniqueDataSources(true)) {
				if (dataSource instanceof DataSourceTable) {
					DataSourceTable table = (DataSourceTable) dataSource;
					if (table.getTable() instanceof QueryTable) {
						_usesView = true;
					}
					if (table.isIMLETable()) {
						_isIMLE = true;
					}
				}
			}
			for (Object lib : libraryList) {
				SASLibrary sasLibrary = (SASLibrary) lib;
				if (!sasLibrary.isPreassigned() && "SASSPDS".equalsIgnoreCase(sasLibrary.getEngine())) { //$NON-NLS-1$
					_hasSPDSLibrary = true;
				}
			}
			SASLibrary library = null;
			String currentConnectStatement;
			
			Iterator iter = libraryList.iterator();
			while (iter.hasNext()) {
				library = (SASLibrary) iter.next();
				// Preassigned libraries neither make nor break the SPDS decision.
				if (library.isPreassigned())
					continue;
				// Upper-casing makes the engine match with "SASSPDS" case-insensitive.
				String currentEngine = library.getEngine().toUpperCase();
				currentConnectStatement = library.getConnectStatementForExplicitPassThru(null);
				// The first non-preassigned library's connect statement becomes the reference.
				// Every later library must match it exactly.
				if (_connectStatement == null) _connectStatement = currentConnectStatement; 
				
				if (currentEngine.equals("SASSPDS") && (currentConnectStatement.equals(_connectStatement))) { //$NON-NLS-1$
					// Only the first matching library produces the libname statement. Later ones
					// reuse SPDTEMP.
					if (_tempLibname == null) {
						_tempLibname = "SPDTEMP"; //$NON-NLS-1$
						generateLibnameStatement(_tempLibname, library);
					}
					_isSPDS = true;
				} else {
					// One non-SPDS library, or one with a different connect statement, clears
					// everything and stops. Temp tables then go to WORK with no libname statement.
					// An empty or all-preassigned list also leaves _isSPDS false.
					_isSPDS = false;
					_connectStatement = null;
					_tempLibname =  null;
					_tempLibnameStatement = null;
					break;
				}
			}
		} catch (MetadataException e) {
			// MetadataException is rethrown as GenerationException so callers handle one exception
			// type.
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalDataSelectionProcessor.getTempTablename.MetadataException.txt")); //$NON-NLS-1$
		}
	}

	/**
	 * Generate the libname statement that will be used when in the code 
	 * section for the code generation.
	 * @param libname
	 * @param library
	 * @throws MetadataException 
	 */
	private void generateLibnameStatement(String libname, SASLibrary library) throws MetadataException {
		// Example: "libname SRC sasspds ...;" becomes "libname SPDTEMP sasspds ... TEMP=YES;".
		// Both replacements act on the first match only, and the libref is used as a regular
		// expression pattern.
		_tempLibnameStatement = library.getLibnameStatement().replaceFirst(library.getLibref(), libname).replaceFirst(";", " " + SPDS_TEMP_OPTIONS + ";");  //$NON-NLS-1$//$NON-NLS-2$
	}
	
	/**
	 * True or false Is the temp library coming from an SPDS?
	 * @return
	 */
	public boolean isSPDS() {
		return _isSPDS;
	}

	/**
	 * Return the name of the libname. If it is WORK, then this existing libref
	 * can be used ... no need to actually declare it.
	 * @return
	 * @throws GenerationException
	 */
	public String getTempLibname() throws GenerationException {
		// Null means no SPDS temp library, so the existing WORK libref is used and nothing needs
		// declaring.
		if (_tempLibname == null) 
			return WORK;
		return _tempLibname;
	}

	/**
	 * Return a list of the libname declaration statements to be added to the 
	 * sql preamble. If no SPDS libname statements for temp tables are necessary
	 * then this will return an empty list.
	 * @return
	 */
	public Collection getLibnameStatements() {
		Collection names = new ArrayList();
		// The list holds at most one statement.
		if (_tempLibnameStatement != null) names.add(_tempLibnameStatement);
		return names;
	}

	/**
	 * Decide if this a composite that will result in the creation of a temp 
	 * table. These are all set operation DataSelections. 
	 * @param ds
	 * @return
	 */
	public boolean isTempTable(DataSelection ds) {
		// Only set operation selections produce temp tables.
		return (ds instanceof SetOperationDataSelection);
	}

	/**
	 * Return the SPDS connect statement, or null if this is not an SPDS query.
	 * @return
	 */
	public String getSPDSConnectStatement() {
		return _connectStatement;
	}

	/**
	 * Whether a non-preassigned library of the query uses the SPDS engine, whether or not all the
	 * libraries allow SPDS pass-through.
	 */
	public boolean hasSPDSLibrary() {
		return _hasSPDSLibrary;
	}

	/**
	 * Whether the query reads a table defined by a query, which is created as a view first.
	 */
	public boolean usesView() {
		return _usesView;
	}

	/**
	 * Whether the query reads an in-memory (IMLE) table.
	 */
	public boolean isIMLE() {
		return _isIMLE;
	}

	/**
	 * Whether the SQL is passed to SPDS through the libname of its libraries: every library is
	 * SPDS, and there is no connect statement to open an explicit connection with.
	 */
	public boolean isUseExplicitSPDS() {
		return _isSPDS && (_connectStatement == null || _connectStatement.trim().length() == 0);
	}

	/**
	 * Whether the SQL is passed to SPDS over an explicit connection (CONNECT TO): every library is
	 * SPDS and they share one connect statement.
	 */
	public boolean isUseConnectionTo() {
		return _isSPDS && _connectStatement != null && _connectStatement.trim().length() > 0;
	}

	/**
	 * Whether temp views can be created in the temp library: they can in WORK; an SPDS temp
	 * library holds tables only.
	 */
	public boolean isCreateViewAllowed() {
		return _tempLibname == null;
	}

	/**
	 * The texts of the queries that define the query tables the query reads; empty before
	 * populateTempLibnames.
	 */
	public List<String> getQueryTablesTexts() throws GenerationException {
		return (_metadataDataSource == null) ? new ArrayList<String>() : _metadataDataSource.getQueryTablesTexts();
	}

	/**
	 * The logs of preparing those query tables; empty before populateTempLibnames.
	 */
	public List<String> getQueryTablesPrepareLogs() throws GenerationException {
		return (_metadataDataSource == null) ? new ArrayList<String>() : _metadataDataSource.getQueryTablesPrepareLogs();
	}
}
