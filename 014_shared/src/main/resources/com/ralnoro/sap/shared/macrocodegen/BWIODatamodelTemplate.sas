/* %BWIODatamodel: for each row of in= whose column id= holds an InfoObject name, the InfoObject
 * type, long text and master, text and SID tables. out= gets iobjnm, type, txtlg, chktab, txttab
 * and sidtab; rows naming no InfoObject are dropped. */
%macro BWIODatamodel(bwmetalib=, in=, id=, out=, return=);
  %_bwcheck(&bwmetalib..rsdiobj, return=&return);
  %if &_bwok %then %_bwcheck(&in, return=&return);
  %if not &_bwok %then %return;
  data &out(keep=iobjnm type txtlg chktab txttab sidtab);
    length iobjnm $30 type iobjtp $3 txtlg $60 chktab txttab sidtab $30;
    if _n_ = 1 then do;
      declare hash io(dataset: "&bwmetalib..rsdiobj(where=(objvers='A'))");
      io.defineKey('iobjnm');
      io.defineData('iobjtp', 'chktab', 'txttab', 'sidtab');
      io.defineDone();
      declare hash tx(dataset: "&bwmetalib..rsdiobjt");
      tx.defineKey('iobjnm');
      tx.defineData('txtlg');
      tx.defineDone();
    end;
    set &in;
    iobjnm = &id;
    if io.find() = 0;
    type = iobjtp;
    if tx.find() ne 0 then txtlg = '';
  run;
  %_bwrc(return=&return);
%mend BWIODatamodel;
