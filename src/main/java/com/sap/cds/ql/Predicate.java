package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A predicate that can be combined with further predicates and negated.
 */
public interface Predicate extends CqnPredicate {

	/**
	 * Creates the conjunction of this predicate with the other predicates.
	 */
	Predicate and(CqnPredicate other, CqnPredicate... more);

	/**
	 * Creates the disjunction of this predicate with the other predicates.
	 */
	Predicate or(CqnPredicate other, CqnPredicate... more);

	/**
	 * Creates the negation of this predicate.
	 */
	Predicate not();

}
