/*
 * A delete statement with an optional where predicate; isDelete answers true and asDelete returns
 * this.
 */
package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A delete statement.
 */
public interface CqnDelete extends CqnStatement {

	Optional<CqnPredicate> where();

	@Override
	default boolean isDelete() {
		return true;
	}

	@Override
	default CqnDelete asDelete() {
		return this;
	}

}
