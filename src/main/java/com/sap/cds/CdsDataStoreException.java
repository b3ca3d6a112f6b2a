package com.sap.cds;

/**
 * Thrown when the data store fails.
 */
public class CdsDataStoreException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the store's failure as the cause in the stack trace.
	 */
	public CdsDataStoreException(String message, Throwable cause) {
		super(message, cause);
	}

}
