package com.sap.cds;

/**
 * Thrown when a result that must hold a row is empty.
 */
public class EmptyResultException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Result.single() throws this when there is no row.
	 */
	public EmptyResultException(String message) {
		super(message);
	}

}
