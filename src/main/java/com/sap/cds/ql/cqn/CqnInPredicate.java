package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * Tests whether a value is in a set of values.
 */
public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	CqnValue valueSet();

	/**
	 * The values of the value set, which must be a list.
	 * 
	 * @return the values
	 */
	default Stream<CqnValue> values() {
		// Throws ClassCastException when the value set is not a list value.
		return valueSet().asList().values();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		valueSet().accept(visitor);
		visitor.visit(this);
	}

}
