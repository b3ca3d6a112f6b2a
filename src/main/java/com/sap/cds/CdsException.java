package com.sap.cds;

/**
 * The root of the unchecked exceptions of this library.
 */
public class CdsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause in the stack trace.
	 */
	public CdsException(String message, Throwable cause) {
		super(message, cause);
	}

}
