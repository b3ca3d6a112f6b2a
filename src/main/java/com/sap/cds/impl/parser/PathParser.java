package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PathParser {

	private PathParser() {
	}

	/**
	 * Returns all ref segments of the given dot separated path.
	 *
	 * @param path the path to parse
	 * @return ref segments list
	 */
	public static List<RefSegment> segments(final String path) {
		// Splits on dots and on a whitespace followed by "{", so "a.b {x" gives segments a, b and
		// x.
		return segments(path.split("\\.|\\s\\{"));
	}

	public static List<RefSegment> segments(final String... segments) {
		return Arrays.stream(segments).map(String::trim).map(RefSegmentImpl::refSegment).collect(Collectors.toList());
	}

	public static String displayName(final String path) {
		// Keeps only the part after the last dot of each brace-separated piece; for "a.b {c.d"
		// this gives "b.d".
		return Arrays.stream(path.split("\\s\\{")).map(String::trim).map(s -> {
			final int pos = s.lastIndexOf('.');
			return s.substring(pos + 1);
		}).collect(Collectors.joining("."));
	}
}
