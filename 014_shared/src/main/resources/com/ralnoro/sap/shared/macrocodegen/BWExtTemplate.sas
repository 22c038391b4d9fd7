/* %BWext: extracts the BW metadata of the SAP BW system (library sapbwlib) into the metadata
 * library bwmetalib: exttab=Y the table list, extfld=Y their fields, extbw=Y the BW object tables
 * (InfoCubes, ODS objects, dimensions and their InfoObjects, with texts in the given language),
 * extio=Y the InfoObject dictionary. object= restricts the BW object tables to one InfoCube or ODS.
 * merge=Y appends to existing tables, N replaces them. */
%macro _bwcopy(sapbwlib, bwmetalib, tab, merge, where);
  %if %upcase(&merge)=Y and %sysfunc(exist(&bwmetalib..&tab)) %then %do;
    data work._bwnew;
      set &sapbwlib..&tab(where=(&where));
    run;
    proc append base=&bwmetalib..&tab data=work._bwnew force;
    run;
  %end;
  %else %do;
    data &bwmetalib..&tab;
      set &sapbwlib..&tab(where=(&where));
    run;
  %end;
%mend _bwcopy;

%macro BWext(sapbwlib=, bwmetalib=, merge=N, exttab=Y, extfld=Y, extbw=Y, extio=N,
             language=E, return=, object=);
  %local cubewhere odswhere t;
  %let cubewhere=objvers='A';
  %let odswhere=objvers='A';
  %if %length(&object) %then %do;
    %let cubewhere=objvers='A' and infocube="&object";
    %let odswhere=objvers='A' and odsobject="&object";
  %end;
  %if %upcase(&exttab)=Y %then %do;
    %_bwcopy(&sapbwlib, &bwmetalib, dd02l, &merge, as4local='A');
    %_bwcopy(&sapbwlib, &bwmetalib, dd02t, &merge, as4local='A' and ddlanguage="&language");
  %end;
  %if %upcase(&extfld)=Y %then %do;
    %_bwcopy(&sapbwlib, &bwmetalib, dd03l, &merge, as4local='A');
    %_bwcopy(&sapbwlib, &bwmetalib, dd04t, &merge, as4local='A' and ddlanguage="&language");
  %end;
  %if %upcase(&extbw)=Y %then %do;
    %do t=1 %to 3;
      %_bwcopy(&sapbwlib, &bwmetalib, %scan(rsdcube rsddime rsdcubeiobj, &t), &merge, &cubewhere);
    %end;
    %_bwcopy(&sapbwlib, &bwmetalib, rsdcubet, &merge, &cubewhere and langu="&language");
    %_bwcopy(&sapbwlib, &bwmetalib, rsddimet, &merge, objvers='A' and langu="&language");
    %_bwcopy(&sapbwlib, &bwmetalib, rsdodso, &merge, &odswhere);
    %_bwcopy(&sapbwlib, &bwmetalib, rsdodsoiobj, &merge, &odswhere);
    %_bwcopy(&sapbwlib, &bwmetalib, rsdodsot, &merge, &odswhere and langu="&language");
  %end;
  %if %upcase(&extio)=Y %then %do;
    %_bwcopy(&sapbwlib, &bwmetalib, rsdiobj, &merge, objvers='A');
    %_bwcopy(&sapbwlib, &bwmetalib, rsdiobjt, &merge, objvers='A' and langu="&language");
    %_bwcopy(&sapbwlib, &bwmetalib, rsdbchatr, &merge, objvers='A');
  %end;
  %if &syserr > 4 %then %_bwrc(return=&return, rc=&syserr, msgcode=error_incomplete_metadata, message=&syserrortext);
  %else %_bwrc(return=&return);
%mend BWext;
