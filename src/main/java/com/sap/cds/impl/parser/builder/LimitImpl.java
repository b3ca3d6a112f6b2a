/*
 * Holds a fixed row count and offset, built through create. toJson wraps each number as a literal,
 * so top 10 and skip 20 are written as rows with val 10 and offset with val 20. toString returns
 * the same JSON.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;

/**
 * Limit of a query, written as {"rows":{"val":top},"offset":{"val":skip}}.
 */
public class LimitImpl implements Limit {

	private final long top;
	private final long skip;

	private LimitImpl(long top, long skip) {
		this.top = top;
		this.skip = skip;
	}

	public static Limit create(long top, long skip) {
		return new LimitImpl(top, skip);
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public String toJson() {
		return Jsonizer.object("rows", LiteralImpl.val(top)).put("offset", LiteralImpl.val(skip)).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
