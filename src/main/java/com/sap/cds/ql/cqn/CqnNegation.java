package com.sap.cds.ql.cqn;

/**
 * The negation of a predicate.
 */
public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		// The negated predicate is visited before the negation.
		predicate().accept(visitor);
		visitor.visit(this);
	}

}
