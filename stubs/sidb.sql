-- Stand-in for the monitored business-process server's database: H2 runs this script when the
-- JDBC URL names it (jdbc:h2:mem:sidb;INIT=RUNSCRIPT FROM 'stubs/sidb.sql'). Only the tables and
-- columns that HSBCMonitor.properties reads; the rows come from the CSV files beside it.
CREATE TABLE BP_INSTANCE(WF_ID INT PRIMARY KEY, NAME VARCHAR(100), START_TIME TIMESTAMP, END_TIME TIMESTAMP,
	STATUS VARCHAR(20), NODE_NAME VARCHAR(50))
	AS SELECT * FROM CSVREAD('stubs/bp_instance.csv', NULL, 'lineComment=#');
CREATE TABLE BP_SESSION(SESSION_ID VARCHAR(20) PRIMARY KEY, WF_ID INT, STATUS VARCHAR(20))
	AS SELECT * FROM CSVREAD('stubs/bp_session.csv', NULL, 'lineComment=#');
CREATE TABLE NODE(NODE_NAME VARCHAR(50) PRIMARY KEY, HOST VARCHAR(100), STATUS VARCHAR(20))
	AS SELECT * FROM CSVREAD('stubs/node.csv', NULL, 'lineComment=#');
