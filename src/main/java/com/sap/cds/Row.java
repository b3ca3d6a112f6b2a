package com.sap.cds;

import com.sap.cds.ql.StructuredType;

/**
 * A row of data with access by dotted paths; nested maps are returned as rows.
 */
public interface Row extends CdsData, JSONizable {

	<T> T getPath(String path);

	<T> T getPathOrDefault(String path, T defaultValue);

	/**
	 * Sets the value at the path and returns the previous value.
	 */
	<T> T putPath(String path, T value);

	/**
	 * Sets the value at the path if there is none and returns the previous value.
	 */
	<T> T putPathIfAbsent(String path, T value);

	/**
	 * Like the other path methods, takes a dotted path such as author.name that reaches into
	 * nested maps.
	 */
	boolean containsPath(String path);

	/**
	 * Removes the value at the path and returns it.
	 */
	<T> T removePath(String path);

	/**
	 * The reference to the entity of this row.
	 */
	StructuredType<?> ref();

	/**
	 * A typed view of this row through an accessor interface.
	 */
	<T> T as(Class<T> type);

}
