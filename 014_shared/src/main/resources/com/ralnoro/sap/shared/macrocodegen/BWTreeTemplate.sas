/* %bwtree: the tree of BW objects (nodes=A: InfoCubes and ODS objects) with their long texts;
 * objects without a text get default_text. out= gets node, txtlg and type (INFOCUBE, ODS or
 * ODS_TRANS for a transactional ODS object), sorted by node. */
%macro bwtree(bwmetalib=, out=, default_text=, nodes=A, return=);
  %_bwcheck(&bwmetalib..rsdcube, return=&return);
  %if &_bwok %then %_bwcheck(&bwmetalib..rsdodso, return=&return);
  %if not &_bwok %then %return;
  data &out(keep=node txtlg type);
    length node $30 txtlg $60 type $10;
    if _n_ = 1 then do;
      declare hash ct(dataset: "&bwmetalib..rsdcubet");
      ct.defineKey('infocube');
      ct.defineData('txtlg');
      ct.defineDone();
      declare hash ot(dataset: "&bwmetalib..rsdodsot");
      ot.defineKey('odsobject');
      ot.defineData('txtlg');
      ot.defineDone();
    end;
    set &bwmetalib..rsdcube(where=(objvers='A') in=incube)
        &bwmetalib..rsdodso(where=(objvers='A'));
    if incube then do;
      node = infocube; type = 'INFOCUBE';
      if ct.find() ne 0 then txtlg = "&default_text";
    end;
    else do;
      node = odsobject; type = ifc(odsotype = 'T', 'ODS_TRANS', 'ODS');
      if ot.find() ne 0 then txtlg = "&default_text";
    end;
  run;
  proc sort data=&out;
    by node;
  run;
  %_bwrc(return=&return);
%mend bwtree;
