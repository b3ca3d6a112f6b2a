package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * An expression given as a list of tokens.
 */
public interface CqnExpression extends CqnValue {

	List<CqnToken> xpr();

	/**
	 * Arithmetic expressions report true as well, so this flag does not tell the two apart.
	 */
	@Override
	default boolean isExpression() {
		return true;
	}

}
