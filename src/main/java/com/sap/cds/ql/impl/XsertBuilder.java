/*
 * Builds INSERT and UPSERT statements. The static factories and copy methods return one of two
 * nested subclasses that share this base's entity and list of row maps. The subclasses differ only
 * in the kind tag and, for upserts, a delete-and-insert flag. They adapt the Insert and Upsert
 * builder interfaces to the protected row helpers here and return their own interface type for
 * chaining. toJson renders the rows under the kind's name, INSERT or UPSERT.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class XsertBuilder extends AbstractJSONizable {
	private final CqnXsert.Kind kind;
	private final StructuredType<?> entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();

	private XsertBuilder(CqnXsert.Kind kind, StructuredType<?> entity) {
		this.kind = kind;
		this.entity = entity;
	}

	public static Insert insert(CqnStructuredTypeRef ref) {
		return new InsertBuilder(StructuredTypeImpl.structuredType(ref));
	}

	public static Insert insert(StructuredType<?> entity) {
		return new InsertBuilder(entity);
	}

	/**
	 * Both public upsert factories here set the delete-and-insert flag to true; only
	 * UpsertBuilder.upsert creates one with false.
	 */
	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return new UpsertBuilder(StructuredTypeImpl.structuredType(ref), true);
	}

	public static Upsert upsert(StructuredType<?> entity) {
		return new UpsertBuilder(entity, true);
	}

	public static Insert copy(CqnInsert insert) {
		return copy(insert, ExpressionVisitor.COPY);
	}

	public static Insert copy(CqnInsert insert, Modifier modifier) {
		final StructuredTypeRef ref = ExpressionVisitor.copy(insert.ref(), modifier);
		// The source rows are copied in via setEntries, each through DataUtils.copyMap.
		return insert(ref).entries(insert.entries());
	}

	public static Upsert copy(CqnUpsert upsert) {
		return copy(upsert, ExpressionVisitor.COPY);
	}

	public static Upsert copy(CqnUpsert upsert, Modifier modifier) {
		final StructuredTypeRef ref = ExpressionVisitor.copy(upsert.ref(), modifier);
		// The copy keeps the delete-and-insert flag of an upsert built here.
		boolean deleteAndInsert = !(upsert instanceof UpsertBuilder) || ((UpsertBuilder) upsert).byDeleteAndInsert();
		// A source that is any other Upsert implementation gets true, the same default the public
		// upsert factories use.
		return new UpsertBuilder(StructuredTypeImpl.structuredType(ref), deleteAndInsert).entries(upsert.entries());
	}

	public XsertBuilder setEntries(Iterable<? extends Map<String, ?>> entries) {
		// Clearing first makes this replace every earlier row.
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	protected XsertBuilder addEntry(String key, Object value) {
		// The value goes to the entry being built, the last one.
		if (entries.isEmpty()) {
			// With no rows yet, the pair starts a new one. For example, on an empty builder
			// entry("a", 1) then entry("b", 2) yields the single row {a=1, b=2}. An entry(map)
			// call between them would put b into that new row instead.
			addEntry(Collections.singletonMap(key, value));
		} else {
			entries.get(entries.size() - 1).put(key, value);
		}
		return this;
	}

	protected XsertBuilder addEntry(Map<String, ?> entry) {
		entries.add(DataUtils.copyMap(entry));
		return this;
	}

	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	public List<Map<String, Object>> entries() {
		// Returns the live list, so changes through it alter the builder.
		return entries;
	}

	public Stream<String> elements() {
		// Sorted, duplicate-free union of the key paths of all rows.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			DataUtils.deepMapKeys(map).forEach(all::add);
		}
		return all.stream();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("into", entity);
		// Unlike UPDATE, rows are always written as an entries array, even when there is only one.
		ArrayNode data = cqn.array("entries");
		entries.forEach(data::addPOJO);
		return Jsonizer.object(kind.name(), cqn).toJson();
	}

	private static class InsertBuilder extends XsertBuilder implements Insert {
		public InsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.INSERT, type);
		}

		@Override
		public Insert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		@Override
		public Insert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		@Override
		public Insert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

	}

	public static class UpsertBuilder extends XsertBuilder implements Upsert {

		/**
		 * Exposed through byDeleteAndInsert and carried over by copy; this class itself only
		 * stores it.
		 */
		private final boolean deleteAndInsert;

		public UpsertBuilder(StructuredType<?> type, boolean deleteAndInsert) {
			super(CqnXsert.Kind.UPSERT, type);
			this.deleteAndInsert = deleteAndInsert;
		}

		public static Upsert upsert(StructuredType<?> entity) {
			// Unlike XsertBuilder.upsert, this factory sets the delete-and-insert flag to false.
			return new UpsertBuilder(entity, false);
		}

		@Override
		public Upsert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		@Override
		public Upsert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		@Override
		public Upsert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

		public boolean byDeleteAndInsert() {
			return deleteAndInsert;
		}

	}

}
