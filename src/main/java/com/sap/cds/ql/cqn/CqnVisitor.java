/*
 * Receives callbacks while tokens are traversed through accept. Composite tokens call visit on
 * their children first, so a visitor sees operands before the token that holds them. The overload
 * is chosen by the static type of this in each accept. For example, a boolean literal passes
 * itself as a CqnLiteral and so lands in visit(CqnLiteral).
 */
package com.sap.cds.ql.cqn;

/**
 * Visitor for CQN tokens. Every visit method does nothing unless it is overridden.
 * 
 * @see CqnToken#accept(CqnVisitor)
 */
public interface CqnVisitor {

	/**
	 * A select's accept visits only the select; its source, items and clauses are not traversed.
	 */
	default void visit(CqnSelect select) {
	}

	default void visit(CqnStructuredTypeRef typeRef) {
	}

	default void visit(CqnElementRef elementRef) {
	}

	default void visit(CqnExpression expression) {
	}

	default void visit(CqnArithmeticExpression expression) {
	}

	/**
	 * Called without visiting the match's ref or predicate first.
	 */
	default void visit(CqnMatchPredicate match) {
	}

	default void visit(CqnInPredicate in) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnContainmentTest test) {
	}

	/**
	 * The subquery is not traversed before this call.
	 */
	default void visit(CqnExistsSubquery exists) {
	}

	/**
	 * Boolean, numeric, string and temporal literals all reach this overload, since none has an
	 * overload of its own.
	 */
	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnListValue list) {
	}

	default void visit(CqnComparisonPredicate comparison) {
	}

	default void visit(CqnConnectivePredicate connective) {
	}

	default void visit(CqnNegation negation) {
	}

	default void visit(CqnNullValue nullValue) {
	}

	default void visit(CqnParameter param) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnSearchPredicate search) {
	}

	/**
	 * Called after the selected value has been visited. An element ref used as a select item
	 * reaches visit(CqnElementRef) instead, because its own accept overrides this path.
	 */
	default void visit(CqnSelectListValue slv) {
	}

	default void visit(CqnStar star) {
	}

	default void visit(CqnInline inline) {
	}

	default void visit(CqnExpand expand) {
	}

	default void visit(CqnSortSpecification sortSpec) {
	}

}
