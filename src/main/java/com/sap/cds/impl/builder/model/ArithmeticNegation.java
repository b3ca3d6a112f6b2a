/*
 * Builds unary minus as a two-token expression, a plain "-" followed by the operand, and returns
 * it as a numeric value.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Builds the unary minus "- operand" as a value expression.
 */
public final class ArithmeticNegation {

	private ArithmeticNegation() {
	}

	public static Value<Number> negate(CqnValue operand) {
		return ExpressionBuilder.create(CqnPlainImpl.plain("-"), operand).value();
	}

}
