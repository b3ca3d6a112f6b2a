/*
 * Models a binary arithmetic value with two operands and an operator. Traversal visits the left
 * operand, then the right, then the expression itself, so a visitor sees both operands before
 * their operator.
 */
package com.sap.cds.ql.cqn;

/**
 * A binary arithmetic expression.
 */
public interface CqnArithmeticExpression extends CqnValue {

	CqnValue left();

	Operator operator();

	CqnValue right();

	@Override
	default boolean isExpression() {
		return true;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	enum Operator {
		PLUS("+"), MINUS("-"), TIMES("*"), DIVIDED_BY("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		/**
		 * @return the CQN symbol of this operator
		 */
		public String symbol() {
			return symbol;
		}
	}

}
