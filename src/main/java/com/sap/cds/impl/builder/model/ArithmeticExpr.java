/*
 * Holds one binary arithmetic operation on two CQN values and writes it as an xpr array: the left
 * operand, the operator symbol as a plain token, then the right operand. Operands may themselves
 * be expressions, so a tree such as (a + b) * c keeps its grouping through nesting instead of
 * parentheses.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Arrays;

/**
 * Binary arithmetic expression, written as {"xpr":[left,op,right]}; nesting keeps the
 * precedence.
 */
public class ArithmeticExpr extends AbstractValue<Number> implements CqnArithmeticExpression {

	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	private ArithmeticExpr(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	/**
	 * Used when the operator is chosen at run time; each named factory below fixes one operator.
	 */
	public static Value<?> expression(CqnValue left, Operator operator, CqnValue right) {
		return new ArithmeticExpr(left, operator, right);
	}

	public static ArithmeticExpr plus(CqnValue left, CqnValue right) {
		return new ArithmeticExpr(left, Operator.PLUS, right);
	}

	public static ArithmeticExpr minus(CqnValue left, CqnValue right) {
		return new ArithmeticExpr(left, Operator.MINUS, right);
	}

	public static ArithmeticExpr times(CqnValue left, CqnValue right) {
		return new ArithmeticExpr(left, Operator.TIMES, right);
	}

	public static ArithmeticExpr dividedBy(CqnValue left, CqnValue right) {
		return new ArithmeticExpr(left, Operator.DIVIDED_BY, right);
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	@Override
	protected Jsonizer json() {
		// For plus(a, b) the array is [a, the plain symbol of PLUS, b], and each operand writes
		// its own JSON.
		return Jsonizer.object("xpr", Arrays.asList(left, CqnPlainImpl.plain(operator.symbol()), right));
	}

}
