# SQL of the LOOKUP library (lookup tables). Loaded by core.persistence.sql.Schema; %LOOKUP% becomes
# the library name. Each select lists the lookup tables of one group (column 1: table name).
lookup.select.other.LookupAttributes1=select TABLENAME from %LOOKUP%.LOOKUP_TABLES where GROUPNO = 1 order by TABLENAME
lookup.select.other.LookupAttributes2=select TABLENAME from %LOOKUP%.LOOKUP_TABLES where GROUPNO = 2 order by TABLENAME
lookup.select.other.LookupAttributes3=select TABLENAME from %LOOKUP%.LOOKUP_TABLES where GROUPNO = 3 order by TABLENAME
