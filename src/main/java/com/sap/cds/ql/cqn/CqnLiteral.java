package com.sap.cds.ql.cqn;

/**
 * Statement fragment representing a constant value
 */
public interface CqnLiteral<T> extends CqnValue {
	
	/**
	 * The value of the literal
	 * 
	 * @return the literal value
	 */
	T value();

	/**
	 * Every literal is a constant.
	 */
	default boolean isConstant() {
		return true;
	}

	@Override
	default CqnLiteral<?> asLiteral() {
		return this;
	}

	@Override
	default boolean isLiteral() {
		return true;
	}

	/**
	 * Evaluate if this value is a {@link CqnBooleanLiteral} that can be casted using
	 * {@link #asBoolean()}
	 * 
	 * @return true if this is a boolean literal
	 */
	default boolean isBoolean() {
		return false;
	}

	/**
	 * Evaluate if this value is a {@link CqnNumericLiteral} that can be casted using
	 * {@link #asNumber()}
	 * 
	 * @return true if this is a numeric literal
	 */
	default boolean isNumeric() {
		return false;
	}

	/**
	 * Evaluate if this value is a {@link CqnStringLiteral} that can be casted using {@link #asString()}
	 * 
	 * @return true if this is a string literal
	 */
	default boolean isString() {
		return false;
	}

	default boolean isTemporal() {
		return false;
	}

	/**
	 * Gives the literal as a boolean literal. Guard this with isBoolean(), since the cast is not
	 * checked here.
	 */
	default CqnBooleanLiteral asBoolean() {
		return as(CqnBooleanLiteral.class);
	}

	default CqnStringLiteral asString() {
		return as(CqnStringLiteral.class);
	}

	/**
	 * Gives the literal as a numeric literal. Guard this with isNumeric(), since the cast is not
	 * checked here.
	 */
	default CqnNumericLiteral<?> asNumber() {
		return as(CqnNumericLiteral.class);
	}

	/**
	 * Gives the literal as a temporal literal. Guard this with isTemporal(), since the cast is not
	 * checked here.
	 */
	default CqnTemporalLiteral<?> asTemporal() {
		return as(CqnTemporalLiteral.class);
	}

}
