package com.ralnoro.sap.shared.util.service;

/**
 * This class provides some constants that can be used by
 * various service implementers
 */
public class ServiceConstants
{
  /**
   * Error message key for fault in Base SAS code
   */
  public static final String ERROR_SAS_BASE_CODE = "Error.SAS.Base.Code.txt";
  
  /**
   * Error message key for fault in SQL statement
   */
  public static final String ERROR_SQL = "Error.SQL.txt";

  /**
   * General error message
   */
	public static final String ERROR_GENERAL = "Error.General.txt";	
}
