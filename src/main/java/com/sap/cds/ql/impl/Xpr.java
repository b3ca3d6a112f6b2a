package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

/**
 * An expression given as a raw list of CQN tokens.
 */
public interface Xpr {

	/**
	 * A raw token list; an empty list gives a length of 0.
	 */
	List<CqnToken> xpr();

	/**
	 * The number of tokens, which is the number of children visited before the expression itself.
	 */
	default int length() {
		return xpr().size();
	}

}
