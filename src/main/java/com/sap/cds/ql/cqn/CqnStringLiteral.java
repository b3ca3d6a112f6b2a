/*
 * A literal holding a String: isString answers true, asString returns this, and accept visits just
 * the literal.
 */
package com.sap.cds.ql.cqn;

/**
 * A string literal.
 */
public interface CqnStringLiteral extends CqnLiteral<String> {

	@Override
	default boolean isString() {
		return true;
	}

	@Override
	default CqnStringLiteral asString() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
