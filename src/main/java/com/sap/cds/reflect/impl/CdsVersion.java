package com.sap.cds.reflect.impl;

import java.util.Objects;

/**
 * A version number of four parts, such as a compiler version.
 */
public class CdsVersion {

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
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) is false.
		if (!(obj instanceof CdsVersion)) {
			return false;
		}
		CdsVersion other = (CdsVersion) obj;
		return major == other.major && minor == other.minor && patch == other.patch && build == other.build;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal versions get equal hash
		// codes.
		return Objects.hash(major, minor, patch, build);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + "." + build;
	}
}
