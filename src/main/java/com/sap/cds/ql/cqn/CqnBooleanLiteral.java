/*
 * A literal holding a Boolean: isBoolean answers true, asBoolean returns this, and accept visits
 * only the literal.
 */
package com.sap.cds.ql.cqn;

/**
 * A boolean literal.
 */
public interface CqnBooleanLiteral extends CqnLiteral<Boolean> {

	@Override
	default boolean isBoolean() {
		return true;
	}

	@Override
	default CqnBooleanLiteral asBoolean() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
