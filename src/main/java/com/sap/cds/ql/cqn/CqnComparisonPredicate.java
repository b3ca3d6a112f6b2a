package com.sap.cds.ql.cqn;

/**
 * A comparison of two values.
 */
public interface CqnComparisonPredicate extends CqnPredicate {

	CqnValue left();

	Operator operator();

	CqnValue right();

	@Override
	default void accept(CqnVisitor visitor) {
		// Post-order: left, then right, then this predicate.
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	enum Operator {
		/**
		 * IS and IS_NOT have keyword symbols, and IS_NOT keeps its space: "is not".
		 */
		EQ("="), NE("<>"), GT(">"), LT("<"), GE(">="), LE("<="), IS("is"), IS_NOT("is not");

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
