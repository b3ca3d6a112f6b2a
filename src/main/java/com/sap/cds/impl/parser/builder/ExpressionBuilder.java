/*
 * Collects CQN tokens in insertion order and wraps them as an expression value or a predicate. The
 * static create methods and the fluent methods all append to one list, and xpr, value and
 * predicate each hand that same list to their wrapper. Tokens added later therefore also show up
 * in wrappers built earlier. Both wrappers flatten each token into its own token stream before
 * they serialize or tokenize.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.builder.model.AbstractPredicate;
import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.CqnTokenListBuilder;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpressionBuilder {
	private final List<CqnToken> tokens = new ArrayList<>();

	private ExpressionBuilder() {
		// nothing to do
	}

	public static ExpressionBuilder create(Iterable<CqnToken> tokens) {
		ExpressionBuilder builder = new ExpressionBuilder();
		for (CqnToken token : tokens) {
			builder.add(token);
		}
		return builder;
	}

	public static ExpressionBuilder create(CqnToken... tokens) {
		return create(Arrays.asList(tokens));
	}

	public ExpressionBuilder ref(String path) {
		return add(ElementRefImpl.parse(path));
	}

	public ExpressionBuilder ref(CqnElementRef ref) {
		return add(ref);
	}

	public <T> ExpressionBuilder val(T value) {
		return add(LiteralImpl.val(value));
	}

	public ExpressionBuilder plain(String plain) {
		return add(CqnPlainImpl.plain(plain));
	}

	public ExpressionBuilder plain(Object object) {
		if (object == null) {
			// A null object becomes the null token rather than the text "null".
			return add(CqnNull.NULL);
		}
		return plain(object.toString());
	}

	public ExpressionBuilder param(String param) {
		return add(CqnParam.param(param));
	}

	public ExpressionBuilder add(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public CqnExpression xpr() {
		// The wrapper keeps the builder's own list, not a copy, as do value and predicate.
		return new ValueExpression<>(tokens);
	}

	public <T> Value<T> value() {
		return new ValueExpression<>(tokens);
	}

	private static class ValueExpression<T> extends AbstractValue<T> implements CqnExpression, Xpr {
		private final List<CqnToken> xpr;

		public ValueExpression(List<CqnToken> xpr) {
			this.xpr = xpr;
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokenize(xpr);
		}

		@Override
		public List<CqnToken> xpr() {
			return xpr;
		}

		@Override
		public String toJson() {
			return serialize(xpr);
		}

		@Override
		public Jsonizer json() {
			// JSON for this expression comes from toJson; json is not supported and throws.
			throw new IllegalStateException();
		}

		@Override
		public void accept(CqnVisitor visitor) {
			// The visitor sees the tokens first and the expression itself last.
			xpr.forEach(t -> t.accept(visitor));
			visitor.visit(this);
		}
	}

	public Predicate predicate() {
		return new PredicateExpression(tokens);
	}

	private static class PredicateExpression extends AbstractPredicate implements CqnExpression, Xpr {
		private final List<CqnToken> xpr;

		public PredicateExpression(List<CqnToken> xpr) {
			this.xpr = xpr;
		}

		@Override
		public List<CqnToken> xpr() {
			return xpr;
		}

		@Override
		public String toJson() {
			return serialize(xpr);
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokenize(xpr);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			xpr().forEach(t -> t.accept(visitor));
			visitor.visit(this);
		}
	}

	private static List<CqnToken> unfold(List<CqnToken> tokens) {
		// Each token contributes its own token stream, so a nested expression with several tokens
		// adds its parenthesized tokens, for example [a, =, (b + c)].
		return tokens.stream()
				.flatMap(CqnToken::tokens)
				.collect(Collectors.toList());
	}

	/**
	 * A single-token expression is serialized as that token alone, without an "xpr" wrapper,
	 * unless the token is a plain, which is no JSON object. Nested tokens are flattened first.
	 */
	private static String serialize(List<CqnToken> xpr) {
		List<CqnToken> unfolded = unfold(xpr);
		if (unfolded.size() == 1 && !(unfolded.get(0) instanceof CqnPlain)) {
			return unfolded.get(0).toJson();
		}
		return Jsonizer.object("xpr", unfolded).toJson();
	}

	private static Stream<CqnToken> tokenize(List<CqnToken> xpr) {
		List<CqnToken> unfolded = unfold(xpr);
		// For example, unfolded [a, =, b] streams as ( a = b ), while a single token is returned
		// without parentheses and an empty list gives an empty stream.
		switch (unfolded.size()) {
		case 0:
			return Stream.empty();
		case 1:
			return Stream.of(unfolded.get(0));
		default:
			return new CqnTokenListBuilder()
					.add(CqnPlainImpl.LPAREN)
					.addAll(unfolded.stream())
					.add(CqnPlainImpl.RPAREN)
					.stream();
		}
	}
}
