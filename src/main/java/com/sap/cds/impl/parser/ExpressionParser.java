package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses CQN token arrays (where, having, on, xpr) into predicates and expressions.
 */
public class ExpressionParser {

	private ExpressionParser() {
	}

	/**
	 * Parses a JSON array of CQN tokens into a predicate; a missing node or an empty array gives
	 * null.
	 */
	public static CqnPredicate parsePredicate(JsonNode node) {
		// An empty array also gives null, through the empty check in parsePredicate.
		if (node == null) {
			return null;
		}
		// A new parser per call because it keeps the token list and position as state.
		return new ExprParser().parsePredicate(tokens(node));
	}

	public static CqnPredicate parsePredicate(String json) {
		return parsePredicate(JsonParser.<JsonNode>parseJson(json));
	}

	/**
	 * Keeps the tokens of an xpr as they are, without parsing their structure.
	 */
	public static CqnExpression parseExpression(ArrayNode xpr) {
		// The tokens stay flat; no boolean structure is built.
		return ExpressionBuilder.create(tokens(xpr)).xpr();
	}

	/**
	 * Turns each element of a JSON array into a CQN token.
	 */
	public static List<CqnToken> tokens(JsonNode array) {
		// Token order follows the array order; each element is parsed independently by
		// TokenParser.
		List<CqnToken> tokens = new ArrayList<>(array.size());
		for (JsonNode node : array) {
			tokens.add(TokenParser.parse(node));
		}
		return tokens;
	}

}
