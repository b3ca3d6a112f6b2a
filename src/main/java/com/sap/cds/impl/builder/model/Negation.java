/*
 * Builds and tokenizes NOT predicates. The not factory folds the shared TRUE and FALSE literals
 * into each other instead of wrapping them. tokens() collapses a double negation to its inner
 * predicate and puts parentheses around connective predicates.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate p) {
		this.predicate = p;
	}

	private static Predicate eval(CqnPredicate p) {

		// Compared by reference, so only the shared constants are folded; any other predicate is
		// wrapped.
		if (p == CqnBoolLiteral.FALSE) {
			// instead of using NOT operator, evaluate boolean expressions
			return CqnBoolLiteral.TRUE;
		}

		if (p == CqnBoolLiteral.TRUE) {
			// instead of using NOT operator, evaluate boolean expressions
			return CqnBoolLiteral.FALSE;
		}

		return new Negation(p);
	}

	public static Predicate not(CqnPredicate p) {
		return eval(p);
	}

	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	@Override
	public Predicate not() {
		// Requires the wrapped predicate to implement Predicate; otherwise the cast throws
		// ClassCastException.
		return (Predicate) predicate;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// NOT over a negation of p cancels out and emits just p.
		if (predicate instanceof CqnNegation) {
			return new CqnTokenListBuilder().add(((CqnNegation) predicate).predicate()).stream();
		} else if (predicate instanceof CqnConnectivePredicate) {
			// The parentheses keep NOT bound to the whole connective, giving NOT (a OR b) rather
			// than NOT a OR b.
			return new CqnTokenListBuilder().add(CqnPlainImpl.NOT).add(CqnPlainImpl.LPAREN).add(predicate)
					.add(CqnPlainImpl.RPAREN).stream();
		} else {
			return new CqnTokenListBuilder().add(CqnPlainImpl.NOT).add(predicate).stream();
		}
	}

}
