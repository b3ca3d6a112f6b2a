/*
 * Wraps a Row whose data is fetched only on first use: each Map, path and conversion call goes
 * through data(), which runs the supplier once and keeps the result. The lazyRow factory builds
 * that supplier from a query that may return zero rows, giving a null row, or one row.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsDataStore;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class LazyRowImpl extends ForwardingMap<String, Object> implements Row, Lazy {

	private final Supplier<Row> rowSupplier;

	/**
	 * Kept apart from row because the supplier may return null, so a null row alone cannot tell
	 * "not loaded" from "loaded with no result".
	 */
	private boolean loaded;

	private Row row;

	public LazyRowImpl(Supplier<Row> rowSupplier) {
		this.rowSupplier = rowSupplier;
	}

	public static LazyRowImpl lazyRow(CdsDataStore dataStore, CqnSelect query) {
		// The query runs only when the row is first needed; zero results give null, more than one
		// throws NonUniqueResultException.
		return new LazyRowImpl(() -> {
			List<Row> result = dataStore.execute(query).list();
			if (result.size() == 1) {
				return result.get(0);
			} else if (result.size() > 1) {
				throw new NonUniqueResultException("Query for single-valued association returned multiple rows");
			}
			return null;
		});
	}

	private Row data() {
		if (!loaded) {
			load();
		}
		return row;
	}

	@Override
	public String toJson() {
		// Reads the field directly, so before any load this returns null instead of running the
		// query.
		return row != null ? row.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected Map<String, Object> delegate() {
		return data();
	}

	@Override
	public <T> T as(Class<T> type) {
		return data().as(type);
	}

	@Override
	public void load() {
		// Each call runs the supplier again and replaces the held row, even if it was already
		// loaded.
		this.row = rowSupplier.get();
		this.loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public Object loadData() {
		Row data = data();
        // Returns a new HashMap filled with the row's entries, or null when the query found no
        // row.
        return data != null ? Maps.newHashMap(data) : null;
	}

	@Override
	public StructuredType<?> ref() {
		return data().ref();
	}

	@Override
	public <T> T getPath(String path) {
		return data().getPath(path);
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {
		return data().getPathOrDefault(path, defaultValue);
	}

	@Override
	public <T> T putPath(String path, T value) {
		return data().putPath(path, value);
	}

	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		return data().putPathIfAbsent(path, value);
	}

	@Override
	public boolean containsPath(String path) {
		return data().containsPath(path);
	}

	@Override
	public <T> T removePath(String path) {
		return data().removePath(path);
	}
}
