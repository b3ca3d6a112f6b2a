/*
 * Builds an UPDATE statement for one entity. Static factories create or copy a builder, the data
 * and entries methods fill a list of row maps, and the where-style methods set a single filter
 * predicate. Each setter returns the builder for chaining and stores incoming rows through
 * DataUtils.copyMap. The same state answers the CqnUpdate read side (ref, where, data, entries,
 * elements), and toJson renders it under the key UPDATE.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

public class UpdateBuilder<T extends StructuredType<?>> implements Update<T> {

	private final T entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();
	private CqnPredicate where;

	private UpdateBuilder(T entity) {
		this.entity = entity;
	}

	public static <T extends StructuredType<?>> UpdateBuilder<T> entity(T entity) {
		return new UpdateBuilder<>(entity);
	}

	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return new UpdateBuilder<>(StructuredTypeImpl.structuredType(ref));
	}

	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update) {
		return copy(update, ExpressionVisitor.COPY);
	}

	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update, Modifier modifier) {
		final StructuredTypeRef ref = ExpressionVisitor.copy(update.ref(), modifier);
		final UpdateBuilder<StructuredType<?>> copy = UpdateBuilder.entity(ref);
		// The copied filter is handed to modifier.where, whose result becomes the new filter; the
		// rows are copied last, through entries.
		copy.where = modifier.where(ExpressionVisitor.copy(update.where(), modifier));
		return copy.entries(update.entries());
	}

	@Override
	public UpdateBuilder<T> data(Map<String, ?> data) {
		// UPDATE has single entry
		entries.clear();
		addEntry(data);
		return this;
	}

	/**
	 * @see Update#data(String, Object)
	 */
	@Override
	public UpdateBuilder<T> data(String key, Object value) {
		// With zero or several rows, the pair replaces them all as one new row; e.g. two rows
		// followed by data("a", 1) leave the single row {a=1}. With exactly one row, the key is
		// added to it or overwritten.
		if (entries.size() != 1) {
			return data(Collections.singletonMap(key, value));
		}
		entries.get(0).put(key, value);
		return this;
	}

	/**
	 * @see Update#entries(Iterable)
	 */
	@Override
	public UpdateBuilder<T> entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		// Clearing first makes this a replacement, not an append; each row is copied on the way
		// in.
		entries.forEach(this::addEntry);
		return this;
	}

	private void addEntry(Map<String, ?> entry) {
		entries.add(DataUtils.copyMap(entry));
	}

	/**
	 * The function receives the entity's type, cast to T, and its predicate replaces any earlier
	 * filter.
	 */
	@Override
	public UpdateBuilder<T> where(Function<T, CqnPredicate> pred) {
		where(pred.apply((T) entity.getType()));
		return this;
	}

	@Override
	public UpdateBuilder<T> matching(Map<String, ?> values) {
		// Like byParams and byId, this replaces the current filter instead of combining with it.
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public UpdateBuilder<T> byParams(Collection<String> elementRefs) {
		return where(ExpressionImpl.byParams(elementRefs));
	}

	@Override
	public UpdateBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public UpdateBuilder<T> where(CqnPredicate pred) {
		where = pred;
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("entity", ref());
		// Exactly one row is written as a data object; zero or several rows go into an entries
		// array, so an empty builder yields an empty entries array.
		if (entries.size() == 1) {
			ObjectNode data = cqn.object("data");
			entries.get(0).forEach(data::putPOJO);
		} else {
			ArrayNode entriesArr = cqn.array("entries");
			entries.forEach(entriesArr::addPOJO);
		}
		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			w.tokens().forEach(whereArr::addPOJO);
		});
		return Jsonizer.object("UPDATE", cqn).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Map<String, Object> data() {
		// Requires at least one row: with none, get(0) throws IndexOutOfBoundsException.
		return entries.get(0);
	}

	@Override
	public List<Map<String, Object>> entries() {
		// Returns the live list, not a copy, so changes through it alter this builder.
		return entries;
	}

	@Override
	public Stream<String> elements() {
		// The TreeSet merges the key paths of all rows, so the stream is sorted and holds each
		// name once; e.g. rows with keys b, a and a, c give a, b, c.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			DataUtils.deepMapKeys(map).forEach(all::add);
		}
		return all.stream();
	}
}
