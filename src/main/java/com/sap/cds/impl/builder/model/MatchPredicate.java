/*
 * Represents a quantified condition over the rows reached by a structured-type reference: ANY or
 * ALL of them satisfying an optional predicate. For JSON, filteredRef works on the copy returned
 * by ExpressionVisitor.copy and folds the predicate into the filter of its target segment, negated
 * for ALL. That turns ALL p into NOT EXISTS over rows matching NOT p. The accessors return the
 * reference, quantifier and predicate as given.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class MatchPredicate extends AbstractPredicate implements CqnMatchPredicate {

	private final CqnStructuredTypeRef ref;
	private final Quantifier quantifier;
	private final CqnPredicate predicate;

	private MatchPredicate(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		this.ref = ref;
		this.quantifier = quantifier;
		this.predicate = predicate;
	}

	public static MatchPredicate all(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return new MatchPredicate(ref, Quantifier.ALL, predicate);
	}

	public static MatchPredicate any(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return new MatchPredicate(ref, Quantifier.ANY, predicate);
	}

	public static MatchPredicate match(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		return new MatchPredicate(ref, quantifier, predicate);
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The whole predicate is emitted as one token.
		return Stream.of(this);
	}

	private StructuredTypeRef filteredRef() {
		Modifier m = new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				Optional<CqnPredicate> refFilter = ref.targetSegment().filter();
				// A null predicate, as passed by exists(), leaves pred empty, so only the existing
				// filter is kept. If neither is present the segment filter is not touched.
				// Example: ALL with p = price > 10 over a segment filtered by f gives the filter f
				// AND NOT(price > 10).
				Optional<CqnPredicate> pred = Optional.ofNullable(predicate)
						.map(p -> quantifier == Quantifier.ALL ? CQL.not(p) : p);
				Conjunction.and(refFilter, pred).ifPresent(ref.targetSegment()::filter);
				return ref;
			}
		};
		return ExpressionVisitor.copy(ref, m);
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Quantifier quantifier() {
		return quantifier;
	}

	@Override
	public Optional<CqnPredicate> predicate() {
		return Optional.ofNullable(predicate);
	}

	@Override
	public String toJson() {
		// Every quantifier other than ANY takes the NOT EXISTS branch, so ALL with no predicate
		// becomes NOT EXISTS over the unfiltered reference.
		if (quantifier == Quantifier.ANY) {
			return Jsonizer.object("xpr", Arrays.asList("EXISTS", filteredRef())).toJson();
		} else {
			// NOT EXISTS
			return Jsonizer.object("xpr", Arrays.asList("NOT", "EXISTS", filteredRef())).toJson();
		}
	}

}
