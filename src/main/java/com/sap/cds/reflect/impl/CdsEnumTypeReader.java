/*
 * Copies every field of an enum's CSN node into a map from name to node and hands it, with the
 * base type and properties, to a new CdsEnumTypeBuilder.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsEnumTypeReader {

	private CdsEnumTypeReader() {
	}

	public static <T> CdsEnumTypeBuilder<T> read(JsonNode jsonType, List<CdsAnnotation<?>> annotations,
			String qualifiedName, String name, CdsBaseType baseType, Map<String, Object> properties) {
		Map<String, JsonNode> values = new HashMap<>();
		Iterator<Map.Entry<String, JsonNode>> fields = jsonType.fields();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			// Looking the key up again yields the same node as the entry's value; the HashMap does
			// not keep the JSON order of the enumerals.
			JsonNode value = jsonType.get(property);
			values.put(property, value);
		}
		return new CdsEnumTypeBuilder<>(annotations, qualifiedName, name, baseType, properties, values);
	}
}
