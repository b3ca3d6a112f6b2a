/*
 * Models a comparison of two CQN values with one operator; each factory fixes that operator.
 * Negation does not wrap the predicate but builds a new comparison with the inverted operator, so
 * not() of a > b becomes a <= b. When written, it becomes one flat token list: the left operand's
 * tokens, the operator symbol split into plain words, then the right operand's tokens.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Comparison of two values, written as tokens: left, operator, right.
 */
public class ComparisonPredicate extends AbstractPredicate implements CqnComparisonPredicate {

	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	private ComparisonPredicate(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public static ComparisonPredicate pred(CqnValue lhs, Operator op, CqnValue rhs) {
		return new ComparisonPredicate(lhs, op, rhs);
	}

	public static ComparisonPredicate eq(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.EQ, rhs);
	}

	public static ComparisonPredicate ne(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.NE, rhs);
	}

	public static ComparisonPredicate is(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.IS, rhs);
	}

	public static ComparisonPredicate gt(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.GT, rhs);
	}

	public static ComparisonPredicate ge(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.GE, rhs);
	}

	public static ComparisonPredicate lt(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.LT, rhs);
	}

	public static ComparisonPredicate le(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.LE, rhs);
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	/**
	 * Inverts the operator; this also holds for unknown (null) operands.
	 */
	@Override
	public Predicate not() {
		return pred(left, inverse(operator), right);
	}

	/**
	 * Maps each operator to its complement, and IS goes to IS_NOT. Any operator not listed, IS_NOT
	 * among them, falls to the default and yields IS.
	 */
	private static Operator inverse(Operator op) {
		switch (op) {
		case EQ:
			return Operator.NE;
		case NE:
			return Operator.EQ;
		case GT:
			return Operator.LE;
		case LE:
			return Operator.GT;
		case LT:
			return Operator.GE;
		case GE:
			return Operator.LT;
		case IS:
			return Operator.IS_NOT;
		default:
			return Operator.IS;
		}
	}

	@Override
	public Stream<CqnToken> tokens() {
		// "is not" is written as the two plains "is", "not"
		CqnTokenListBuilder tokens = new CqnTokenListBuilder().add(left);
		// Splitting on spaces leaves a one-word symbol as a single plain. Both operands go through
		// the builder, so a nested expression is flattened into its own tokens.
		Arrays.stream(operator.symbol().split(" ")).map(CqnPlainImpl::plain).forEach(tokens::add);
		return tokens.add(right).stream();
	}

}
