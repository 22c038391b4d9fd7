# SQL of the SECMAP library (variables the users may see). Loaded by core.persistence.sql.Schema;
# %SECMAP% becomes the SECMAP library when information-map security is on, else the PARMSL library.
secmap.select.variables.list=select VARID from %SECMAP%.SECVARIABLES where ACCESSIBLE = '1'
secmap.select.variables.access.count=select count(*) from %SECMAP%.SECVARIABLES
secmap.where.variables.access.count=where ACCESSIBLE = '1' and VARID in (?)
secmap.where.datasource.eq=where ACCESSIBLE = '1' and DATASOURCEID = ?
secmap.select.costindex=select count(*) from %SECMAP%.SECVARIABLES where ACCESSIBLE = '1' and upper(VARNAME) = 'COSTINDEX'
secmap.select.variableNames.and.datasource=select VARNAME, DATASOURCEID, DATATYPE, DTDETAIL from %SECMAP%.SECVARIABLES
secmap.where.variableNames.and.datasource=where VARNAME in (?)
