package com.sap.cds;

/**
 * An object that can be written as JSON.
 */
public interface JSONizable {

	/**
	 * Returns this object written as a JSON string.
	 */
	String toJson();

}
