/*
 * Polls a database for BPs that the configured monitoring query reports as possibly stuck, and
 * logs diagnostic query output when any are found. main reads the command line through parseArgs,
 * loads a properties file, prepares the password and truststore settings, opens one JDBC
 * connection and stores a single Statement in a static field. Each cycle reruns the monitoring
 * query through runHSBCMonitoringSQL, which sets the static foundStuckBP flag. When the flag is
 * set, main runs each configured extra query through runAdditionalHSBCMonitoringSQL and may run a
 * thread dump script, then sleeps between heartbeat queries. The static Statement must exist
 * before either query method is called.
 */
package com.support.SIDBMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SIDBMonitor extends Thread {
	
	protected static final Logger logger = LogManager.getLogger(SIDBMonitor.class);
	public static propertyHandler sidbmonitorProperties ;
	/**
	 * Default properties path. It is relative, so it resolves against the working directory unless
	 * -propFile replaces it.
	 */
	public static 	String propertiesFile = "HSBCMonitor.properties"; 
	/**
	 * Stays empty unless -outDir is given. When set, it always ends with "/".
	 */
	public static 	String outputDir = "";
	/**
	 * Shared by both query methods and the heartbeat queries, so it always holds the result set
	 * opened most recently. It is closed once, at shutdown.
	 */
	public static 	ResultSet rset  =  null;
	/**
	 * Created once in main and reused for every query. Both query methods dereference it without a
	 * null check, so it must be set first.
	 */
	public static 	Statement stmt  =  null;
	/**
	 * Overwritten by each query method with its elapsed-time text, and by main with the connection
	 * summary.
	 */
	public static 	String result="";
	/**
	 * Only ever set to true by runHSBCMonitoringSQL. main clears it at the start of each cycle and
	 * reads it right after that call.
	 */
	public static 	boolean foundStuckBP = false;
	/**
	 * Read once from jdbc.debug at startup and not reloaded during the loop.
	 */
	public static 	boolean debugFlag = false;
	public static 	boolean encryptFlag = false;
	public static 	boolean encryptTrustStoreFlag = false;
	public static 	String DBVendor = "";
	
	
	/**
	 * Any row at all counts as a hit. Column 1 is logged as the name, column 2 as the id and
	 * column 3 as the start time, so the query must return at least three columns in that order.
	 * An empty result leaves foundStuckBP untouched. An SQLException is logged and swallowed, so
	 * the timing is still recorded.
	 */
	public static void runHSBCMonitoringSQL(String SQL) {
		
		// Execute SQL
		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Executing Northwind Monitoring Query. "  + SQL);
		// The measured time covers execution plus reading and logging every row, not only the
		// database call.
		long timeSpent = java.lang.System.currentTimeMillis();
		
		try {
			
			SIDBMonitor.rset = SIDBMonitor.stmt.executeQuery(SQL);
			
			// Every returned row is a potentially stuck BP
			while ( SIDBMonitor.rset.next() ){
					SIDBMonitor.logger.info("WARNING: Potential Stuck BP. BPID="+SIDBMonitor.rset.getString(2) + " BPName="+SIDBMonitor.rset.getString(1) + " Start Time="+SIDBMonitor.rset.getString(3));
					SIDBMonitor.foundStuckBP = true;
			}
		} catch (SQLException e1) {
			SIDBMonitor.logger.error("Error executing full report queries.", e1);
			e1.printStackTrace();
		}
		
		SIDBMonitor.result = "[Execution time:  " + (java.lang.System.currentTimeMillis()-timeSpent)+ " ms]";

		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Monitoring Query Time: " + SIDBMonitor.result);
	}
	

	/**
	 * Expects the form "query~N", where N is the number of columns to print. For "SELECT a,b FROM
	 * t~2", the query sent is "SELECT a,b FROM t" and two columns are read per row. Columns beyond
	 * N are ignored, and asking for more columns than the query returns raises an SQLException,
	 * which is logged.
	 */
	public static void runAdditionalHSBCMonitoringSQL(String SQL) {
		
		// Execute SQL; the number of columns follows the "~" separator
		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Executing Query: " + SQL);
		long timeSpent = java.lang.System.currentTimeMillis();
		// The text is split at the first "~". A "~" inside the query text would leave non-numeric
		// text for parseInt. parseInt then throws NumberFormatException, which the SQLException
		// handler below does not catch.
		int noOfCols = Integer.parseInt(SQL.substring(SQL.indexOf("~") + 1,SQL.length()));
		try {
			SIDBMonitor.rset = SIDBMonitor.stmt.executeQuery(SQL.substring(0,SQL.indexOf("~")));

			while ( SIDBMonitor.rset.next() ){
				// Worked example: with N=3 and a row (A, null, C), the logged line is "A,,C,".
				String row = "";
				// retrieve each column
				for(int x=1; x<=noOfCols; x++) {
					// Null columns are left empty, so later values keep their places in the printed
					// row. Every value is followed by a comma, including the last one.
					if(SIDBMonitor.rset.getString(x) != null)
						row += SIDBMonitor.rset.getString(x);
					row += ",";
				}
				// Each row goes to the log at info level, one line per row, with no header.
				SIDBMonitor.logger.info(row);
			}
		} catch (SQLException e1) {
			SIDBMonitor.logger.error("Error executing full report queries.", e1);
			e1.printStackTrace();
		}
		
		SIDBMonitor.result = "[Execution time:  " + (java.lang.System.currentTimeMillis()-timeSpent)+ " ms]";

		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Additional Monitoring Query Time: " + SIDBMonitor.result);
	}
	
	
	/**
	 * Parses the command line arguments
	 * @param args
	 */
	public static void parseArgs(String[] args) {
		// Both flag tests run on the same index. After the -propFile branch advances i, the value
		// it consumed is also compared against -outDir. Unrecognised arguments are ignored.
		for (int i = 0; i < args.length; ++i) {
			if (args[i].equalsIgnoreCase("-propFile")) {
				i++;
				SIDBMonitor.propertiesFile = args[i];
				System.out.println("Properties file: " + SIDBMonitor.propertiesFile);
			}
			if (args[i].equalsIgnoreCase("-outDir")) {
				i++;
				// Only existence is checked, so a path that names a regular file is accepted too.
				Path path = Paths.get(args[i]);
				if (Files.notExists(path)) {
					System.out.println("ERROR: output directory " + args[i] + " does not exist");

					System.exit(1);
				}
				SIDBMonitor.outputDir = args[i] + "/";
				System.out.println("Output directory: " + SIDBMonitor.outputDir);
				// log4j2.xml adds the log file DIR/SIDBMonitor.log when this property is set
				System.setProperty("SIDBMonitor.outputDir", SIDBMonitor.outputDir);
				// The logger is configured when the class loads, before main runs. Reconfiguring
				// makes log4j read its configuration again, now with the system property set.
				org.apache.logging.log4j.core.config.Configurator.reconfigure();
			}
		}
		// This check runs after all arguments, so it applies to the default path as well as to one
		// given with -propFile.
		Path path = Paths.get(SIDBMonitor.propertiesFile);
		if (Files.notExists(path)) {
			System.out.println("ERROR: properties file " + SIDBMonitor.propertiesFile + " does not exist.");
			System.exit(1);
		}

	}
	
	public static void main(String[] args) throws ClassNotFoundException, InterruptedException {
		
/*================================
 * Initializing SIDBMonitor
 * 
 */		
		SIDBMonitor.logger.info("==================================================");
		SIDBMonitor.logger.info("Northwind Stuck BP and DB monitor v1.0.2");
		SIDBMonitor.logger.info("==================================================");

/*================================
 * Loading properties
 * 
 */
		
		// Retrieves properties file name
		SIDBMonitor.parseArgs(args);
		// Loaded once here. The connection settings, intervals, monitoring query and heartbeat
		// query come only from this copy. Reloads inside the loop do not change them.
		SIDBMonitor.sidbmonitorProperties = new propertyHandler(SIDBMonitor.propertiesFile);
		
		// Retrieve DB connection properties
		String url = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.url");
		String username = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.username");
		String password = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.password");
		String debug = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.debug");
		String encrypted = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.encrypt");
		String trustStore = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.trustStore");
		String trustStoreType = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.trustStoreType");
		String trustStorePassword = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.trustStorePassword");
		// Despite its key, this value is a true/false switch that controls decryption of
		// jdbc.trustStorePassword.
		String encryptTrustStorePassword = SIDBMonitor.sidbmonitorProperties.getProperty("jdbc.encryptTrustStorePassword");

		
		// how often to execute the lean monitoring query
		String monitorInterval = SIDBMonitor.sidbmonitorProperties.getProperty("MONITOR_INTERVAL");
		// how often to execute a DB health check query
		String dbHeartbeatProp = SIDBMonitor.sidbmonitorProperties.getProperty("DB_HEARTBEAT_INTERVAL");
		// The health check query
		String dbHeartbeatQuery = SIDBMonitor.sidbmonitorProperties.getProperty("DB_HEARTBEAT_QUERY");
		// The query used to detect stuck BPs
		String monitoringQuery = SIDBMonitor.sidbmonitorProperties.getProperty("BP_MONITOR_QUERY");

		// Number of heartbeat sleeps per monitoring cycle. It is used only when the heartbeat
		// interval is shorter than the monitoring interval.
		int sleepLoop = 0;
		int monitorSleepInterval = 0;
		int dbHeartbeat = 0;

		// An empty value selects the default. Any other text must parse as an integer number of
		// seconds.
		if ( monitorInterval.length() > 0 ) {
			monitorSleepInterval = Integer.parseInt(monitorInterval);
		} else {
			monitorSleepInterval = 90;// defaults to 90 seconds
		}
		if ( dbHeartbeatProp.length() > 0 ) {
			dbHeartbeat = Integer.parseInt(dbHeartbeatProp);
		} else {
			dbHeartbeat = 90;// defaults to 90 seconds
		}

		// Both operands are int, so the division truncates before Math.round sees it. For 90 and
		// 30 this gives 3. For 100 and 30 it also gives 3, so the cycle sleeps 90 seconds, not
		// 100.
		sleepLoop = Math.round( monitorSleepInterval/dbHeartbeat );
		
		SIDBMonitor.logger.info( "Listing Current Properties" );
		SIDBMonitor.logger.info( "==========================" );
		// Only the exact words true or false, in any case, change the flag. Any other value leaves
		// it false and is not logged.
		if (debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("false")) {
			SIDBMonitor.debugFlag = Boolean.valueOf(debug).booleanValue();
			SIDBMonitor.logger.info( "debug.. " + debug);
		}
		if (encrypted.equalsIgnoreCase("true") || encrypted.equalsIgnoreCase("false")) {
			SIDBMonitor.encryptFlag = Boolean.valueOf(encrypted).booleanValue();
			SIDBMonitor.logger.info( "encrypt.. " + encrypted);
		}
		if (encryptTrustStorePassword.equalsIgnoreCase("true") || encryptTrustStorePassword.equalsIgnoreCase("false")) {
			SIDBMonitor.encryptTrustStoreFlag = Boolean.valueOf(encryptTrustStorePassword).booleanValue();
			SIDBMonitor.logger.info( "encryptedTrustStorePassword.. " + encryptTrustStorePassword);
		}

/*================================
 * Preparing DB credentials
 * 
 */		
		// Decrypt the password if it is stored encrypted; otherwise show its encrypted form.
		if(SIDBMonitor.encryptFlag) {
			// If SecureString.decrypt throws, password keeps its stored value and the connection
			// attempt still goes ahead with it.
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing DB connection using encrypted password.");

			try {
				password = SecureString.decrypt( "AES", password);
			} catch (Exception e) {
				SIDBMonitor.logger.error("Error in preparing DB connection using encrypted password." , e);
				e.printStackTrace();
			}

		} else {
			// In this branch, the password from the file is sent to the driver unchanged. Only the
			// value returned by SecureString.encrypt is logged.
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to display encrypted DB password.");

			try {
				String crypto = SecureString.encrypt( "AES", password);
			    SIDBMonitor.logger.info("Encrypted Password .. " + crypto);
			} catch (Exception e) {
				SIDBMonitor.logger.error("Error in displaying encrypted DB password." , e);
				e.printStackTrace();
			}

		}
		
/*================================
 * Preparing TrustStore credentials
 * 
 */	
		if(SIDBMonitor.encryptTrustStoreFlag) {
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing DB connection using encrypted truststore password.");
			
			// The truststore password is optional. When it is absent, nothing is decrypted or
			// logged.
			if(trustStorePassword != null)
				// Decrypt the trustStorePassword if set in the properties file
				try {
					trustStorePassword = SecureString.decrypt( "AES", trustStorePassword);
				} catch (Exception e) {
					SIDBMonitor.logger.error("Error in preparing DB connection using encrypted truststore password." , e);
					e.printStackTrace();
				}

		} else {
			if(trustStorePassword != null) {
				if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to display encrypted truststore password.");

				try {
					String crypto = SecureString.encrypt( "AES", trustStorePassword);
					SIDBMonitor.logger.info("Encrypted TrustStore Password .. " + crypto);
				}catch ( Exception e){
					SIDBMonitor.logger.error("Error in displaying encrypted truststore password." , e);
					e.printStackTrace();
				}				
			}

		}
		
/*================================
 * Connecting to database
 * 
 */
		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to connect to database.");

		// Creates DB connection
		Connection conn = null;
		// These settings go to the driver as connection properties for this connection only. They
		// are not set as JVM system properties.
		Properties props = new Properties();
		props.setProperty("user", username);
		props.setProperty("password", password);
		
		// Sets TrustStore properties if any
		if (trustStore != null) {
			props.setProperty("javax.net.ssl.trustStore", trustStore );
			props.setProperty("javax.net.ssl.trustStoreType", trustStoreType );
			props.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword );

		} 
		
		// Connects to DB
		long timeSpent = java.lang.System.currentTimeMillis();

		try {
			// If this fails, conn stays null. The whole monitoring and cleanup block below is then
			// skipped, and the program goes straight to the termination message.
			conn = DriverManager.getConnection(url, props);
			SIDBMonitor.result = "Connected to url :[ " + url +" ] User: " + username + " in:  "  + (java.lang.System.currentTimeMillis()-timeSpent) + " ms";
			SIDBMonitor.logger.info("Connection Result: " + SIDBMonitor.result);
			// The vendor name is logged and kept in DBVendor. The shown code does not use it to
			// choose any query.
			DBVendor = conn.getMetaData().getDatabaseProductName();
			SIDBMonitor.logger.info("Database Vendor... " + DBVendor);
		} catch (SQLException e1) {
			SIDBMonitor.logger.error("Error connecting to database. Please check your connection details... " );
			SIDBMonitor.logger.error("Url -->" + url);
			SIDBMonitor.logger.error("Username --> " + username);
			SIDBMonitor.logger.error("Stack Trace:", e1);
			e1.printStackTrace();
		}
		
/*================================
 * Preparing SQL Statement Object
 * 
 */
		
		if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to create SQL Statement Object to be used for all queries.");

		// This block encloses the statement creation, the monitoring loop and the resource
		// cleanup.
		if(conn != null) {
			try {
				// SQL Statement Object. Used for executing all the SQL calls
				SIDBMonitor.stmt = conn.createStatement();
			} catch (SQLException e1) {
				SIDBMonitor.logger.error("Error creating SQL Statement Object.",e1);
				e1.printStackTrace();
			}

		
		// Set to false only when the thread dump branch runs, so at most one dump is taken per
		// run.
		boolean noThreadDumpsTaken = true;
		// RUN is checked against the properties reloaded during the previous cycle. Setting RUN to
		// anything but true stops the loop after the current cycle's sleep. A single thread dump
		// also ends the loop. Without a statement object the loop is skipped.
		while( SIDBMonitor.stmt != null && SIDBMonitor.sidbmonitorProperties.getProperty("RUN").equalsIgnoreCase("true") && noThreadDumpsTaken == true ) {
			// Cleared here so the additional queries run only for hits found in this cycle.
			SIDBMonitor.foundStuckBP = false;
			// Reloading lets RUN, the additional queries, UPDATE_MODE and THREAD_DUMP_SCRIPT
			// change while the program runs. The monitoring query, heartbeat query and intervals
			// keep their startup values.
			SIDBMonitor.sidbmonitorProperties = new propertyHandler(SIDBMonitor.propertiesFile);			

			// ========================================
			// Run a monitoring loop
			// ========================================
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to execute full report queries.");

			// monitoringQuery was read before the loop, so edits to BP_MONITOR_QUERY take effect
			// only after a restart.
			runHSBCMonitoringSQL( monitoringQuery );

			// ============================
			// Run the additional SQL calls
			// ============================
			if( SIDBMonitor.foundStuckBP ) {				
				// Each extra query runs only when its property is non-empty, and always in the
				// fixed order below. Every value must carry the "~N" column count suffix.
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("CDSESSION_QUERY").length() > 0 ) {
					// The heading lines are logged at debug level, while the rows printed below
					// them are logged at info level.
					SIDBMonitor.logger.debug("CDSESSION_QUERY");
					SIDBMonitor.logger.debug("===============");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("CDSESSION_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("ACTIVE_ACTSESSION_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("ACTIVE_ACTSESSION_QUERY");
					SIDBMonitor.logger.debug("=======================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("ACTIVE_ACTSESSION_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("TOTAL_ACTSESSION_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("TOTAL_ACTSESSION_QUERY");
					SIDBMonitor.logger.debug("======================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("TOTAL_ACTSESSION_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("TOTAL_BP_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("TOTAL_BP_QUERY");
					SIDBMonitor.logger.debug("==============");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("TOTAL_BP_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("OPS_NODE_INFO_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("OPS_NODE_INFO_QUERY");
					SIDBMonitor.logger.debug("===================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("OPS_NODE_INFO_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("PURGE_DISTRIBUTION_PER_HOUR_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("PURGE_DISTRIBUTION_PER_HOUR_QUERY");
					SIDBMonitor.logger.debug("=================================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("PURGE_DISTRIBUTION_PER_HOUR_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("WORKFLOW_CONTEXT_PER_HOUR_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("WORKFLOW_CONTEXT_PER_HOUR_QUERY");
					SIDBMonitor.logger.debug("===============================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("WORKFLOW_CONTEXT_PER_HOUR_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("SESSIONS_PER_HOUR_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("SESSIONS_PER_HOUR_QUERY");
					SIDBMonitor.logger.debug("=======================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("SESSIONS_PER_HOUR_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("BP_STATISTICS_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("BP_STATISTICS_QUERY");
					SIDBMonitor.logger.debug("===================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("BP_STATISTICS_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("SERVICES_STATISTICS_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("SERVICES_STATISTICS_QUERY");
					SIDBMonitor.logger.debug("=========================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("SERVICES_STATISTICS_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("NODE_STATISTICS_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("NODE_STATISTICS_QUERY");
					SIDBMonitor.logger.debug("=====================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("NODE_STATISTICS_QUERY"));
				}
				if ( SIDBMonitor.sidbmonitorProperties.getProperty("PROTOCOL_STATISTICS_QUERY").length() > 0 ) {
					SIDBMonitor.logger.debug("PROTOCOL_STATISTICS_QUERY");
					SIDBMonitor.logger.debug("=========================");
					runAdditionalHSBCMonitoringSQL( SIDBMonitor.sidbmonitorProperties.getProperty("PROTOCOL_STATISTICS_QUERY"));
				}
				
				// execute thread dump script
				if( SIDBMonitor.sidbmonitorProperties.getProperty("UPDATE_MODE").equalsIgnoreCase("true") ){
					if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to execute thread dump script.");

					noThreadDumpsTaken = false; // marks the end of the monitoring loop

					// Execute thread dump script
					Runtime rt = Runtime.getRuntime();
					Process pr = null;
		            BufferedReader br = null;
					try{
						SIDBMonitor.logger.debug("Executing thread dump script...");
		                // Runtime.exec(String) splits the command on whitespace and starts it
		                // directly, without a shell. Pipes, redirection and quoting in
		                // THREAD_DUMP_SCRIPT are therefore not interpreted.
		                pr = rt.exec(SIDBMonitor.sidbmonitorProperties.getProperty("THREAD_DUMP_SCRIPT"));							                    
		                // read output of the script
		                String strLine;
		                // Only the script's standard output is copied to the log, one info line
		                // per output line.
		                br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
						SIDBMonitor.logger.debug("Preparing to read thread dump output...");

		                while ((strLine = br.readLine()) != null) {
							SIDBMonitor.logger.info(strLine);
		                }
						SIDBMonitor.logger.debug("Done reading thread dump output...");
						SIDBMonitor.logger.debug("Preparing to wait for thread dump script to complete...");
		                // waits for process to complete, once its output is read, so that a long
		                // output cannot fill the pipe and block the script
			            int result = pr.waitFor();
						SIDBMonitor.logger.debug("Waiting for thread dump script to complete...");
						// This local result is the script's exit code. It is separate from the
						// static result field.
						SIDBMonitor.logger.info("Result of thread dump script: " + result);

					} catch (IOException ioe) {
						SIDBMonitor.logger.error("IOException executing thread dump script: " , ioe);  
					    ioe.printStackTrace(); 
					} catch (Exception ex){
						SIDBMonitor.logger.error("IOException executing thread dump script: " , ex);  
						ex.printStackTrace();
					}finally{
						try{
							// The reader is closed before the process is destroyed. Both happen
							// whether or not the script succeeded.
							br.close();
							pr.destroy();
						} catch (Exception ex){
							SIDBMonitor.logger.error("Exception while closing BufferedReader and thread dump process: " , ex);
							ex.printStackTrace();
						}
					}

				}
				
			}		
			
	// ============================
	// DB Heartbeat and sleep time logic
	// ============================	
			if( dbHeartbeat >= monitorSleepInterval ) {
				// Example: with a 90-second monitoring interval and a 120-second heartbeat, each
				// cycle sleeps 90 seconds and then runs one heartbeat query.
				Thread.sleep(monitorSleepInterval*1000 );  // Just run once, the DB Heartbeat interval is bigger than the monitoring interval

				try {
					// The heartbeat result replaces the shared rset. Its rows are not read, so
					// only the execution itself matters. A failure is logged and the loop
					// continues.
					rset = SIDBMonitor.stmt.executeQuery(dbHeartbeatQuery);						
				} catch (SQLException e) {
					SIDBMonitor.logger.error("Error while executing DB Heartbeat SQL.",e);
					e.printStackTrace();
				}

			} else { // The DB Heartbeat interval is smaller than the monitoring interval.
				// Database heartbeat query
				for (int x=0; x < sleepLoop; x++ )  
				{ 
					// Example: with 90 and 30, each cycle runs three rounds of a 30-second sleep
					// followed by one heartbeat query. The sleep comes before the query, so a
					// cycle always ends with a heartbeat.
					Thread.sleep(dbHeartbeat*1000 );  // Sleep for dbHeartbeat seconds. Will always run the same number of times.
					try {
						rset = SIDBMonitor.stmt.executeQuery(dbHeartbeatQuery);						
					} catch (SQLException e) {
						SIDBMonitor.logger.error("Error while executing DB Heartbeat SQL.",e);
						e.printStackTrace();
					}
				}
			}		
		}
		
		// Cleanup closes the result set, then the statement, then the connection. All three share
		// one try, so an exception from one skips the closes after it.
		try
		{
			// Closes the SID DB Monitor DB objects
			
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to close SQL resultset object before terminating."); 

			if (rset != null) {
				rset.close();
			}
			
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to close SQL statement object before terminating."); 
			if (stmt != null) {
				stmt.close();
			}
			
			if(SIDBMonitor.debugFlag) SIDBMonitor.logger.debug("Preparing to close database connection before terminating."); 

			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e1)
		{
		    SIDBMonitor.logger.error("Error while closing SQL resultset, SQL Statement, or DB connection objects.",e1);
		    e1.printStackTrace();
		}
		}

		// Also reached when the connection could not be opened, because the monitoring block is
		// then skipped.
		SIDBMonitor.logger.info("SIDBMonitor Terminating."); 
	}
}
