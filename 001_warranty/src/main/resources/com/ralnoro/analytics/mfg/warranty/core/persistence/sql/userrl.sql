# SQL of the USERRL library (results of the analyses, among them the analytic EI run groups).
# Loaded by core.persistence.sql.Schema; %USERRL% becomes the library name. Keys with {0} (a table or
# a report ID) and {1} (the '?' list of alert keys; with the notes, the alerts table) go through
# MessageFormat.
userrl.insert.NOTEORSTATUS=insert into %USERRL%.{0} (ALERTKEY, POSTDATE, POSTBY, NOTE, MANUAL, STATUSCHANGE) values (?, ?, ?, ?, ?, ?)
userrl.select.NOTESFORALERT=select n.ALERTKEY, n.POSTDATE, n.POSTBY, coalesce(n.NOTE, '''') as NOTE, n.MANUAL, coalesce(n.STATUSCHANGE, '''') as STATUSCHANGE, a.EISTATUSCODE from %USERRL%.{0} n, %USERRL%.{1} a where n.ALERTKEY = ? and a.ALERTKEY = n.ALERTKEY order by n.POSTDATE
userrl.select.analyticCatalogAttributesForAlerts=select ALERTKEY, UNIQ_DE, ATYPE from %USERRL%.{0} where ALERTKEY in ({1})
userrl.select.min.max.index.analytical=select min(INDEX), max(INDEX) from %USERRL%.{0}
userrl.select.min.max.index.costindex.analytical=select min(INDEX), max(INDEX), min(COSTINDEX), max(COSTINDEX) from %USERRL%.{0}
# variables of an analytic / threshold run group: table <report ID>_variables
userrl.eianalytical.select.rungroup.variable_ids=select distinct VARIABLE_ID from %USERRL%.{0}_variables
userrl.eithreshold.select.rungroup.variable_ids=select distinct VARIABLE_ID from %USERRL%.{0}_variables
# options table of an automated run group (name, value); the data source is the row DATASOURCEID
userrl.eiauto.datasourceid.select=select PVALUE from %USERRL%.{0} where upper(NAME) = ''DATASOURCEID''
userrl.eiauto.dataselection.select=select NAME, PVALUE from %USERRL%.{0}
