/*
 * Holds a function name and its own mutable argument list. The factories copy the given arguments
 * in, args() hands out a read-only view, and args(CqnValue...) replaces them in place. json()
 * writes the name under func and the arguments under args.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Call of a function returning a value, written as {"func":name,"args":[...]}.
 */
public class ScalarFunctionCall<T> extends AbstractValue<T> implements FunctionCall<T> {

	private final String name;
	/**
	 * This is an owned copy, so later changes to the caller's array or iterable do not reach this
	 * call.
	 */
	private final List<CqnValue> args = new ArrayList<>();

	private ScalarFunctionCall(String name, List<? extends CqnValue> args) {
		this.name = name;
		this.args.addAll(args);
	}

	public static <T> ScalarFunctionCall<T> create(String name, CqnValue... args) {
		return new ScalarFunctionCall<>(name, Arrays.asList(args));
	}

	public static <T> ScalarFunctionCall<T> create(String name, Iterable<? extends CqnValue> args) {
		return new ScalarFunctionCall<>(name, Lists.newArrayList(args));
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
	public FunctionCall<T> args(CqnValue... args) {
		// Clearing first makes this a replacement rather than an append. The same instance is
		// returned for chaining.
		this.args.clear();
		this.args.addAll(Arrays.asList(args));
		return this;
	}

	@Override
	public boolean isExpression() {
		// refs in the arguments are nested like in an expression
		return true;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("func", name).put("args", args);
	}

}
