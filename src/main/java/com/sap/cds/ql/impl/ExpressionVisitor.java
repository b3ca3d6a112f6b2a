/*
 * Deep-copies CQN tokens (predicates, values, references, select list items and sort
 * specifications) by walking each token with a visitor and rebuilding every visited node through a
 * Modifier, which can replace nodes on the way. Each static copy entry point creates a fresh
 * visitor, lets the token accept it and pops the finished copy. Most visit methods pop the
 * already-copied children from a shared stack and push the rebuilt node, so they rely on children
 * being visited before their parent. Match, inline and expand nodes instead copy their parts
 * through nested copy calls with COPY and hand only the outer node to the modifier.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class ExpressionVisitor implements CqnVisitor {

	/**
	 * Anonymous Modifier that overrides nothing, so every node is built by the Modifier
	 * interface's default methods; the nested copies in match, inline and expand always use it,
	 * never the caller's modifier.
	 */
	protected static final Modifier COPY = new Modifier() {};

	/**
	 * Holds the copied operands of the node being visited; owned by one visitor, which is used for
	 * a single copy only.
	 */
	private final Stack<CqnToken> tokens = new Stack<>();
	private final Modifier modifier;

	private ExpressionVisitor(Modifier modifier) {
		this.modifier = modifier;
	}

	public static Predicate copy(CqnPredicate pred) {
		return copy(pred, COPY);
	}

	public static Predicate copy(Optional<CqnPredicate> pred, Modifier modifier) {
		return copyToken(pred.orElse(null), modifier);
	}

	public static Predicate copy(CqnPredicate pred, Modifier modifier) {
		return copyToken(pred, modifier);
	}

	public static <V extends CqnValue> V copy(V val, Modifier modifier) {
		return copyToken(val, modifier);
	}

	public static StructuredTypeRef copy(CqnStructuredTypeRef ref, Modifier modifier) {
		return copyToken(ref, modifier);
	}

	public static <I extends CqnSelectListItem> I copy(I sli, Modifier modifier) {
		return copyToken(sli, modifier);
	}

	public static <I extends CqnValue> List<I> copy(List<I> items, Modifier modifier) {
		return items.stream().map(i -> copy(i, modifier)).collect(Collectors.toList());
	}

	public static <I extends CqnSelectListItem> List<I> copy(Collection<I> items, Modifier modifier) {
		return items.stream().map(i -> copy(i, modifier)).collect(Collectors.toList());
	}

	public static CqnSortSpecification copy(CqnSortSpecification sort, Modifier modifier) {
		return copyToken(sort, modifier);
	}

	/**
	 * A null token yields null without creating a visitor; the return type is an unchecked cast to
	 * whatever type the caller expects.
	 */
	private static <T extends CqnToken, R extends T> R copyToken(T token, Modifier modifier) {
		if (token == null) {
			return null;
		}
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		token.accept(v);
		return v.result();
	}

	/**
	 * Returns the top of the stack, which after a full traversal of the root token is that token's
	 * copy.
	 */
	public <T extends CqnToken> T result() {
		return pop();
	}

	private void push(CqnToken token) {
		tokens.push(token);
	}

	@SuppressWarnings("unchecked")
	private <T extends CqnToken> T pop() {
		return (T) tokens.pop();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T extends CqnToken> List<T> pop(int n) {
		return (List<T>) (List) tokens.pop(n);
	}

	@Override
	public void visit(CqnStructuredTypeRef ref) {
		StructuredTypeRef structRef = StructuredTypeRefImpl.typeRef(ref);
		push(modifier.ref(structRef));
	}

	@Override
	public void visit(CqnElementRef ref) {
		ElementRef<Object> elementRef = ElementRefImpl.elementRef(ref);
		ref.type().ifPresent(elementRef::type);
		push(modifier.ref(elementRef));
	}

	@Override
	public void visit(CqnExpression expr) {
		// Pops as many copied tokens as the expression holds and rebuilds them in order, yielding
		// a predicate when the source is one and otherwise a value that keeps the source's type.
		List<CqnToken> ts = pop(((Xpr) expr).length());
		ExpressionBuilder builder = ExpressionBuilder.create(ts);
		if (expr instanceof CqnPredicate) {
			push(builder.predicate());
		} else {
			Value<?> v = builder.value();
			expr.type().ifPresent(v::type);
			push(v);
		}
	}

	@Override
	public void visit(CqnArithmeticExpression expr) {
		// Operands come off in reverse push order, so the right one is popped first: for a + b the
		// stack is [a, b] and b is popped before a.
		Value<Number> right = pop();
		Value<Number> left = pop();
		push(modifier.expression(left, expr.operator(), right, expr.type().orElse(null)));
	}

	@Override
	public void visit(CqnMatchPredicate match) {
		// The reference and nested predicate are copied separately with COPY rather than taken
		// from the stack.
		StructuredTypeRef ref = copy(match.ref(), COPY);
		Predicate pred = copy(match.predicate(), COPY);
		push(modifier.match(ref, pred, match.quantifier()));
	}

	@Override
	public void visit(CqnInPredicate in) {
		// The value set was pushed after the left-hand side, so it is popped first.
		CqnValue valueSet = pop();
		Value<?> lhs = pop();
		push(modifier.in(lhs, valueSet));
	}

	@Override
	public void visit(CqnFunc func) {
		// Pops exactly as many copies as the function has arguments; boolean functions are rebuilt
		// without a type.
		List<Value<?>> args = pop(func.args().size());
		if (func instanceof BooleanFunction) {
			push(modifier.booleanFunction(func.func(), args));
		} else {
			push(modifier.function(func.func(), args, func.type().orElse(null)));
		}
	}

	@Override
	public void visit(CqnContainmentTest test) {
		// The substring was pushed after the searched value, so it comes off first.
		CqnValue substring = pop();
		CqnValue value = pop();
		push(modifier.containment(test.position(), value, substring, test.caseInsensitive()));
	}

	@Override
	public void visit(CqnExistsSubquery exists) {
		// The cast assumes every exists node is an ExistsSubquery; the subquery is copied as a
		// whole with Select.copy, not through this visitor.
		ExistsSubquery sq = (ExistsSubquery) exists;
		Object outer = sq.getOuter();
		Select<?> subquery = Select.copy(exists.subquery());
		Predicate pred = modifier.exists(subquery);
		// The outer reference is carried over only when it is set and the modifier's result is
		// itself an ExistsSubquery.
		if (outer != null && pred instanceof ExistsSubquery) {
			((ExistsSubquery) pred).setOuter(outer);
		}
		push(pred);
	}

	@Override
	public void visit(CqnLiteral<?> literal) {
		push(modifier.literal(literal));
	}

	@Override
	public void visit(CqnListValue listValue) {
		// The list's element count decides how many copied values are popped, so the count must
		// match what was pushed.
		List<Value<?>> args = pop((int) listValue.values().count());
		push(modifier.list(args));
	}

	@Override
	public void visit(CqnComparisonPredicate comparison) {
		// For a = 1 the stack is [a, 1]; 1 is popped as rhs and a as lhs, keeping the operand
		// order.
		Value<?> rhs = pop();
		Value<?> lhs = pop();
		push(modifier.comparison(lhs, comparison.operator(), rhs));
	}

	@Override
	public void visit(CqnConnectivePredicate connective) {
		List<Predicate> predicates = pop(connective.predicates().size());
		push(modifier.connective(connective.operator(), predicates));
	}

	@Override
	public void visit(CqnNegation neg) {
		push(modifier.negation(pop()));
	}

	@Override
	public void visit(CqnNullValue nil) {
		// The null value is pushed unchanged and not passed to the modifier.
		push(nil);
	}

	@Override
	public void visit(CqnParameter param) {
		push(modifier.parameter(param.name(), param.type().orElse(null)));
	}

	@Override
	public void visit(CqnPlain plain) {
		push(modifier.plain(plain.plain(), plain.type().orElse(null)));
	}

	@Override
	public void visit(CqnSearchPredicate search) {
		// Expects the copied search term on top of the stack as a string literal; only its value
		// reaches the modifier.
		CqnLiteral<String> searchTerm = pop();
		push(modifier.search(searchTerm.value()));
	}

	@Override
	public void visit(CqnSelectListValue sli) {
		Value<?> value = pop();
		push(modifier.selectListItem(value, sli.alias().orElse(null)));
	}

	@Override
	public void visit(CqnStar star) {
		push(modifier.selectAll());
	}

	@Override
    public void visit(CqnInline inline) {
		// Reference and items are copied directly with COPY; the modifier sees the finished
		// copies.
		StructuredTypeRef ref = copy(inline.ref(), COPY);
		List<CqnSelectListItem> items = inline.items().stream().map(i -> copy(i, COPY)).collect(Collectors.toList());
		push(modifier.inline(ref, items));
    }

	@Override
	public void visit(CqnExpand expand) {

		StructuredTypeRef ref = copy(expand.ref(), COPY);
		List<CqnSelectListItem> items = expand.items().stream().map(i -> copy(i, COPY)).collect(Collectors.toList());
		List<CqnSortSpecification> orderBy = expand.orderBy().stream().map(o -> copy(o ,COPY)).collect(Collectors.toList());
		CqnSelectListItem copy = modifier.expand(ref, items, orderBy, expand.limit().orElse(null));
		// The lazy flag is not part of the modifier call, so it is set on the result afterwards;
		// both casts assume builder-based expand objects.
		if(((ExpandBuilder)expand).lazy()) {
			((ExpandBuilder) copy).lazy(true);
		}
		push(copy);
	}

	@Override
	public void visit(CqnSortSpecification sortSpec) {
        // The sort key was pushed as the child's copy; only the order direction comes from the
        // source specification.
        Value<?> value = pop();
        push(modifier.sort(value, sortSpec.order()));
	}
}
