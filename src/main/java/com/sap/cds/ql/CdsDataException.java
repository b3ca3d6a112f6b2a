package com.sap.cds.ql;

import com.sap.cds.CdsException;

/**
 * Thrown when data or a value cannot be converted.
 */
public class CdsDataException extends CdsException {

	/**
	 * Serialization version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}

}
