/*
 * Recursive-descent parser that turns a flat list of CQN tokens into value and predicate objects.
 * parseValue loads the tokens into inherited cursor state (tokens, aheadToken, pos) and descends
 * valueExpression, valueTerm, valueFactor, valuePrimary, so * and / bind tighter than + and -.
 * predicate() parses the left side as a value, then branches on the following operator token into
 * comparison, is, in, between or a generic fallback. Nested xpr tokens go to a fresh ExprParser,
 * so the outer cursor is left untouched.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.ArithmeticNegation;
import com.sap.cds.impl.builder.model.BetweenPredicate;
import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExprParser extends AbstractCqnExpressionParser {

	public ExprParser() {
	}

	/**
	 * Parses a list of CQN expression tokens representing a {@linkplain CqnValue value}.
	 *
	 * @param tokens
	 *                 tokens to parse
	 */
	public CqnValue parseValue(final Stream<CqnToken> tokens) {
		return parseValue(tokens.collect(Collectors.toList()));
	}

	/**
	 * Parses a list of CQN expression tokens representing a {@linkplain CqnValue value}.
	 *
	 * @param tokenList
	 *                    tokens to parse
	 */
	public CqnValue parseValue(final List<CqnToken> tokenList) {
		// Empty input gives null instead of a value, so callers must handle null.
		if (tokenList.isEmpty()) {
			return null;
		}
		// Copying into a LinkedList lets the cursor consume from the front without changing the
		// caller's list, and resetting all three fields makes each call start clean.
		tokens = new LinkedList<>(tokenList);
		aheadToken = tokens.getFirst();
		pos = 0;

		CqnValue value = value();
		// Leftover tokens after a complete value are an error: for [a, b], a is parsed, b remains
		// and unexpected() is thrown.
		if (aheadToken != null) {
			throw unexpected();
		}
		return value;
	}

	private CqnValue value() {
		return valueExpression();
	}

	private CqnValue valueExpression() {
		CqnValue expr = valueTerm();

		// The loop builds left-associative trees: a - b - c becomes minus(minus(a, b), c).
		while (peek("+", "-")) {
			if (is("+")) {
				expr = ArithmeticExpr.plus(expr, valueTerm());
			} else if (is("-")) {
				expr = ArithmeticExpr.minus(expr, valueTerm());
			}
		}

		return expr;
	}

	private CqnValue valueTerm() {
		CqnValue term = valueFactor();

		while (peek("*", "/")) {
			if (is("*")) {
				term = ArithmeticExpr.times(term, valueFactor());
			} else if (is("/")) {
				term = ArithmeticExpr.dividedBy(term, valueFactor());
			}
		}

		return term;
	}

	private CqnValue valueFactor() {
		CqnValue factor;
		// a leading unary plus is consumed and ignored
		if (is("+")) {
		}

		// Recursion handles repeated signs: "- - x" becomes negate(negate(x)).
		if (is("-")) {
			factor = valueFactor();
			factor = ArithmeticNegation.negate(factor);
		} else {
			factor = valuePrimary();
		}

		return factor;
	}

	private CqnValue valuePrimary() {
		CqnValue primary;
		if (isXpr()) {
			// A new parser is needed because parseValue overwrites tokens, aheadToken and pos.
			primary = new ExprParser().parseValue(getXpr().xpr());
		} else if (is("(")) {
			// A parenthesized group restarts at the lowest precedence level, so (a + b) * c keeps
			// the sum together.
			primary = valueExpression();
			expect(")");
		} else {
			primary = getValue();
		}
		return primary;
	}

	@Override
	protected CqnPredicate predicate() {
		if (isPredicate()) {
			return getPredicate();
		}

		if (is("exists")) {
			return exists();
		}

		CqnValue value = value();
		// A function counts as boolean only when nothing or and/or/")" follows; in f(x) = 1 it
		// stays a value and goes on to the comparison.
		if (value instanceof CqnFunc && (!hasNext() || peek("and", "or", ")"))) {
			// a function standing alone, as a boolean function is written
			CqnFunc func = (CqnFunc) value;
			return BooleanFunctionCall.create(func.func(), func.args());
		}
		CqnPlain plain = getPlain();
		// Locale.US keeps lowercasing of keywords such as "IN" independent of the default locale.
		switch (plain.plain().toLowerCase(Locale.US)) {
		case "=":
			return comparison(value, Operator.EQ);
		case ">":
			return comparison(value, Operator.GT);
		case "<":
			return comparison(value, Operator.LT);
		case ">=":
			return comparison(value, Operator.GE);
		case "<=":
			return comparison(value, Operator.LE);
		case "<>":
			return comparison(value, Operator.NE);
		case "is":
			return isNullOrValue(value, Operator.IS);
		case "in":
			return in(value);
		case "between":
			return between(value);
		default:
			// Unknown operators collect every token up to the next and, or or ")" and leave
			// building to ExpressionBuilder.
			List<CqnToken> tokens = new ArrayList<>();
			tokens.add(value);
			tokens.add(plain);
			while (hasNext() && !peek("and") && !peek("or") && !peek(")")) {
				tokens.add(aheadToken);
				nextToken();
			}
			return ExpressionBuilder.create(tokens).predicate();
		}
	}

	private CqnPredicate exists() {
		if (isRef()) {
			CqnReference ref = get(CqnReference.class);

			// All segments but the last are kept, the last is rebuilt from its id alone, and the
			// target segment's filter becomes the match predicate.
			int n = ref.segments().size();
			List<Segment> segments = new ArrayList<>(ref.segments().subList(0, n - 1));
			segments.add(RefSegmentImpl.refSegment(ref.lastSegment()));
			CqnStructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments);

			CqnPredicate predicate = ref.targetSegment().filter().orElse(null);
			return MatchPredicate.any(typeRef, predicate);
		}
		// Without a ref after exists, the next token must be a subquery.
		return new ExistsSubquery(getSelect());
	}

	private CqnSelect getSelect() {
		return get(CqnSelect.class);
	}

	private CqnPredicate isNullOrValue(CqnValue value, Operator op) {
		boolean negate = false;
		// "is not" is expressed by negating the IS predicate, not by another operator.
		if (is("not")) {
			negate = true;
		}
		CqnValue rhs;
		// A plain token after is must be null; any other token is taken as the right-hand value.
		if (isPlain()) {
			expect("null");
			rhs = CqnNull.getInstance();
		} else {
			rhs = getValue();
		}
		Predicate pred = ComparisonPredicate.pred(value, Operator.IS, rhs);
		if (negate) {
			pred = pred.not();
		}
		return pred;
	}

	private CqnPredicate between(CqnValue value) {
		CqnValue low = getValue();
		// The "and" is consumed here, so it is not read as a logical and.
		expect("and");
		CqnValue high = getValue();

		return BetweenPredicate.between(value, low, high);
	}

	private CqnPredicate in(CqnValue value) {
		// Accepted right sides: a list token, a ref or parameter, an xpr holding one token, or a
		// parenthesized comma list.
		if (isList()) {
			CqnListValue list = getList();
			return InPredicate.in(value, list.values());
		}
		if (isRef() || aheadToken instanceof CqnParameter) {
			return InPredicate.in(value, getValue());
		}
		if (isXpr() && aheadToken.tokens().count() == 1) {
			return InPredicate.in(value, Stream.of(value()));
		}

		expect("(");
		List<CqnValue> vs = new ArrayList<>();
		vs.add(getValue());
		while (is(",")) {
			vs.add(getValue());
		}
		if (!is(")")) {
			throw new CqnSyntaxException("Missing closing parenthesis");
		}
		return InPredicate.in(value, vs.stream());
	}

	private CqnPredicate comparison(CqnValue lhs, Operator op) {
		// The right side is a full arithmetic value, so a = b + 1 compares a with the sum.
		return ComparisonPredicate.pred(lhs, op, value());
	}
}
