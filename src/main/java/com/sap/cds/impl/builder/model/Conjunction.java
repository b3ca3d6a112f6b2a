/*
 * Models an AND over a list of predicates kept in the predicates list inherited from Connective.
 * The instance and() methods append to that list and return the same object, so chaining changes
 * it in place. The static and() helpers and collectors fold predicates with boolean-literal
 * shortcuts: FALSE absorbs the result and TRUE drops out. not() applies De Morgan's law,
 * collecting the negated parts into a disjunction.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Conjunction extends Connective {

	public Conjunction(List<? extends CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.AND, predicates);
	}

	public Conjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.AND, p1, p2);
	}

	@Override
	public Predicate and(CqnPredicate other, CqnPredicate... more) {
		predicates.add(other);
		and(more);
		return this;
	}

	public Predicate and(CqnPredicate... p) {
		predicates.addAll(Arrays.asList(p));
		return this;
	}

	@Override
	public Predicate not() {
		return negatedPredicates().collect(Disjunction._or());
	}

	public static CqnPredicate and(CqnPredicate p1, CqnPredicate p2) {
		// Checks use ==, so only the shared constants take the shortcut, e.g. and(TRUE, p) returns
		// p and and(p, FALSE) returns FALSE.
		if (p1 == CqnBoolLiteral.FALSE || p2 == CqnBoolLiteral.FALSE) {
			return CqnBoolLiteral.FALSE;
		}
		if (p1 == CqnBoolLiteral.TRUE) {
			return p2;
		}
		if (p2 == CqnBoolLiteral.TRUE) {
			return p1;
		}
		return new Conjunction(p1, p2);
	}

	public static Predicate and(Predicate p1, Predicate p2) {
		if (p1 == CqnBoolLiteral.FALSE || p2 == CqnBoolLiteral.FALSE) {
			return CqnBoolLiteral.FALSE;
		}
		if (p1 == CqnBoolLiteral.TRUE) {
			return p2;
		}
		if (p2 == CqnBoolLiteral.TRUE) {
			return p1;
		}
		return new Conjunction(p1, p2);
	}

	public static Collector<CqnPredicate, ?, CqnPredicate> and() {
		// Reduction starts from TRUE, so an empty stream gives TRUE and a single predicate gives
		// that predicate itself.
		return Collectors.reducing(CqnBoolLiteral.TRUE, Conjunction::and);
	}

	public static Collector<Predicate, ?, Predicate> _and() {
		return Collectors.reducing((Predicate) CqnBoolLiteral.TRUE, Conjunction::and);
	}

	public static Optional<CqnPredicate> and(Optional<CqnPredicate> p1, Optional<CqnPredicate> p2) {
		// An empty Optional stands for TRUE, and a TRUE result maps back to empty, e.g. two
		// empties give empty, and empty with p gives p.
		CqnPredicate p = and(p1.orElse(CqnBoolLiteral.TRUE), p2.orElse(CqnBoolLiteral.TRUE));
		return (p == CqnBoolLiteral.TRUE) ? Optional.empty() : Optional.of(p);
	}

	@Override
	protected CqnToken identityToken() {
		return CqnBoolLiteral.TRUE;
	}

	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		CqnTokenListBuilder tokenListBuilder = new CqnTokenListBuilder();
		// A Disjunction operand is wrapped in parentheses so "a AND (b OR c)" keeps the OR
		// grouped; other operands follow AND without brackets.
		if (pred instanceof Disjunction) {
			return tokenListBuilder
					.add(CqnPlainImpl.AND)
					.add(CqnPlainImpl.LPAREN)
					.add(pred)
					.add(CqnPlainImpl.RPAREN)
					.stream();
		}
		return tokenListBuilder
				.add(CqnPlainImpl.AND)
				.add(pred)
				.stream();
	}

}
