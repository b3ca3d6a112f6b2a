/*
 * Reads annotations from a JSON node of the model: each field whose name starts with @ becomes a
 * CdsAnnotation whose value is that field converted to plain Java objects.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sap.cds.reflect.CdsAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsAnnotationReader {

	private static final ObjectMapper jackson = new ObjectMapper();
	private static final JavaType UNKNOWN_TYPE = TypeFactory.unknownType();

	private CdsAnnotationReader() {
	}

	public static List<CdsAnnotation<?>> read(JsonNode jsonObject) {
		List<CdsAnnotation<?>> list = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> fields = jsonObject.fields();
		while (fields.hasNext()) {
			String name = fields.next().getKey();
			if (isAnnotation(name)) {
				JsonNode value = jsonObject.get(name);
				Object val;
				try {
					// Re-parsing the node text with an unknown target type gives plain Java
					// values; e.g. "@title": "Books" yields the annotation title with the string
					// Books. If parsing fails, the raw JSON text is kept.
					val = jackson.readValue(value.toString(), UNKNOWN_TYPE);
				} catch (IOException e) {
					val = value.toString();
				}

				// annotations whose value reads as null are skipped
				if (val != null) {
					list.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(name, val));
				}
			}
		}
		return list;
	}

	public static boolean isAnnotation(String key) {
		return key.startsWith("@");
	}

}
