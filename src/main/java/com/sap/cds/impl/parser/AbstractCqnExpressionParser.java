package com.sap.cds.impl.parser;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Boolean grammar over a flat CQN token list; subclasses parse the atomic predicates.
 *
 * <pre>
 * disjunction := conjunction ("or" conjunction)*
 * conjunction := negation ("and" negation)*
 * negation    := "not" negation | primary
 * primary     := "(" disjunction ")" | xpr token holding a predicate | predicate()
 * </pre>
 *
 * Plain tokens are compared case-insensitively.
 */
public abstract class AbstractCqnExpressionParser {

	/**
	 * A copy of the input that primary() may rewrite; pos indexes it and aheadToken is the token
	 * at pos, or null past the end.
	 */
	protected LinkedList<CqnToken> tokens;
	protected CqnToken aheadToken;
	protected int pos;

	protected AbstractCqnExpressionParser() {
	}

	/**
	 * Parses a list of CQN tokens representing a {@linkplain CqnPredicate predicate}; an empty
	 * list gives null.
	 *
	 * @param tokenList
	 *                    tokens to parse
	 */
	public CqnPredicate parsePredicate(List<CqnToken> tokenList) {
		if (tokenList.isEmpty()) {
			return null;
		}
		// Copied so that inlining xpr tokens does not change the caller's list.
		tokens = new LinkedList<>(tokenList);
		aheadToken = tokens.getFirst();
		pos = 0;

		CqnPredicate pred = disjunction();
		// Leftover tokens mean the input was more than one predicate, e.g. a surplus ")".
		if (aheadToken != null) {
			throw unexpected();
		}
		return pred;
	}

	/**
	 * Parses one atomic predicate, such as a comparison.
	 */
	protected abstract CqnPredicate predicate();

	private CqnPredicate disjunction() {
		List<CqnPredicate> preds = new ArrayList<>();
		preds.add(conjunction());
		// A chain is flat: "a or b or c" gives one Disjunction of three, not nested ones.
		while (is("or")) {
			preds.add(conjunction());
		}
		// A single operand is returned as it is, without a one-element disjunction.
		return preds.size() == 1 ? preds.get(0) : new Disjunction(preds);
	}

	private CqnPredicate conjunction() {
		List<CqnPredicate> preds = new ArrayList<>();
		preds.add(negation());
		while (is("and")) {
			preds.add(negation());
		}
		return preds.size() == 1 ? preds.get(0) : new Conjunction(preds);
	}

	private CqnPredicate negation() {
		if (is("not")) {
			// "NOT EXISTS ref", as an ALL match predicate writes it, is read back as ALL
			boolean exists = peek("exists");
			CqnPredicate pred = negation();
			if (exists && pred instanceof CqnMatchPredicate) {
				CqnMatchPredicate match = (CqnMatchPredicate) pred;
				// ALL ref: p equals NOT EXISTS ref where not p, so the inner negation is undone:
				// not q becomes q, other predicates get a Negation. No inner predicate gives ALL
				// without one.
				return MatchPredicate.all(match.ref(), match.predicate()
						.map(p -> p instanceof CqnNegation ? ((CqnNegation) p).predicate() : Negation.not(p)).orElse(null));
			}
			return Negation.not(pred);
		}
		return primary();
	}

	private CqnPredicate primary() {
		// A nested xpr that stands for a whole predicate (e.g. {"xpr":["EXISTS",ref]}) is
		// replaced by its tokens in parentheses.
		if (isXpr() && endsPredicate(pos + 1)) {
			List<CqnToken> xpr = new ArrayList<>(((Xpr) aheadToken).xpr());
			xpr.add(0, CqnPlainImpl.LPAREN);
			xpr.add(CqnPlainImpl.RPAREN);
			// The xpr is replaced in place and pos stays, so the next check sees the inserted "("
			// and parses the contents as a group.
			tokens.remove(pos);
			tokens.addAll(pos, xpr);
			aheadToken = tokens.get(pos);
		}
		// "(" groups predicates only if its ")" ends a predicate; otherwise it groups a value,
		// as in ( a + b ) = c.
		if (peek("(") && endsPredicate(closingParen() + 1)) {
			nextToken();
			CqnPredicate pred = disjunction();
			expect(")");
			return pred;
		}
		return predicate();
	}

	/**
	 * Index of the ")" matching the "(" at the current position, or the list size if missing.
	 */
	private int closingParen() {
		// The "(" at pos is counted first, so depth starts at 1 after the first iteration.
		int depth = 0;
		for (int i = pos; i < tokens.size(); i++) {
			CqnToken t = tokens.get(i);
			if (isPlain(t, "(")) {
				depth++;
			} else if (isPlain(t, ")") && --depth == 0) {
				return i;
			}
		}
		return tokens.size();
	}

	/**
	 * True if the token at index i ends a predicate: the end, "and", "or" or ")".
	 */
	private boolean endsPredicate(int i) {
		// An index at or past the end counts as the end of the input.
		if (i >= tokens.size()) {
			return true;
		}
		CqnToken t = tokens.get(i);
		return isPlain(t, "and") || isPlain(t, "or") || isPlain(t, ")");
	}

	private static boolean isPlain(CqnToken token, String plain) {
		// Non-plain tokens and null (past the end) never match.
		return token instanceof CqnPlain && ((CqnPlain) token).plain().equalsIgnoreCase(plain);
	}

	protected boolean peek(String... plains) {
		for (String plain : plains) {
			if (isPlain(aheadToken, plain)) {
				return true;
			}
		}
		return false;
	}

	protected boolean is(String plain) {
		if (peek(plain)) {
			nextToken();
			return true;
		}
		return false;
	}

	protected void expect(String plain) {
		if (!is(plain)) {
			// The position refers to the list after xpr tokens were inlined, which can differ from
			// the input index.
			throw new CqnSyntaxException("Expected '" + plain + "' at position " + pos + " but found " + aheadToken);
		}
	}

	protected boolean hasNext() {
		return aheadToken != null;
	}

	protected void nextToken() {
		pos++;
		// pos may reach tokens.size(); aheadToken is then null and hasNext() turns false.
		aheadToken = pos < tokens.size() ? tokens.get(pos) : null;
	}

	protected RuntimeException unexpected() {
		if (aheadToken == null) {
			return new CqnSyntaxException("Unexpected end of expression");
		}
		return new CqnSyntaxException("Unexpected token " + aheadToken + " at position " + pos);
	}

	protected boolean isPlain() {
		return aheadToken instanceof CqnPlain;
	}

	protected CqnPlain getPlain() {
		return get(CqnPlain.class);
	}

	protected boolean isPredicate() {
		return aheadToken instanceof CqnPredicate;
	}

	protected CqnPredicate getPredicate() {
		return get(CqnPredicate.class);
	}

	protected boolean isRef() {
		return aheadToken instanceof CqnReference;
	}

	protected boolean isList() {
		return aheadToken instanceof CqnListValue;
	}

	protected CqnListValue getList() {
		return get(CqnListValue.class);
	}

	protected boolean isXpr() {
		return aheadToken instanceof Xpr;
	}

	protected Xpr getXpr() {
		return get(Xpr.class);
	}

	/**
	 * Consumes a value; plain tokens (operators) are no values.
	 */
	protected CqnValue getValue() {
		// Checked before get, so an operator is rejected even if its token class also implements
		// CqnValue.
		if (isPlain()) {
			throw unexpected();
		}
		return get(CqnValue.class);
	}

	protected <T> T get(Class<T> type) {
		// Past the end aheadToken is null, which fails isInstance and gives "Unexpected end of
		// expression".
		if (!type.isInstance(aheadToken)) {
			throw unexpected();
		}
		T token = type.cast(aheadToken);
		nextToken();
		return token;
	}

}
