/*
 * Warranty analysis driver (the stored process that sas.wsps.driver.program names).
 * The queue passes the module to run in S_MODULE and its inputs as further S_ macro variables;
 * the module's controller macro is read from PARMSL.MODULESDEFINITION and called. A module
 * writes its results to the log as SOLMSG(SASWarrantyAnalysis): key=value lines, its errors
 * as SOLERR lines. Only the modules below are part of this driver.
 */

/* UTIL_STANDARDDS: for the data selection S_DATASELECTIONID, the analysis options retrieval
   mode (dsspecific when the selection holds options of its own, else standard) and its first
   data source. */
%macro util_standardds;
   %let _wrty_dsids=;
   %let _wrty_hasopt=;
   proc sql noprint;
      select scan(DATASOURCES, 1, ","), HASOPTIONS into :_wrty_dsids, :_wrty_hasopt
         from USERDL.SDS where ID = "&s_dataselectionid";
      select scan(DATASOURCES, 1, ","), HASOPTIONS into :_wrty_dsids, :_wrty_hasopt
         from USERDL.CDS where ID = "&s_dataselectionid";
   quit;
   %if &_wrty_dsids = %then %put SOLERR(SASWarrantyAnalysis): No data source found for data selection &s_dataselectionid;
   %else %do;
      %if &_wrty_hasopt = 1 %then %put SOLMSG(SASWarrantyAnalysis): optionsCase=dsspecific;
      %else %put SOLMSG(SASWarrantyAnalysis): optionsCase=standard;
      %put SOLMSG(SASWarrantyAnalysis): dataSourceId=&_wrty_dsids;
   %end;
%mend util_standardds;

%macro wrtydriver;
   %let _wrty_controller=;
   proc sql noprint;
      select MODULECONTROLLER into :_wrty_controller
         from PARMSL.MODULESDEFINITION where upcase(MODULENAME) = upcase("&s_module");
   quit;
   %if &_wrty_controller = %then %put WARNING: Module &s_module is not defined in PARMSL.MODULESDEFINITION, nothing run.;
   %else &_wrty_controller;
%mend wrtydriver;

%wrtydriver;
