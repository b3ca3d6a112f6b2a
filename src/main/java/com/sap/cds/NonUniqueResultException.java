package com.sap.cds;

/**
 * Thrown when a result that must hold at most one row holds more.
 */
public class NonUniqueResultException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Result.single() throws this when there is more than one row.
	 */
	public NonUniqueResultException(String message) {
		super(message);
	}

}
