package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Tests whether all or any of the targets of a path match a predicate.
 */
public interface CqnMatchPredicate extends CqnPredicate {

	CqnStructuredTypeRef ref();

	Optional<CqnPredicate> predicate();

	Quantifier quantifier();

	@Override
	default void accept(CqnVisitor visitor) {
		// Neither the ref nor the predicate is traversed by accept.
		visitor.visit(this);
	}

	enum Quantifier {
		ALL, ANY
	}

}
