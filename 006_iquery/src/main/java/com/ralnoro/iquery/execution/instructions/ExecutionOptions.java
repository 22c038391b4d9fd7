package com.ralnoro.iquery.execution.instructions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** <p>Options in force during query execution. Facets include: </p>
 * <ul>
 *  <li>input and output row limits</li>
 *  <li>time limits</li>
 *  <li>output formatting</li>
 * </ul>
 * 
 */
public final class ExecutionOptions
{

 /**
  * Formatted attribute, if true all values will be formatted with internal formatter
  * 
  */

 private boolean _isFormatted = true;

 /**
  * Maximum number of output rows (output from execution)
  * 
  * <p>A value of -1 is valid and indicates no maximum.</p>
  */

 private int _maxOutputRows = -1;

 /**
  * Maximum number of imput rows (input to execution)
  * 
  * <p>A value of -1 is valid and indicates no maximum.</p>
  */
 private int _maxInputRows = -1;

 /**
  * Execution time limit (measured in seconds)
  * 
  * <p>A value of -1 is valid and indicates no limit.</p>
  */
 private int _maxSeconds = -1;

	/**
	 * Both naming flags default to false and appear in toString; nothing else in this class reads
	 * them.
	 */
	private boolean _useValidVarNameAny = false;
	private boolean _useValidMemNameExtend = false;

 /**
  * Logger
  */
 private final static Logger _logger = LogManager.getLogger(ExecutionOptions.class);

 public boolean isFormatted()
 {
  return _isFormatted;
 }

 public int getMaxOutputRows()
 {
  return _maxOutputRows;
 }

 public int getMaxInputRows()
 {
  return _maxInputRows;
 }

 public int getExecutionTimeLimit()
 {
  return _maxSeconds;
 }

 public void setFormatted(boolean isFormatted)
 {
  _isFormatted = isFormatted;
 }

 /**
  * No range check is made here or in the other limit setters. Only -1 is documented as "no limit",
  * and any other negative value is stored as given.
  */
 public void setMaxOutputRows(int maxOutputRows)
 {
  _maxOutputRows = maxOutputRows;
 }

 public void setMaxInputRows(int maxInputRows)
 {
  _maxInputRows = maxInputRows;
 }

 public void setExecutionTimeLimit(int maxSeconds)
 {
  _maxSeconds = maxSeconds;
 }

 /**
  * When debug logging is on, this also writes debug log lines, so calling it inside a debug
  * statement produces extra log output. Example: setting MaxOutputRows to 100 and leaving the rest
  * at their defaults gives
  * "ExecutionOptions(MaxOutputRows=100,MaxInputRows=-1,ExecutionTimeLimit=-1,isFormatted=true,UseValidVarNameAny=false,UseValidMemNameExtend=false)".
  */
 public String toString()
 {
  StringBuffer returnString = new StringBuffer();
  
  if (_logger.isDebugEnabled())
  {
   _logger.debug("=====> MaxOutRows set to " + getMaxOutputRows() + " ;");
   _logger.debug("=====> MaxInRows set to " + getMaxInputRows() + " ;");
   _logger.debug("=====> Time Limit set to " + getExecutionTimeLimit() + " ;");
   _logger.debug("=====> Formatted output set to " + isFormatted() + " ;");
   _logger.debug("=====> use VALIDVARNAME=ANY set to " + getUseValidVarNameAny() + " ;");
  }
  
  returnString = returnString.append("ExecutionOptions(");
  returnString.append("MaxOutputRows=").append(getMaxOutputRows());
  returnString.append(",MaxInputRows=").append(getMaxInputRows());
  returnString.append(",ExecutionTimeLimit=").append(getExecutionTimeLimit());
  returnString.append(",isFormatted=").append(isFormatted());
  returnString.append(",UseValidVarNameAny=").append(getUseValidVarNameAny());
  returnString.append(",UseValidMemNameExtend=").append(getUseValidMemNameExtend());
  returnString.append(')');
  
  return returnString.toString();
 }

	public boolean getUseValidVarNameAny()
	{
		return _useValidVarNameAny;
	}
	public void setUseValidVarNameAny(boolean useValidVarNameAny)
	{
		_useValidVarNameAny = useValidVarNameAny;
	}

	public boolean getUseValidMemNameExtend()
	{
		return _useValidMemNameExtend;
	}

	public void setUseValidMemNameExtend(boolean useValidMemNameExtend)
	{
		_useValidMemNameExtend = useValidMemNameExtend;
	}
}
