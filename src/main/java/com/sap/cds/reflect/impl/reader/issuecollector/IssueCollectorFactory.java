package com.sap.cds.reflect.impl.reader.issuecollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueCollectorFactory {

	private IssueCollectorFactory() {
	}

	/**
	 * Returns a collector that logs through the logger of the given class: unrecognized issues at
	 * debug level, unsupported ones as warnings.
	 */
	public static IssueCollector getIssueCollector(Class<?> owner) {
		return new LoggingIssueCollector(LoggerFactory.getLogger(owner));
	}

	private static class LoggingIssueCollector implements IssueCollector {

		private final Logger logger;

		private LoggingIssueCollector(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void unrecognized(String path, String messageFormat, Object... args) {
			// The path argument is not logged. The level check skips String.format when debug
			// output is off.
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(messageFormat, args));
			}
		}

		@Override
		public void unsupported(String path, String messageFormat, Object... args) {
			// The level check skips String.format when warnings are off.
			if (logger.isWarnEnabled()) {
				logger.warn(String.format(messageFormat, args));
			}
		}
	}
}
