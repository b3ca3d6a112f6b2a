package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Builds "value between low and high" as a predicate expression, which is copied and parsed like
 * any other expression.
 */
public final class BetweenPredicate {

	private BetweenPredicate() {
	}

	public static Predicate between(CqnValue value, CqnValue low, CqnValue high) {
		// Five tokens in this order; low is not checked against high.
		return ExpressionBuilder
				.create(value, CqnPlainImpl.plain("between"), low, CqnPlainImpl.plain("and"), high)
				.predicate();
	}

}
