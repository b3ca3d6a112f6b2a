/*
 * Builds a Delete statement from CQN JSON: the constructor keeps only the object under the
 * "DELETE" key, and parse() turns its "from" ref (via TokenParser) and its "where" predicate (via
 * ExpressionParser) into a DeleteBuilder.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

public class DeleteParser {

	private final JsonNode delete;

	private DeleteParser(JsonNode node) {
		// Jackson's get returns null when the "DELETE" key is absent, so input must wrap the
		// statement in that key.
		this.delete = node.get("DELETE");
	}

	public static DeleteParser of(String cqn) {
		return new DeleteParser(JsonParser.parseJson(cqn));
	}

	/**
	 * Parse a delete statement from CQN JSON
	 *
	 * @param cqn the delete JSON
	 * @return the delete statement
	 */
	public static Delete<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Delete<StructuredType<?>> parse() {
		CqnStructuredTypeRef ref = TokenParser.ref(delete.get("from"));
		return DeleteBuilder.from(ref).where(where());
	}

	private CqnPredicate where() {
		JsonNode where = delete.get("where");
		return ExpressionParser.parsePredicate(where);
	}
}
