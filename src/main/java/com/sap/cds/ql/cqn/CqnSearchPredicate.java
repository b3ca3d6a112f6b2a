package com.sap.cds.ql.cqn;

import com.sap.cds.ql.CQL;

/**
 * A search for a term.
 */
public interface CqnSearchPredicate extends CqnPredicate {

	String searchTerm();

	/**
	 * Visits the search term as a string literal, then this predicate.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// The literal is built from searchTerm() anew on each call to accept.
		CQL.val(searchTerm()).accept(visitor);
		visitor.visit(this);
	}

}
