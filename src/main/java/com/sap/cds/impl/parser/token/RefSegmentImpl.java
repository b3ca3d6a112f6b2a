/*
 * Implements one segment of a query reference: an id plus an optional filter predicate, both
 * changeable through fluent setters. copy builds an independent segment by deep-copying the filter
 * through ExpressionVisitor. toJson renders an id without a filter as a plain JSON string, and a
 * filtered segment as an object holding the id and a where token list.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RefSegmentImpl extends AbstractJSONizable implements RefSegment {

	private String id;
	private CqnPredicate filter;

	private RefSegmentImpl(String id, CqnPredicate filter) {
		this.id = id;
		this.filter = filter;
	}

	public static RefSegment refSegment(String id, CqnPredicate filter) {
		return new RefSegmentImpl(id, filter);
	}

	public static RefSegment refSegment(String id) {
		return new RefSegmentImpl(id, null);
	}

	public static RefSegment copy(CqnReference.Segment segment) {
		CqnPredicate filter = segment.filter().map(ExpressionVisitor::copy).orElse(null);
		return refSegment(segment.id(), filter);
	}

	/**
	 * Copies each segment in order into a new list; an empty input gives an empty list.
	 */
	public static List<RefSegment> copy(List<? extends CqnReference.Segment> segments) {
		List<RefSegment> copy = new ArrayList<>();
		segments.forEach(s -> copy.add(copy(s)));
		return copy;
	}

	@Override
	public Optional<CqnPredicate> filter() {
		return Optional.ofNullable(filter);
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public RefSegment id(String id) {
		this.id = id;
		return this;
	}

	@Override
	public RefSegment filter(CqnPredicate filter) {
		this.filter = filter;
		return this;
	}

	@Override
	public String toJson() {
		if (filter != null) {
			Jsonizer cqn = Jsonizer.object("id", id);
			ArrayNode where = cqn.array("where");
			// Each filter token is stored as a POJO and serialized later by Jsonizer, so
			// JSONizable tokens embed their own JSON.
			filter.tokens().forEach(where::addPOJO);
			return cqn.toJson();
		} else {
			// Example: the id books with no filter produces the quoted JSON string "books", not an
			// object.
			return Jsonizer.json(id);
		}
	}

	public void clearFilter() {
		this.filter = null;
	}

}
