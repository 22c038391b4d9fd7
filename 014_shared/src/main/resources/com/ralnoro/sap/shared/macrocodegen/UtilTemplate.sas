/* Utility macros of the BW code.
 * %_bwrc writes the one-row return table (returncode, msgcode, message) that the Java code reads.
 * %_bwcheck sets &_bwok to 0 and writes an error return table when a data set is missing. */
%macro _bwrc(return=, rc=0, msgcode=, message=);
  data work.&return;
    length returncode 8 msgcode $40 message $200;
    returncode = &rc;
    msgcode = "&msgcode";
    message = "&message";
  run;
%mend _bwrc;

%macro _bwcheck(ds, return=);
  %global _bwok;
  %let _bwok=1;
  %if not %sysfunc(exist(&ds)) %then %do;
    %let _bwok=0;
    %_bwrc(return=&return, rc=1, msgcode=error_missing_metatable, message=&ds);
  %end;
%mend _bwcheck;

/* _bwobjtab: the BW metadata table that lists the InfoObjects of an InfoCube or ODS object */
%macro _bwobjtab(objType);
  %if %upcase(&objType)=INFOCUBE %then rsdcubeiobj; %else rsdodsoiobj;
%mend _bwobjtab;
/* _bwobjcol: the column of that table naming the InfoCube or ODS object */
%macro _bwobjcol(objType);
  %if %upcase(&objType)=INFOCUBE %then infocube; %else odsobject;
%mend _bwobjcol;
