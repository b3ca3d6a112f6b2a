package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

import com.sap.cds.JSONizable;

/**
 * A token of a CQN statement: a value, a predicate, a select list item or a source.
 */
public interface CqnToken extends JSONizable {

	/**
	 * Traverses this token with the given visitor. Composite tokens visit their children first
	 * and then call {@code visitor.visit(this)}.
	 * 
	 * @param visitor the visitor
	 */
	void accept(CqnVisitor visitor);

	/**
	 * The tokens that this token is written as in a CQN token list.
	 * 
	 * @return a stream of this token
	 */
	default Stream<CqnToken> tokens() {
		// Default is a single token; composite tokens may override this to stream several.
		return Stream.of(this);
	}

	/**
	 * Casts this token to the given type. The cast is not checked here.
	 * 
	 * @param type the target type
	 * @return this token as the given type
	 */
	@SuppressWarnings("unchecked")
	default <T extends CqnToken> T as(Class<T> type) {
		// Unchecked: a wrong type fails with ClassCastException only where the result is used.
		return (T) this;
	}

}
