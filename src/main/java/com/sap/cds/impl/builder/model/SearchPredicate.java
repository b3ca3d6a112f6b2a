package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * Free text search for a term, written as the term's string literal.
 */
public class SearchPredicate extends AbstractPredicate implements CqnSearchPredicate {

	private final String searchTerm;

	public SearchPredicate(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String searchTerm() {
		return searchTerm;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The predicate is written as one string literal token, which SearchParser.predicate reads
		// back as a search term.
		return Stream.of(LiteralImpl.val(searchTerm));
	}

}
