/*
 * Models a membership test of a value against a set. The set is either one CQN value or a stream
 * of values gathered into a list value. It writes as a flat token list, with the plain "in"
 * between the tokens of the two operands.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.stream.Stream;

/**
 * Tests whether a value is in a value set, written as tokens: value, "in", value set.
 */
public class InPredicate extends AbstractPredicate implements CqnInPredicate {

	private final CqnValue value;
	private final CqnValue valueSet;

	private InPredicate(CqnValue value, CqnValue valueSet) {
		this.value = value;
		this.valueSet = valueSet;
	}

	public static InPredicate in(CqnValue value, Stream<? extends CqnValue> values) {
		return new InPredicate(value, ListValue.of(values));
	}

	public static InPredicate in(CqnValue value, CqnValue valueSet) {
		return new InPredicate(value, valueSet);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnValue valueSet() {
		return valueSet;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// Each operand goes through the builder, which adds the operand's tokens() rather than the
		// operand itself.
		return new CqnTokenListBuilder().add(value).add(CqnPlainImpl.plain("in")).add(valueSet).stream();
	}

}
