package com.sap.cds.impl.parser;

import com.sap.cds.impl.util.StringSplitter;
import com.sap.cds.reflect.impl.CdsVersion;

public class VersionParser {

	private VersionParser() {
	}

	/**
	 * Parses a version of one to four dot-separated numbers, such as "1.2.3"; missing parts are 0.
	 *
	 * @throws IllegalArgumentException if the version is malformed
	 */
	public static CdsVersion parse(String version) {
		String[] parts = StringSplitter.split(version, '.');
		if (parts.length == 0 || parts.length > 4) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		// Entries without a part keep the default 0.
		int[] numbers = new int[4];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return new CdsVersion(numbers[0], numbers[1], numbers[2], numbers[3]);
	}
}
