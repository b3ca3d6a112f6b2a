package com.sap.cds.reflect;

/**
 * A CDS annotation: its name without the leading "@" and its plain Java value (Boolean, String,
 * Number, Map or List).
 */
public interface CdsAnnotation<T> {
	/**
	 * The name never carries the leading "@", so compare it with plain names.
	 */
	String getName();

	/**
	 * T is not checked at runtime, so a wrong T fails with ClassCastException where the value is
	 * used.
	 */
	T getValue();
}
