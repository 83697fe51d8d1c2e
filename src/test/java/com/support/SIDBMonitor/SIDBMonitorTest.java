/*
 * Drives the monitor end to end. Each test writes a properties file into a temporary folder,
 * launches the main class in a child JVM that shares the test's class path, and polls the child's
 * console file for expected lines. The test then either rewrites the file with RUN=false to end
 * the loop, or starts with RUN=false so one cycle runs and the program exits. Only the exit code
 * and the printed text are checked.
 */
package com.support.SIDBMonitor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SIDBMonitor.main in a JVM of its own, as the jar does, on a copy of the shipped
 * HSBCMonitor.properties (the stand-in database in stubs/) with one-second intervals, and reads
 * what it prints.
 */
class SIDBMonitorTest {

	/**
	 * JUnit makes a fresh folder for each test and removes it afterwards, so properties, console
	 * log and H2 files never leak between tests.
	 */
	@TempDir
	Path dir;
	/**
	 * Set by start; a later start replaces it, so any earlier process must already have ended
	 * through finish.
	 */
	private Process process;
	private Path out;

	@AfterEach
	void kill() {
		// A forced kill stops a monitor that would otherwise keep looping when a test fails before
		// stop.
		if (process != null) process.destroyForcibly();
	}

	/** Writes the test's properties file: the shipped one with the given KEY=value changes. */
	private Path settings(String... changes) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of("HSBCMonitor.properties"))) {
			properties.load(reader);
		}
		// One-second intervals keep each cycle well within await's limit of about 30 seconds.
		properties.setProperty("MONITOR_INTERVAL", "1");
		properties.setProperty("DB_HEARTBEAT_INTERVAL", "1");
		for (String change : changes) {
			// Splits at the first '=', so a value such as a query may contain more '=' signs, and
			// "TOTAL_BP_QUERY=" sets an empty value; a change without '=' makes substring throw.
			properties.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
		}
		// written aside and moved in whole, so that a running monitor never reads half a file
		Path next = dir.resolve("next.properties");
		try (Writer writer = Files.newBufferedWriter(next)) {
			properties.store(writer, null);
		}
		// The target is always test.properties, so a monitor started on that path picks up each
		// rewrite on its next cycle.
		return Files.move(next, dir.resolve("test.properties"), StandardCopyOption.ATOMIC_MOVE);
	}

	private void start(File workDir, String... args) throws Exception {
		// Uses the test JVM's own java binary and class path, so the child finds the monitor
		// classes and the H2 driver without a jar.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), SIDBMonitor.class.getName()));
		command.addAll(Arrays.asList(args));
		out = dir.resolve("console.log");
		// stderr goes into the same file so errors and normal lines keep one order; a null workDir
		// keeps the test's working directory, against which relative paths such as
		// missing.properties resolve.
		process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	private void startOn(String... changes) throws Exception {
		start(null, "-propFile", settings(changes).toString());
	}

	private String await(String text) throws Exception {
		// Polls every 100 ms for at most 300 tries, about 30 seconds, rereading the whole file
		// each time, and returns the log as it was at the first match.
		for (int tries = 0; tries < 300; tries++) {
			String log = Files.readString(out);
			if (log.contains(text)) return log;
			Thread.sleep(100);
		}
		// fail always throws, so this return is never reached.
		return fail("'" + text + "' not printed:\n" + Files.readString(out));
	}

	private String finish(int exitCode) throws Exception {
		// Waits up to 60 seconds before checking the exit code, and reads the log only after exit
		// so no output is missed.
		assertTrue(process.waitFor(60, SECONDS), "still running");
		assertEquals(exitCode, process.exitValue());
		return Files.readString(out);
	}

	/** Sets RUN=false in the running monitor's file and waits for its end. */
	private String stop() throws Exception {
		// Starts again from the shipped settings, so this also undoes every change the test
		// started with.
		settings("RUN=false");
		String log = finish(0);
		assertTrue(log.strip().endsWith("SIDBMonitor Terminating."), log);
		return log;
	}

	private static boolean logged(String log, String line) {
		// Matches only at the end of a line after two spaces, so "5," matches a line ending in "
		// 5," but not one ending in "  15," or "S1,1001,5,".
		return log.lines().anyMatch(l -> l.endsWith("  " + line));
	}

	private static int count(String log, String text) {
		// Quoting makes the text literal, and limit -1 keeps trailing empty parts, so "aXbX" split
		// on "X" gives three parts and a count of 2.
		return log.split(Pattern.quote(text), -1).length - 1;
	}

	private static String after(String log, String prefix) {
		// Captures the non-space characters right after the first occurrence of prefix, such as an
		// encrypted password that one run prints.
		Matcher matcher = Pattern.compile(Pattern.quote(prefix) + "(\\S+)").matcher(log);
		assertTrue(matcher.find(), prefix + " not printed:\n" + log);
		return matcher.group(1);
	}

	/** An H2 database in the test's folder, whose user sa has the password "secret". */
	private String passwordDatabase() throws Exception {
		String url = "jdbc:h2:" + dir.resolve("db");
		// Opening the file-backed database once creates it with user sa and password secret, and
		// it stays on disk for the monitor to open.
		DriverManager.getConnection(url, "sa", "secret").close();
		return url;
	}

	@Test
	void missingSettingsFileOrOutputDirectoryEndsWithError() throws Exception {
		start(null, "-propFile", "missing.properties");
		assertTrue(finish(1).contains("ERROR: properties file missing.properties does not exist."));
		// settings() gives a valid file here, so only the missing output directory can cause this
		// exit code of 1.
		start(null, "-propFile", settings().toString(), "-outDir", "missing-dir");
		assertTrue(finish(1).contains("ERROR: output directory missing-dir does not exist"));
	}

	@Test
	void startsOnHSBCMonitorPropertiesInTheWorkingDirectory() throws Exception {
		// The file is moved to the default name and no -propFile is passed, so the child, run in
		// dir, must find it alone; the in-memory URL needs no database file.
		Files.move(settings("jdbc.url=jdbc:h2:mem:", "RUN=false"), dir.resolve("HSBCMonitor.properties"));
		start(dir.toFile());
		String log = finish(0);
		for (String line : List.of("Northwind Stuck BP and DB monitor v1.0.2", "Listing Current Properties", "debug.. false",
				"encrypt.. false", "encryptedTrustStorePassword.. false", "Connected to url :[ jdbc:h2:mem: ]",
				"Database Vendor... H2", "SIDBMonitor Terminating.")) {
			assertTrue(log.contains(line), line + " not printed:\n" + log);
		}
	}

	@Test
	void jdbcDebugAddsTheDebugLines() throws Exception {
		startOn("jdbc.debug=true", "RUN=false");
		assertTrue(finish(0).contains("Preparing to connect to database."));
		startOn("jdbc.debug=false", "RUN=false");
		assertFalse(finish(0).contains("Preparing to connect to database."));
	}

	@Test
	void encryptedPasswordsShownByOneRunConnectTheNext() throws Exception {
		String url = passwordDatabase(), trustStore = "jdbc.trustStore=" + dir.resolve("trust.jks");
		// The first run connects with plain passwords and prints their encrypted forms; the second
		// run feeds those back with the encrypt flags on, so a clean connection shows that encrypt
		// and decrypt agree.
		startOn("jdbc.url=" + url, "jdbc.password=secret", trustStore, "jdbc.trustStoreType=JKS",
				"jdbc.trustStorePassword=changeit", "RUN=false");
		String log = finish(0);
		startOn("jdbc.url=" + url, "jdbc.encrypt=true", "jdbc.password=" + after(log, "Encrypted Password .. "), trustStore,
				"jdbc.trustStoreType=JKS", "jdbc.encryptTrustStorePassword=true",
				"jdbc.trustStorePassword=" + after(log, "Encrypted TrustStore Password .. "), "RUN=false");
		log = finish(0);
		assertTrue(log.contains("Connection Result: Connected to url :[ " + url + " ]"), log);
		assertFalse(log.contains("Error"), log);
	}

	@Test
	void passwordThatDoesNotDecryptIsRefusedAndEndsTheProgram() throws Exception {
		startOn("jdbc.url=" + passwordDatabase(), "jdbc.encrypt=true", "jdbc.password=not-encrypted");
		// No RUN=false is set, yet the exit code is still 0, which shows that a failed decrypt
		// ends the program and is not retried.
		String log = finish(0);
		assertTrue(log.contains("Error in preparing DB connection using encrypted password."), log);
		assertTrue(log.contains("Error connecting to database"), log);
		assertFalse(log.contains("Connection Result"), log);
		assertTrue(log.strip().endsWith("SIDBMonitor Terminating."), log);
	}

	@Test
	void logsAWarningForEachStuckBpAndNoneForTheOthers() throws Exception {
		startOn();
		// Waiting for the first warning makes sure at least one full cycle is in the log, and
		// equal counts show both BPs are reported in every cycle.
		await("Potential Stuck BP");
		String log = stop();
		assertTrue(logged(log, "WARNING: Potential Stuck BP. BPID=1001 BPName=InboundFileRouting Start Time=2026-01-05 08:00:00"), log);
		assertTrue(logged(log, "WARNING: Potential Stuck BP. BPID=1002 BPName=PaymentBatchTranslation Start Time=2026-01-05 09:30:00"), log);
		assertEquals(Set.of("1001", "1002"), Pattern.compile("BPID=(\\d+)").matcher(log).results().map(m -> m.group(1)).collect(Collectors.toSet()));
		assertEquals(count(log, "BPID=1001"), count(log, "BPID=1002"));
	}

	@Test
	void diagnosticQueriesLogTheirFirstColumnsAndEmptyKeysAreSkipped() throws Exception {
		startOn();
		await("OPS_NODE_INFO_QUERY");
		String log = stop();
		// "S2,,ACTIVE," shows an empty column printed as nothing between commas; the absence of
		// CDSESSION_QUERY is the test's check that an empty query setting is skipped.
		assertTrue(logged(log, "S1,1001,ACTIVE,") && logged(log, "S2,,ACTIVE,") && logged(log, "5,"), log);
		assertTrue(logged(log, "node1,localhost,") && logged(log, "node2,localhost,"), log);
		assertFalse(log.contains("CDSESSION_QUERY"), log);
	}

	@Test
	void failingHeartbeatIsLoggedEachIntervalAndTheLoopGoesOn() throws Exception {
		// With a heartbeat every second and a two-second monitor interval, the broken heartbeat
		// query should fail twice per cycle.
		startOn("MONITOR_INTERVAL=2", "DB_HEARTBEAT_QUERY=SELECT * FROM NO_SUCH_TABLE");
		await("Error while executing DB Heartbeat SQL.");
		// Splitting on the first BP's warning cuts the log into cycles, and cycles[1] is the whole
		// interval between the first and second warnings.
		String[] cycles = stop().split("BPID=1001");
		assertTrue(cycles.length > 2, "one cycle only");
		assertEquals(2, count(cycles[1], "Error while executing DB Heartbeat SQL."));
	}

	@Test
	void settingsAreReadAgainEachCycleAndRunFalseEndsTheLoop() throws Exception {
		// An empty TOTAL_BP_QUERY keeps that query out of the log; settings() later restores the
		// shipped value mid-run, and its appearance proves the file is read again.
		startOn("TOTAL_BP_QUERY=");
		await("OPS_NODE_INFO_QUERY");
		assertFalse(Files.readString(out).contains("TOTAL_BP_QUERY"));
		settings();
		await("TOTAL_BP_QUERY");
		stop();
	}

	@Test
	void threadDumpLongerThanThePipeIsLoggedAndEndsTheLoop() throws Exception {
		// seq 20000 prints more output than the pipe holds, and UPDATE_MODE lets the thread dump
		// end the loop after one cycle, so BPID=1001 is warned about exactly once.
		startOn("UPDATE_MODE=true", "THREAD_DUMP_SCRIPT=seq 20000");
		String log = finish(0);
		assertTrue(logged(log, "20000") && log.contains("Result of thread dump script: 0"), log);
		assertEquals(1, count(log, "BPID=1001"));
	}

	@Test
	void outDirHoldsTheLog() throws Exception {
		Files.createDirectory(dir.resolve("out"));
		// The directory must exist beforehand, as the first test shows, and the log file is
		// written inside it under a fixed name.
		start(null, "-propFile", settings().toString(), "-outDir", dir.resolve("out").toString());
		await("Potential Stuck BP");
		stop();
		String log = Files.readString(dir.resolve("out/SIDBMonitor.log"));
		assertTrue(log.contains("Connection Result: Connected to url") && log.contains("Potential Stuck BP"), log);
	}
}
