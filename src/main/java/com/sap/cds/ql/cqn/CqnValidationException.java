package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Thrown when a CQN statement is not valid for the model it is used with.
 */
public class CqnValidationException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message constructor; no cause is carried.
	 */
	public CqnValidationException(String message) {
		super(message);
	}

}
