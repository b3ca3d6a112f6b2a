package com.sap.cds.util;

import com.sap.cds.impl.util.StringSplitter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers for data maps: deep copies and access along dotted paths into nested maps.
 */
public final class DataUtils {

	private DataUtils() {
	}

	/**
	 * Deep copy: nested maps and lists are copied as well.
	 */
	public static Map<String, Object> copyMap(Map<String, ?> map) {
		// A LinkedHashMap keeps the key order of the source map in the copy.
		Map<String, Object> copy = new LinkedHashMap<>(map.size());
		map.forEach((k, v) -> copy.put(k, copyValue(v)));
		return copy;
	}

	public static List<Map<String, Object>> copyGenericList(List<? extends Map<String, ?>> list) {
		return list.stream().map(DataUtils::copyMap).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private static Object copyValue(Object value) {
		if (value instanceof Map) {
			return copyMap((Map<String, ?>) value);
		}
		if (value instanceof List) {
			// List items are copied one by one, so maps inside lists are deep copied too.
			return ((List<?>) value).stream().map(DataUtils::copyValue).collect(Collectors.toList());
		}
		// Values other than maps and lists are shared with the original, not copied.
		return value;
	}

	/**
	 * The keys of the map; keys of nested maps are given as dotted paths, e.g. "author.name".
	 */
	@SuppressWarnings("unchecked")
	public static Stream<String> deepMapKeys(Map<String, ?> map) {
		// Only map values are descended into, so maps inside lists appear under the list's key. A
		// nested empty map yields no key at all: {"a": {}} gives an empty stream.
		return map.entrySet().stream().flatMap(e -> e.getValue() instanceof Map
				? deepMapKeys((Map<String, ?>) e.getValue()).map(k -> e.getKey() + "." + k)
				: Stream.of(e.getKey()));
	}

	public static boolean containsKey(Map<String, Object> data, String path) {
		Map<String, Object> parent = parent(data, path, false);
		// The parent is null when an intermediate segment is missing or does not hold a map.
		return parent != null && parent.containsKey(lastSegment(path));
	}

	public static Object getPathOrDefault(Map<String, Object> data, String path, Object defaultValue) {
		Map<String, Object> parent = parent(data, path, false);
		return parent != null ? parent.getOrDefault(lastSegment(path), defaultValue) : defaultValue;
	}

	/**
	 * A key present in the map is used as is; otherwise it is resolved as a dotted path.
	 */
	public static Object getOrDefault(Map<String, Object> data, String key, Object defaultValue) {
		// A literal key with dots wins over path resolution. If "a.b" is a key, its value is
		// returned even when "a" holds a map with "b".
		if (data.containsKey(key)) {
			return data.get(key);
		}
		return getPathOrDefault(data, key, defaultValue);
	}

	/**
	 * Sets the value at the path, creating missing intermediate maps; returns the previous value.
	 */
	public static Object putPath(Map<String, Object> data, String path, Object value) {
		// With create set, the parent is never null. An intermediate value that is not a map is
		// replaced: putPath({"a": 1}, "a.b", 2) leaves {"a": {"b": 2}}.
		return parent(data, path, true).put(lastSegment(path), value);
	}

	/**
	 * Removes the value at the path and returns it; with removeEmptyParents, nested maps left
	 * empty are removed as well.
	 */
	public static Object removePath(Map<String, Object> data, String path, boolean removeEmptyParents) {
		return remove(data, StringSplitter.splitToList(path, '.'), removeEmptyParents);
	}

	@SuppressWarnings("unchecked")
	private static Object remove(Map<String, Object> data, List<String> path, boolean removeEmptyParents) {
		if (path.size() <= 1) {
			return data.remove(path.isEmpty() ? "" : path.get(0));
		}
		Object child = data.get(path.get(0));
		// A missing or non-map intermediate value means nothing is removed and null is returned.
		if (!(child instanceof Map)) {
			return null;
		}
		Map<String, Object> map = (Map<String, Object>) child;
		Object removed = remove(map, path.subList(1, path.size()), removeEmptyParents);
		// This runs after the recursive removal, so emptiness propagates upward. Removing "a.b.c"
		// from {"a": {"b": {"c": 1}}} leaves {}.
		if (removeEmptyParents && map.isEmpty()) {
			data.remove(path.get(0));
		}
		return removed;
	}

	private static String lastSegment(String path) {
		// When there is no dot, lastIndexOf gives -1 and the whole path is returned. "a.b.c" gives
		// "c".
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/**
	 * The map holding the last segment of the path, or null if there is none and create is
	 * false.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parent(Map<String, Object> data, String path, boolean create) {
		// Only the segments before the last dot are walked: "a.b.c" walks "a", then "b".
		int dot = path.lastIndexOf('.');
		List<String> segments = dot < 0 ? Collections.emptyList()
				: StringSplitter.splitToList(path.substring(0, dot), '.');
		Map<String, Object> map = data;
		for (String segment : segments) {
			Object child = map.get(segment);
			if (!(child instanceof Map)) {
				if (!create) {
					return null;
				}
				child = new LinkedHashMap<String, Object>();
				map.put(segment, child);
			}
			map = (Map<String, Object>) child;
		}
		return map;
	}

}
