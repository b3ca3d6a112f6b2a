/*
 * Checks the CQN JSON written by the CQL predicate builders for several cases: comparison
 * operators and their negations, nested arithmetic, not, and and or with simplification and De
 * Morgan, parentheses, and null tests on refs and literals. Expected JSON is written with single
 * quotes and turned into double quotes by check before it is compared with toJson.
 */
package com.sap.cds.impl.builder.model;

import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.EQ;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.GE;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.GT;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.IS;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.IS_NOT;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.LE;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.LT;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.NE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.JSONizable;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;

class PredicateTest {

	/**
	 * JSON forms of the ref x and of the predicates a and b, which are built in the fields below.
	 */
	private static final String X = "{'ref':['x']}";
	private static final String A = "{'ref':['a']},'=',{'val':1}";
	private static final String B = "{'ref':['b']},'>',{'val':2}";

	private final ElementRef<Integer> x = CQL.get("x");
	private final Predicate a = CQL.get("a").eq(1);
	private final Predicate b = CQL.get("b").gt(2);

	/** Expected CQN is written with single quotes. */
	private static void check(String expected, JSONizable actual) {
		assertEquals(expected.replace('\'', '"'), actual.toJson());
	}

	@Test
	void operatorSymbolsAndInverses() {
		// operator -> its symbol tokens, then the tokens of its negation
		Map<Operator, String[]> ops = Map.of(EQ, new String[] { "'='", "'<>'" }, NE,
				new String[] { "'<>'", "'='" }, GT, new String[] { "'>'", "'<='" }, LE,
				new String[] { "'<='", "'>'" }, LT, new String[] { "'<'", "'>='" }, GE,
				new String[] { "'>='", "'<'" }, IS, new String[] { "'is'", "'is','not'" }, IS_NOT,
				new String[] { "'is','not'", "'is'" });
		// Map keys are distinct, so equal sizes mean every Operator value has an entry.
		assertEquals(Operator.values().length, ops.size());
		ops.forEach((op, symbols) -> {
			Predicate p = CQL.comparison(x, op, CQL.val(1));
			check("[" + X + "," + symbols[0] + ",{'val':1}]", p);
			// Negating a comparison flips its operator, for example '>' to '<=', instead of adding
			// a 'not'.
			check("[" + X + "," + symbols[1] + ",{'val':1}]", p.not());
		});

		// Each arithmetic call wraps the expression so far in its own xpr, so the result nests to
		// the left.
		check("{'xpr':[{'xpr':[{'xpr':[{'xpr':[" + X + ",'+',{'val':1}]},'-',{'val':2}]},'*',{'val':3}]},'/',{'val':4}]}",
				x.plus(1).minus(2).times(3).dividedBy(4));
	}

	@Test
	void negationAndConnectives() {
		// CQL.not of a conjunction keeps 'not' with parentheses, while .not() on the conjunction
		// applies De Morgan below; double negation cancels either way.
		check("['not','('," + A + ",'and'," + B + ",')']", CQL.not(CQL.and(a, b)));
		check("[" + A + "]", CQL.not(CQL.not(a)));
		check("[" + A + "]", CQL.not(a).not());
		// De Morgan with inverted comparisons
		check("[{'ref':['a']},'<>',{'val':1},'or',{'ref':['b']},'<=',{'val':2}]", CQL.and(a, b).not());
		check("[{'ref':['a']},'<>',{'val':1},'and',{'ref':['b']},'<=',{'val':2}]", CQL.or(a, b).not());
		// OR inside AND needs parentheses, AND inside OR does not
		check("['('," + A + ",'or'," + B + ",')','and'," + A + "]", CQL.and(CQL.or(a, b), a));
		check("[" + A + ",'and'," + B + ",'or'," + A + "]", CQL.or(CQL.and(a, b), a));
		check("[" + A + ",'and'," + B + ",'and'," + A + "]", CQL.and(List.of(a, b, a)));
		check("[" + A + "]", CQL.or(List.of(a)));
		check("{'val':true}", CQL.and(List.of()));
		check("{'val':false}", CQL.or(List.of()));
	}

	@Test
	void nullTests() {
		check("[" + X + ",'is',{'val':null}]", x.isNull());
		check("[" + X + ",'is','not',{'val':null}]", x.isNotNull());
		// eq with null stays an '=' comparison and is not turned into 'is'.
		check("[" + X + ",'=',{'val':null}]", x.eq((Integer) null));
		// a literal is never null, and equal to itself
		check("{'val':false}", CQL.val(5).isNull());
		check("{'val':true}", CQL.val(5).isNotNull());
		check("{'val':true}", CQL.val(5).is(5));
		check("[{'val':5},'is',{'val':6}]", CQL.val(5).is(6));
	}

}
