package com.sap.cds.ql.cqn;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A value in a CQN statement: a reference, literal, list, function, expression, parameter or
 * null.
 */
public interface CqnValue extends CqnToken {

	/**
	 * The CDS type of this value, if known.
	 * 
	 * @return the CDS type name
	 */
	default Optional<String> type() {
		// Unknown by default; typed values override this.
		return Optional.empty();
	}

	default boolean isRef() {
		return false;
	}

	default boolean isLiteral() {
		return false;
	}

	default boolean isList() {
		return false;
	}

	default boolean isFunction() {
		return false;
	}

	default boolean isNullValue() {
		return false;
	}

	/**
	 * Both CqnExpression and CqnArithmeticExpression report true, and no asExpression cast exists.
	 */
	default boolean isExpression() {
		return false;
	}

	/**
	 * Each as... method throws ClassCastException unless a subtype overrides it; check the
	 * matching is... method first.
	 */
	default CqnElementRef asRef() {
		throw new ClassCastException("Cannot cast to " + CqnElementRef.class.getSimpleName());
	}

	default CqnLiteral<?> asLiteral() {
		throw new ClassCastException("Cannot cast to " + CqnLiteral.class.getSimpleName());
	}

	default CqnListValue asList() {
		throw new ClassCastException("Cannot cast to " + CqnListValue.class.getSimpleName());
	}

	default CqnFunc asFunction() {
		throw new ClassCastException("Cannot cast to " + CqnFunc.class.getSimpleName());
	}

	/**
	 * This value as element reference, if it is one.
	 * 
	 * @return a stream of this reference, or an empty stream
	 */
	default Stream<CqnElementRef> ofRef() {
		// Guarded by isRef, so asRef does not throw here.
		return isRef() ? Stream.of(asRef()) : Stream.empty();
	}

}
