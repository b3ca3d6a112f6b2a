/*
 * The null value: isNullValue answers true and accept visits only this token.
 */
package com.sap.cds.ql.cqn;

/**
 * The null value.
 */
public interface CqnNullValue extends CqnValue {

	@Override
	default boolean isNullValue() {
		return true;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
