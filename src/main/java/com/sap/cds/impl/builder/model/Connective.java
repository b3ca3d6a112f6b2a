/*
 * Keeps an ordered list of predicates joined by one operator and renders it as a token stream.
 * Subclasses supply the token for an empty list and the tokens that go before each predicate.
 * tokens() emits the empty-list token for no predicates and the lone predicate's own tokens for
 * one; for more, it emits operator-plus-predicate runs with the first operator dropped. The static
 * create methods fold a list through the conjunction collector for AND and the disjunction
 * collector for any other operator.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * A connective is a list of predicates connected by AND/OR.
 * 
 */
public abstract class Connective extends AbstractPredicate implements CqnConnectivePredicate {

	
	/**
	 * Protected and mutable, so subclasses can append to it in place after construction.
	 */
	protected final List<CqnPredicate> predicates = new ArrayList<>();
	private final Operator operator;

	public Connective(Operator operator,  Iterable<? extends CqnPredicate> predicates) {
		this.operator = operator;
		
		for(CqnPredicate predicate : predicates) {
			this.predicates.add(predicate);
		}
	}

	protected Connective(Operator operator,CqnPredicate ...predicates) {
		this(operator,Arrays.asList(predicates));
	}

	public List<CqnPredicate> predicates() {
		// A read-only view over the live list, so later appends by a subclass show through it.
		return Collections.unmodifiableList(predicates);
	}

	Stream<Predicate> negatedPredicates() {
		// Each element is cast to Predicate, so an element that is only a CqnPredicate throws
		// ClassCastException here.
		return predicates.stream().map(p -> ((Predicate) p).not());
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public final Stream<CqnToken> tokens() {
		switch (predicates.size()) {
		case 0:
			return Stream.of(identityToken());
		case 1:
			return predicates.get(0).tokens();
		default: // N elements
			// Assumes operatorTokens puts exactly one token before each predicate: for [a, b] the
			// stream "OR a OR b" becomes "a OR b" after skipping the first token.
			return predicates.stream().flatMap(this::operatorTokens).skip(1);
		}
	}

	protected abstract CqnToken identityToken();
	protected abstract Stream<CqnToken> operatorTokens(CqnPredicate pred);

	public static Predicate create(Operator operator, List<? extends CqnPredicate> predicates) {
		if (operator == Operator.AND) {
			return (Predicate) predicates.stream().collect(Conjunction.and());
		}
		// Any operator other than AND, not just OR, ends up in this branch.
		return (Predicate) predicates.stream().collect(Disjunction.or());
	}
	public static Predicate create(Operator operator, Iterable<? extends CqnPredicate> predicates) {
		// Copies the iterable into a list first so it can go through the list overload.
		return create(operator, Lists.newArrayList(predicates));
	}
}
