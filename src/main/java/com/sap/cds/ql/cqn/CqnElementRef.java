/*
 * An element reference that doubles as a select list value: value() and asRef() both return this
 * object, and accept visits only the reference.
 */
package com.sap.cds.ql.cqn;

/**
 * A reference to an element.
 */
public interface CqnElementRef extends CqnReference, CqnValue, CqnSelectListValue {

	@Override
	default CqnValue value() {
		return this;
	}

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnElementRef asRef() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
