package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Collections;

/**
 * Sort specification, written as the value's JSON object plus "sort" and, where the order has
 * one, "nulls".
 */
public class SortSpecificationImpl implements CqnSortSpecification {

	private final CqnValue value;
	private final Order order;

	private SortSpecificationImpl(CqnValue value, Order order) {
		this.value = value;
		this.order = order;
	}

	public static CqnSortSpecification sort(CqnValue value, Order order) {
		return new SortSpecificationImpl(value, order);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Order order() {
		return order;
	}

	@Override
	public String toJson() {
		// A plain is no JSON object, so it is wrapped in an xpr to carry the keys.
		Jsonizer cqn = value instanceof CqnPlain ? Jsonizer.object("xpr", Collections.singletonList(value))
				: Jsonizer.object(value);
		// Only the two nulls variants write a "nulls" key; ASC and any order not listed are
		// written as plain "asc". For example DESC_NULLS_FIRST adds "sort":"desc" and
		// "nulls":"first" to the value's object.
		switch (order) {
		case ASC_NULLS_LAST:
			cqn.put("sort", "asc").put("nulls", "last");
			break;
		case DESC:
			cqn.put("sort", "desc");
			break;
		case DESC_NULLS_FIRST:
			cqn.put("sort", "desc").put("nulls", "first");
			break;
		default:
			cqn.put("sort", "asc");
		}
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
