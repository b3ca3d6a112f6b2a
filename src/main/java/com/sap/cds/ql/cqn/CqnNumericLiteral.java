/*
 * A literal holding a Number subtype T: isNumeric answers true, and asNumber returns this with T
 * kept.
 */
package com.sap.cds.ql.cqn;

/**
 * A numeric literal.
 */
public interface CqnNumericLiteral<T extends Number> extends CqnLiteral<T> {

	@Override
	default boolean isNumeric() {
		return true;
	}

	@Override
	default CqnNumericLiteral<T> asNumber() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
