package com.sap.cds.impl;

/**
 * Data that is fetched on first access rather than when the holder is created.
 *
 * @param <T> the type of the loaded data
 */
public interface Lazy<T> {

	/**
	 * @return true once the data has been fetched
	 */
	boolean isLoaded();

	/**
	 * Fetches the data.
	 */
	void load();

	/**
	 * @return the data, fetched first if not loaded yet
	 */
	T loadData();

}
