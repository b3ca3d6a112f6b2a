/*
 * Implements OR over a mutable predicate list. The instance or methods append to the same list and
 * return this, so they change the receiver instead of building a new predicate. The static or for
 * a pair simplifies the boolean literals: TRUE wins and FALSE is dropped. The collectors reduce
 * with FALSE as the starting value, so an empty stream gives FALSE and a single predicate comes
 * back as itself. not() negates every member and joins the results with AND, following De Morgan's
 * law.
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
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Disjunction extends Connective {
	public Disjunction(List<? extends CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.OR, predicates);
	}
	public Disjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.OR, p1, p2);
	}
	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		// Adds other first, then the varargs, so the original argument order is kept.
		predicates.add(other);
		or(more);
		return this;
	}
	public Predicate or(CqnPredicate ...p) {
		predicates.addAll(Arrays.asList(p));
		return this;
	}
	@Override
	public Predicate not() {
		return negatedPredicates().collect(Conjunction._and());
	}
	public static CqnPredicate or(CqnPredicate p1, CqnPredicate p2) {
		// Uses identity, not equals, so only the shared literal instances trigger the shortcut.
		if ((p1 == CqnBoolLiteral.TRUE) || (p2 == CqnBoolLiteral.TRUE)) {
			return CqnBoolLiteral.TRUE;
		}
		if (p1 == CqnBoolLiteral.FALSE) {
			return p2;
		}
		if (p2 == CqnBoolLiteral.FALSE) {
			return p1;
		}
		return new Disjunction(p1, p2);
	}
	public static Predicate or(Predicate p1, Predicate p2) {
		if ((p1 == CqnBoolLiteral.TRUE) || (p2 == CqnBoolLiteral.TRUE)) {
			return CqnBoolLiteral.TRUE;
		}
		if (p1 == CqnBoolLiteral.FALSE) {
			return p2;
		}
		if (p2 == CqnBoolLiteral.FALSE) {
			return p1;
		}
		return new Disjunction(p1, p2);
	}
	public static Collector<CqnPredicate, ?, CqnPredicate> or() {
		// Example: [a] gives or(FALSE, a) = a; [a, b, c] gives new Disjunction(new Disjunction(a,
		// b), c), which is a nested result rather than one flat three-member list.
		return Collectors.reducing(CqnBoolLiteral.FALSE, Disjunction::or);
	}
	public static Collector<Predicate, ?, Predicate> _or() {
		return Collectors.reducing(CqnBoolLiteral.FALSE, Disjunction::or);
	}
	@Override
	protected CqnToken identityToken() {
		// FALSE is what an empty OR evaluates to, and it matches the reducing identity above.
		return CqnBoolLiteral.FALSE;
	}
	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		// Each predicate is preceded by an OR token; Connective.tokens skips the first one.
		return new CqnTokenListBuilder().add(CqnPlainImpl.OR).add(pred).stream();
	}
}
