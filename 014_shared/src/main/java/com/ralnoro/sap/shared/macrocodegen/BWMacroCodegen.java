package com.ralnoro.sap.shared.macrocodegen;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.LibraryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * Generates SAS macro code for accessing SAP BW metadata.
 */
public class BWMacroCodegen {

	/**
	 * These are the only codes getErrorMessage turns into text. They are matched
	 * case-insensitively, and any other non-empty code yields an empty string.
	 */
	private static final String[] validMessageCodes = 
	{"error_missing_metatables", 
	 "error_missing_metatable", 
	 "error_invalid_object", 
	 "error_invalid_parameter", 
	 "warn_no_top_infoarea",
	 "error_missing_table",
	 "error_ods_notintables",
	 "error_fact_notintables",
	 "error_nodetails",
	 "error_incomplete_metadata",
	 "bapireturn"}; 


  /**
   * Returns the name of the macro definition file for the bw extraction macro
   */
  public static String getBWExtTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWExtTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw rsdo get name that is used in several modules
   */
  public static String getRsdGetNameTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/RsdGetNameTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw utils that are used in several modules
   */
  public static String getUtilTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/UtilTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw tree macro
   */
  public static String getBWTreeTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWTreeTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw list of tables macro
   */
  public static String getBWListOfTablesTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWListOfTablesTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw list of InfoObjects macro
   */
  public static String getBWListOfInfoObjectsTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWListOfInfoobjectsTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw data model macro
   */
  public static String getBWDataModelTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWDatamodelTemplate.sas";
  }

  /**
   * Returns the name of the macro definition file for the bw InfoObject data model macro
   */
  public static String getBWInfoObjectDataModelTemplateName( ){
    return "com/ralnoro/sap/shared/macrocodegen/BWIODatamodelTemplate.sas";
  }

  /**
   * Returns the SAS macro code for the bw extraction macro BWext
   * @param sapLib SAS library for BW tables
   * @param metaLib SAS library for meta tables
   * @param language language passed to the macro
   * @param merge MERGE parameter for BWext
   * @param cubeName name of the InfoCube/ODS for which extraction code should be
   * generated
   * @param rcTabName name of the table that is used to hold return codes for this
   * work
   */
  public static String genBWExtractCode(SASLibrary sapLib, SASLibrary metaLib, String language, char merge, String cubeName, String rcTabName) throws MdException, RemoteException {
    // The capacities are only starting sizes; the buffer grows as the templates are appended.
    StringBuffer buf = new StringBuffer(2000);
    appendInitStatements(sapLib, language, metaLib, buf);

    /* add macro definitions */
    readMacroCodeTemplate(buf, getUtilTemplateName());
    readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
    readMacroCodeTemplate(buf, getBWExtTemplateName());

    /* add complete extracting */
    genBWExtMacroCall(sapLib.getLibref(), metaLib.getLibref(), merge, language, true, true, true, false, cubeName.toUpperCase(), rcTabName, buf);

    /* clear the libnames */
    buf.append("\nlibname ").append(metaLib.getLibref()).append(" clear;\n");
    buf.append("\nlibname ").append(sapLib.getLibref()).append(" clear;\n");

    return buf.toString();
  }

  /**
   * Returns the SAS macro code for the bw extraction macro BWext
   * @param sapLib SAS library for BW tables
   * @param metaLib SAS library for meta tables
   * @param language language passed to the macro
   * @param merge MERGE parameter for BWext
   * @param extractTables boolean indicating whether the table information should be retrieved
   * @param extractFields boolean indicating whether the field information should be retrieved
   * @param extractMetaTabs boolean controlling whether the Metadata tables are extracted
   * @param extractInfoObjs boolean controlling whether the global InfoObject dictionary is extracted
   * @param rcTabName name of the table that is used to hold return codes for this work
   */
  public static String genBWExtractCode(SASLibrary sapLib, SASLibrary metaLib, 
                                        String language, char merge, boolean extractTables, boolean extractFields, 
                                        boolean extractMetaTabs, boolean extractInfoObjs, String rcTabName) throws MdException, RemoteException {
    StringBuffer buf = new StringBuffer(2000);
    appendInitStatements(sapLib, language, metaLib, buf);

    /* add macro definitions */
    readMacroCodeTemplate(buf, getUtilTemplateName());
    readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
    readMacroCodeTemplate(buf, getBWExtTemplateName());

    /* add complete extracting */
    genBWExtMacroCall(sapLib.getLibref(), metaLib.getLibref(), merge, language, extractTables, extractFields, extractMetaTabs, extractInfoObjs, 
                      null, rcTabName, buf);

    /* clear the libnames */
    buf.append("\nlibname ").append(metaLib.getLibref()).append(" clear;\n");
    buf.append("\nlibname ").append(sapLib.getLibref()).append(" clear;\n");
    return buf.toString();		
  }
  
  /** 
   * Returns the SAS macro code that builds the list of tables for an InfoCube
   * and adds its key figures to the fact tables.
   * @param bwMetaLib SAS library reference to library that holds the SAP metadata tables
   * @param infoCube name of the InfoCube for which we build the tables list
   * @param outLib SAS Library reference for where the table list should be stored
   * @param outTab table name for table list
   * @param rcTab table name for return code messages returned by this macro
   */
  public static String genBWInfoCubeListOfTablesCode(String bwMetaLib, String infoCube, String outLib, String outTab, String rcTab) 
    throws MdException, RemoteException {
      StringBuffer buf = new StringBuffer(1000);

      /* add macro definitions */
      readMacroCodeTemplate(buf, getUtilTemplateName());
      readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
      readMacroCodeTemplate(buf, getBWListOfTablesTemplateName());

      /* delete view/table which may be hanging around */
      genDatasetDeleteStmt(outLib, outTab, buf);
      // work._datamodel is dropped before the CREATE VIEW below, so a view left over from an
      // earlier run cannot get in the way; proc datasets removes it whether it is a table or a
      // view.
      genDatasetDeleteStmt("work", "_datamodel", buf);

      /* add complete extraction */
      genBWListOfTablesMacroCall(bwMetaLib, infoCube, true, outLib, outTab, rcTab, buf);

      /* add view on the key figures of the datamodel */
      buf.append("/* create a view for the key figures */\n");
      buf.append("proc sql;\n");
      // The view is defined after the list-of-tables call, so it reads work.datamodel only once
      // that call has been generated ahead of it.
      buf.append("  create view work._datamodel as\n");
      buf.append("    select iobjnm\n");
      buf.append("       from work.datamodel\n");
      buf.append("       where type='KYF';\n");
      buf.append("quit;\n");

      /* now add all key figures to the fact tables */
      buf.append("/* add key figures as BWOBJECT to fact tables */\n");
      buf.append("%let dataset=").append(outLib).append('.').append(outTab).append(";\n");
      buf.append("data &dataset;\n");
      buf.append("  set &dataset;\n");
      // iobjnm must be declared in the step so the hash can bind its key and data to it, and rc
      // receives the iterator return codes; both are dropped so they do not appear in the output
      // table.
      buf.append("  length iobjnm $30 rc 8;\n");
      buf.append("  drop iobjnm rc;\n");
      // The hash and iterator are built only on the first iteration and kept for the whole step;
      // the iterator is declared after ht because it names that hash object.
      buf.append("  if _n_ = 1 then do;\n");
      buf.append("      declare Hash ht(dataset: 'work._datamodel');\n");
      buf.append("      declare hiter myiter ('ht');\n");
      buf.append("      ht.defineKey('iobjnm');\n");
      buf.append("      ht.defineData('iobjnm');\n");
      buf.append("      ht.defineDone();\n");
      buf.append("  end;\n");
      buf.append("  if table_type = 'FACT' then do;\n");
      // A FACT row counts only when '/F' appears after the first character of its name; a match at
      // position 1 returns 1 and falls to the else branch, so that row is written once, unchanged.
      buf.append("     if index (upcase(name),'/F') > 1 then do;\n");
      // Each qualifying FACT row is written once per key figure in the hash, with bwobject set to
      // that key figure; for example, one row and three key figures give three rows. With no key
      // figures, the row is not written at all.
      buf.append("         rc=myiter.first();\n");
      buf.append("         do while(rc=0);\n");
      buf.append("            bwobject = iobjnm;\n");
      buf.append("            output;\n");
      buf.append("            rc=myiter.next();\n");
      buf.append("         end;\n");
      buf.append("     end;\n");
      buf.append("     else output;\n");
      buf.append("  end;\n");
      buf.append("  else output;\n");
      buf.append("run;\n");
      return buf.toString();
  }    

  /** 
   * Returns the SAS macro code that builds the list of tables for an InfoCube/ODS.
   * If the macro succeeds, fact table entries with Seqno 2 are removed from the list.
   * @param bwMetaLib SAS library reference to library that holds the SAP metadata tables
   * @param objName name of the InfoCube/ODS for which we build the tables list
   * @param isInfoCube flag indicating whether object is an infocube. If false, it is an ODS
   * @param outLib SAS Library reference for where the table list should be stored
   * @param outTab table name for table list
   * @param rcTab table name for return code messages returned by this macro
   */
  public static String genBWListOfTablesCode(String bwMetaLib, String objName, boolean isInfoCube, String outLib, String outTab, String rcTab) 
    throws MdException, RemoteException {
      StringBuffer buf = new StringBuffer(2000);

      /* add macro definitions */
      readMacroCodeTemplate(buf, getUtilTemplateName());
      readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
      readMacroCodeTemplate(buf, getBWListOfTablesTemplateName());
      readMacroCodeTemplate(buf, getBWDataModelTemplateName());

      /* delete view/table which may be hanging around */
      genDatasetDeleteStmt(outLib, outTab, buf);

      /* add complete extraction */
      genBWListOfTablesMacroCall(bwMetaLib, objName, isInfoCube, outLib, outTab, rcTab, buf);

      // The check is wrapped in a macro because it needs %if ... %then %do, and the macro is
      // called right after its definition.
      buf.append("%macro checkvalidity;\n");
      // errcode starts at 0, so if the return-code table has no rows, SELECT INTO assigns nothing
      // and the FACT rows with Seqno 2 are still deleted. With several rows, only the first row's
      // returncode is used.
      buf.append("%let errcode=0;\n");
      buf.append("proc sql noprint;\n");
      buf.append("select returncode into :errcode from work.").append(rcTab).append(";\n");
      buf.append("quit;\n");
      buf.append("%if &errcode EQ 0 %then %do;\n");
      buf.append("proc sql noprint;\n");
      buf.append("  delete from ").append(outLib).append('.').append(outTab);
      buf.append("  where Seqno=2 and upcase(table_type)='FACT' ;");
      buf.append("quit;\n");
      buf.append("%end;\n");
      buf.append("%mend;\n");
      buf.append("%checkvalidity;\n");
    
      return buf.toString();
  }
  
  /** 
   * Returns the SAS macro code that gathers Information for the given InfoCube/ODS.
   * @param metaLibref SAS library reference to library that holds the SAP metadata tables
   * @param objName name of the InfoCube/ODS for which the details should be returned
   * @param isInfoCube boolean indicating whether this is an InfoCube or an ODS
   * @param withFieldNames boolean indicating whether the SAP Field Name (FIELDNAME) 
   *                       should be added to the output
   * @param outLib SAS library reference where the Information Object should be stored
   * @param outTab Information Object table name
   * @param rcTabName table name, returned by this macro for status and error information 
   */
  public static String genBWDataModelCode(String metaLibref, String objName, boolean isInfoCube, 
                                          boolean withFieldNames, String outLib, String outTab, String rcTabName) 
    throws MdException, RemoteException {
      StringBuffer buf = new StringBuffer(2000);

      /* add macro definitions */
      readMacroCodeTemplate(buf, getUtilTemplateName());
      readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
      readMacroCodeTemplate(buf, getBWDataModelTemplateName());

      /* delete view/table which may be hanging around */
      genDatasetDeleteStmt(outLib, outTab, buf);

      /* add complete extraction */
      genBwDataModelMacroCall(metaLibref, objName, isInfoCube, withFieldNames, outLib, outTab, rcTabName, buf);

      return buf.toString();
  }
  
  /** 
   * Returns the SAS macro code that lists the InfoObjects of the given InfoCube/ODS.
   * @param metaLibref SAS library reference to library that holds the SAP metadata tables
   * @param objName name of the InfoCube/ODS for which the details should be returned
   * @param isInfoCube boolean indicating whether this is an InfoCube or an ODS
   * @param outLib SAS library reference where the Information Object should be stored
   * @param outTab Information Object table name
   * @param rcTabName table name, returned by this macro for status and error information 
   */
  public static String genBWListOfInfoObjectsCode(String metaLibref, String objName, boolean isInfoCube, 
                                                  String outLib, String outTab, String rcTabName) 
    throws MdException, RemoteException {
      StringBuffer buf = new StringBuffer(2000);

      /* add macro definitions */
      readMacroCodeTemplate(buf, getUtilTemplateName());
      readMacroCodeTemplate(buf, getBWListOfInfoObjectsTemplateName());

      /* delete view/table which may be hanging around */
      genDatasetDeleteStmt(outLib, outTab, buf);

      /* add macro call */
      buf.append("%BWlistOfInfoobjects(\n");
      buf.append("   bwmetalib=").append(metaLibref).append(", \n");
      buf.append("       object=").append(objName).append(",\n");
      // objType is INFOCUBE when isInfoCube is true, otherwise ODS; the same mapping is used by
      // the other macro calls.
      buf.append("       objType=").append(isInfoCube ? "INFOCUBE" : "ODS").append(",\n");
      buf.append("       out=").append(outLib).append('.').append(outTab).append(",\n");
      buf.append("       return=").append(rcTabName);
      buf.append(");\n");
    
      return buf.toString();
  }

  /** 
   * Returns the SAS macro code that builds the BW tree.
   * @param metaLibref SAS library reference to library that holds the SAP metadata tables
   * @param outLib SAS library reference for where the tree should be stored
   * @param outTab tree table name
   * @param rcTabName table name, returned by this macro for status and error information 
   */
  public static String genBWTreeMacroCode(String metaLibref, String outLib, String outTab, String rcTabName) throws MdException, RemoteException {
    StringBuffer buf = new StringBuffer(200);

    /* retrieve macro definitions */
    readMacroCodeTemplate(buf, getUtilTemplateName());
    readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
    readMacroCodeTemplate(buf, getBWTreeTemplateName());

    /* delete view/table which may be hanging around */
    genDatasetDeleteStmt(outLib, outTab, buf);
    buf.append("%bwtree(\n");
    buf.append("   bwmetalib=").append(metaLibref).append(", \n");
    buf.append("   out=").append(outLib).append('.').append(outTab).append(", \n");
    // %str passes the default text as a literal argument to %bwtree.
    buf.append("   default_text=%str(No text found), \n");
    buf.append("   nodes=A, \n");
    buf.append("   return=").append(rcTabName);
    buf.append("); \n");
    
    return buf.toString();
  }
  
  /** 
   * Returns the SAS macro code that looks up the InfoObject data model for the given table.
   * @param metaLibref SAS library reference to library that holds the SAP metadata tables
   * @param inLib library of the table in which we want to look for InfoObjects
   * @param inTab table name for which we want to find a matching InfoObject
   * @param inField column holding the InfoObject id
   * @param outLib SAS library reference for where the Information Object should be stored
   * @param outTab Information Object table name
   * @param rcTabName table name, returned by this macro for status and error information 
   */
  public static String genBWInfoObjectDataModelMacroCode(String metaLibref, String inLib, String inTab, String inField, 
                                                         String outLib, String outTab, String rcTabName) throws MdException, RemoteException {
    StringBuffer buf = new StringBuffer(200);

    /* retrieve macro definitions */
    readMacroCodeTemplate(buf, getUtilTemplateName());
    readMacroCodeTemplate(buf, getRsdGetNameTemplateName());
    readMacroCodeTemplate(buf, getBWInfoObjectDataModelTemplateName());

    /* delete view/table which may be hanging around */
    genDatasetDeleteStmt(outLib, outTab, buf);

    /* add macro call */
    buf.append("%BWIODatamodel(\n");
    buf.append("   bwmetalib=").append(metaLibref).append(", \n");
    buf.append("   in=").append(inLib).append('.').append(inTab).append(", \n");
    buf.append("   id=").append(inField).append(", \n");
    buf.append("   out=").append(outLib).append('.').append(outTab).append(", \n");
    buf.append("   return=").append(rcTabName);
    buf.append("); \n");
    
    return buf.toString();
  }

  /**
   * Generate a descriptible error message for the macro_name.
   * @param macro_name
   * @return localized error message
   */
  public static String getErrorMessage(String macro_name) {
    return getErrorMessage(macro_name, null);
  }
  
  /**
   * Generate a descriptible error message for the macro_name with the parameters replaced.
   * @param macro_name
   * @param parameterString
   * @return localized error message
   */
   public static String getErrorMessage(String macro_name, String parameterString) {
    // Null or empty input gets the generic message, not an empty string.
    if ((macro_name == null) || (macro_name.length() == 0)) {
		return PropertyBundleFactory.getPropertyBundle(
	          (com.ralnoro.sap.shared.macrocodegen.BWMacroCodegen.class)).getString("Codegen.msg.generic.txt");
	}

	for (int i = 0; i < validMessageCodes.length; i++) {
	  if (validMessageCodes[i].equalsIgnoreCase(macro_name)) {
		// The property key is built from the lower-cased code; for example, "ERROR_NODETAILS"
		// gives "Codegen.msg.error_nodetails.txt". parameterString is passed on for formatString
		// to substitute.
		String propertyKey = "Codegen.msg." + macro_name.toLowerCase() + ".txt";
		 return PropertyBundleFactory.getPropertyBundle(
                 (com.ralnoro.sap.shared.macrocodegen.BWMacroCodegen.class)).formatString(propertyKey, parameterString);
	  }
	}
	
	// A code that is not in the list gives an empty string, not an exception.
	return "";
  }

  /**
   * Generate Access and other statements which are needed by all files.
   */
  private static final void appendInitStatements(SASLibrary sapLib, String language, SASLibrary metaLib, StringBuffer buf) 
    throws MdException, RemoteException {

	/* Delete an existing log file. */
	String logFilePath = System.getProperty("user.home") + File.separatorChar + "log.txt";
	File file = new File(logFilePath);
	if (file.exists()) file.delete();

	file = null;

    generateCopyRightStmt(buf);
    buf.append('\n');
    
    /* set general SAS options */
    buf.append("options threads=0 mlogic=0 mprint = 0 nonotes symbolgen=0;\n");
    
    /* reset the BW RFC logon info */
    buf.append("%let bw_rfc_logon_info=;\n");

    /* assign the references for the SAP BW libraries */
    buf.append(LibraryUtil.getAccessPath(sapLib));
    buf.append(LibraryUtil.getAccessPath(metaLib));
    buf.append("%let bwlib=").append(metaLib.getLibref()).append(";\n"); 
    
    /* setup global macrorc macro var */
    buf.append("%global macrorc language;\n");
    // appendInitStatements writes language unconditionally, so a null here becomes the text "null"
    // in the generated code; genBWExtMacroCall, by contrast, leaves out an empty language.
    buf.append("%let language=").append(language).append(";\n");
    buf.append("%let macrorc=1;\n\n");
  }
	
  /**
   * Append standard comment with copyright information.
   */
  public static void generateCopyRightStmt(StringBuffer buf) {
    buf.append("/* ***********************************************************************\n");
    // The year is the current year from the default calendar when the code is generated.
    buf.append(" * Copyright (C) ").append(Calendar.getInstance().get(Calendar.YEAR));
    buf.append(" SAS Institute Inc., Cary, NC 27513-2414\n");
    buf.append(" * ***********************************************************************\n");
    buf.append(" *  PRODUCT:    SAS Data Surveyor for SAP\n");
    buf.append(" *  SUBSYSTEM:  Access to SAP BW\n");
    buf.append(" */\n");
  }  

  /**
   *  Appends the specified filename's contents in the stringbuffer.
   */
  public static void readMacroCodeTemplate(StringBuffer buf, String sFileName) throws MdException, RemoteException {
    // The path is resolved by the class loader relative to the class path, with no leading slash.
    // If the resource is absent, getResourceAsStream returns null, and InputStreamReader then
    // throws NullPointerException before any text is appended.
    BufferedReader reader = new BufferedReader(new InputStreamReader(com.ralnoro.sap.shared.macrocodegen.BWMacroCodegen.class.getClassLoader().getResourceAsStream(sFileName)));
    if (buf == null) {
      buf = new StringBuffer(1000);
    }
    String line;
    try {
      while((line = reader.readLine()) != null){
        // Every line is re-terminated with '\n' whatever the file used, and a blank line follows
        // each template, so the next template or statement starts on a fresh line.
        buf.append(line).append('\n');
      }
      buf.append('\n');
    }catch (IOException ioe) {
      // I/O failures are wrapped in MdException so callers deal with only the declared exception
      // types; errors from close are ignored.
      throw new MdException(ioe);      
    }finally{
      try{
        reader.close();
      }catch (Exception e){;}
    }
  }

  /**
   * Generate statement in buf for deleting the particular object from the SAS dataset.
   */
  public static void genDatasetDeleteStmt(String lib, String tab, StringBuffer buf) {
    buf.append("/* delete view/table which may be hanging around */\n");
    buf.append("proc datasets lib=").append(lib);
    // nowarn means a member that does not exist produces no warning, and memtype=(data view)
    // removes a table or a view of that name. For example, lib=work, tab=out gives "proc datasets
    // lib=work nolist nowarn memtype=(data view); delete out; quit;".
    buf.append(" nolist nowarn memtype=(data view);\n");
    buf.append("   delete ").append(tab).append(";\n");
    buf.append("quit;\n");
  }
  
  /**
   * Generate the BWext macro code call.
   */
  public static void genBWExtMacroCall(String sapLibref, String metaLibref, char merge, String language,  
                                       boolean extractTables, boolean extractFields, 
                                       boolean extractMetaTabs, boolean extractInfoObjs, 
                                       String objname, String rcTabName, StringBuffer buf) {
    buf.append("%BWext(sapbwlib=").append(sapLibref);
    buf.append(", bwmetalib=").append(metaLibref).append(",\n");
    buf.append("       merge=").append(merge).append(",\n");
    // Each boolean becomes a Y or N flag; for example, extractTables=true and extractFields=false
    // give exttab=Y and extfld=N.
    buf.append("       exttab=").append(extractTables ? 'Y' : 'N').append(",\n");
    buf.append("       extfld=").append(extractFields ? 'Y' : 'N').append(",\n");
    buf.append("       extbw=").append(extractMetaTabs ? 'Y' : 'N').append(",\n");
    buf.append("       extio=").append(extractInfoObjs ? 'Y' : 'N').append(",\n");
    // language= is left out for null or empty input, so the macro's own default applies.
    if ((language != null) && (language.length() > 0)) {
      buf.append("       language=").append(language).append(",\n");
    }
    // return= is written without a trailing comma and object= is added after it only when objname
    // is non-null. This keeps the argument list free of a dangling comma, for example "return=rc)"
    // or "return=rc,\n object=CUBE1\n)".
    buf.append("       return=").append(rcTabName);
    if (objname != null) {
      buf.append(",\n");
      buf.append("       object=").append(objname).append('\n');
    }
    buf.append(");\n");
  }

  /**
   * Generate the BWListOfTables macro code call.
   */
  public static void genBWListOfTablesMacroCall(String bwMetaLib, String cubeName, boolean isInfoCube, 
                                                String outLib, String outTab, String rcTabName, StringBuffer buf) {
    buf.append("%BWListOfTables(\n");
    buf.append("       bwmetalib=").append(bwMetaLib).append(",\n");
    buf.append("       object=").append(cubeName).append(",\n");
    buf.append("       objType=").append(isInfoCube ? "INFOCUBE" : "ODS").append(",\n");
    buf.append("       out=").append(outLib).append('.').append(outTab).append(",\n");
    buf.append("       return=").append(rcTabName);
    buf.append(");\n");
  }
  
  /**
   * Generate the BWDatamodel macro code call.
   */
  public static void genBwDataModelMacroCall(String metaLibref, String objName, boolean isInfoCube, 
                                             boolean withFieldNames, String outLib, String outTab, String rcTabName, StringBuffer buf) {
    buf.append("%BWDatamodel(\n");
    buf.append("   bwmetalib=").append(metaLibref).append(", \n");
    buf.append("   object=").append(objName).append(",\n");
    buf.append("   objType=").append(isInfoCube ? "INFOCUBE" : "ODS").append(",\n");
    buf.append("   out=").append(outLib).append('.').append(outTab).append(",\n");
    // sapColNm is written only when requested and always before return=, so return= stays the last
    // argument with no trailing comma.
    if (withFieldNames) {
      buf.append("   sapColNm=FIELDNAME,\n");
    }
    buf.append("   return=").append(rcTabName);
    buf.append(");\n");
  }
  
}
