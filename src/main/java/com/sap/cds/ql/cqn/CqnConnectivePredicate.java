/*
 * Joins a list of predicates with AND or OR. accept visits each predicate in list order before the
 * connective itself.
 */
package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * Predicates connected by AND or OR.
 */
public interface CqnConnectivePredicate extends CqnPredicate {

	Operator operator();

	List<CqnPredicate> predicates();

	@Override
	default void accept(CqnVisitor visitor) {
		predicates().forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}

	enum Operator {
		AND, OR
	}

}
