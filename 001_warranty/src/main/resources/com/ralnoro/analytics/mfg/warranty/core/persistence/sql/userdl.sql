# SQL of the USERDL library (user data: projects and nodes, analyses, data selections and filters,
# reports, EI workspaces and subscriptions, option templates, preferences).
# Loaded by core.persistence.sql.Schema; %USERDL% becomes the library name. A '?' takes a value:
# bound by a prepared statement or written in as a literal, as the calling code does. A where key is
# appended to its select, so those selects end without WHERE / ORDER BY. Keys whose text goes through
# MessageFormat ({0} = a child table name or an ID) write a quote as ''.
# Dates are the data server's numbers (seconds since 1 January 1960); flags are '1' / '0'.

# ---- projects
userdl.select.PROJECT_WORKSPACE=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, COMPLETED from %USERDL%.PROJECT_WORKSPACE
userdl.count.PROJECT_WORKSPACE=select count(*) from %USERDL%.PROJECT_WORKSPACE where AUTHOR = ?
userdl.insert.PROJECT_WORKSPACE=insert into %USERDL%.PROJECT_WORKSPACE (ID, NAME, DESCRIPTION, AUTHOR, CREATED, COMPLETED) values (?, ?, ?, ?, ?, ?)
userdl.update.PROJECT_WORKSPACE=update %USERDL%.PROJECT_WORKSPACE set NAME = ?, DESCRIPTION = ?, COMPLETED = ? where ID = ?
userdl.delete.PROJECT_WORKSPACE=delete from %USERDL%.PROJECT_WORKSPACE where ID = ?
userdl.select.project.details=select N.NAME, P.DESCRIPTION, P.AUTHOR, N.DEFID from %USERDL%.PROJECT_NODE N inner join %USERDL%.PROJECT_WORKSPACE P on N.PROJECTID = P.ID where N.NODEID = ?

# ---- project nodes (NTYPE D = data node, A = analysis node)
userdl.insert.PROJECT_NODE=insert into %USERDL%.PROJECT_NODE (PROJECTID, NODEID, NTYPE, NAME, PNODEID, SEQNO, DEFID, AUTO_UPDATE) values (?, ?, ?, ?, ?, ?, ?, '0')
userdl.update.PROJECT_NODE=update %USERDL%.PROJECT_NODE set NAME = ?, SEQNO = ?, DEFID = ? where NODEID = ?
userdl.update.PROJECT_NODE_Description_NODEID=update %USERDL%.PROJECT_NODE set NAME = ? where NODEID = ?
userdl.update.PROJECT_NODE_Description_DEFID=update %USERDL%.PROJECT_NODE set NAME = ? where (',' || ? || ',') like ('%,' || trim(DEFID) || ',%')
userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_SDS=update %USERDL%.PROJECT_NODE set NAME = ? where NTYPE = 'D' and DEFID in (select ID from %USERDL%.SDS where WSLINK = ?)
userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_CDS=update %USERDL%.PROJECT_NODE set NAME = ? where NTYPE = 'D' and DEFID in (select ID from %USERDL%.CDS where WSLINK = ?)
userdl.udpate.PROJECT_DATA_NODE_Description_WSLINK_SUBSETTING=update %USERDL%.PROJECT_NODE set NAME = ? where NTYPE = 'D' and DEFID in (select ID from %USERDL%.SUBSETTING where WSLINK = ?)
userdl.update.PROJECT_DATA_NODE.autoUpdate=update %USERDL%.PROJECT_NODE set AUTO_UPDATE = ? where (',' || ? || ',') like ('%,' || trim(NODEID) || ',%')
userdl.update.ANALYSIS_NODE.BATCHTYPE=update %USERDL%.ANALYSIS set BATCHTYPE = ?
userdl.update.ANALYSIS_NODE.BATCHTYPE.where=where ID in (select DEFID from %USERDL%.PROJECT_NODE where NODEID in (?))
userdl.delete.PROJECT_NODE=delete from %USERDL%.PROJECT_NODE
userdl.where.NODEID.in=where NODEID in (?)
userdl.count.PROJECT_NODE=select count(*) from %USERDL%.PROJECT_NODE where PROJECTID = ? and NTYPE = ?
userdl.count.ANALYSIS_NODE_BY_ANALTYPE=select count(*) from %USERDL%.PROJECT_NODE N inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID where N.PROJECTID = ? and A.ATYPE = ?
userdl.select.ANALYSIS_NODE_ANALTYPE_AND_NAME_BY_PARENT=select A.ATYPE, N.NAME from %USERDL%.PROJECT_NODE N inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID where N.PROJECTID = ? and N.PNODEID = ?
# columns 1-7: project, node, type, name, sequence, parent node, definition
userdl.select.PROJECT_DATA_NODE=select PROJECTID, NODEID, NTYPE, NAME, SEQNO, PNODEID, DEFID from %USERDL%.PROJECT_NODE
# 8 status, 9 analysis type, 10 batch type
userdl.select.PROJECT_ANALYSIS_NODE=select N.PROJECTID, N.NODEID, N.NTYPE, N.NAME, N.SEQNO, N.PNODEID, N.DEFID, A.STATUS, A.ATYPE, A.BATCHTYPE from %USERDL%.PROJECT_NODE N inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID
userdl.where.PROJECT_ANALYSIS_NODE.NODEID.eq=where N.NODEID = ?
userdl.where.PROJECT_ANALYSIS_NODE.PROJECTID.eq=where N.PROJECTID = ?
# 8 modified, 9 based-on modified, 10 warehouse refresh, 11 ETL refresh, 12 data sources, 13 subsetting
# component, 14 filter subset, 15 its version, 16 its size, 17 auto update (subsetting: 14-15, 16 auto update)
userdl.select.PROJECT_DATA_NODE.SDS=select N.PROJECTID, N.NODEID, N.NTYPE, N.NAME, N.SEQNO, N.PNODEID, N.DEFID, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.SUFID, S.FSID, S.FSVERSION, S.FSSIZE, N.AUTO_UPDATE from %USERDL%.PROJECT_NODE N inner join %USERDL%.SDS S on N.DEFID = S.ID left join %USERDL%.SDS B on S.WSLINK = B.ID
userdl.select.PROJECT_DATA_NODE.CDS=select N.PROJECTID, N.NODEID, N.NTYPE, N.NAME, N.SEQNO, N.PNODEID, N.DEFID, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.SUFID, S.FSID, S.FSVERSION, S.FSSIZE, N.AUTO_UPDATE from %USERDL%.PROJECT_NODE N inner join %USERDL%.CDS S on N.DEFID = S.ID left join %USERDL%.CDS B on S.WSLINK = B.ID
userdl.select.PROJECT_DATA_NODE.SUBSETTING=select N.PROJECTID, N.NODEID, N.NTYPE, N.NAME, N.SEQNO, N.PNODEID, N.DEFID, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.DSGROUPID, S.FSID, S.FSVERSION, N.AUTO_UPDATE from %USERDL%.PROJECT_NODE N inner join %USERDL%.SUBSETTING S on N.DEFID = S.ID left join %USERDL%.SUBSETTING B on S.WSLINK = B.ID
userdl.where.PROJECT_DATA_NODE.SDS.NODEID.eq=where N.NODEID = ?
userdl.where.PROJECT_DATA_NODE.SDS.NODEID.in=where N.NODEID in (?)
userdl.where.PROJECT_DATA_NODE.SDS.PROJECTID.eq=where N.PROJECTID = ?
userdl.where.PROJECT_DATA_NODE.SDS.DEFID.or.WSLINK.eq=where N.DEFID = ? or S.WSLINK = ?
userdl.where.PROJECT_DATA_NODE.CDS.NODEID.eq=where N.NODEID = ?
userdl.where.PROJECT_DATA_NODE.CDS.PROJECTID.eq=where N.PROJECTID = ?
userdl.where.PROJECT_DATA_NODE.CDS.DEFID.or.WSLINK.eq=where N.DEFID = ? or S.WSLINK = ?
userdl.where.PROJECT_DATA_NODE.SUBSETTING.NODEID.eq=where N.NODEID = ?
userdl.where.PROJECT_DATA_NODE.SUBSETTING.PROJECTID.eq=where N.PROJECTID = ?
userdl.where.PROJECT_DATA_NODE.SUBSETTING.DEFID.or.WSLINK.eq=where N.DEFID = ? or S.WSLINK = ?
# data nodes whose simple filter uses the product / event selection (or its based-on selection)
userdl.where.PROJECT_DATA_NODE.PSC.PSCID.or.PSCWSLINK.eq=select N.NODEID from %USERDL%.PROJECT_NODE N inner join %USERDL%.SDS S on N.DEFID = S.ID left join %USERDL%.PSC P on S.PSCID = P.ID where S.PSCID = ? or P.WSLINK = ?
userdl.where.PROJECT_DATA_NODE.ESC.ESCID.or.ESCWSLINK.eq=select N.NODEID from %USERDL%.PROJECT_NODE N inner join %USERDL%.SDS S on N.DEFID = S.ID left join %USERDL%.ESC P on S.ESCID = P.ID where S.ESCID = ? or P.WSLINK = ?
userdl.select.TOPMOST_PARENT_DEFINTION_ID=select P.NODEID, P.DEFID from %USERDL%.PROJECT_NODE P inner join %USERDL%.PROJECT_NODE N on N.PNODEID = P.NODEID and N.PROJECTID = P.PROJECTID
userdl.where.TOPMOST_PARENT_DEFINTION_ID=where N.DEFID = ?

# ---- analyses; the options of an analysis are its child table <analysis ID>_options
userdl.insert.ANALYSIS=insert into %USERDL%.ANALYSIS (ID, CRT_DATE, MOD_DATE, ATYPE, WARRANTYTYPE, EXECTYPE, STATUS, DATASELECTIONID, OPTIONSTABLE, ASIZE, AUTO_UPDATE, COUNTER, PREVIOUSINSTANCEID, BATCHTYPE, LOCALE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.select.ANALYSIS=select ID, CRT_DATE, MOD_DATE, ATYPE, WARRANTYTYPE, EXECTYPE, STATUS, DATASELECTIONID, ASIZE, AUTO_UPDATE, COUNTER, PREVIOUSINSTANCEID, BATCHTYPE, LOCALE from %USERDL%.ANALYSIS
userdl.allAnalysisIds.ANALYSIS=select ID from %USERDL%.ANALYSIS
userdl.update.ANALYSIS=update %USERDL%.ANALYSIS set MOD_DATE = ?, STATUS = ?, AUTO_UPDATE = ?, LOCALE = ? where ID = ?
userdl.update.ANALYSISAFTERCOPY=update %USERDL%.ANALYSIS set AUTO_UPDATE = ?, COUNTER = ?, LOCALE = ? where ID = ?
userdl.update.ANALYSIS.STATUS_DATE_AND_LOCALE=update %USERDL%.ANALYSIS set STATUS = ?, MOD_DATE = ?, LOCALE = ?
userdl.update.ANALYSIS.STATUS_AND_DATE=update %USERDL%.ANALYSIS set STATUS = ?, MOD_DATE = ?
userdl.update.ANALYSIS.STATUS=update %USERDL%.ANALYSIS set STATUS = ?
userdl.update.ANALYSIS.BATCHTYPE=update %USERDL%.ANALYSIS set BATCHTYPE = ?
userdl.update.EIANALYSIS=update %USERDL%.ANALYSIS set DATASELECTIONID = ?, MOD_DATE = ?, STATUS = ?, AUTO_UPDATE = ?, LOCALE = ? where ID = ?
userdl.delete.ANALYSIS=delete from %USERDL%.ANALYSIS where ID = ?
userdl.select.PROJECTANALYSISBASICSFROMANALYSISNODE=select A.ID, A.LOCALE, A.ATYPE from %USERDL%.PROJECT_NODE N inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID where N.NODEID = ?
userdl.select.PROJECTANALYSISBASICSFROMANALYSISID=select LOCALE, ATYPE from %USERDL%.ANALYSIS where ID = ?
userdl.create.Analaysis_options=create table %USERDL%.{0} (ID varchar(64), NAME varchar(64), VALS varchar(4000), SHOWHIDE char(1))
userdl.insert.Analaysis_options=insert into %USERDL%.{0} (ID, NAME, VALS, SHOWHIDE) values (?, ?, ?, ?)
userdl.select.Analaysis_options=select ID, VALS, SHOWHIDE from %USERDL%.{0}
userdl.drop.Analaysis_options=drop table if exists %USERDL%.{0}
userdl.select.Analysis.Variables=select ID from %USERDL%.{0}_options
# status of the analyses that were run on the same basis data selection as it was then (id, modified date)
userdl.select.ANALYSIS.SDS.FilterSubset=select A.STATUS, S.FSID, S.FSVERSION, S.FSSIZE, S.WHREFRESH, S.ETLREFRESH from %USERDL%.ANALYSIS A inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID where S.WSLINK = ? and S.MODIFIED = ? and S.FSVERSION <> ''
userdl.select.ANALYSIS.CDS.FilterSubset=select A.STATUS, S.FSID, S.FSVERSION, S.FSSIZE, S.WHREFRESH, S.ETLREFRESH from %USERDL%.ANALYSIS A inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID where S.WSLINK = ? and S.MODIFIED = ? and S.FSVERSION <> ''

# ---- analysis option templates
userdl.select.ANALYSIS_OPTION_TEMPLATES=select ID, NAME, AUTHOR, OPTVALUES, CREATED, MODIFIED from %USERDL%.ANALYSIS_OPTION_TEMPLATES where AUTHOR = ?
userdl.insert.ANALYSIS_OPTION_TEMPLATES=insert into %USERDL%.ANALYSIS_OPTION_TEMPLATES (ID, NAME, AUTHOR, OPTVALUES, CREATED, MODIFIED) values (?, ?, ?, ?, ?, ?)
userdl.update.ANALYSIS_OPTION_TEMPLATES=update %USERDL%.ANALYSIS_OPTION_TEMPLATES set OPTVALUES = ?, MODIFIED = ?, NAME = ? where ID = ?
userdl.delete.ANALYSIS_OPTION_TEMPLATES=delete from %USERDL%.ANALYSIS_OPTION_TEMPLATES
userdl.where.delete.ANALYSIS_OPTION_TEMPLATES=where ID in (?)

# ---- data selection components and filters
# common columns 1-10: id, name, description, author, created, modified, warranty type, data
# sources, workspace flag, based-on (WSLINK)
userdl.where.ID.eq=where ID = ?
userdl.where.ID.in=where ID in (?)
userdl.where.WSLINK.eq=where WSLINK = ?
userdl.where.WSLINK.in=where WSLINK in (?)
userdl.where.PSCID.eq=where PSCID = ?
userdl.where.ESCID.eq=where ESCID = ?
userdl.where.SUBSETTINGID.eq=where SUFID = ?
userdl.where.BASEDONDSID.eq=where FSID = ?
userdl.where.FILTERIDS.like=where FILTERIDS like ?
userdl.select.PSC=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, DMTABLEID, PBOCID from %USERDL%.PSC
userdl.select.ESC=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, DMTABLEID from %USERDL%.ESC
userdl.select.SDS=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, PSCID, ESCID, SUFID, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER, HASOPTIONS from %USERDL%.SDS
userdl.select.CDS=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DSGROUPID, FILTERIDS, SUFID, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER, HASOPTIONS from %USERDL%.CDS
userdl.select.SUBSETTING=select ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DSGROUPID, ANALTYPES, DRILLTYPE, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER from %USERDL%.SUBSETTING
userdl.select.PSC.ID=select ID from %USERDL%.PSC
userdl.select.ESC.ID=select ID from %USERDL%.ESC
userdl.select.SDS.ID=select ID from %USERDL%.SDS
userdl.select.CDS.ID=select ID from %USERDL%.CDS
userdl.select.SUBSETTING.ID=select ID from %USERDL%.SUBSETTING
userdl.select.PSC_PBOCID=select PBOCID from %USERDL%.PSC
userdl.insert.PSC=insert into %USERDL%.PSC (ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, DMTABLEID, PBOCID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.insert.ESC=insert into %USERDL%.ESC (ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, DMTABLEID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.insert.SDS=insert into %USERDL%.SDS (ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DATATYPES, PSCID, ESCID, SUFID, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER, HASOPTIONS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.insert.CDS=insert into %USERDL%.CDS (ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DSGROUPID, FILTERIDS, SUFID, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER, HASOPTIONS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.insert.SUBSETTING=insert into %USERDL%.SUBSETTING (ID, NAME, DESCRIPTION, AUTHOR, CREATED, MODIFIED, WTYPE, DATASOURCES, WSFLAG, WSLINK, DSGROUPID, ANALTYPES, DRILLTYPE, FSID, FSVERSION, FSSIZE, WHREFRESH, ETLREFRESH, FSOWNER) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.update.PSC=update %USERDL%.PSC set NAME = ?, DESCRIPTION = ?, CREATED = ?, MODIFIED = ?, WSLINK = ?, WTYPE = ?, DATASOURCES = ?, DATATYPES = ?, DMTABLEID = ?, PBOCID = ? where ID = ?
userdl.update.ESC=update %USERDL%.ESC set NAME = ?, DESCRIPTION = ?, CREATED = ?, MODIFIED = ?, WSLINK = ?, WTYPE = ?, DATASOURCES = ?, DATATYPES = ?, DMTABLEID = ? where ID = ?
userdl.update.SDS=update %USERDL%.SDS set NAME = ?, DESCRIPTION = ?, CREATED = ?, MODIFIED = ?, WSLINK = ?, WTYPE = ?, DATASOURCES = ?, DATATYPES = ?, PSCID = ?, ESCID = ?, SUFID = ?, FSID = ?, FSVERSION = ?, FSSIZE = ?, WHREFRESH = ?, ETLREFRESH = ?, FSOWNER = ? where ID = ?
userdl.update.CDS=update %USERDL%.CDS set NAME = ?, DESCRIPTION = ?, CREATED = ?, MODIFIED = ?, WSLINK = ?, WTYPE = ?, DATASOURCES = ?, DSGROUPID = ?, FILTERIDS = ?, SUFID = ?, FSID = ?, FSVERSION = ?, FSSIZE = ?, WHREFRESH = ?, ETLREFRESH = ?, FSOWNER = ? where ID = ?
userdl.update.SUBSETTING=update %USERDL%.SUBSETTING set NAME = ?, DESCRIPTION = ?, WSLINK = ?, ANALTYPES = ? where ID = ?
userdl.update.PSC_Description=update %USERDL%.PSC set NAME = ?, DESCRIPTION = ?
userdl.update.ESC_Description=update %USERDL%.ESC set NAME = ?, DESCRIPTION = ?
userdl.update.SDS_Description=update %USERDL%.SDS set NAME = ?, DESCRIPTION = ?
userdl.update.CDS_Description=update %USERDL%.CDS set NAME = ?, DESCRIPTION = ?
userdl.update.SUBSETTING_Description=update %USERDL%.SUBSETTING set NAME = ?, DESCRIPTION = ?
userdl.update.PSC_Linkage=update %USERDL%.PSC set WSLINK = ?
userdl.update.ESC_Linkage=update %USERDL%.ESC set WSLINK = ?
userdl.update.SDS_Linkage=update %USERDL%.SDS set WSLINK = ?
userdl.update.CDS_Linkage=update %USERDL%.CDS set WSLINK = ?
userdl.update.SUBSETTING_Linkage=update %USERDL%.SUBSETTING set WSLINK = ?
userdl.break.PSC_Linkage=update %USERDL%.PSC set WSLINK = NULL, NAME = ?, MODIFIED = ?
userdl.break.ESC_Linkage=update %USERDL%.ESC set WSLINK = NULL, NAME = ?, MODIFIED = ?
userdl.break.SDS_Linkage=update %USERDL%.SDS set WSLINK = NULL, NAME = ?, MODIFIED = ?, FSID = ?, FSVERSION = ?
userdl.break.CDS_Linkage=update %USERDL%.CDS set WSLINK = NULL, NAME = ?, MODIFIED = ?, FSID = ?, FSVERSION = ?
userdl.reset.SUBSETTING_Linkage_and_Name=update %USERDL%.SUBSETTING set WSLINK = NULL, NAME = ?
userdl.update.SUBSETTING_FSOWNER=update %USERDL%.SUBSETTING set FSOWNER = ?
userdl.update.SDS.breakFilterSubsetReuse=update %USERDL%.SDS set FSID = ?, FSVERSION = ?, FSOWNER = ?
userdl.update.CDS.breakFilterSubsetReuse=update %USERDL%.CDS set FSID = ?, FSVERSION = ?, FSOWNER = ?
userdl.update.SDS_Linkage.breakFilterSubsetReuse=update %USERDL%.SDS set WSLINK = ?, FSID = ?, FSVERSION = ?, FSOWNER = ?
userdl.update.CDS_Linkage.breakFilterSubsetReuse=update %USERDL%.CDS set WSLINK = ?, FSID = ?, FSVERSION = ?, FSOWNER = ?
userdl.update.SDS.subsettingFilterId=update %USERDL%.SDS set SUFID = ? where ID = ?
userdl.update.CDS.subsettingFilterId=update %USERDL%.CDS set SUFID = ? where ID = ?
userdl.clear.SDS_FilterSubsetInfo=update %USERDL%.SDS set FSID = ?, FSVERSION = '', FSSIZE = 0, WHREFRESH = NULL, ETLREFRESH = NULL
userdl.clear.CDS_FilterSubsetInfo=update %USERDL%.CDS set FSID = ?, FSVERSION = '', FSSIZE = 0, WHREFRESH = NULL, ETLREFRESH = NULL
userdl.update.SDS.ETL_DATETIME=update %USERDL%.SDS set ETLREFRESH = ?
userdl.update.CDS.ETL_DATETIME=update %USERDL%.CDS set ETLREFRESH = ?
userdl.update.SUBSETTING.ETL_DATETIME=update %USERDL%.SUBSETTING set ETLREFRESH = ?
userdl.update.SUBSETTING.FilterSubset.SDS=update %USERDL%.SUBSETTING set FSID = (select FSID from %USERDL%.SDS where ID = ?), FSVERSION = (select FSVERSION from %USERDL%.SDS where ID = ?), FSSIZE = (select FSSIZE from %USERDL%.SDS where ID = ?), WHREFRESH = (select WHREFRESH from %USERDL%.SDS where ID = ?), ETLREFRESH = (select ETLREFRESH from %USERDL%.SDS where ID = ?) where ID = ?
userdl.update.SUBSETTING.FilterSubset.CDS=update %USERDL%.SUBSETTING set FSID = (select FSID from %USERDL%.CDS where ID = ?), FSVERSION = (select FSVERSION from %USERDL%.CDS where ID = ?), FSSIZE = (select FSSIZE from %USERDL%.CDS where ID = ?), WHREFRESH = (select WHREFRESH from %USERDL%.CDS where ID = ?), ETLREFRESH = (select ETLREFRESH from %USERDL%.CDS where ID = ?) where ID = ?
userdl.delete.PSC=delete from %USERDL%.PSC
userdl.delete.ESC=delete from %USERDL%.ESC
userdl.delete.SDS=delete from %USERDL%.SDS
userdl.delete.CDS=delete from %USERDL%.CDS
userdl.delete.SUBSETTING=delete from %USERDL%.SUBSETTING
userdl.count.SDS.FilterSubsetByIdAndVersion=select count(*) from %USERDL%.SDS where FSID = ? and FSVERSION = ?
userdl.count.CDS.FilterSubsetByIdAndVersion=select count(*) from %USERDL%.CDS where FSID = ? and FSVERSION = ?
# filter subsets of the components based on a filter-workspace definition (argument: its ID):
# subset, version, size, warehouse refresh, ETL refresh, component modified, definition modified, owner
userdl.select.SDS.FilterSubset=select S.FSID, S.FSVERSION, S.FSSIZE, S.WHREFRESH, S.ETLREFRESH, S.MODIFIED, B.MODIFIED, S.FSOWNER from %USERDL%.SDS S inner join %USERDL%.SDS B on S.WSLINK = B.ID where S.WSLINK = ?
userdl.select.CDS.FilterSubset=select S.FSID, S.FSVERSION, S.FSSIZE, S.WHREFRESH, S.ETLREFRESH, S.MODIFIED, B.MODIFIED, S.FSOWNER from %USERDL%.CDS S inner join %USERDL%.CDS B on S.WSLINK = B.ID where S.WSLINK = ?
userdl.select.SUBSETTING.FilterSubset=select S.FSID, S.FSVERSION, S.FSSIZE, S.WHREFRESH, S.ETLREFRESH, S.MODIFIED, B.MODIFIED, S.FSOWNER from %USERDL%.SUBSETTING S inner join %USERDL%.SUBSETTING B on S.WSLINK = B.ID where S.WSLINK = ?
# a component and the definition it is linked to; the linked one's modified date follows the
# component's first columns (column 18 PSC, 17 ESC, 24 SDS, 23 CDS)
userdl.select.PSC.LinkedTo=select P.ID, P.NAME, P.DESCRIPTION, P.AUTHOR, P.CREATED, P.MODIFIED, P.WTYPE, P.DATASOURCES, P.WSFLAG, P.WSLINK, P.DATATYPES, P.DMTABLEID, P.PBOCID, B.ID, B.NAME, B.DESCRIPTION, B.AUTHOR, B.MODIFIED from %USERDL%.PSC P inner join %USERDL%.PSC B on P.WSLINK = B.ID
userdl.select.ESC.LinkedTo=select P.ID, P.NAME, P.DESCRIPTION, P.AUTHOR, P.CREATED, P.MODIFIED, P.WTYPE, P.DATASOURCES, P.WSFLAG, P.WSLINK, P.DATATYPES, P.DMTABLEID, B.ID, B.NAME, B.DESCRIPTION, B.AUTHOR, B.MODIFIED from %USERDL%.ESC P inner join %USERDL%.ESC B on P.WSLINK = B.ID
userdl.select.SDS.LinkedTo=select P.ID, P.NAME, P.DESCRIPTION, P.AUTHOR, P.CREATED, P.MODIFIED, P.WTYPE, P.DATASOURCES, P.WSFLAG, P.WSLINK, P.DATATYPES, P.PSCID, P.ESCID, P.SUFID, P.FSID, P.FSVERSION, P.FSSIZE, P.WHREFRESH, P.ETLREFRESH, B.ID, B.NAME, B.DESCRIPTION, B.AUTHOR, B.MODIFIED from %USERDL%.SDS P inner join %USERDL%.SDS B on P.WSLINK = B.ID
userdl.select.CDS.LinkedTo=select P.ID, P.NAME, P.DESCRIPTION, P.AUTHOR, P.CREATED, P.MODIFIED, P.WTYPE, P.DATASOURCES, P.WSFLAG, P.WSLINK, P.DSGROUPID, P.FILTERIDS, P.SUFID, P.FSID, P.FSVERSION, P.FSSIZE, P.WHREFRESH, P.ETLREFRESH, B.ID, B.NAME, B.DESCRIPTION, B.AUTHOR, B.MODIFIED from %USERDL%.CDS P inner join %USERDL%.CDS B on P.WSLINK = B.ID
userdl.select.PSC.LinkedTo.where.ID.in=where P.ID in (?)
userdl.select.ESC.LinkedTo.where.ID.in=where P.ID in (?)
userdl.select.SDS.LinkedTo.where.ID.in=where P.ID in (?)
userdl.select.CDS.LinkedTo.where.ID.in=where P.ID in (?)
# filter subset pending-delete flags; the where clause repeats the fragment (subset ID, version)
userdl.update.FS_PENDING_DELETE_SDS=update %USERDL%.SDS set PENDINGDELETE = ?
userdl.update.FS_PENDING_DELETE_CDS=update %USERDL%.CDS set PENDINGDELETE = ?
userdl.update.FS_PENDING_DELETE.WHERE_FRAGMENT=FSID = ? and FSVERSION = ?
# disk usage of filter subsets: owner, subset, version, size
userdl.select.DU_SFILTERS=select FSOWNER, FSID, FSVERSION, FSSIZE from %USERDL%.SDS
userdl.select.DU_CFILTERS=select FSOWNER, FSID, FSVERSION, FSSIZE from %USERDL%.CDS
userdl.where.DU_WHERE=where FSID is not null and FSVERSION <> ''
userdl.where.DU_WHERE.AUTHOR.eq=where FSID is not null and FSVERSION <> '' and FSOWNER = ?
# users of a filter subset (owner, subset, version)
userdl.select.DU_REPORT_SDS=select R.NAME, R.DESCR, R.ID, A.STATUS, A.ATYPE from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_REPORT_CDS=select R.NAME, R.DESCR, R.ID, A.STATUS, A.ATYPE from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_PROJECT_SDS=select P.NAME, P.DESCRIPTION, N.NAME, A.ID, A.STATUS, S.ID from %USERDL%.PROJECT_WORKSPACE P inner join %USERDL%.PROJECT_NODE N on N.PROJECTID = P.ID inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_PROJECT_CDS=select P.NAME, P.DESCRIPTION, N.NAME, A.ID, A.STATUS, S.ID from %USERDL%.PROJECT_WORKSPACE P inner join %USERDL%.PROJECT_NODE N on N.PROJECTID = P.ID inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_PROJECT_SUBSETTING=select P.NAME, P.DESCRIPTION, N.NAME, A.ID, A.STATUS, S.ID from %USERDL%.PROJECT_WORKSPACE P inner join %USERDL%.PROJECT_NODE N on N.PROJECTID = P.ID inner join %USERDL%.ANALYSIS A on N.DEFID = A.ID inner join %USERDL%.SUBSETTING S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_EIANALYSIS_SDS=select E.NAME, E.DESCR, E.ID, A.STATUS, A.ATYPE from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?
userdl.select.DU_EIANALYSIS_CDS=select E.NAME, E.DESCR, E.ID, A.STATUS, A.ATYPE from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID where S.FSOWNER = ? and S.FSID = ? and S.FSVERSION = ?

# ---- child tables of a selection component: <ID>_options (attributes or product build options)
userdl.create.PorESC_VARS=create table %USERDL%.{0} (ID varchar(64), VARIDS varchar(1000), NAME varchar(64), LABEL varchar(256), VALS varchar(4000), VARTYPE varchar(8), VARFORMAT varchar(32), VARINFORMAT varchar(32), LOGICALOP varchar(8), EXCLUDE char(1))
userdl.insert.PorESC_attributes=insert into %USERDL%.{0} (ID, VARIDS, NAME, LABEL, VALS, VARTYPE, VARFORMAT, VARINFORMAT, LOGICALOP, EXCLUDE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.select.PorESC_attributes=select ID, VALS, LOGICALOP, EXCLUDE from %USERDL%.{0}
userdl.drop.PorESC_attributes=drop table if exists %USERDL%.{0}
userdl.select.PSCOrESC.Vars=select VARIDS from %USERDL%.{0}_options
userdl.insert.PBOC=insert into %USERDL%.PBOC (ID, DMTABLEID, WTYPE, DATASOURCEID, DATATYPEID) values (?, ?, ?, ?, ?)
userdl.select.PBOC=select ID, DMTABLEID, WTYPE, DATASOURCEID from %USERDL%.PBOC
userdl.delete.PBOC=delete from %USERDL%.PBOC where ID = ?
userdl.create.PBO_ChildTable=create table %USERDL%.{0}_options (ID varchar(64), NAME varchar(64), LABEL varchar(256), VALS varchar(4000), VARTYPE varchar(8), VARFORMAT varchar(32), VARINFORMAT varchar(32), LOGICALOP varchar(8), EXCLUDE char(1))
userdl.insert.PBO_ChildTable=insert into %USERDL%.{0}_options (ID, NAME, LABEL, VALS, VARTYPE, VARFORMAT, VARINFORMAT, LOGICALOP, EXCLUDE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.select.PBO_ChildTable=select ID, VALS, EXCLUDE from %USERDL%.{0}_options
userdl.drop.PBO_ChildTable=drop table if exists %USERDL%.{0}_options
userdl.select.PBO.options=select ID from %USERDL%.{0}_options
userdl.copy.filterOptionsTable=create table %USERDL%.{0}_options as select * from %USERDL%.{1}_options

# ---- subsetting filter child tables (written by the analysis code): <ID>_drillinfo and
# <ID>_dtoptions (drill level, option name, value)
userdl.subsetting.analysistype.select=select ANALTYPES from %USERDL%.SUBSETTING where ID = ?
userdl.select.Subsetting_DrillInfo=select DRILLLEVEL, DRILLINDEX, SUBSET from %USERDL%.{0}_drillinfo
userdl.select.Subsetting_DrillInfo.orderby.drilllevel=order by DRILLLEVEL, DRILLINDEX
userdl.select.Subsetting_DrillInfo.where.drilllevel.in=where DRILLLEVEL in (?)
userdl.select.Subsetting_DrillInfo.where.drilllevel.eq=where DRILLLEVEL = ?
userdl.select.Subsetting_DrillInfo.where.drilllevel.eq.and.drillindex.eq=where DRILLLEVEL = ? and DRILLINDEX = ?
userdl.select.Subsetting_DrillInfo.where.drilllevel.eq.and.drillindex.in=where DRILLLEVEL = ? and DRILLINDEX in (?)
userdl.select.Subsetting_DataTypeOptions.drillType=select DRILLLEVEL, VALUE from %USERDL%.{0}_dtoptions
userdl.select.Subsetting_DataTypeOptions.where.name.eq=where NAME = 'DRILLTYPE'
userdl.select.Subsetting_DataTypeOptions.reportingAndgroup.variables=select NAME, VALUE from %USERDL%.{0}_dtoptions
userdl.copy.Subsetting_DrillInfo=create table %USERDL%.{0}_drillinfo as select * from %USERDL%.{1}_drillinfo
userdl.copy.Subsetting_DataTypeOptions=create table %USERDL%.{0}_dtoptions as select * from %USERDL%.{1}_dtoptions
userdl.drop.Subsetting_DrillInfo=drop table if exists %USERDL%.{0}_drillinfo
userdl.drop.Subsetting_DataTypeOptions=drop table if exists %USERDL%.{0}_dtoptions

# ---- reports: id, name, description, author, categories, analysis; 7-14 of the analysis;
# 15-23 of its data selection (id, name, modified, based-on modified, warehouse refresh, ETL
# refresh, data sources, subset size, based-on id)
# (a derived table R, so that the conditions the code writes on ID, NAME, AUTHOR and R.ANALID apply)
userdl.select.REPORT_WORKSPACE=select * from (select R.ID, R.NAME, R.DESCR, R.AUTHOR, R.CATEGORIES, R.ANALID, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.STATUS, A.AUTO_UPDATE, A.COUNTER, A.PREVIOUSINSTANCEID from %USERDL%.REPORT_WORKSPACE R left join %USERDL%.ANALYSIS A on R.ANALID = A.ID) R
userdl.select.REPORT_WORKSPACE.SDS=select R.ID, R.NAME, R.DESCR, R.AUTHOR, R.CATEGORIES, R.ANALID, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.STATUS, A.AUTO_UPDATE, A.COUNTER, A.PREVIOUSINSTANCEID, S.ID, S.NAME, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.FSSIZE, S.WSLINK from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID left join %USERDL%.SDS B on S.WSLINK = B.ID
userdl.select.REPORT_WORKSPACE.CDS=select R.ID, R.NAME, R.DESCR, R.AUTHOR, R.CATEGORIES, R.ANALID, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.STATUS, A.AUTO_UPDATE, A.COUNTER, A.PREVIOUSINSTANCEID, S.ID, S.NAME, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.FSSIZE, S.WSLINK from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID left join %USERDL%.CDS B on S.WSLINK = B.ID
userdl.select.REPORT_WORKSPACE.SUBSETTING=select R.ID, R.NAME, R.DESCR, R.AUTHOR, R.CATEGORIES, R.ANALID, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.STATUS, A.AUTO_UPDATE, A.COUNTER, A.PREVIOUSINSTANCEID, S.ID, S.NAME, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.ETLREFRESH, S.DATASOURCES, S.FSSIZE, S.WSLINK from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID inner join %USERDL%.SUBSETTING S on A.DATASELECTIONID = S.ID left join %USERDL%.SUBSETTING B on S.WSLINK = B.ID
userdl.where.REPORT_WORKSPACE.SDS.all=where R.ID is not null
userdl.where.REPORT_WORKSPACE.CDS.all=where R.ID is not null
userdl.where.REPORT_WORKSPACE.SUBSETTING.all=where R.ID is not null
userdl.where.REPORT_WORKSPACE.SDS.ID.in=where R.ID in (?)
userdl.where.REPORT_WORKSPACE.CDS.ID.in=where R.ID in (?)
userdl.where.REPORT_WORKSPACE.SUBSETTING.ID.in=where R.ID in (?)
userdl.where.REPORT_WORKSPACE.SDS.WSLINK.in=where S.WSLINK in (?)
userdl.where.REPORT_WORKSPACE.CDS.WSLINK.in=where S.WSLINK in (?)
userdl.where.REPORT_WORKSPACE.SUBSETTING.WSLINK.in=where S.WSLINK in (?)
userdl.where.REPORT_WORKSPACE.ID.eq=where R.ID = ?
userdl.where.REPORT_WORKSPACE.DSID.eq=where R.ANALID in (select ID from %USERDL%.ANALYSIS where DATASELECTIONID = ?)
userdl.where.REPORT_WORKSPACE.ANALID.eq=where R.ANALID = ?
userdl.where.REPORT_WORKSPACE.NAME.like=where R.NAME like ?
userdl.select.REPORT_WORKSPACEBASE=select R.ID, R.NAME, R.DESCR, R.AUTHOR, R.ANALID, A.PREVIOUSINSTANCEID from %USERDL%.REPORT_WORKSPACE R inner join %USERDL%.ANALYSIS A on R.ANALID = A.ID
userdl.select.REPORT_WORKSPACENAME=select R.ID, R.NAME from %USERDL%.REPORT_WORKSPACE R
userdl.count.REPORT_WORKSPACE=select count(*) from %USERDL%.REPORT_WORKSPACE R
userdl.insert.REPORT_WORKSPACE=insert into %USERDL%.REPORT_WORKSPACE (ID, NAME, DESCR, AUTHOR, CATEGORIES, ANALID) values (?, ?, ?, ?, ?, ?)
userdl.update.REPORT_WORKPACE=update %USERDL%.REPORT_WORKSPACE set NAME = ?, DESCR = ?, CATEGORIES = ? where ID = ?
userdl.delete.REPORT_WORKSPACE=delete from %USERDL%.REPORT_WORKSPACE where ID = ?
userdl.select.reportWorkspace.details=select NAME, DESCR, AUTHOR, ANALID from %USERDL%.REPORT_WORKSPACE where ID = ?

# ---- EI workspaces: id, name, description, ANALID, validated (T/F), author, run date; 8-16 of the
# analysis; 17-20 of its data selection (modified, based-on modified, refresh, data sources)
userdl.insert.EI_WORKSPACE=insert into %USERDL%.EI_WORKSPACE (ID, NAME, DESCR, ANALID, VALIDATED, AUTHOR) values (?, ?, ?, ?, ?, ?)
userdl.update.EI_WORKSPACE=update %USERDL%.EI_WORKSPACE set NAME = ?, DESCR = ? where ID = ?
userdl.update.copy.EI_WORKSPACE=update %USERDL%.EI_WORKSPACE set ANALID = ? where ID = ?
userdl.update.EI_WORKSPACE_validated=update %USERDL%.EI_WORKSPACE set VALIDATED = ? where ANALID = ?
userdl.delete.EI_WORKSPACE=delete from %USERDL%.EI_WORKSPACE where ANALID = ?
userdl.select.eiWorkspace.details=select NAME, DESCR, AUTHOR, ANALID from %USERDL%.EI_WORKSPACE where ID = ?
userdl.select.EI_WORKSPACE.SDS=select E.ID, E.NAME, E.DESCR, E.ANALID, E.VALIDATED, E.AUTHOR, E.RUNDATE, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.DATASELECTIONID, A.STATUS, A.LOCALE, A.BATCHTYPE, A.ASIZE, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.DATASOURCES from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID inner join %USERDL%.SDS S on A.DATASELECTIONID = S.ID left join %USERDL%.SDS B on S.WSLINK = B.ID
userdl.select.EI_WORKSPACE.CDS=select E.ID, E.NAME, E.DESCR, E.ANALID, E.VALIDATED, E.AUTHOR, E.RUNDATE, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.DATASELECTIONID, A.STATUS, A.LOCALE, A.BATCHTYPE, A.ASIZE, S.MODIFIED, B.MODIFIED, S.WHREFRESH, S.DATASOURCES from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID inner join %USERDL%.CDS S on A.DATASELECTIONID = S.ID left join %USERDL%.CDS B on S.WSLINK = B.ID
userdl.select.EI_WORKSPACE.AUTOMATED.byAnalysisType=select E.ID, E.NAME, E.DESCR, E.ANALID, E.VALIDATED, E.AUTHOR, E.RUNDATE, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.DATASELECTIONID, A.STATUS, A.LOCALE from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID where A.ATYPE = ?
userdl.select.EI_WORKSPACE.AUTOMATED.bySpecificId=select E.ID, E.NAME, E.DESCR, E.ANALID, E.VALIDATED, E.AUTHOR, E.RUNDATE, A.CRT_DATE, A.MOD_DATE, A.ATYPE, A.WARRANTYTYPE, A.DATASELECTIONID, A.STATUS, A.LOCALE from %USERDL%.EI_WORKSPACE E inner join %USERDL%.ANALYSIS A on E.ANALID = A.ID
userdl.where.EI_WORKSPACE.AUTOMATED.ID.equals=where E.ID in (?)
userdl.where.EI_WORKSPACE.ID.in=where E.ID in (?)
userdl.where.EI_WORKSPACE.TYPE.eq=where A.ATYPE = ?
userdl.where.EI_WORKSPACE.WSLINK.in=where S.WSLINK in (?)
userdl.where.EI_WORKSPACE.DSID.eq=where A.DATASELECTIONID = ?

# ---- EI alert e-mail subscriptions (flags Y / N)
userdl.insert.subscription=insert into %USERDL%.EI_SUBSCRIPTIONS (ID, ACTIVE, MODIFIED, SENDEMAIL, EITYPE, RUNGROUPID, RUNGROUPNAME, RUNGROUPDESC, USERNAME) values (?, ?, ?, ?, ?, ?, ?, ?, ?)
userdl.update.subscription=update %USERDL%.EI_SUBSCRIPTIONS set ACTIVE = ?, MODIFIED = ?, SENDEMAIL = ? where ID = ?
userdl.ei.user.subscriptions.select=select ID, ACTIVE, MODIFIED, SENDEMAIL, EITYPE, RUNGROUPID, RUNGROUPNAME, RUNGROUPDESC from %USERDL%.EI_SUBSCRIPTIONS where USERNAME = ?
userdl.select.active.subscribers=select distinct USERNAME from %USERDL%.EI_SUBSCRIPTIONS where ACTIVE = 'Y'
userdl.insert.subscription_details=insert into %USERDL%.EI_SUBSCRIPTION_DETAILS (SUBSCRIPTIONID, VARIABLEID, VARIABLENAME, VARIABLELABEL, VARIABLEVALUES, EXCLUDE, COMPONENTID) values (?, ?, ?, ?, ?, ?, ?)
userdl.ei.user.subscription_details.select=select VARIABLEID, VARIABLEVALUES, EXCLUDE, COMPONENTID from %USERDL%.EI_SUBSCRIPTION_DETAILS where SUBSCRIPTIONID = ? order by COMPONENTID
userdl.delete.subscription_details=delete from %USERDL%.EI_SUBSCRIPTION_DETAILS where SUBSCRIPTIONID = ?
userdl.delete.users.subscription=delete from %USERDL%.EI_SUBSCRIPTIONS
userdl.where.users.subscription=where USERNAME in (?)
userdl.delete.users.subscription_details=delete from %USERDL%.EI_SUBSCRIPTION_DETAILS
userdl.where.users.subscription_details=where SUBSCRIPTIONID in (select ID from %USERDL%.EI_SUBSCRIPTIONS where USERNAME in (?))
userdl.delete.email.subscription=delete from %USERDL%.EI_SUBSCRIPTIONS where RUNGROUPID = ?
userdl.delete.email.subscriptions_details=delete from %USERDL%.EI_SUBSCRIPTION_DETAILS where SUBSCRIPTIONID in (select ID from %USERDL%.EI_SUBSCRIPTIONS where RUNGROUPID = ?)

# ---- preferences
userdl.select.PREFERENCE_NODE=select NODE_ID, PARENT_NODE_ID, NODE_NAME, NODE_PATH, CREATED_BY, CREATED, UPDATED_BY, UPDATED from %USERDL%.PREFERENCE_NODE
userdl.select.child.PREFERENCE_NODE=select NODE_ID, PARENT_NODE_ID, NODE_NAME, NODE_PATH, CREATED_BY, CREATED, UPDATED_BY, UPDATED from %USERDL%.PREFERENCE_NODE
userdl.where.PREFERENCE_NODE.NODE_PATH.eq=where NODE_PATH = ?
userdl.where.PREFERENCE_NODE.PARENT_NODE_ID.eq=where PARENT_NODE_ID = ?
userdl.select.PREFERENCE_PROPERTY=select PROPERTY_ID, NODE_ID, PROPERTY_NAME, PROPERTY_VALUE, CREATED_BY, CREATED, UPDATED_BY, UPDATED from %USERDL%.PREFERENCE_PROPERTY
userdl.where.PREFERENCE_PROPERTY.NODE_ID.eq=where NODE_ID = ?
userdl.insert.PREFERENCE_NODE=insert into %USERDL%.PREFERENCE_NODE (NODE_ID, PARENT_NODE_ID, NODE_NAME, NODE_PATH, CREATED_BY, CREATED) values (?, ?, ?, ?, ?, ?)
userdl.delete.PREFERENCE_NODE=delete from %USERDL%.PREFERENCE_NODE
userdl.where.PREFERENCE_NODE.NODE_ID.eq=where NODE_ID = ?
userdl.insert.PREFERENCE_PROPERTY=insert into %USERDL%.PREFERENCE_PROPERTY (PROPERTY_ID, NODE_ID, PROPERTY_NAME, PROPERTY_VALUE, CREATED_BY, CREATED) values (?, ?, ?, ?, ?, ?)
userdl.update.PREFERENCE_PROPERTY=update %USERDL%.PREFERENCE_PROPERTY set PROPERTY_VALUE = ?, UPDATED_BY = ?, UPDATED = ?
userdl.delete.PREFERENCE_PROPERTY=delete from %USERDL%.PREFERENCE_PROPERTY
userdl.where.PREFERENCE_PROPERTY.PROPERTY_ID.eq=where PROPERTY_ID = ?
