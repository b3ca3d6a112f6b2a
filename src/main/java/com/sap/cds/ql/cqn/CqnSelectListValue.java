package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A value in a select list, optionally with an alias.
 */
public interface CqnSelectListValue extends CqnSelectListItem {

	/**
	 * @return the selected value
	 */
	CqnValue value();

	/**
	 * @return the alias or, without one, the name of the selected element; may be null
	 */
	String displayName();

	Optional<String> alias();

	@Override
	default boolean isValue() {
		return true;
	}

	@Override
	default CqnSelectListValue asValue() {
		return this;
	}

	@Override
	default boolean isRef() {
		// Delegates to the wrapped value, so a value wrapping an element ref reports as a ref, and
		// asRef unwraps it.
		return value().isRef();
	}

	@Override
	default CqnElementRef asRef() {
		return value().asRef();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// The wrapped value is visited before this item.
		value().accept(visitor);
		visitor.visit(this);
	}

}
