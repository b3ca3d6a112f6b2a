/*
 * Represents a named function call used as a predicate. It keeps its arguments in a private copy
 * and writes them as the func and args members of one JSON object.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call of a function returning a boolean, used as a predicate; written as
 * {"func":name,"args":[...]}.
 */
public class BooleanFunctionCall extends AbstractPredicate implements BooleanFunction {

	private final String name;
	private final List<CqnValue> args;

	private BooleanFunctionCall(String name, List<CqnValue> args) {
		this.name = name;
		this.args = args;
	}

	public static BooleanFunctionCall create(String name, List<? extends CqnValue> args) {
		// The arguments are copied, so later changes to the caller's list do not reach this call.
		return new BooleanFunctionCall(name, new ArrayList<>(args));
	}

	@Override
	public String func() {
		return name;
	}

	@Override
	public List<CqnValue> args() {
		return Collections.unmodifiableList(args);
	}

	@Override
	public String toJson() {
		return Jsonizer.object("func", name).put("args", args).toJson();
	}

}
