# SQL of the dictionary library (SASHELP: views of the tables and columns of every library).
# Loaded by core.persistence.sql.Schema; %SASHELP% becomes the library name.
sashelp.fetch.TableDictionary=select MEMLABEL from %SASHELP%.VTABLE where LIBNAME = upper(?) and MEMNAME = upper(?)
sashelp.fetch.ColumnDictionary=select NAME, LABEL, TYPE, FORMAT, IDXUSAGE, VARNUM from %SASHELP%.VCOLUMN where LIBNAME = upper(?) and MEMNAME = upper(?) order by VARNUM
