package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Collects a flat list of CQN tokens: each added token contributes its own tokens().
 */
public class CqnTokenListBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	public CqnTokenListBuilder add(CqnToken token) {
		// Adds the token's tokens() rather than the token, so the list holds its parts.
		token.tokens().forEach(tokens::add);
		return this;
	}

	public CqnTokenListBuilder addAll(Stream<? extends CqnToken> tokens) {
		// Goes through add, so each token is split into its parts as well.
		tokens.forEach(this::add);
		return this;
	}

	public Stream<CqnToken> stream() {
		return tokens.stream();
	}

}
