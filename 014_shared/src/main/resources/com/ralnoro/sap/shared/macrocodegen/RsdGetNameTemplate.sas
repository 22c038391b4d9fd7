/* %rsdgetname: the external (technical) name of a BW object given its internal name, looked up in
 * the extracted BW metadata (rsdcube for InfoCubes, rsdodso for ODS objects, column intname).
 * out= gets one column extname with one row, or no row when the name is not known. */
%macro rsdgetname(bwmetalib=, objType=ODS, intname=, out=, return=);
  %local tab col;
  %if %upcase(&objType)=INFOCUBE %then %do; %let tab=rsdcube; %let col=infocube; %end;
  %else %do; %let tab=rsdodso; %let col=odsobject; %end;
  %_bwcheck(&bwmetalib..&tab, return=&return);
  %if &_bwok %then %do;
    data &out(keep=extname);
      length extname $30;
      set &bwmetalib..&tab(where=(objvers='A' and upcase(intname)=upcase("&intname")));
      extname = &col;
      output;
      stop;
    run;
    %_bwrc(return=&return);
  %end;
%mend rsdgetname;
