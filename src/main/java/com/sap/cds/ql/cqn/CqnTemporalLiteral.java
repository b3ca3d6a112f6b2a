package com.sap.cds.ql.cqn;

import java.time.temporal.Temporal;

/**
 * A temporal literal, such as a date or a timestamp.
 */
public interface CqnTemporalLiteral<T extends Temporal> extends CqnLiteral<T> {

	@Override
	default boolean isTemporal() {
		return true;
	}

	/**
	 * Returns itself keeping T, so callers get the concrete temporal type.
	 */
	@Override
	default CqnTemporalLiteral<T> asTemporal() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
