/*
 * Represents a string match of a value against a term at the start, at the end or anywhere,
 * optionally ignoring case. It is exposed both as a containment test and as a function call. func
 * picks the function name from the position, args lists the value, the term and, only when
 * case-insensitive, a true literal, and toJson writes exactly that pair. The contains, startsWith
 * and endsWith factories fix the position, and only contains can set case insensitivity.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests whether a string value contains, starts with or ends with a term; written as the function
 * contains, startswith or endswith, with a third argument true when case-insensitive.
 */
public class ContainmentTest extends AbstractPredicate implements CqnContainmentTest, CqnFunc {

	private final Position position;
	private final CqnValue value;
	private final CqnValue term;
	private final boolean caseInsensitive;

	private ContainmentTest(Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
		this.position = position;
		this.value = value;
		this.term = term;
		this.caseInsensitive = caseInsensitive;
	}

	public static ContainmentTest create(Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(position, value, term, caseInsensitive);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term) {
		return contains(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return create(Position.ANY, value, term, caseInsensitive);
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term) {
		return create(Position.START, value, term, false);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term) {
		return create(Position.END, value, term, false);
	}

	@Override
	public Position position() {
		return position;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnValue term() {
		return term;
	}

	@Override
	public boolean caseInsensitive() {
		return caseInsensitive;
	}

	@Override
	public String func() {
		// Position ANY falls to the default branch and gives contains.
		switch (position) {
		case START:
			return "startswith";
		case END:
			return "endswith";
		default:
			return "contains";
		}
	}

	@Override
	public List<CqnValue> args() {
		// A fresh list is built on each call. For example, contains(v, t, true) gives [v, t,
		// true], while contains(v, t) gives [v, t].
		List<CqnValue> args = new ArrayList<>(3);
		args.add(value);
		args.add(term);
		if (caseInsensitive) {
			args.add(CqnBoolLiteral.TRUE);
		}
		return args;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// Delegates to the containment test's accept, so visitors are dispatched as for a
		// containment test.
		CqnContainmentTest.super.accept(visitor);
	}

	@Override
	public String toJson() {
		return Jsonizer.object("func", func()).put("args", args()).toJson();
	}

}
