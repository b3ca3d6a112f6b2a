package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Thrown when CQN cannot be parsed or is not well-formed.
 */
public class CqnSyntaxException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CqnSyntaxException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, such as a JSON parse error, for diagnosis.
	 */
	public CqnSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}

}
