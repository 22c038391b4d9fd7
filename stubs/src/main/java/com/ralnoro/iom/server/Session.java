/* Stand-in for the vendor's OLAP server: Session, one MDX session. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMeasureSet;
import com.ralnoro.iom.SASMDX.ISession_1_2;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.InvalidRow;
import com.ralnoro.iom.SASMDX.ResultSetType;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;


public class Session extends ServerObject implements ISession_1_2 {
	private static final java.util.regex.Pattern BRACKETED = java.util.regex.Pattern.compile("\\[([^\\]]*)\\]");

	private final MDXServer _server;
	private final String _locale;
	private final UUID _id = UUID.random();
	private boolean _closed;

	Session(MDXServer server, String locale) {
		_server = server;
		_locale = locale;
	}

	public String getLocale() { return _locale; }

	public UUID UniqueIdentifier() { return _id; }

	public synchronized void Close() throws GenericError {
		_closed = true;
		_server.closed(this);
	}

	private void check() throws GenericError {
		if (_closed) throw new GenericError("The session is closed.");
	}

	/** The stand-in keeps no session state that a command could change. */
	public synchronized void MDXCommand(String command, CommandFlag flag) throws GenericError {
		check();
	}

	public ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fields) throws GenericError, InvalidMask, EmptySet {
		check();
		if (cube == null || cube.isEmpty()) throw new EmptySet("No cube named.");
		// Catalog, schema and fields are not read, and the set is made with no values, so its
		// ReadRows gives 0 rows for any named cube; only an empty name fails.
		return new RowSet();
	}

	/** The measure the unique name filter names ([Measures].[NAME]): its name is its caption. */
	public IMeasureSet MeasureMetadata(String catalog, String schema, String cube, String name, String uniqueName, boolean[] fields)
			throws GenericError, InvalidMask, EmptySet {
		check();
		String unique = uniqueName == null || uniqueName.isEmpty() ? name : uniqueName;
		if (unique == null || unique.isEmpty()) throw new EmptySet("No measure named.");
		java.util.regex.Matcher m = BRACKETED.matcher(unique);
		// Any name is taken as a measure of any cube without a lookup: the last bracketed part is
		// the name, e.g. [Measures].[Sales] gives Sales, and an unbracketed name stays whole.
		String last = unique;
		while (m.find()) last = m.group(1);
		return new RowSet(cube, last, unique);
	}

	/** Queries are answered within their call: no result set stays open, so none is there to close. */
	public void CloseResultSet(UUID id) throws GenericError {
		check();
	}

	/** Queries are answered within their call: none is open. */
	public void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types, BooleanSeqHolder isRunning, LongSeqHolder sizes) throws GenericError {
		statements.value = new String[0];
		types.value = new ResultSetType[0];
		isRunning.value = new boolean[0];
		sizes.value = new int[0];
	}

	public void ListQueries_2(UUIDSeqHolder ids, StringSeqHolder statements, ResultSetTypeSeqHolder types, StringSeqHolder lastUpdateTimes, LongSeqHolder sizes,
			LongSeqHolder totalCells, LongSeqHolder readCells) throws GenericError {
		ids.value = new UUID[0];
		statements.value = new String[0];
		types.value = new ResultSetType[0];
		lastUpdateTimes.value = new String[0];
		sizes.value = new int[0];
		totalCells.value = new int[0];
		readCells.value = new int[0];
	}

	/** Member names are not translated: each comes back as given, with status 0. */
	public String MemberTranslate(String cube, String inLocale, String outLocale, String[] members, StringSeqHolder translated, LongSeqHolder status) throws GenericError {
		check();
		translated.value = members.clone();
		status.value = new int[members.length];
		return outLocale;
	}

	/** The rows of a metadata request: one measure (or none, for a cube). */
	private static final class RowSet extends org.omg.CORBA.LocalObject implements ICubeSet, IMeasureSet {
		private final String[] _row;

		RowSet(String... row) {
			_row = row;
		}

		public int ReadRows(int start, int count, StringSeqHolder catalogs, StringSeqHolder schemas, StringSeqHolder cubes, StringSeqHolder names,
				StringSeqHolder uniqueNames, StringSeqHolder captions, UUIDSeqHolder guids, LongSeqHolder aggregators, LongSeqHolder dataTypes,
				ShortSeqHolder precisions, ShortSeqHolder scales, StringSeqHolder units, StringSeqHolder descriptions) throws GenericError, InvalidRow {
			if (start < 0) throw new InvalidRow("Row " + start);
			// Only the three-value measure set has a row, read only from start 0 with a nonzero
			// count; start 1 or a cube set gives 0.
			int n = _row.length == 3 && start == 0 && count != 0 ? 1 : 0;
			catalogs.value = new String[n];
			schemas.value = new String[n];
			cubes.value = new String[n];
			names.value = new String[n];
			uniqueNames.value = new String[n];
			captions.value = new String[n];
			guids.value = new UUID[n];
			aggregators.value = new int[n];
			dataTypes.value = new int[n];
			precisions.value = new short[n];
			scales.value = new short[n];
			units.value = new String[n];
			descriptions.value = new String[n];
			if (n == 1) {
				catalogs.value[0] = "";
				schemas.value[0] = "";
				cubes.value[0] = _row[0];
				names.value[0] = _row[1];
				uniqueNames.value[0] = _row[2];
				captions.value[0] = _row[1];
				guids.value[0] = new UUID(new byte[16]);
				units.value[0] = "";
				descriptions.value[0] = "";
			}
			return n;
		}

		public void Close() throws GenericError {}
	}
}
