/*
 * Turns a CSN type node into a simple or enum type builder and extracts literal default values.
 * read collects the annotations, the base type and the facets length, precision, scale and srid.
 * When an enum is present, read hands everything to CdsEnumTypeReader.
 */
package com.sap.cds.reflect.impl;

import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ENUM;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.LENGTH;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.PRECISION;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.SCALE;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.SRID;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.TYPE;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CdsSimpleTypeReader {

	private CdsSimpleTypeReader() {
	}

	/**
	 * Reads a simple or enum type. A missing or non-builtin "type" gives no base type.
	 */
	public static CdsSimpleTypeBuilder read(String qualifiedName, String name, JsonNode csn) {
		List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(csn);
		// cdsType returns null for any name outside CdsBaseType, such as a derived type's name, so
		// baseType is then null, as it is for a missing type.
		CdsBaseType baseType = csn.has(TYPE) ? CdsBaseType.cdsType(csn.get(TYPE).asText()) : null;
		Map<String, Object> properties = new HashMap<>();
		// Only facets present in the node are stored. Numbers keep their JSON numeric value and
		// anything else becomes text, e.g. "length": 100 stores the Number 100.
		for (String property : new String[] { LENGTH, PRECISION, SCALE, SRID }) {
			JsonNode value = csn.get(property);
			if (value != null) {
				properties.put(property, value.isNumber() ? value.numberValue() : value.asText());
			}
		}
		// An enum takes precedence and is built from the same annotations, base type and facets.
		if (csn.has(ENUM)) {
			return CdsEnumTypeReader.read(csn.get(ENUM), annotations, qualifiedName, name, baseType, properties);
		}
		return new CdsSimpleTypeBuilder(annotations, qualifiedName, name, baseType, properties);
	}

	/**
	 * Returns the plain value of the "val" of a default, or null for a missing default or one given
	 * as expression.
	 */
	public static Object defaultValue(JsonNode defaultNode) {
		// A null node, or one without "val", yields null.
		JsonNode val = defaultNode == null ? null : defaultNode.get("val");
		if (val == null) {
			return null;
		}
		if (val.isTextual()) {
			return val.asText();
		}
		if (val.isNumber()) {
			return val.numberValue();
		}
		if (val.isBoolean()) {
			return val.booleanValue();
		}
		// Arrays, objects and JSON null fall through to null.
		return null;
	}
}
