/*
 * Base for predicates: and() and or() build a Conjunction or Disjunction from this predicate and
 * the given ones, and not() delegates to Negation. The JSON form is the list collected from
 * tokens(), and the reported type is always the CDS boolean name.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsBaseType;

import java.util.Optional;
import java.util.stream.Collectors;

public abstract class AbstractPredicate implements Predicate {

	private static final String CDS_BOOLEAN = CdsBaseType.BOOLEAN.cdsName();

	@Override
	public Predicate and(CqnPredicate other, CqnPredicate... more) {
		return new Conjunction(this, other).and(more);
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		return new Disjunction(this, other).or(more);
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(tokens().collect(Collectors.toList()));
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Optional<String> type() {
		return Optional.of(CDS_BOOLEAN);
	}

}
