package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A predicate in a CQN statement, such as a comparison or a connective of predicates.
 */
public interface CqnPredicate extends CqnToken {

	/**
	 * The CDS type of this predicate, if known.
	 * 
	 * @return the CDS type name
	 */
	default Optional<String> type() {
		// No type by default; implementations override this to report one.
		return Optional.empty();
	}

}
