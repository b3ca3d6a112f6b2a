/*
 * A list of values, as used for the value set of an IN predicate. accept visits every element that
 * values() yields, then the list itself.
 */
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A list of values.
 */
public interface CqnListValue extends CqnValue {

	Stream<CqnValue> values();

	@Override
	default boolean isList() {
		return true;
	}

	@Override
	default CqnListValue asList() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

}
