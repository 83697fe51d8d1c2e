/*
 * Loads one properties file into memory at construction and answers every lookup from that
 * snapshot, so an instance never sees later changes to the file.
 */
package com.support.SIDBMonitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the monitor's properties file once, when built. SIDBMonitor builds a new one every cycle,
 * so each cycle sees the file as it is then.
 */
public class propertyHandler {

	private final Properties properties = new Properties();

	public propertyHandler(String fileName) {
		try (InputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		} catch (IOException e) {
			// A missing or unreadable file is only logged, so the handler is still built, holds at
			// most what was read before the failure, and unknown keys return null.
			SIDBMonitor.logger.error("Error reading properties file " + fileName, e);
		}
	}

	/** Returns the key's value, or null when the file lacks the key. */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
