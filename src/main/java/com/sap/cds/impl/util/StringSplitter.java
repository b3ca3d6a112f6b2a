/*
 * Splits a string at every occurrence of one character and returns the parts in order. Empty parts
 * before or between delimiters are kept.
 */
package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {

	private StringSplitter() {
	}

	public static String[] split(String input, char delim) {
		List<String> split = splitToList(input, delim);
		return split.toArray(new String[0]);
	}

	public static List<String> splitToList(String input, char delim) {
		List<String> split = new ArrayList<>();
		String text = input;
		// For "a,,b," with ',' the loop adds "a", "" and "b", then leaves "", which is dropped
		// below.
		for (int pos = text.indexOf(delim); pos != -1; pos = text.indexOf(delim)) {
			split.add(text.substring(0, pos));
			text = text.substring(pos + 1);
		}
		// a trailing empty part is not added
		if (text.length() > 0) {
			split.add(text);
		}
		return split;
	}

}
