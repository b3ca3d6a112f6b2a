/*
 * Wraps a plain map as a Row. Ordinary Map calls go to the wrapped map through ForwardingMap,
 * while string-key and path lookups go through DataUtils. Any nested map those lookups return is
 * wrapped as a Row too, unless it is CdsData, so callers can keep navigating. The map is not
 * copied, so writes through the row change the caller's map. An optional self reference backs
 * ref().
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.sap.cds.CdsData;
import com.sap.cds.CdsException;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.util.DataUtils;

import java.util.Map;

public class RowImpl extends ForwardingMap<String,Object> implements Row {

	private final StructuredType<?> selfRef;
	private final Map<String,Object> data;

	private RowImpl(Map<String,Object> data, StructuredType<?> selfRef) {
		this.data = data;
		this.selfRef = selfRef;
	}

	// Factory methods

	public static Row row(Map<String, ?> data) {
		// A map that is already a Row is returned unchanged rather than wrapped twice; this
		// overload never sets a self reference.
		if (data instanceof Row) {
			return (Row) data;
		}
		return new RowImpl((Map<String, Object>) data, null);
	}

	/**
	 * There is no Row check here, so an existing Row is wrapped again with the given reference.
	 */
	public static Row row(Map<String, ?> data, StructuredType<?> selfRef) {
		return new RowImpl((Map<String, Object>) data, selfRef);
	}

	// Path access

	@Override
	public boolean containsPath(String path) {
		return DataUtils.containsKey(data, path);
	}

	@Override
	public <T> T removePath(String path) {
		T value = (T) DataUtils.removePath(data, path, true);
		return mapToRow(value);
	}

	@Override
	public <T> T putPath(String path, T value) {
		T oldValue = (T) DataUtils.putPath(data, path, value);
		return mapToRow(oldValue);
	}

	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		// A path mapped to null counts as absent and is overwritten. The previous value is
		// returned, which is null whenever the write happened.
		T v = getPath(path);
		if (v == null) {
			putPath(path, value);
		}
		return v;
	}

	@Override
	public Object get(Object key) {
		// String keys go through DataUtils with a null default and nested maps get wrapped; other
		// keys go straight to the map with no wrapping.
		if (key instanceof String) {
			Object value = DataUtils.getOrDefault(data, (String) key, null);
			return mapToRow(value);
		}
		return data.get(key);
	}

	@Override
	public <T> T getPath(String path) {
		return getPathOrDefault(path, null);
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {
		T value = (T) DataUtils.getPathOrDefault(data, path, defaultValue);
		return mapToRow(value);
	}

	@SuppressWarnings("unchecked")
	private <T> T mapToRow(T value) {
		// CdsData maps come back as they are. Any other map, e.g. a nested HashMap under "author",
		// comes back as a Row over that same map.
		if (value instanceof Map<?,?> && !(value instanceof CdsData)) {
			return (T) row((Map<String,?>) value);
		}
		return value;
	}

	// Row API

	@Override
	public StructuredType<?> ref() {
		// Only rows made by the two-argument factory with a non-null reference have one.
		if (selfRef != null) {
			return selfRef;
		}
		throw new CdsException("Row does not reference an entity");
	}

	@Override
	public String toJson() {
		return Jsonizer.json(this);
	}

	@Override
	protected Map<String,Object> delegate() {
		return data;
	}

	@Override
	public <T> T as(Class<T> type) {
		return Struct.access(this).as(type);
	}

}
