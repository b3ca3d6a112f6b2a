package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Receives the issues found while reading a CDS model. The message is a String.format pattern.
 */
public interface IssueCollector {

	/**
	 * A property or definition of the model that is not recognized and therefore ignored.
	 */
	void unrecognized(String path, String messageFormat, Object... args);

	/**
	 * A part of the model that is read but not supported.
	 */
	void unsupported(String path, String messageFormat, Object... args);
}
