/* %BWListOfTables: the tables of an InfoCube (objType=INFOCUBE: fact tables /BIC/F and /BIC/E,
 * dimension tables) or of an ODS object (its active table /BIC/A..00), and the master, text and
 * SID tables of their InfoObjects. out= gets name, table_type, seqno, bwobject and txtlg; the
 * data model of the object (iobjnm, type) is left in work.datamodel. */
%macro BWListOfTables(bwmetalib=, object=, objType=INFOCUBE, out=, return=);
  %local objtab objcol;
  %let objtab=%_bwobjtab(&objType);
  %let objcol=%_bwobjcol(&objType);
  %_bwcheck(&bwmetalib..&objtab, return=&return);
  %if &_bwok %then %_bwcheck(&bwmetalib..rsdiobj, return=&return);
  %if not &_bwok %then %return;

  data work.datamodel(keep=iobjnm type chktab txttab sidtab);
    length iobjnm $30 type $3;
    if _n_ = 1 then do;
      declare hash io(dataset: "&bwmetalib..rsdiobj(where=(objvers='A'))");
      io.defineKey('iobjnm');
      io.defineData('iobjtp', 'chktab', 'txttab', 'sidtab');
      io.defineDone();
    end;
    set &bwmetalib..&objtab(where=(&objcol="&object" and objvers='A'));
    length iobjtp $3 chktab txttab sidtab $30;
    if io.find() = 0;
    type = iobjtp;
  run;

  data &out(keep=name table_type seqno bwobject txtlg);
    length name $30 table_type $10 seqno 8 bwobject $30 txtlg $60;
    txtlg = '';
    %if %upcase(&objType)=INFOCUBE %then %do;
      if _n_ = 1 then do;
        bwobject = "&object";
        table_type = 'FACT';
        seqno = 1; name = "/BIC/F&object"; output;
        seqno = 2; name = "/BIC/E&object"; output;
        do until (eod);
          set &bwmetalib..rsddime(where=(infocube="&object" and objvers='A')) end=eod;
          table_type = 'DIMENSION'; seqno = 3; name = tablnm; bwobject = dimension; output;
        end;
      end;
    %end;
    %else %do;
      if _n_ = 1 then do;
        table_type = 'ODS'; seqno = 1; name = "/BIC/A&object.00"; bwobject = "&object"; output;
      end;
    %end;
    set work.datamodel;
    bwobject = iobjnm;
    if chktab ne '' then do; table_type = 'MASTER'; seqno = 4; name = chktab; output; end;
    if txttab ne '' then do; table_type = 'TEXT';   seqno = 5; name = txttab; output; end;
    if sidtab ne '' then do; table_type = 'SID';    seqno = 6; name = sidtab; output; end;
  run;
  %_bwrc(return=&return);
%mend BWListOfTables;
