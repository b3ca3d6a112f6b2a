/*
 * Stores a model element's annotations by name, without a leading @, plus its optional doc text;
 * the nested annotation class pairs such a name with a value.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public abstract class CdsAnnotatableImpl implements CdsAnnotatable {
	private final Map<String, CdsAnnotation<?>> annotations;
	private final String doc;

	protected CdsAnnotatableImpl(Collection<CdsAnnotation<?>> annos, String doc) {
		this.doc = doc;
		// With no annotations, the immutable empty map is used. Otherwise a later annotation with
		// the same name replaces an earlier one.
		if (annos.isEmpty()) {
			this.annotations = Collections.emptyMap();
		} else {
			this.annotations = new HashMap<>(annos.size());
			annos.forEach(a -> {
				this.annotations.put(a.getName(), a);
			});
		}
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		// The order follows the HashMap and is not defined.
		return annotations.values().stream();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		// Stripping the @ lets "@title" and "title" find the same annotation.
		CdsAnnotation<T> a = (CdsAnnotation<T>) annotations.get(removeAt(name));
		return Optional.ofNullable(a);
	}

	public static String removeAt(String name) {
		// Only one leading @ is removed, so "@@a" becomes "@a".
		if (name.startsWith("@")) {
			name = name.substring(1);
		}
		return name;
	}

	@Override
	public Optional<String> getDoc() {
		return Optional.ofNullable(doc);
	}

	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {
		private final String name;
		private final T value;

		private CdsAnnotationImpl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		public static <T> CdsAnnotation<T> annotation(String name, T value) {
			return new CdsAnnotationImpl<>(removeAt(name), value);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}
	}
}
