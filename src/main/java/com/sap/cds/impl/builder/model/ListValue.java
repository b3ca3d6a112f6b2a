/*
 * Wraps a list of values as a CQN list value and serializes it as an object whose "list" key holds
 * the values. Both factories build a new list, so later changes to the source collection do not
 * reach the instance, and toString returns the same JSON.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ListValue implements CqnListValue {

	private final List<CqnValue> values;

	private ListValue(List<CqnValue> values) {
		this.values = values;
	}

	public static ListValue of(Collection<? extends CqnValue> values) {
		// Copies the collection into a new list.
		return new ListValue(new ArrayList<>(values));
	}

	public static ListValue of(Stream<? extends CqnValue> values) {
		// Consumes the stream, so it cannot be used again afterwards.
		return new ListValue(values.collect(Collectors.toList()));
	}

	@Override
	public Stream<CqnValue> values() {
		// Gives a new stream on each call, so callers may iterate more than once.
		return values.stream();
	}
	@Override
	public String toJson() {
		return Jsonizer.object("list", values).toJson();
	}
	@Override
	public String toString() {
		return toJson();
	}
}
