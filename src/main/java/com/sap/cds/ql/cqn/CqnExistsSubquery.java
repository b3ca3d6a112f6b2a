package com.sap.cds.ql.cqn;

/**
 * Tests whether a subquery has a result.
 */
public interface CqnExistsSubquery extends CqnPredicate {

	CqnSelect subquery();

	@Override
	default void accept(CqnVisitor visitor) {
		// The subquery is not traversed; visitors must descend into it themselves.
		visitor.visit(this);
	}

}
