/*
 * Implements the query-builder entry points by handing each call to the static factories of
 * SelectBuilder, XsertBuilder, UpdateBuilder and DeleteBuilder. A target can be given as an entity
 * name, a CdsEntity, a CqnStructuredTypeRef, an interface class made concrete by
 * StructuredTypeProxy, or a ready StructuredType; any path function is applied to the root before
 * the builder is created. Statement and predicate copies are routed through ExpressionVisitor with
 * a Modifier, which defaults to ExpressionVisitor.COPY. One parser instance is held for all
 * parse() calls. support() exposes factories for the individual expression tokens that these
 * statements are built from.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Implementation of a fluent API to build CDS Query Notation (CQN)
 */
public class CqnBuilderImpl implements CqnBuilder {

	@Override
	public Select<StructuredType<?>> select(CqnStructuredTypeRef ref) {
		// The ref is passed through unchanged, so the select targets exactly the entity and path
		// segments the ref already names.
		return SelectBuilder.from(ref);
	}

	@Override
	public Insert insert(CqnStructuredTypeRef ref) {
		// Insert and upsert share XsertBuilder and differ only in the factory method used.
		return XsertBuilder.insert(ref);
	}

	@Override
	public Upsert upsert(CqnStructuredTypeRef ref) {
		return XsertBuilder.upsert(ref);
	}

	@Override
	public Update<StructuredType<?>> update(CqnStructuredTypeRef ref) {
		return UpdateBuilder.entity(ref);
	}

	@Override
	public Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref) {
		return DeleteBuilder.from(ref);
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Source<E> source) {
		return SelectBuilder.from(source);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName) {
		return SelectBuilder.from(entityName);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path) {
		// Unlike the insert, update and delete overloads below, the select overload does not use
		// applyPath and leaves path application to SelectBuilder.
		return SelectBuilder.from(entityName, path);
	}

	@Override
	public Insert insert(String entityName, UnaryOperator<StructuredType<?>> path) {
		// The name and path are first turned into a single ref by applyPath, so XsertBuilder only
		// ever sees the resolved target.
		return XsertBuilder.insert(applyPath(entityName, path));
	}

	@Override
	public Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path) {
		return XsertBuilder.upsert(applyPath(entityName, path));
	}

	@Override
	public Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path) {
		return UpdateBuilder.entity(applyPath(entityName, path));
	}

	@Override
	public Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		// Every CdsEntity overload reduces to the qualified name, so only the name of the
		// reflected entity decides the target.
		return update(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path) {
		return DeleteBuilder.from(applyPath(entityName, path));
	}

	/**
	 * Builds a root StructuredType for the entity name, lets the caller's function navigate from
	 * it, and wraps whatever it returns as a ref. The identity function p -> p therefore targets
	 * the entity itself.
	 */
	private static StructuredTypeRef applyPath(String entityName, UnaryOperator<StructuredType<?>> path) {
		StructuredType<?> root = StructuredTypeImpl.structuredType(entityName);
		return StructuredTypeRefImpl.typeRef(path.apply(root));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public <E extends StructuredType<E>> Select<E> select(Class<E> entity) {
		// The proxy gives an instance of the interface E; the raw cast bridges the generic Select
		// type returned by select(Source).
		return (Select) select(StructuredTypeProxy.create(entity));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity,
			Function<E, R> path) {
		// The path runs against the proxied root, and its result R becomes the select source, so
		// the query targets R rather than E.
		return (Select) select(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CqnSelect select) {
		// SelectBuilder.from(CqnSelect) returns a type that does not match
		// Select<StructuredType<?>> directly, hence the raw cast.
		return (Select) SelectBuilder.from(select);
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity,
			Function<E, R> path) {
		// The navigated type R is handed over as the insert target, so E serves only as the
		// starting point of the path.
		return XsertBuilder.insert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity,
			Function<E, R> path) {
		return XsertBuilder.upsert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity,
			Function<E, R> path) {
		// The unchecked raw cast lets the UpdateBuilder created for R be returned as Update<R>.
		return (Update) UpdateBuilder.entity(path.apply(StructuredTypeProxy.create(entity)));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity,
			Function<E, R> path) {
		return (Delete) DeleteBuilder.from(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity) {
		// Only the qualified name is used, so this behaves like select(String).
		return select(entity.getQualifiedName());
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return select(entity.getQualifiedName(), path);
	}

	@Override
	public Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return insert(entity.getQualifiedName(), path);
	}

	@Override
	public Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return upsert(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return delete(entity.getQualifiedName(), path);
	}

	@Override
	public <E extends StructuredType<?>> Delete<E> delete(E entity) {
		// The given StructuredType is used as is, so any navigation already applied to it becomes
		// part of the delete target.
		return DeleteBuilder.from(entity);
	}

	@Override
	public <E extends StructuredType<?>> Insert insert(E entity) {
		return XsertBuilder.insert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Upsert upsert(E entity) {
		return XsertBuilder.upsert(entity);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <E extends StructuredType<?>> Update<E> update(E entity) {
		return (Update) UpdateBuilder.entity(entity);
	}

	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement) {
		// ExpressionVisitor.COPY is used as the modifier, giving a copy with no changes.
		return copy(statement, ExpressionVisitor.COPY);
	}

	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement, Modifier modifier) {
		// Kind checks run in order and the first match decides. Upsert is tested separately from
		// insert, and both go to XsertBuilder.copy with the matching view. A statement that is
		// none of the five kinds ends in UnsupportedOperationException.
		if (statement.isSelect())
			return (R) SelectBuilder.copy(statement.asSelect(), modifier);
		if (statement.isInsert())
			return (R) XsertBuilder.copy(statement.asInsert(), modifier);
		if (statement.isUpsert())
			return (R) XsertBuilder.copy(statement.asUpsert(), modifier);
		if (statement.isUpdate())
			return (R) UpdateBuilder.copy(statement.asUpdate(), modifier);
		if (statement.isDelete())
			return (R) DeleteBuilder.copy(statement.asDelete(), modifier);
		throw new UnsupportedOperationException("Cannot copy statement " + statement);
	}

	@Override
	public Predicate copy(CqnPredicate pred) {
		// Copies the predicate tree through ExpressionVisitor without any modifier.
		return ExpressionVisitor.copy(pred);
	}

	@Override
	public Predicate copy(CqnPredicate pred, Modifier modifier) {
		return ExpressionVisitor.copy(pred, modifier);
	}

	/**
	 * Created once per builder, so every parse() call returns this same parser instance.
	 */
	private final CqnParserImpl parser = new CqnParserImpl();

	@Override
	public CqnParser parse() {
		return parser;
	}

	@Override
	public Predicate matching(Map<String, ?> keyValueMap) {
		// Builds the predicate from the map entries through the same helper that
		// DeleteBuilder.matching uses.
		return ExpressionImpl.matching(keyValueMap);
	}

	@Override
	public QueryBuilderSupport support() {
		// Each call creates a new anonymous support object. It keeps no state of its own, and
		// every method delegates to a static factory.
		return new QueryBuilderSupport() {
			@Override
			public <T> Parameter<T> param() {
				return CqnParam.param();
			}

			@Override
			public <T> Parameter<T> param(String name) {
				return CqnParam.param(name);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args) {
				FunctionCall<T> func;
				// ScalarFunctionCall.create gives an untyped call, so it is cast to the caller's
				// result type T.
				func = (FunctionCall<T>) ScalarFunctionCall.create(functionName, args);

				// max and min take over the type of their first argument
				if ("max".equalsIgnoreCase(functionName) ||
					"min".equalsIgnoreCase(functionName)) {
					// The name match ignores case, so "MAX" also qualifies. With an empty args the
					// iterator's next() throws NoSuchElementException. If the first argument has
					// no type, the call keeps the type that create gave it.
					args.iterator().next().type().ifPresent(func::type);
				}

				return func;
			}

			@Override
			public BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args) {
				return BooleanFunctionCall.create(functionName, args);
			}

			@Override
			public CqnListValue list(List<? extends CqnValue> values) {
				return ListValue.of(values);
			}

			@Override
			public <T> Literal<T> literal(T val) {
				// literal and val both delegate to LiteralImpl.val and so behave the same; only
				// constant uses a different factory.
				return LiteralImpl.val(val);
			}

			@Override
			public <T> Literal<T> constant(T value) {
				return LiteralImpl.constant(value);
			}

			@Override
			public <T> Literal<T> val(T value) {
				return LiteralImpl.val(value);
			}

			@Override
			public Value<?> plain(String val) {
				return CqnPlainImpl.plain(val);
			}

			@Override
			public Predicate not(CqnPredicate p) {
				return Negation.not(p);
			}

			@Override
			public Predicate connect(CqnConnectivePredicate.Operator operator,
					Iterable<? extends CqnPredicate> predicates) {
				return Connective.create(operator, predicates);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Value<String> toLower(Value<String> val) {
				// Builds a "tolower" call typed as STRING. type(...) returns a wider type, so the
				// result is cast back to Value<String>.
				return (Value<String>) ScalarFunctionCall.create("tolower", val).type(CdsBaseType.STRING);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Value<String> toUpper(Value<String> val) {
				return (Value<String>) ScalarFunctionCall.create("toupper", val).type(CdsBaseType.STRING);
			}

			@Override
			public StructuredType<?> entity(String qualifiedName) {
				return StructuredTypeImpl.structuredType(qualifiedName);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T> ElementRef<T> get(String path) {
				return (ElementRef<T>) ElementRefImpl.parse(path);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
				return (ElementRef<T>) ElementRefImpl.element(segments);
			}

			@Override
			public StructuredType<?> to(String path) {
				// The path is split on literal dots, so "Orders.items" becomes the segments
				// "Orders" and "items" of a new ref.
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(path.split("\\.")));
			}

			@Override
			public StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(segments));
			}

			@Override
			public RefSegment refSegment(String id) {
				return RefSegmentImpl.refSegment(id);
			}

			@Override
			public List<RefSegment> refSegments(List<String> segmentIds) {
				// Maps each id through refSegment and keeps the input order; an empty list yields
				// an empty list.
				return segmentIds.stream().map(this::refSegment).collect(Collectors.toList());
			}

			@SuppressWarnings("unchecked")
			@Override
			public Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right) {
				return (Value<Number>) ArithmeticExpr.expression(left, op, right);
			}

			@Override
			public Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
				return ComparisonPredicate.pred(lhs, op, rhs);
			}

			@Override
			public Predicate in(CqnValue lhs, Collection<? extends CqnValue> values) {
				// The collection is streamed into InPredicate, unlike the overload below, which
				// takes a single value-set expression.
				return InPredicate.in(lhs, values.stream());
			}

			@Override
			public Predicate in(CqnValue lhs, CqnValue valueSet) {
				return InPredicate.in(lhs, valueSet);
			}

			@Override
			public Predicate search(String term) {
				return new SearchPredicate(term);
			}

			@Override
			public Predicate exists(CqnSelect subQuery) {
				return new ExistsSubquery(subQuery);
			}

			@Override
			public Predicate match(StructuredTypeRef ref, Predicate pred,
					CqnMatchPredicate.Quantifier quantifier) {
				// Any quantifier other than ALL, null included, produces the any form of the
				// match.
				return quantifier == CqnMatchPredicate.Quantifier.ALL
						? MatchPredicate.all(ref, pred)
						: MatchPredicate.any(ref, pred);
			}

			@SuppressWarnings("unchecked")
			@Override
			public ElementRef<Instant> now() {
				// Parsed through get, so "$now" becomes an element ref; the unchecked call fixes
				// its type to Instant.
				return get("$now");
			}

			@Override
			public ElementRef<Instant> validFrom() {
				// The two segments "$at" and "from" form one element ref, and validTo below builds
				// "$at" and "to" the same way.
				return ElementRefImpl.element("$at", "from");
			}

			@Override
			public ElementRef<Instant> validTo() {
				return ElementRefImpl.element("$at", "to");
			}

			@Override
			public ElementRef<String> userLocale() {
				// References the locale element of "$user" as a two-segment element ref; userId
				// uses "id" in the same way.
				return ElementRefImpl.element("$user", "locale");
			}

			@Override
			public ElementRef<String> userId() {
				return ElementRefImpl.element("$user", "id");
			}

			@Override
			public Value<Long> countDistinct(CqnValue value) {
				// The call is explicitly typed as Long, so the count keeps a numeric type.
				return ScalarFunctionCall.create("countDistinct", value).type(Long.class);
			}

			@Override
			public Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term,
					boolean caseInsensitive) {
				return ContainmentTest.create(position, value, term, caseInsensitive);
			}

			@Override
			public CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
				return SortSpecificationImpl.sort(value, order);
			}

			@Override
			public Collector<CqnPredicate, ?, CqnPredicate> withOr() {
				// Returns a stream collector that folds the collected predicates into a single
				// disjunction; withAnd does the same with a conjunction.
				return Disjunction.or();
			}

			@Override
			public Collector<CqnPredicate, ?, CqnPredicate> withAnd() {
				return Conjunction.and();
			}
		};
	}

}
