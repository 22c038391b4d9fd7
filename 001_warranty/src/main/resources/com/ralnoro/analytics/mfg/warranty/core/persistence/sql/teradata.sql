# SQL of the TERADATA library (new-model early warning results: run groups, their hierarchy and the
# alerts of each node). Loaded by core.persistence.sql.Schema; %TERADATA% becomes the library name.
teradata.select.rungroups=select EXECUTION_ID, NAME, RUN_DATE from %TERADATA%.EWS_RUN_GROUPS
teradata.rungroups.where=where EXECUTION_ID in (?) order by RUN_DATE desc
teradata.rungroupsAll.where=where EXECUTION_ID is not null order by RUN_DATE desc
teradata.select.runGroupStatus=select STATUS from %TERADATA%.EWS_RUN_GROUPS where EXECUTION_ID = ?
teradata.select.runGroupAlertCount=select count(*) from %TERADATA%.EWS_WEIB_RESULTS where EXECUTION_ID = ?
teradata.select.hierarchyForRunGroup=select CODE, DESCRIPTION, PARENT_CODE from %TERADATA%.EWS_HIERARCHY where EXECUTION_ID = ? order by CODE
teradata.select.hierarchyForRunGroupUser=select CODE, DESCRIPTION, PARENT_CODE from %TERADATA%.EWS_HIERARCHY where EXECUTION_ID = ? and USER_ID = ? order by CODE
teradata.select.allAlerts=select SEGMENT_ID, EXECUTION_ID, CODE, PARENT_CODE, DESCRIPTION, SEGMENT_NAME, ALERT_TYPE, ALERT_DATE, FAILURES, UNITS from %TERADATA%.EWS_WEIB_RESULTS
teradata.where.rootNodeAlerts=WHERE EXECUTION_ID = ?
teradata.where.allAlerts=WHERE EXECUTION_ID = ? and PARENT_CODE = ?
teradata.select.myAlerts=select SEGMENT_ID, EXECUTION_ID, CODE, PARENT_CODE, DESCRIPTION, SEGMENT_NAME, ALERT_TYPE, ALERT_DATE, FAILURES, UNITS from %TERADATA%.VIEW_MY_RESULTS
teradata.where.myAlerts=WHERE USER_ID = ? and EXECUTION_ID = ? and PARENT_CODE = ?
