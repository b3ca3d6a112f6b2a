/*
 * Builds an enum type from a simple base type plus a map from enumeral names to their CSN nodes.
 * Each build call creates a new CdsEnumTypeImpl, whose constructor turns every node into an
 * enumeral with its annotations and a value parsed for the base type. An enumeral without a val
 * entry takes its own name as value.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEnumType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CdsEnumTypeBuilder<T> extends CdsSimpleTypeBuilder {

	private Map<String, JsonNode> values;

	public CdsEnumTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsBaseType cdsType, Map<String, Object> properties, Map<String, JsonNode> values) {
		super(annotations, qualifiedName, name, cdsType, properties);
		this.values = values;
	}

	@Override
	public CdsEnumType<T> build() {
		// Not cached, so each call parses the enumerals again and returns a distinct instance.
		return new CdsEnumTypeImpl<T>(annotations, qualifiedName, getName(), cdsType, properties, values);
	}

	private static class CdsEnumTypeImpl<T> extends CdsSimpleTypeImpl implements CdsEnumType<T> {

		private final Map<String, Enumeral<T>> values = new HashMap<>();

		private CdsEnumTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				CdsBaseType cdsType, Map<String, Object> properties, Map<String, JsonNode> values) {
			super(annotations, qualifiedName, name, cdsType, properties);
			values.forEach((key, value) -> {
				this.values.put(key, new CdsEnumeralImpl(CdsAnnotationReader.read(value), key,
						getVal(value, key, cdsType)));
			});
		}

		@SuppressWarnings("unchecked")
		private T getVal(JsonNode value, String defaultValue, CdsBaseType type) {
			JsonNode valNode = value.get("val");
			if (valNode != null) {
				return (T) TokenParser.value(valNode, type);
			}
			return (T) defaultValue;
		}

		@Override
		public Map<String, Enumeral<T>> enumerals() {
			// Returns the internal map itself, not a copy.
			return values;
		}

		private class CdsEnumeralImpl extends CdsAnnotatableImpl implements Enumeral<T> {

			private final String name;
			private final T value;

			private CdsEnumeralImpl(List<CdsAnnotation<?>> annotations, String name, T value) {
				super(annotations, null);
				this.name = name;
				this.value = value;
			}

			@Override
			public T value() {
				return value;
			}

			@Override
			public String name() {
				return name;
			}
		}
	}
}
