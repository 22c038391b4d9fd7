# SQL of the EIOUT library (emerging issues output: run groups of the automated, analytic and
# threshold analyses, their alerts and the notes on them).
# Loaded by core.persistence.sql.Schema; %EIOUT% becomes the library name. Keys with {0} (a table of
# a run group: Eialerts_<run group>, Eialertnotestatus_<run group>, eithreshold_notes) and {1} (the
# '?' list of alert keys; with the notes, the run group's alerts table) go through MessageFormat.
# Dates are numbers (seconds since 1 January 1960).
eiout.select.rungroupdescriptors.eiAuto=select EIPG_ID, RUNGROUP, RUNDATE, STATUS, RUNGROUPALERTS from %EIOUT%.EIRUNGROUPS order by EIPG_ID
eiout.select.rungroupdescriptors.eiAnalytical=select REPORTID, NAME, RUNDATE, ALERTS from %EIOUT%.EIAREPORTS order by RUNDATE desc
eiout.select.rungroupdescriptors.eiThreshold=select count(*) from %EIOUT%.EITHRESHOLD_VIEW
eiout.eiauto.dataselection.select=select OPTIONSTABLE, RC from %EIOUT%.EIRUNGROUPS where EIPG_ID = ?
eiout.eiauto.select.rungroup.variable_ids=select VARIABLE_ID from %EIOUT%.EIAUTO_VARIABLES where EIPG_ID = ?
eiout.eiauto.select.all.subscriptions=select EIPG_ID, RUNGROUP, DESCRIPTION, DATASOURCEID from %EIOUT%.EIRUNGROUPS
eiout.eiauto.where.rungroupid=where EIPG_ID = ?
eiout.eianalytical.select.all.subscriptions=select REPORTID, NAME, DESCRIPTION, DATASELECTIONID from %EIOUT%.EIAREPORTS
eiout.eianalytical.select.all.availablesubscriptions=select REPORTID, NAME, DESCRIPTION, DATASELECTIONID from %EIOUT%.EIAREPORTS
eiout.eianalytical.where.rungroupid.availablesubscriptions=where REPORTID = ?
eiout.eithreshold.select.all.subscriptions=select REPORTID, NAME, DESCR, DATASELECTIONID from %EIOUT%.EITHRESHOLD_VIEW
eiout.eianalytical.select.analysisId=select ANALYSISID from %EIOUT%.EIAREPORTS where REPORTID = ?
eiout.eianalytical.select.reportId.forAnalysisId=select REPORTID from %EIOUT%.EIAREPORTS where ANALYSISID = ?
eiout.eithreshold.select.reportId.forAnalysisId=select REPORTID from %EIOUT%.EITHRESHOLD_VIEW where ANALID = ?
eiout.eianalytical.select.dataselectionid=select DATASELECTIONID from %EIOUT%.EIAREPORTS where REPORTID = ?
eiout.eithreshold.select.dataselectionid=select DATASELECTIONID from %EIOUT%.EITHRESHOLD_VIEW where REPORTID = ?
eiout.eithreshold.select.reporting.analysis.dataselectionid=select REPORTID, DATASELECTIONID from %EIOUT%.EITHRESHOLD_ALERTS where ALERTKEY = ?
eiout.delete.ANALYTIC=delete from %EIOUT%.EIAREPORTS where ANALYSISID = ?
eiout.delete.THRESHOLD=delete from %EIOUT%.EITHRESHOLD_VIEW where ANALID = ?
# notes and status changes of an alert (alert, posted, by, note, manual, status; a note row has no
# status, a status row no note: read as empty text), read with the alert's current status
eiout.insert.NOTEORSTATUS=insert into %EIOUT%.{0} (ALERTKEY, POSTDATE, POSTBY, NOTE, MANUAL, STATUSCHANGE) values (?, ?, ?, ?, ?, ?)
eiout.select.NOTESFORALERT=select n.ALERTKEY, n.POSTDATE, n.POSTBY, coalesce(n.NOTE, '''') as NOTE, n.MANUAL, coalesce(n.STATUSCHANGE, '''') as STATUSCHANGE, a.EISTATUSCODE from %EIOUT%.{0} n, %EIOUT%.{1} a where n.ALERTKEY = ? and a.ALERTKEY = n.ALERTKEY order by n.POSTDATE
eiout.insertThresh.NOTEORSTATUS=insert into %EIOUT%.{0} (REPORTID, POSTDATE, POSTBY, NOTE, MANUAL, STATUSCHANGE) values (?, ?, ?, ?, ?, ?)
eiout.selectThresh.NOTESFORALERT=select n.REPORTID, n.POSTDATE, n.POSTBY, coalesce(n.NOTE, '''') as NOTE, n.MANUAL, coalesce(n.STATUSCHANGE, '''') as STATUSCHANGE, a.EISTATUSCODE from %EIOUT%.{0} n, %EIOUT%.EITHRESHOLD_VIEW a where n.REPORTID = ? and a.REPORTID = n.REPORTID order by n.POSTDATE
# alerts of an automated run group
eiout.select.automatedCatalogAttributesForAlerts=select ALERTKEY, REPORTID, UNIQ_DE, ATYPE from %EIOUT%.{0} where ALERTKEY in ({1})
eiout.select.min.max.index.automated=select min(INDEX), max(INDEX) from %EIOUT%.{0}
eiout.select.min.max.index.costindex.automated=select min(INDEX), max(INDEX), min(COSTINDEX), max(COSTINDEX) from %EIOUT%.{0}
