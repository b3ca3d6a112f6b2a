/*
 * Turns one entity's CSN JSON node into a CdsEntityBuilder, deriving its abstract flag, query
 * text, annotations, optional doc comment and bound actions and functions. The nested
 * CdsParameterReader turns a params object into built CdsParameter values, resolving each
 * parameter type through a lookup function supplied by the caller. Both share the static readDocs
 * flag that read sets, so parameters read afterwards include doc comments only when the last
 * entity read asked for them.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class CdsEntityReader {

	private static boolean readDocs = false;

	private CdsEntityReader() {
	}

	/**
	 * This stores the flag in a static field that CdsParameterReader also reads. Entities are read
	 * by CdsModelReader's parse, one parse at a time, so concurrent reads keep their own setting.
	 */
	public static CdsEntityBuilder read(String name, String qualifiedName, JsonNode csn, boolean readDocComments) {
		readDocs = readDocComments;
		CdsEntityBuilder newEntity = CdsEntityBuilder.create(name, qualifiedName, CdsAnnotationReader.read(csn),
				isAbstract(csn), getQuery(csn), readDocs ? CdsModelUtils.getDoc(csn) : null);
		CdsBoundActionAndFunctionReader actionsAndFunctions = new CdsBoundActionAndFunctionReader(csn, readDocs);
		newEntity.addActions(actionsAndFunctions.getActions());
		newEntity.addFunctions(actionsAndFunctions.getFunctions());
		return newEntity;
	}

	private static String getQuery(JsonNode csn) {
		String query = null;
		if (csn.has("projection")) {
			// A projection holds only the body of a SELECT, so it is wrapped: projection
			// {"from":X} becomes {"SELECT":{"from":X}}. When both keys exist, projection wins.
			query = "{\"SELECT\":" + csn.get("projection").toString() + "}";
		} else if (csn.has("query")) {
			query = csn.get("query").toString();
		}
		return query;
	}

	private static boolean isAbstract(JsonNode csn) {
		if (csn.has("abstract")) {
			// A missing key, and any value that Jackson's asBoolean does not read as true, both
			// give false.
			return csn.get("abstract").asBoolean();
		}
		return false;
	}

	public static class CdsParameterReader {

		public static List<CdsParameter> read(String path, JsonNode csn,
				Function<String, Optional<CdsTypeBuilder<?>>> typeFinder) {
			if (csn.has("params")) {
				return getParameters(csn.get("params"), typeFinder);
			} else {
				// An entity without a params key gets an empty immutable list.
				return Collections.emptyList();
			}
		}

		private static List<CdsParameter> getParameters(JsonNode jsonNode,
				Function<String, Optional<CdsTypeBuilder<?>>> typeFinder) {
			List<CdsParameter> paramList = new ArrayList<>();
			// Fields are visited in JSON order, so the list keeps the declaration order of the
			// parameters.
			Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
			fields.forEachRemaining((Map.Entry<String, JsonNode> field) -> {
				String paramName = field.getKey();
				// Each parameter node needs a type key; without it get returns null and asText
				// throws.
				String paramType = field.getValue().get("type").asText();
				Optional<CdsTypeBuilder<?>> type = typeFinder.apply(paramType);
				// A type name the finder cannot resolve is read as a simple type, using the name
				// as both qualified and plain name.
				CdsTypeBuilder<?> cdsType = type.orElseGet(() -> CdsSimpleTypeReader.read(paramType, paramType, field.getValue()));
				List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(field.getValue());
				// The default is passed as a function of the resolved type instead of being parsed
				// here, because TokenParser.defaultValue needs the CdsType.
				Function<CdsType, Object> defValProvider = t -> TokenParser.defaultValue(field.getValue().get("default"), t);
				paramList.add(new CdsParameterBuilder(annotations, paramName, cdsType, defValProvider,
						(readDocs ? CdsModelUtils.getDoc(field.getValue()) : null)).build());
			});
			return paramList;
		}
	}
}
