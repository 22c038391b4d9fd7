# SQL of the PARMSL library (parameters: analysis types and options, data sources and data types,
# selection attributes and groups, product build options, locales, user attributes and history,
# news and links, report categories, EI automated defaults).
# Loaded by core.persistence.sql.Schema; %PARMSL% (and %SECMAP%) become the library name. A '?' takes
# a value; a where key is appended to its select. Dates are numbers (seconds since 1 January 1960).

# ---- analysis types and options
parmsl.select.AnalysisTypes=select METANAME, LABEL, SEQNO, CHILDCRITERIA, REPORTGROUP from %PARMSL%.ANALYSISTYPES
parmsl.where.AnalysisType.order.NotEmpty=where SEQNO is not null order by SEQNO
parmsl.select.EITypes=select METANAME from %PARMSL%.ANALYSISTYPES where REPORTGROUP = 'EMERGINGISSUES' order by SEQNO
parmsl.select.EIStatusTypes=select METANAME, LABEL from %PARMSL%.EISTATUSTYPES order by SEQNO
parmsl.select.AnalysisOptionGroups=select ID, LABEL, SEQNO from %PARMSL%.ANALYSISOPTIONGROUPS order by SEQNO
parmsl.select.AnalysisOptions=select ID, NAME, LABEL, FIELDTYPE, ISRANGE, FORMATREGEX, FSIGN, ALLOWZERO, FPRECISION, DATETYPE, DATESTYLE, MINVALUES, MAXVALUES, FIELDSOURCE, TABLELIB, TABLENAME, TABLEWHERE, TABLENUMROWS, VALUECOL, LABELCOL, MINVALUE, MAXVALUE, WTYPE, ANALTYPE, GROUPID, SEQNO, REQUIRED, ALLOWDEFAULTS, DEFAULTVALUES, ALLOWTEMPLATES from %PARMSL%.ANALYSISOPTIONATTRIBUTES
parmsl.where.warrantyType.eq=where WTYPE = ? order by ANALTYPE, SEQNO
parmsl.where.analysisType.and.warrantyType.eq=where ANALTYPE = ? and WTYPE = ? order by SEQNO
parmsl.Analysisoptionattributes=select * from %PARMSL%.ANALYSISOPTIONATTRIBUTES
parmsl.Analysismacvars=select * from %PARMSL%.ANALYSISMACVARS
parmsl.select.pdfmeta=select ANALTYPE, ARTIFACT, ORDER, GENERATEFLAG, TYPE from %PARMSL%.ANALYSISPDFTEMPLATE
parmsl.where.pdfmeta=where ANALTYPE = ? order by ORDER

# ---- data source groups, data sources, data types
parmsl.select.DataSourceGroup=select ID, LABEL, WTYPE, WTYPELABEL from %PARMSL%.DATASOURCEGROUP order by ID
parmsl.select.DataSource=select D.ID, D.LABEL, G.ID, G.LABEL, G.WTYPE, D.WHREFRESH, D.ETLREFRESH from %PARMSL%.DATASOURCE D inner join %PARMSL%.DATASOURCEGROUP G on D.GROUPID = G.ID
parmsl.select.DataSource.where=where D.ID is not null order by D.ID
parmsl.select.DataSource.where.and.datasourceid.in=where D.ID in (?) order by D.ID
parmsl.select.DataSource.where.and.datasourcegroup.in=where G.ID in (?) order by D.ID
parmsl.select.datasourceids_and_warrantytypes=select D.ID, G.WTYPE from %PARMSL%.DATASOURCE D inner join %PARMSL%.DATASOURCEGROUP G on D.GROUPID = G.ID
parmsl.select.specific.datasourceids_and_warrantytypes=select D.ID, G.WTYPE from %PARMSL%.DATASOURCE D inner join %PARMSL%.DATASOURCEGROUP G on D.GROUPID = G.ID where G.WTYPE = ?
parmsl.select.WAREHOUSE_REFRESH=select ID, WHREFRESH, ETLREFRESH from %PARMSL%.DATASOURCE order by ETLREFRESH desc
parmsl.select.DataType=select DMTABLEID, DTGROUP, ID, LABEL, DATASOURCEID, DETAIL from %PARMSL%.DATATYPE
parmsl.select.DataType.where.datasourceid.eq.AND.dataType.in=where DATASOURCEID = ? and ID in (?)
parmsl.select.DataType.where.datasourceid.eq.AND.dataTypeGroup.eq=where DATASOURCEID = ? and DTGROUP = ?
parmsl.select.DataTypeRecord=select T.DMTABLEID, T.DATASOURCEID, T.DTGROUP, T.ID, T.DETAIL, T.DTLEVEL, T.DESCRIPTION, D.LABEL, G.ID, G.WTYPE, D.WHREFRESH, D.ETLREFRESH from %PARMSL%.DATATYPE T inner join %PARMSL%.DATASOURCE D on T.DATASOURCEID = D.ID inner join %PARMSL%.DATASOURCEGROUP G on D.GROUPID = G.ID

# ---- selection attributes (filter attributes) and their groups
parmsl.select.FilterGroups=select GLEVEL, PARENTID, PEERNO, ID, LABEL, CHILDTYPE, MUTEX from %PARMSL%.FILTERGROUPS where DATASOURCEID = ? and DATATYPEID = ? order by GLEVEL, PEERNO
parmsl.select.FilterAttributes=select ID, NAME, LABEL, VARIDS, INFORMAT, FORMAT, FIELDTYPE, ISRANGE, FORMATREGEX, FSIGN, ALLOWZERO, FPRECISION, DATETYPE, DATESTYLE, TABLELIB, TABLENAME, TABLEWHERE, TABLENUMROWS, VALUECOL, VALUECOLLABEL, LABELCOL, LABELCOLLABEL, GROUPTABLELIB, GROUPTABLENAME, GROUPTABLENUMROWS, GROUPTABLEVALUECOL, MINVALUES, MAXVALUES, LOGICALOP, MINVALUE, MAXVALUE, GROUPID, SEQNO, CHILDTYPE, DATASOURCEID, DATATYPEID, DEFAULTVALUE, DEFAULTEXCLUDE from %PARMSL%.FILTERATTRIBUTES
parmsl.where.DSAtttrId.in=where ID in (?) order by GROUPID, SEQNO
parmsl.where.DSAtttrId.all=where DATASOURCEID = ? and DATATYPEID = ? order by GROUPID, SEQNO
parmsl.select.VariableAttributes=select ID, NAME, LABEL, VARIDS, INFORMAT, FORMAT, FIELDTYPE, ISRANGE, FORMATREGEX, FSIGN, ALLOWZERO, FPRECISION, DATETYPE, DATESTYLE, TABLELIB, TABLENAME, TABLEWHERE, TABLENUMROWS, VALUECOL, VALUECOLLABEL, LABELCOL, LABELCOLLABEL, GROUPTABLELIB, GROUPTABLENAME, GROUPTABLENUMROWS, GROUPTABLEVALUECOL, MINVALUES, MAXVALUES, LOGICALOP, MINVALUE, MAXVALUE, GROUPID, SEQNO, CHILDTYPE, DATASOURCEID, DATATYPEID, DEFAULTVALUE, DEFAULTEXCLUDE from %PARMSL%.FILTERATTRIBUTES
parmsl.where.VariableIds.in=where VARIDS in (?)
parmsl.select.LookupAttributes=select TABLELIB, TABLENAME, TABLENUMROWS, TABLEWHERE, ID, NAME, LABEL, FIELDTYPE, DATETYPE, GROUPID, SEQNO, CHILDTYPE, FORMATREGEX, FSIGN, ALLOWZERO, FPRECISION, DATESTYLE, VARIDS, GROUPTABLELIB, GROUPTABLENAME, GROUPTABLENUMROWS from %PARMSL%.FILTERATTRIBUTES
parmsl.where.LookupAttributes.DSAtttrId.all=where DATASOURCEID = ? and DATATYPEID = ? and TABLENAME is not null order by GROUPID, SEQNO
parmsl.select.LookupTableMappings=select COLNAME, COLLABEL from %PARMSL%.LOOKUPTABLEMAPPINGS
parmsl.where.LookupTableMappings=where upper(TABLENAME) = ?

# ---- analysis variables and their values
parmsl.select.Variables=select ID, LABEL, CATEGORY, VARTYPE, FORMAT, SUBTYPE, NAME, DTGROUP, DETAIL from %PARMSL%.VARIABLES
parmsl.select.Variables.all.WHERE=where ID is not null order by LABEL
parmsl.select.Variables.WHERE=where ID in (?) order by LABEL
parmsl.select.InputFieldValue=select ID, NAME, LABEL, DTGROUP, DETAIL, CATEGORY from %PARMSL%.VARIABLES
parmsl.where.InputFieldValue=where ID in (?)

# ---- product build options
parmsl.select.ProductBuildOptionVariables=select DMTABLEID, LIBNAME, TABLENAME, CODECOL, CODECOLLABEL, DESCCOL, DESCCOLLABEL, NUMROWS, VARPREFIX from %PARMSL%.PBOVARIABLES where DSGROUPID = ? and DATASOURCEID = ?
parmsl.select.variable.name.for.PBO=select NAME from %PARMSL%.PRODUCTBUILDOPTIONS where DMTABLEID = ?
parmsl.select.ProductBuildOptions=select ID, NAME, LABEL, VARTYPE, INFORMAT, FORMAT, TABLELIB, TABLENAME, TABLEWHERE, DESCCOL, KEYCOL, DATATYPEID from %PARMSL%.PRODUCTBUILDOPTIONS
parmsl.select.ProductBuildOptions.where=where DMTABLEID = ? and NAME in (?) order by NAME
parmsl.select.ProductBuildOptions.where.ID.in=where DMTABLEID = ? and ID in (?) order by NAME
parmsl.ei.variables.fromPBO=select ID, NAME, LABEL, VARTYPE, SUBTYPE, INFORMAT, FORMAT, TABLELIB, TABLENAME, TABLEWHERE, KEYCOL, DESCCOL, DMTABLEID, DATATYPEID from %PARMSL%.PRODUCTBUILDOPTIONS
parmsl.where.ei.VariableIds.in=where ID in (?)

# ---- EI automated (run groups of the out-of-the-box automated analysis)
parmsl.workspaceIdFromAlertOrganizer.automated=select WORKSPACEID from %PARMSL%.EIAUTORUNGROUPS where RUNGROUPID = ?
parmsl.detailsFromOOTBAutomated.name=select NAME from %PARMSL%.EIAUTORUNGROUPS where RUNGROUPID = ?
parmsl.detailsFromOOTBAutomated.warrantyType=select G.WTYPE, G.WTYPELABEL from %PARMSL%.EIAUTORUNGROUPS R inner join %PARMSL%.DATASOURCE D on R.DATASOURCEID = D.ID inner join %PARMSL%.DATASOURCEGROUP G on D.GROUPID = G.ID where R.RUNGROUPID = ?
parmsl.eiauto.default.dataselection.select=select NAME, PVALUE from %PARMSL%.EIAUTOPARMS where DATASOURCEID in (?, ?) and RUNGROUPID = ?

# ---- report categories, news and links
parmsl.select.REPORT_CATEGORIES=select ID, LABEL, DESCRIPTION from %PARMSL%.REPORT_CATEGORIES
parmsl.where.ReportCategoryCode.in=where ID in (?)
parmsl.select.LINKS=select AUTHOR, CREATED, EXPIRES, ID, LINKTEXT, TITLE, LINK from %PARMSL%.LINKS
parmsl.where.LINKS.valid=where EXPIRES is null or EXPIRES > DATETIME() order by CREATED desc
parmsl.insert.LINKS=insert into %PARMSL%.LINKS (AUTHOR, CREATED, EXPIRES, ID, LINKTEXT, TITLE, LINK) values (?, ?, ?, ?, ?, ?, ?)
parmsl.select.NEWS=select AUTHOR, CREATED, EXPIRES, IMPORTANCE, ID, NEWSTEXT, KEYWORD from %PARMSL%.NEWS
parmsl.where.NEWS.valid=where EXPIRES is null or EXPIRES > DATETIME() order by CREATED desc
parmsl.insert.NEWS=insert into %PARMSL%.NEWS (AUTHOR, CREATED, EXPIRES, IMPORTANCE, ID, NEWSTEXT, KEYWORD) values (?, ?, ?, ?, ?, ?, ?)

# ---- locales, users, security options
parmsl.select.LOCALE_LIST=select LOCALE, DESCRIPTION, ISDEFAULT, ENCODING from %PARMSL%.LOCALE_LIST order by LOCALE
parmsl.select.userAttributesForLoginId=select DIRNAME, PERSONNAME, USERID, SERVERNAME, SERVERPATH, CURRENCY from %PARMSL%.USER_ATTRIBUTES where USERID = ?
parmsl.select.userAttributesAll=select DIRNAME, PERSONNAME, USERID, SERVERNAME, SERVERPATH, CURRENCY from %PARMSL%.USER_ATTRIBUTES
parmsl.insert.USER_ATTRIBUTES=insert into %PARMSL%.USER_ATTRIBUTES (DIRNAME, PERSONNAME, USERID, SERVERNAME, SERVERPATH, CURRENCY) values (?, ?, ?, ?, ?, ?)
parmsl.update.USER_ATTRIBUTES=update %PARMSL%.USER_ATTRIBUTES set USERID = ?, DIRNAME = ?, SERVERNAME = ?, SERVERPATH = ?, CURRENCY = ? where PERSONNAME = ?
parmsl.insert.USERHISTORY=insert into %PARMSL%.USERHISTORY (LOGINID, USERNAME, SESSIONID, LOGON, WEBCLIENT) values (?, ?, ?, ?, ?)
parmsl.update.USERHISTORY=update %PARMSL%.USERHISTORY set LOGOFF = ?, EXITMETHOD = ? where SESSIONID = ? and LOGINID = ?
parmsl.update.oldest.USERHISTORY=update %PARMSL%.USERHISTORY set LOGON = ?, SESSIONID = ?, WEBCLIENT = ?, LOGOFF = NULL, EXITMETHOD = NULL where SESSIONID = ? and LOGINID = ?
parmsl.select.oldest.USERHISTORY=select SESSIONID from %PARMSL%.USERHISTORY
parmsl.select.oldest.where.USERHISTORY=where LOGINID = ? and WEBCLIENT = ? order by LOGON
parmsl.select.count.USERHISTORY=select count(*) from %PARMSL%.USERHISTORY
parmsl.where.USERHISTORY.loginid.eq=where LOGINID = ? and WEBCLIENT = ?
parmsl.update.security_options=update %SECMAP%.SECURITY_OPTIONS set INFOMAPSECURITY = ?, INFOMAPPATH = ?

# ---- written by the news/links, report category, currency, logon history and metadata default commands
parmsl.delete.LINKS=delete from %PARMSL%.LINKS
parmsl.delete.NEWS=delete from %PARMSL%.NEWS
parmsl.insert.REPORT_CATEGORIES=insert into %PARMSL%.REPORT_CATEGORIES (ID, LABEL, DESCRIPTION) values (?, ?, ?)
parmsl.update.REPORT_CATEGORIES=update %PARMSL%.REPORT_CATEGORIES set LABEL = ?, DESCRIPTION = ?
parmsl.where.REPORT_CATEGORIES.ID.eq=where ID = ?
parmsl.delete.REPORT_CATEGORIES=delete from %PARMSL%.REPORT_CATEGORIES
parmsl.select.CURRENCIES=select CODE, LABEL from %PARMSL%.CURRENCIES order by CODE
parmsl.select.history.USERHISTORY=select LOGON, LOGOFF, EXITMETHOD from %PARMSL%.USERHISTORY
parmsl.where.history.USERHISTORY=where LOGINID = ? order by LOGON desc
parmsl.update.AnalysisOptions.DEFAULTVALUES=update %PARMSL%.ANALYSISOPTIONATTRIBUTES set DEFAULTVALUES = ?
parmsl.where.ID.and.analysisType.and.warrantyType.eq=where ID = ? and ANALTYPE = ? and WTYPE = ?
parmsl.update.FilterAttributes.DEFAULTVALUE=update %PARMSL%.FILTERATTRIBUTES set DEFAULTVALUE = ?, DEFAULTEXCLUDE = ?
parmsl.where.DSAtttrId.eq=where ID = ?
