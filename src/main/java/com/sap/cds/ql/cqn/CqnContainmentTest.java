package com.sap.cds.ql.cqn;

/**
 * Tests whether a value contains, starts with or ends with a term.
 */
public interface CqnContainmentTest extends CqnPredicate {

	Position position();

	boolean caseInsensitive();

	/**
	 * @return the value that is searched
	 */
	CqnValue value();

	/**
	 * @return the term that is searched for
	 */
	CqnValue term();

	@Override
	default void accept(CqnVisitor visitor) {
		// The searched value is visited before the term, and the test itself last.
		value().accept(visitor);
		term().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * Where the term must occur in the value.
	 */
	enum Position {
		START, END, ANY
	}

}
