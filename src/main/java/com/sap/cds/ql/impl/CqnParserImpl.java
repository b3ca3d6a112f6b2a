/*
 * Turns CQN JSON strings back into statement builders. select and delete hand the whole string to
 * dedicated parsers. insert, upsert and update parse the JSON here: they read the statement's
 * top-level object, then fill a builder from its target reference and its data. Insert and upsert
 * differ only in the top-level key and the builder factory.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.DeleteParser;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;

import java.util.List;
import java.util.Map;

/**
 * Parses CQN JSON statements, as written by the statement builders, back into builders.
 */
public class CqnParserImpl implements CqnParser {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Select<StructuredType<?>> select(String cqn) {
		// A raw cast adapts the parser's result to the declared generic return type.
		return (Select) SelectParser.parse(cqn);
	}

	/**
	 * Reads {"INSERT":{"into":ref,"entries":[..]}}.
	 */
	@Override
	public Insert insert(String cqn) {
		// Jackson's get returns null for a missing key, so JSON without an INSERT object fails
		// with a NullPointerException on the next get.
		JsonNode insert = JsonParser.parseJson(cqn).get("INSERT");
		return XsertBuilder.insert(TokenParser.ref(insert.get("into"))).entries(entries(insert));
	}

	/**
	 * Reads {"UPSERT":{"into":ref,"entries":[..]}}.
	 */
	@Override
	public Upsert upsert(String cqn) {
		JsonNode upsert = JsonParser.parseJson(cqn).get("UPSERT");
		return XsertBuilder.upsert(TokenParser.ref(upsert.get("into"))).entries(entries(upsert));
	}

	/**
	 * Reads {"UPDATE":{"entity":ref,"data":{..} or "entries":[..],"where":[..]}}.
	 */
	@Override
	public Update<StructuredType<?>> update(String cqn) {
		JsonNode update = JsonParser.parseJson(cqn).get("UPDATE");
		UpdateBuilder<StructuredType<?>> builder = UpdateBuilder.entity(TokenParser.ref(update.get("entity")));
		// When data is present it takes priority: a single map is set and any entries array is
		// ignored.
		if (update.has("data")) {
			builder.data(JsonParser.map(update.get("data")));
		} else {
			builder.entries(entries(update));
		}
		// If there is no where key, get yields null, and that null is passed to parsePredicate as
		// is.
		return builder.where(ExpressionParser.parsePredicate(update.get("where")));
	}

	@Override
	public Delete<StructuredType<?>> delete(String cqn) {
		return DeleteParser.parse(cqn);
	}

	private static List<Map<String, Object>> entries(JsonNode statement) {
		// The cast expects an array node. A missing entries key passes null on to JsonParser.list,
		// while a non-array node throws ClassCastException.
		return JsonParser.list((ArrayNode) statement.get("entries"));
	}

}
