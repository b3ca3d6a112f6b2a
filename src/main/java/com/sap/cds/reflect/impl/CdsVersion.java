package com.sap.cds.reflect.impl;

import java.util.Comparator;
import java.util.Objects;

/**
 * A version number of four parts, such as a compiler version; versions compare part by part.
 */
public class CdsVersion implements Comparable<CdsVersion> {

	private static final Comparator<CdsVersion> ORDER = Comparator.<CdsVersion>comparingInt(v -> v.major)
			.thenComparingInt(v -> v.minor).thenComparingInt(v -> v.patch).thenComparingInt(v -> v.build);

	private final int major;
	private final int minor;
	private final int patch;
	private final int build;

	public CdsVersion(int major, int minor, int patch, int build) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.build = build;
	}

	@Override
	public int compareTo(CdsVersion other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CdsVersion && compareTo((CdsVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch, build);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + "." + build;
	}
}
