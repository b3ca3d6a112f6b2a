/*
 * Wraps one shared Jackson ObjectMapper that accepts unquoted field names and single-quoted
 * strings, so relaxed CQN JSON parses. It converts trees into maps or lists of maps and turns
 * Jackson failures into CQN and CDS exceptions.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public class JsonParser {

	private JsonParser() {

	}

	private static final ObjectMapper mapper = new ObjectMapper()
			.enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
			.enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES);

	/**
	 * Type tokens keep the generic element types at runtime, which convertValue and readValue need
	 * to build typed maps.
	 */
	final static TypeReference<List<Map<String, Object>>> LIST_OF_MAPS = new TypeReference<List<Map<String, Object>>>() {
	};

	final static TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
	};

	public static Map<String, Object> map(final JsonNode node) {
		return mapper.convertValue(node, MAP);
	}

	public static List<Map<String, Object>> list(final ArrayNode array) {
		return mapper.convertValue(array, LIST_OF_MAPS);
	}

	@SuppressWarnings("unchecked")
	public static <T extends JsonNode> T parseJson(final String json) {
		try {
			// The cast is unchecked; the caller picks the node subtype, so a mismatch surfaces as
			// a ClassCastException where the result is used.
			return (T) mapper.readTree(json);
		} catch (JsonProcessingException e) {
			throw new CqnSyntaxException("Invalid JSON: " + json, e);
		}
	}

	public static Object map(final Reader reader) {
		try {
			return mapper.readValue(reader, MAP);
		} catch (JsonProcessingException e) {
			throw new CdsDataException("failed to deserialize JSON object", e);
		} catch (IOException e) {
			throw new CdsDataStoreException("failed to read input stream", e);
		}
	}
}
