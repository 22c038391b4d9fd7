-- Site data of the warranty application, run by the data server stand-in after the libraries' schemas and
-- seed data (warranty-context.xml: the scripts of warrantyDataSource).
-- The compute server and the folder under which each user gets a data directory (default user attributes).
update PARMSL.USER_ATTRIBUTES set SERVERNAME = 'localhost', SERVERPATH = 'warranty/users' where DIRNAME = 'swadeflt';
-- The trusted service account (user.sastrust.loginid) whose currency the users' attributes carry.
insert into PARMSL.USER_ATTRIBUTES values ('sastrust', 'SAS Trusted User', 'sastrust', 'localhost', 'warranty/users/sastrust', 'USD');
