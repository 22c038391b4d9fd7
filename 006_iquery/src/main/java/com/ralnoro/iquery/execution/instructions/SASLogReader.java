/*
 * Reads the SAS log either from a language service, which is flushed in blocks of lines with a
 * line type and carriage control per line, or from a stored process execution, whose log is
 * fetched once as markup and parsed into the same three parallel arrays. The core loop passes each
 * block to outputToLogger, which echoes every line to the info log, and to format. Format appends
 * the lines inside a 0-based, end-exclusive range with optional prefixes and gathers error lines,
 * with the source lines before them, into a caller's buffer. Range, block size and prefix flags
 * come from system properties on each call. Static helpers store the read log in an
 * ExecutionContext before resetting the server's line numbers, and build the log text and message
 * of an IQueryServicesException.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControl;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.util.GetPropertyAction;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This singleton is used for fetching the SASLog from a language service or a stored process execution.
 */
public class SASLogReader
{

	/**
	 * The instance has no fields; every read keeps its state in locals and holders, so this one
	 * instance is shared by all callers of getInstance.
	 */
	private static final SASLogReader _instance = new SASLogReader();
	private static final Logger _logger = LogManager.getLogger(SASLogReader.class);

	/**
	 * The *_OLD names are read with Integer.getInteger as plain JVM system properties and, when
	 * set to a parsable integer, override the newer names below.
	 */
	public static final String LOG_STARTING_LINE_OLD = "sasLogStartingLine";
	public static final String LOG_ENDING_LINE_OLD = "sasLogEndingLine";
	public static final String LOG_NUMBER_TO_READ_OLD = "sasLogNumberToRead";

	/**
	 * Read with Boolean.getBoolean, so a prefix is added only when the system property equals
	 * "true" ignoring case; an absent property leaves it off.
	 */
	public static final String LOG_LINENUMBER_IS_PREPENDED = "SASQueryServices.sasLogAddLineNum";
	public static final String LOG_LINETYPE_IS_PREPENDED = "SASQueryServices.sasLogAddLineType";
	public static final String LOG_LINECC_IS_PREPENDED = "SASQueryServices.sasLogAddLineCarriageControl";

	/**
	 * Read through IQSystemProperties and used only when the matching *_OLD property is absent.
	 */
	public static final String LOG_STARTING_LINE = "SASQueryServices.sasLogStartingLine";
	public static final String LOG_ENDING_LINE = "SASQueryServices.sasLogEndingLine";

	public static final int DEFAULT_STARTING_LINE = 1; // one based
	public static final int DEFAULT_ENDING_LINE = 1024;
	public static final String LOG_NUMBER_TO_READ = "SASQueryServices.sasLogNumberToRead";
	/**
	 * Lines requested per FlushLogLines call; the stored-process reader that takes no count falls
	 * back to -1 instead.
	 */
	public static final int DEFAULT_LINES_TO_READ = 200;
	
	/**
	 * Used with String.matches, so the whole line must fit: "12   data x;" matches, while "NOTE:
	 * done" and "12data" do not.
	 */
	private static final String NUMBERED_SASLOG_LINE_PATTERN =
	"[\\d]+[\\s]+.*"; // starting line number followed by whitespace followed by any text.	
	
	/**
	 * Tested before the numbered-line pattern in parse, because a heading with whitespace after
	 * its number also fits that pattern.
	 */
	private static final String NUMBERED_SASLOG_PAGEHEADING_PATTERN =
	"[\\d]+[\\s]*The SAS System[\\s]{15}[\\s]*[\\d]+:[\\d]+.*[\\d]+, [\\d]{4}"; // starting line number followed by The SAS System, at least 15 spaces, time num:num, then a date ending in a year
		

	private SASLogReader() {}

	public static SASLogReader getInstance()
	{
		return _instance;
	}

	/**
	 * A null error buffer means error lines are not collected.
	 */
	public String getSASLog(ILanguageService languageServiceInterface) throws GenericError, TransportException, 
			RemoteException, IllegalStateException
	{
		return getSASLog(languageServiceInterface, (StringBuffer)null);
	}
	
	public String getSASLog(ILanguageService languageServiceInterface, StringBuffer errorText) throws GenericError, TransportException, 
		RemoteException, IllegalStateException
	{
		return _getSASLog(languageServiceInterface, errorText);
	}
	
	/**
	 * Resolves range and block size from properties, normalizes the range, then runs the shared
	 * reading loop for either reader type.
	 */
	private String _getSASLog(Object reader, StringBuffer errorText) throws GenericError, TransportException, 
		RemoteException, IllegalStateException
	{

		// Properties are read again on every call, so a changed setting applies to the next read.
		boolean areLineNumsArePrepended = Boolean.getBoolean(LOG_LINENUMBER_IS_PREPENDED);
		boolean areLineTypesArePrepended = Boolean.getBoolean(LOG_LINETYPE_IS_PREPENDED);
		boolean areLineCarriageControlsArePrepended = Boolean.getBoolean(LOG_LINECC_IS_PREPENDED);

		// Old system properties take precedence over the IQSystemProperties settings.
		Integer startingLineInt = Integer.getInteger(LOG_STARTING_LINE_OLD);
		// Integer.getInteger yields null when the property is missing or not a decodable integer,
		// which selects the newer property or its default.
		int startingLine = (startingLineInt == null ? IQSystemProperties.getIntProperty(LOG_STARTING_LINE, DEFAULT_STARTING_LINE) :
			startingLineInt.intValue());
		Integer endingLineInt = Integer.getInteger(LOG_ENDING_LINE_OLD);
		int endingLine = (endingLineInt == null ? IQSystemProperties.getIntProperty(LOG_ENDING_LINE, DEFAULT_ENDING_LINE) :
			endingLineInt.intValue());
		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD);
		int numLinesToRead = (numLinesToReadInt == null ? IQSystemProperties.getIntProperty(LOG_NUMBER_TO_READ, DEFAULT_LINES_TO_READ) :
			numLinesToReadInt.intValue());

		// Zero and negative values are not decremented; the next check lifts them to 0.
		if (startingLine > 0)
		{
			// Decrement: the configured starting line is 1-based, but a 0-based index is used below.
			startingLine--;
		}

		// Example: a configured start of -5 skips the decrement above and is clamped here to 0.
		if (startingLine < 0)
		{
			startingLine = 0;
			_logger.debug("Setting sasLogStartingLine to 0.");
		}

		// An inverted range falls back to the default window: a start of 500 becomes 499, and with
		// an end of 100 both reset to 0 and 1024. Equal values pass and give an empty range,
		// though the first flushed block is still logged.
		if (endingLine < startingLine)
		{
			startingLine = 0;
			endingLine = DEFAULT_ENDING_LINE;
			_logger.debug("Setting sasLogStartingLine to 0, sasLogEndingLine to default.");
		}

		return _getSASLog(reader, errorText, startingLine, endingLine, numLinesToRead, areLineNumsArePrepended, areLineTypesArePrepended,
				areLineCarriageControlsArePrepended);
	}


	/**
	 * Fetches the SASLog programmatically.
	 * <p><b>NOTE:</b>  as by convention endingLine is not considered within the range. 
	 * <p> 
	 * Flush the SAS log in blocks until we have read in blocks up to the endingLine.
	 * startingLine is 0-based, endingLine is exclusive.
	 * @param languageServiceInterface
	 * @return An instance of a String.
	 * @throws GenericError
	 * @throws TransportException
	 * @throws RemoteException
	 * @throws IllegalStateException
	 */
	public String getSASLog(ILanguageService languageServiceInterface, StringBuffer errorText,
			int startingLine, int endingLine, int numLinesToRead,
			boolean areLineNumsArePrepended, boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended)
			throws GenericError, TransportException, RemoteException, IllegalStateException
	{
		// Skips property lookup and range normalization; the 0-based start and exclusive end are
		// used exactly as passed.
		return _getSASLog(languageServiceInterface, errorText, startingLine, endingLine, numLinesToRead,
				areLineNumsArePrepended, areLineTypesArePrepended, areLineCarriageControlsArePrepended);
	}

	/**
	 * Each flushed block is logged, the part of it inside [startingLine, endingLine) is formatted,
	 * and the cursor advances by the block size until the end is reached, the log is exhausted or
	 * the reader is a stored process.
	 */
	public String _getSASLog(Object reader, StringBuffer errorText,
			int startingLine, int endingLine, int numLinesToRead,
			boolean areLineNumsArePrepended, boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended) 
			throws GenericError, TransportException, RemoteException, IllegalStateException
	{
		StringBuffer sasLog = new StringBuffer();

		// Counts every flushed line, including those before the start, so block-local indexes map
		// to absolute 0-based line numbers.
		int currentLineCursor = 0; // Number of log lines read so far

		// The holders are filled as out-parameters and reused by each flush, which overwrites
		// their arrays.
		StringSeqHolder logLines = new StringSeqHolder();
		CarriageControlSeqHolder ccHolder = new CarriageControlSeqHolder();
		LineTypeSeqHolder ltHolder = new LineTypeSeqHolder();
		// Carries source lines still waiting for an error line across blocks, so an error at the
		// top of one block is paired with source lines from the previous block.
		StringBuffer prevLine = null;

		String[] lines = null;
		LineType[] lineTypes = null;
		CarriageControl[] carrControls = null;
		// Label that prefixes every logged line: workspace name and unique identifier, the stored
		// process session id, or the reader's string form.
		Object what;
		if (reader instanceof ILanguageService)
			what = ((ILanguageService)reader).Parent().Name() + '=' + ((ILanguageService)reader).Parent().UniqueIdentifier();
		else if (reader instanceof Execution2Interface)
			what = "StoredProcess2.SessionID=" + ((Execution2Interface)reader).getSessionID();
		else
			what = String.valueOf(reader);

		// Flush log line buffer and store flushed log lines.
		boolean readLines = flush(reader, numLinesToRead, logLines, ccHolder, ltHolder);

		// When the first flush returns nothing, the loop is skipped and an empty string is
		// returned.
		if (readLines)
		{
			_logger.info("--- flushed log read ---");

			while (readLines)
			{
				lines = logLines.value;
				lineTypes = ltHolder.value;
				carrControls = ccHolder.value;

				// The type and carriage-control arrays are indexed with the same positions, so
				// they must hold at least as many entries as the line array.
				int numLinesRead = lines.length;

				// Every flushed line is logged, whether or not it falls inside the requested
				// range.
				outputToLogger(what, lines, lineTypes, carrControls, numLinesRead); // Output log to info

				// Example: a start of 250 with blocks of 200 gives startLine min(200, 250) = 200
				// in the first block, so nothing is appended, then 250 - 200 = 50 in the second
				// block.
				int startLine = 0;
				if (currentLineCursor < startingLine)
				{
					startLine = Math.min(numLinesRead, startingLine - currentLineCursor);
				}
				// last line is exclusive
				int lastLine = numLinesRead;
				if (currentLineCursor < endingLine && currentLineCursor + numLinesRead > endingLine)
				{
					lastLine = Math.min(endingLine, endingLine - currentLineCursor);
				}

				// Appends to sasLog and errorText and hands back the source lines not yet tied to
				// an error.
				prevLine = format(sasLog, areLineNumsArePrepended, areLineTypesArePrepended,
					areLineCarriageControlsArePrepended, errorText, prevLine, currentLineCursor, startLine, lastLine, lineTypes, carrControls, lines);

				currentLineCursor += numLinesRead; // Update the number of lines read
				// No further flush is requested once the end is reached, so lines past it are not
				// read by this call.
				if (currentLineCursor >= endingLine)
				{
					break; // done
				}

				// Stored procedures can't be flushed repeatedly.
				if (reader instanceof Execution2Interface)
				{
					// For a stored process the single flush fetches and parses the whole log, so
					// one pass covers it.
					break; // We are running a stored proc
				}

				// The loop ends when a flush returns no lines.
				readLines = flush(reader, numLinesToRead, logLines, ccHolder, ltHolder); // flush the log
			}
			_logger.info("--- done flushing log ---");
		}

		return sasLog.toString();
	}

	/**
	 * Builds one info line per log line from the label, a two-character carriage control, a
	 * ten-character padded line type and the text; the codes follow the legal values listed in
	 * format.
	 */
	private void outputToLogger(Object what, String[] lines, LineType[] lineTypes, CarriageControl[] carrControls, int numLinesRead)
	{
		for (int k = 0; k < numLinesRead; ++k)
		{
			String cc;
			int carrControl = carrControls[k].value();
			if (carrControl == 1)
			{
				cc = "NP"; // NewPage
			}
			else if (carrControl == 0)
			{
				cc = "  "; // Normal
			}
			else if (carrControl == 2)
			{
				cc = "OP"; // OnePage
			}
			else if (carrControl == 3)
			{
				cc = "SL"; // SingleLine
			}
			else if (carrControl == 4)
			{
				cc = "2L"; // DoubleLine
			}
			else
			{
				// Unknown codes are shown as the number followed by "?".
				cc = carrControl + "?";
			}

			String lt;
			int lineType = lineTypes[k].value();
			if (lineType == 0)
			{ // Normal
				lt = " Normal   ";
			}
			else if (lineType == 3)
			{ // Title
				lt = " Title    ";
			}
			else if (lineType == 2)
			{ // Source
				lt = " Source   ";
			}
			else if (lineType == 6)
			{ // Error
				lt = " Error    ";
			}
			else if (lineType == 7)
			{ // Warning
				lt = " Warning  ";
			}
			else if (lineType == 8)
			{ // Note
				lt = " Note     ";
			}
			else if (lineType == 9)
			{ // Message
				lt = " Message  ";
			}
			else if (lineType == 1)
			{ // Highlite
				lt = " Highlite ";
			}
			else if (lineType == 5)
			{ // Footnote
				lt = " Footnote ";
			}
			else if (lineType == 4)
			{ // Byline
				lt = " Byline   ";
			}
			else
			{
				// Unknown types are also shown as the number with "?", without the padding.
				lt = " " + lineType + "? ";
			}

			_logger.info(what + ": " + cc + lt + lines[k]);

		}
	}

	/**
	 * Fills the three holders from the reader and reports whether any lines came back; a reader of
	 * any other type fetches nothing.
	 */
	private boolean flush(Object reader, int numLinesToRead, StringSeqHolder logLines, CarriageControlSeqHolder ccHolder,
			LineTypeSeqHolder ltHolder) throws GenericError, TransportException, RemoteException
	{
		if (reader instanceof ILanguageService)
		{
			ILanguageService language = (ILanguageService)reader;
			// Requests numLinesToRead lines; the carriage-control, line-type and text holders are
			// filled as out-parameters.
			language.FlushLogLines(numLinesToRead, ccHolder, ltHolder, logLines);
		}
		else if (reader instanceof Execution2Interface)
		{
			Execution2Interface spExecution = (Execution2Interface)reader;
			flushLogLines(spExecution, ccHolder, ltHolder, logLines);
		}
		// A null or empty line array means the log is exhausted.
		return logLines.value != null && logLines.value.length != 0;
	}

	/**
	 * For each line in [startLine, endLine) appends the enabled prefixes in the order number,
	 * type, carriage control, each followed by ':', then the text and a newline. Example with all
	 * three on, cursor 200 and index 5 of a source line with normal carriage control:
	 * "206:2:0:text".
	 */
	private StringBuffer format(StringBuffer sasLog, boolean areLineNumsArePrepended,
			boolean areLineTypesArePrepended,
			boolean areLineCarriageControlsArePrepended, StringBuffer errorText, 
			StringBuffer prevLine, int currentLineCursor, int startLine, int endLine,
			LineType[] lineTypes, CarriageControl[] carrControls, String[] textStrs)
	{
	
		for (int i = startLine; i < endLine; i++)
		{
			String line = textStrs[i];
			LineType lineType = lineTypes[i];
			CarriageControl cc = carrControls[i];

			// '+1' to convert from 0-based to 1-based line number 
			if (areLineNumsArePrepended)
			{
				sasLog.append(currentLineCursor + i + 1).append(':');
			}

			if (areLineTypesArePrepended)
			{
				// Legal values:
				// LineTypeNormal == 0;
				// LineTypeHighlite == 1;
				// LineTypeSource == 2;
				// LineTypeTitle == 3;
				// LineTypeByline == 4;
				// LineTypeFootnote == 5;
				// LineTypeError == 6;
				// LineTypeWarning == 7;
				// LineTypeNote == 8;
				// LineTypeMessage == 9.
				sasLog.append(lineType.value()).append(':');
			}

			if (areLineCarriageControlsArePrepended)
			{
				// Legal values:
				// CarriageControlNormal == 0;
				// CarriageControlNewPage == 1;
				// CarriageControlOnePage == 2;
				// CarriageControlSingleLine == 3;
				// CarriageControlDoubleLine == 4.
				sasLog.append(cc.value()).append(':');
			}

			sasLog.append(line).append('\n');
			
			// With a buffer, each error line is written after the source lines collected since the
			// previous error line, which are then cleared; notes, warnings and other types leave
			// them pending.
			if (errorText != null)
			{
				if (lineType == LineType.LineTypeSource)
				{
					if (prevLine == null)
					{
						prevLine = new StringBuffer();
					}
					
					if (prevLine.length() > 0)
					{
						prevLine.append('\n');
					}
					// Tabs become spaces, and consecutive source lines are joined with newlines.
					prevLine.append(line.replace('\t', ' '));
				}
				else if (lineType == LineType.LineTypeError)
				{
					if (errorText.length() > 0)
					{
						errorText.append('\n');
					}
					// Example: source lines "5 data x;" and "6 set y;" then "ERROR: bad" into an
					// empty buffer give "5 data x;\n6 set y;\nERROR: bad".
					if (prevLine != null)
					{
						errorText.append(prevLine).append('\n');
						prevLine = null;
					}
					errorText.append(line);
				}
			}
		}
		
		return prevLine;
	}
	
	/**
	 * Block size comes from the *_OLD or the newer property; with neither set, -1 is passed
	 * unchanged to readSASLog.
	 */
	public String getSASLog(Execution2Interface spExecutionInterface)
		throws TransportException, RemoteException
	{
		Integer numLinesToReadInt = Integer.getInteger(LOG_NUMBER_TO_READ_OLD);
		int numLinesToRead = (numLinesToReadInt == null ? IQSystemProperties.getIntProperty(LOG_NUMBER_TO_READ, -1) :
			numLinesToReadInt.intValue());
		return getSASLog(spExecutionInterface, numLinesToRead);
	}

	/**
	 * Returns the raw text of all blocks, with no line types, prefixes or range, after a leading
	 * newline.
	 */
	public String getSASLog(Execution2Interface spExecutionInterface, int numLinesToRead)
		throws TransportException, RemoteException
	{

		// The leading newline is kept even when the log is empty.
		StringBuffer logLines = new StringBuffer("\n");
		String aBlockOfLines = null;

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Log Lines for >" + spExecutionInterface);
		}

		// Keep reading blocks until the server has no more lines to return.
		do
		{
			// Each block is appended as returned; unlike flushLogLines, which passes 2 and parses
			// the result, nothing is split into lines here.
			aBlockOfLines = spExecutionInterface.readSASLog(1, numLinesToRead);
			logLines.append(aBlockOfLines);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Log Lines Read in block [" + aBlockOfLines + "]");
			}

			// When we get a zero length string being returned back we know we're out of lines.
		} while (aBlockOfLines.length() > 0);

		return logLines.toString();

	}

	/**
	 * Uses the context's running log as the SAS log text.
	 */
	public static void prepException(IQueryServicesException iqException, MessageFormatter errorMsg,
			ExecutionContext context, String errorsString)
	{

		String sasLog = context.getRunningLog();
		SASLogReader.prepException(iqException, errorMsg, sasLog, errorsString);
	}
	
	/**
	 * Builds the text given to setSASLog: a newline, the SAS log, the statement message, the root
	 * cause's message when it differs from the exception itself, then the error lines with runs of
	 * numbered lines cut down. With non-empty errors the exception message is also replaced.
	 */
	public static void prepException(IQueryServicesException iqException, MessageFormatter errorMsg,
			String sasLog, String errorsString)
	{
		
		MessageFormatter withStatement = errorMsg;
		StringBuilder logMessage = new StringBuilder();
		// StringBuilder appends "null" for a null sasLog and the formatter's string form for the
		// message.
		logMessage.append('\n').append(sasLog).append(withStatement);
		
		// Add the root exception's message to the log message.
		Throwable t = ChainedException.getRootException(iqException);
		if (t != null && t != iqException)
		{
			logMessage.append('\n').append(t.getLocalizedMessage());
		}
		
		// Put the error lines into the log message and into the exception message.
		MessageFormatter withErrors = withStatement;
		if (errorsString != null && errorsString.length() > 0)
		{
			logMessage.append('\n'); // make blank line between sasLog and Errors
			// String.split drops trailing empty strings, so a final newline adds no empty line.
			String[] lines = errorsString.split("\n"); // error lines
			// are delimited by "\n" no matter platform.
			int len = lines.length;
			// We'll eliminate duplicate source lines.
			for (int i= len-1; i>=0; --i)
			{
				String line = lines[i];
				// Walking backwards, a numbered line is dropped when the next line is numbered or
				// was itself dropped, so each run shrinks to its last line. Example: "5 data x;",
				// "6 set y;", "ERROR: bad" leaves "6 set y;" and "ERROR: bad".
				if (line.matches(NUMBERED_SASLOG_LINE_PATTERN) &&
					(i+1) < len)
				{
					String nextLine = lines[i+1];
					// A null next line was removed in an earlier step, which spreads the removal
					// back through the whole run.
					if (nextLine == null)
					{
						lines[i] = null;
					}
					else if (nextLine.matches(NUMBERED_SASLOG_LINE_PATTERN))
					{
						lines[i] = null;
					}
				}
			}			
			for (int i=0; i<len; ++i)
			{
				String line = lines[i];
				if (line != null)
				{
					logMessage.append(line).append('\n');
				}
			}
			// The exception message gets the full error text, one item per line, while the log
			// text above uses the reduced lines.
			withErrors = new ArrayMessageFormatter(
				ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
				new Object[] { withStatement, errorsString });
			iqException.setMessage(withErrors);
		}
		// The log text is set even when there are no error lines.
		iqException.setSASLog(logMessage.toString());
	}
		
	/**
	 * Reads the SASLog into the execution context and then resets the log line numbers.
	 * @param executionContext
	 * @param languageService
	 * @throws TransportException
	 * @throws GenericError
	 * @throws RemoteException
	 * @throws IllegalStateException
	 */
	public static void flushLog(ExecutionContext executionContext, ILanguageService languageService)
			throws TransportException, GenericError, RemoteException, IllegalStateException
	{
		// Without a service, one is looked up from the context's workspace.
		if (languageService == null)
		{
			IWorkspace workspace = executionContext.getWorkspace();
			languageService = IOMServerUtils.GetILanguageService(workspace);
		}

		// Use getSASLog method defined above
		SASLogReader reader = SASLogReader.getInstance();

		// Read and then reset log line numbers
		String languageServiceLog = reader.getSASLog(languageService, null);
		// The log is stored before the line numbers are reset; an exception from the read
		// propagates and skips the reset.
		executionContext.setSASLog(languageServiceLog);
		languageService.ResetLogLineNumbers();
	}
	
	/**
	 * This method tries to flush the log, while recognizing an error condition previously occurred.
	 * @param executionContext
	 * @param statementErrors
	 */
	public static void flushLogForError(ExecutionContext executionContext, 
		StringBuffer statementErrors)
	{
		flushLogForError(executionContext, null, statementErrors);
	}
	
	/**
	 * The lookup, the read and the reset each have their own catch, so a failure is logged and
	 * appended to the running log with its root cause instead of being thrown. If the lookup fails
	 * the service stays null and nothing is read; a failed read still lets the reset run.
	 */
	public static void flushLogForError(ExecutionContext executionContext,
		ILanguageService languageService, StringBuffer statementErrors)
	{
		// Grab the error log, but do not throw any additional exceptions.
		if (languageService == null)
		{
			try
			{
				IWorkspace workspace = executionContext.getWorkspace();
				languageService = IOMServerUtils.GetILanguageService(workspace);
			}
			catch (Exception e)
			{
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle.getStringResource(
					"SASSubmitInstruction.getSubmitLog.GenericError.txt"); //$NON-NLS-1$
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}
		}
		
		if (languageService != null)
		{
			try
			{
				// Read and then reset log line numbers
				SASLogReader reader = SASLogReader.getInstance();
				// statementErrors receives each error line after the source lines that preceded
				// it.
				String languageServiceLog = reader.getSASLog(languageService, statementErrors);
				executionContext.setSASLog(languageServiceLog);
			}
			catch (Exception e)
			{
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle.getStringResource(
					"SASSubmitInstruction.getSubmitLog.GenericError.txt"); //$NON-NLS-1$
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}
			try
			{
				languageService.ResetLogLineNumbers();
			}
			catch (Exception e)
			{
				Throwable e2 = ChainedException.getRootException(e);
				String msg = IQDataServicesResourceBundle.getStringResource(
					"SASSubmitInstruction.getSubmitLog.GenericError.txt"); //$NON-NLS-1$
				executionContext.appendRunningLog(msg + "> " + e2);
				_logger.error(msg, e2);
			}
		}
	}

	/**
	 * Goes through the property-driven path; for a stored process the loop makes one pass over the
	 * whole parsed log.
	 */
	public String getSASLog(Execution2Interface spExecution, StringBuffer errorText) 
		throws GenericError, TransportException, RemoteException, IllegalStateException
	{
		return _getSASLog(spExecution, errorText);
	}
	
	/**
	 * Fetches the whole log in one call and converts it into the three holder arrays.
	 */
	private void flushLogLines(Execution2Interface spExecution, CarriageControlSeqHolder ccHolder,
		LineTypeSeqHolder ltHolder, StringSeqHolder logLines) throws TransportException, RemoteException, 
		IllegalStateException
	{
		String htmlText = spExecution.readSASLog(2, -1);
		parse(htmlText, ccHolder, ltHolder, logLines);
	}

	/**
	 * Takes the text between the first "<pre>" and the next "</pre>", splits it at the JVM line
	 * separator, and keeps the line type as state across lines, since a colored span opened on one
	 * line is closed at the start of a later one. Tags recognized at a line's start are stripped
	 * before the line is unescaped and stored.
	 */
	private void parse(String htmlText, CarriageControlSeqHolder ccHolder, LineTypeSeqHolder ltHolder, 
		StringSeqHolder logLines) throws TransportException, RemoteException, IllegalStateException
	{
		// Only this JVM's separator is recognized, so text whose lines end differently is kept as
		// a single line.
		String lineSep = (String) AccessController.doPrivileged(
				new GetPropertyAction("line.separator"));
		MessageFormat warningEndReader = new MessageFormat("</font></em>{0}");
		MessageFormat noteStartReader = new MessageFormat("<font color=blue>{0}");
		MessageFormat noteEndReader = new MessageFormat("</font>{0}");
		MessageFormat errorStartReader = new MessageFormat("<strong><font color=red>{0}");
		MessageFormat errorEndReader = new MessageFormat("</font></strong>{0}");
		MessageFormat warningStartReader = new MessageFormat("<em><font color=green>{0}");
		// {1} takes the text up to the first "<pre>", {0} the text up to the next "</pre>", and
		// {2} the rest.
		MessageFormat preReader = new MessageFormat("{1}<pre>{0}</pre>{2}");
		
		ParsePosition pos = new ParsePosition(0);
		Object[] parts = preReader.parse(htmlText, pos);
		// MessageFormat.parse leaves the position at 0 when the pattern does not match, and the
		// holders are then not assigned.
		if (pos.getIndex() != 0)
		{
			String insidePre = (String)parts[0];
			// There is an assumption that there aren't any zero-characters in the log.
			// Replace a standard line separator with a single zero character to split on.
			insidePre = insidePre.replaceAll(lineSep, "\000");
			String[] lines = insidePre.split("\000"); // zero character
			List strings = new ArrayList();
			List lts = new ArrayList();
			List ccs = new ArrayList();
			
			LineType lineType = LineType.LineTypeNormal;
			
			for (int i=0; i<lines.length; ++i)
			{
				String htmlLine = lines[i];
				String textLine = htmlLine;
				// An end tag is recognized only at the very start of a line. Example:
				// "<strong><font color=red>ERROR: bad" is an Error line with text "ERROR: bad"; a
				// following "</font></strong>" closes it and is stored as an empty Normal line.
				if (lineType == LineType.LineTypeError)
				{
					pos.setIndex(0);
					parts = errorEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0)
					{
						lineType = LineType.LineTypeNormal;
						textLine = (String)parts[0];
					}
				}
				else if (lineType == LineType.LineTypeWarning)
				{
					pos.setIndex(0);
					parts = warningEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0)
					{
						lineType = LineType.LineTypeNormal;
						textLine = (String)parts[0];
					}
				}
				else if (lineType == LineType.LineTypeNote)
				{
					pos.setIndex(0);
					parts = noteEndReader.parse(textLine, pos);
					if (pos.getIndex() != 0)
					{
						lineType = LineType.LineTypeNormal;
						textLine = (String)parts[0];
					}
				}
				else if (lineType == LineType.LineTypeTitle)
				{
					// A heading marks only its own line, so the next line starts from Normal
					// again.
					lineType = LineType.LineTypeNormal;
				}
				// Start tags are checked in the order error, warning, note, and only outside an
				// open span; as a closing tag has just reset the type, "</font></strong><em><font
				// color=green>WARNING: x" closes the error and opens a warning.
				if (lineType == LineType.LineTypeNormal ||
					lineType == LineType.LineTypeSource)
				{
					pos.setIndex(0);
					parts = errorStartReader.parse(textLine, pos);
					if (pos.getIndex() != 0)
					{
						lineType = LineType.LineTypeError;
						textLine = (String)parts[0];
					}
					else
					{
						pos.setIndex(0);
						parts = warningStartReader.parse(textLine, pos);
						if (pos.getIndex() != 0)
						{
							lineType = LineType.LineTypeWarning;
							textLine = (String)parts[0];
						}
						else
						{
							pos.setIndex(0);
							parts = noteStartReader.parse(textLine, pos);
							if (pos.getIndex() != 0)
							{
								lineType = LineType.LineTypeNote;
								textLine = (String)parts[0];
							}
						}
					}
				}
				
				// Entities are decoded before the pattern tests, so the tests see the displayed
				// text.
				String realText = unescape(textLine);
				CarriageControl cctl = CarriageControl.CarriageControlNormal;
				
				// Only Normal and Source lines are reclassified; Error, Warning and Note lines
				// keep their type even when numbered. A Source type carried from the previous line
				// stays Source for an unnumbered, untagged line, since nothing here resets it.
				if (lineType == LineType.LineTypeNormal ||
					lineType == LineType.LineTypeSource)
				{
					if (realText.matches(NUMBERED_SASLOG_PAGEHEADING_PATTERN))
					{
						lineType = LineType.LineTypeTitle;
						// Page headings get the new-page carriage control; every other line stays
						// Normal.
						cctl = CarriageControl.CarriageControlNewPage;
					}  
					else if (realText.matches(NUMBERED_SASLOG_LINE_PATTERN))
					{
						lineType = LineType.LineTypeSource; // override 
					}					
				}
				ccs.add(cctl);
				lts.add(lineType);
				strings.add(unescape(textLine));
			}
			
			// The three lists grow together, so the arrays have the equal length the reading loop
			// relies on.
			logLines.value = (String[]) strings.toArray(new String[strings.size()]);
			ltHolder.value = (LineType[]) lts.toArray(new LineType[lts.size()]);
			ccHolder.value = (CarriageControl[]) ccs.toArray(new CarriageControl[ccs.size()]);
		}
	}
	
	/**
	 * Decodes only these three entities; others such as "&quot;" are left as they are.
	 */
	private static String unescape(String escapedString)
	{
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return escapedString.
			replaceAll("&lt;", "<").
			replaceAll("&gt;", ">").
			replaceAll("&amp;", "&");
	}
}
