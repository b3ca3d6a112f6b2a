package com.sap.cds.impl.parser.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.parser.AbstractCqnExpressionParser;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStringLiteral;

/**
 * Parses the CQN search array, e.g. [{"val":"a"},"or","not",{"val":"b"}], into search
 * predicates connected by and, or and not.
 */
public class SearchParser extends AbstractCqnExpressionParser {

	private SearchParser() {
	}

	/**
	 * A missing node gives null.
	 */
	public static CqnPredicate parseSearchExpression(JsonNode search) {
		if (search == null) {
			return null;
		}
		// [{"val":"a"},"or","not",{"val":"b"}] gives a Disjunction of the search for a and the
		// negated search for b; an empty array gives null.
		return new SearchParser().parsePredicate(ExpressionParser.tokens(search));
	}

	@Override
	protected CqnPredicate predicate() {
		// Only string literals are search terms; any other token, such as a number, throws
		// unexpected().
		return new SearchPredicate(get(CqnStringLiteral.class).value());
	}

}
