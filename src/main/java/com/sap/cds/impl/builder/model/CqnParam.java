/*
 * Models a query parameter, named or unnamed, and writes it as a one-segment ref with param set to
 * true.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Parameter;

import java.util.Collections;

/**
 * Input parameter, written as {"ref":[name],"param":true}.
 */
public class CqnParam<T> extends AbstractValue<T> implements Parameter<T> {

	/**
	 * Name of an unnamed parameter.
	 */
	private static final String UNNAMED = "?";

	private final String name;

	private CqnParam(String name) {
		this.name = name;
	}

	public static <T> CqnParam<T> param() {
		// An unnamed parameter gets the name "?", so it writes as {"ref":["?"],"param":true}.
		return new CqnParam<>(UNNAMED);
	}

	public static <T> CqnParam<T> param(String name) {
		return new CqnParam<>(name);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("ref", Collections.singletonList(name)).put("param", true);
	}

}
