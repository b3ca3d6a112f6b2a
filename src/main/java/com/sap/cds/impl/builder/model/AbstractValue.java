/*
 * Gives CQL value builders a shared set of fluent operations. Comparisons, in, between,
 * containment, arithmetic, string functions, aggregates, sort orders and select-list aliases each
 * build a node that takes this value as its first operand. Plain Java comparison arguments become
 * literals, and null becomes the CQN null value, through the private value() helper. A CDS type
 * name set with type() is stored on this instance; when it is present, toJson() adds a cast to the
 * JSON produced by the subclass's json().
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

public abstract class AbstractValue<T> implements Value<T> {

	/**
	 * Null until type() is called. min() and max() pass it on to the aggregate, and toJson() adds
	 * a cast only when it is set.
	 */
	private String cdsType;

	protected AbstractValue() {
	}

	@Override
	public Predicate eq(T t) {
		// value() maps null to the CQN null value, so eq(null) compares against CQN null instead
		// of a null literal.
		return ComparisonPredicate.eq(this, value(t));
	}

	@Override
	public Predicate eq(Value<T> t) {
		return ComparisonPredicate.eq(this, value(t));
	}

	@Override
	public Predicate ne(T t) {
		return ComparisonPredicate.ne(this, value(t));
	}

	@Override
	public Predicate ne(Value<T> t) {
		return ComparisonPredicate.ne(this, value(t));
	}

	@Override
	public Predicate is(T t) {
		return ComparisonPredicate.is(this, value(t));
	}

	@Override
	public Predicate is(Value<T> t) {
		return ComparisonPredicate.is(this, value(t));
	}

	@Override
	public Predicate isNot(T t) {
		// Built by applying not() to the matching is() comparison.
		return is(t).not();
	}

	@Override
	public Predicate isNot(Value<T> t) {
		return is(t).not();
	}

	@Override
	public Predicate isNull() {
		// The cast only adapts the static type, because the shared null instance is not typed to
		// T.
		return is((Value<T>) CqnNull.getInstance());
	}

	@Override
	public Predicate isNotNull() {
		return isNot((Value<T>) CqnNull.getInstance());
	}

	@Override
	public Predicate gt(T t) {
		return ComparisonPredicate.gt(this, value(t));
	}

	@Override
	public Predicate gt(Value<T> t) {
		return ComparisonPredicate.gt(this, value(t));
	}

	@Override
	public Predicate ge(T t) {
		return ComparisonPredicate.ge(this, value(t));
	}

	@Override
	public Predicate ge(Value<T> t) {
		return ComparisonPredicate.ge(this, value(t));
	}

	@Override
	public Predicate lt(T t) {
		return ComparisonPredicate.lt(this, value(t));
	}

	@Override
	public Predicate lt(Value<T> t) {
		return ComparisonPredicate.lt(this, value(t));
	}

	@Override
	public Predicate le(T t) {
		return ComparisonPredicate.le(this, value(t));
	}

	@Override
	public Predicate le(Value<T> t) {
		return ComparisonPredicate.le(this, value(t));
	}

	@Override
	public Predicate in(T... vs) {
		// Elements go straight to LiteralImpl.val rather than through value(), so nulls are not
		// turned into the CQN null here.
		return InPredicate.in(this, Arrays.stream(vs).map(LiteralImpl::val));
	}

	@Override
	public Predicate in(Value<T>... vs) {
		// Values are used as given, with no literal wrapping.
		return InPredicate.in(this, Arrays.stream(vs));
	}

	@Override
	public Predicate in(List<? extends T> vs) {
		return InPredicate.in(this, vs.stream().map(LiteralImpl::val));
	}

	@Override
	public Predicate in(Iterable<Value<? extends T>> ts) {
		return InPredicate.in(this, StreamSupport.stream(ts.spliterator(), false));
	}

	@Override
	public Predicate between(T low, T high) {
		return between(LiteralImpl.val(low), LiteralImpl.val(high));
	}

	@Override
	public Predicate between(Value<T> low, T high) {
		return between(low, LiteralImpl.val(high));
	}

	@Override
	public Predicate between(T low, Value<T> high) {
		return between(LiteralImpl.val(low), high);
	}

	@Override
	public Predicate between(Value<T> low, Value<T> high) {
		return BetweenPredicate.between(this, low, high);
	}

	@Override
	public Predicate plain(Object... os) {
		// Starts the expression with this value, then passes each argument to the builder's
		// plain() in order before closing it as a predicate.
		ExpressionBuilder builder = ExpressionBuilder.create(this);
		for (Object o : os) {
			builder.plain(o);
		}
		return builder.predicate();
	}

	@Override
	public Predicate contains(String substring) {
		return contains(LiteralImpl.val(substring));
	}

	@Override
	public Predicate contains(Value<String> val) {
		return contains(val, false);
	}

	@Override
	public Predicate contains(Value<String> val, boolean caseInsensitive) {
		return ContainmentTest.contains(this, val, caseInsensitive);
	}

	@Override
	public Predicate startsWith(String prefix) {
		return startsWith(LiteralImpl.val(prefix));
	}

	@Override
	public Predicate startsWith(Value<String> val) {
		return ContainmentTest.startsWith(this, val);
	}

	@Override
	public Predicate endsWith(String suffix) {
		return endsWith(LiteralImpl.val(suffix));
	}

	@Override
	public Predicate endsWith(Value<String> val) {
		return ContainmentTest.endsWith(this, val);
	}

	@Override
	public Predicate func(String functionName, Value<?>... args) {
		// Capacity is args + 1 because this value comes first, e.g. func("f", a, b) calls f with
		// (this, a, b).
		List<CqnValue> allArgs = new ArrayList<>(args.length + 1);
		allArgs.add(this);
		allArgs.addAll(Arrays.asList(args));
		return BooleanFunctionCall.create(functionName, allArgs);
	}

	@Override
	public Value<Number> plus(Number s) {
		return plus(LiteralImpl.val(s));
	}

	@Override
	public Value<Number> plus(Value<? extends Number> s) {
		return ArithmeticExpr.plus(this, s);
	}

	@Override
	public Value<Number> minus(Number s) {
		return minus(LiteralImpl.val(s));
	}

	@Override
	public Value<Number> minus(Value<? extends Number> s) {
		return ArithmeticExpr.minus(this, s);
	}

	@Override
	public Value<Number> times(Number f) {
		return times(LiteralImpl.val(f));
	}

	@Override
	public Value<Number> times(Value<? extends Number> f) {
		return ArithmeticExpr.times(this, f);
	}

	@Override
	public Value<Number> dividedBy(Number d) {
		return dividedBy(LiteralImpl.val(d));
	}

	@Override
	public Value<Number> dividedBy(Value<? extends Number> d) {
		return ArithmeticExpr.dividedBy(this, d);
	}

	@Override
	public Value<String> substring(Value<Integer> start, Value<Integer> length) {
		// The function arguments are this value, start and length, in that order.
		return ScalarFunctionCall.create("substring", this, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Value<String> toUpper() {
		// A ClassCastException raised here is rethrown as a CdsException with the cause attached.
		try {
			return CQL.toUpper((Value<String>) this);
		} catch (ClassCastException e) {
			throw new CdsException("toUpper can only be called on String values. ", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Value<String> toLower() {
		try {
			return CQL.toLower((Value<String>) this);
		} catch (ClassCastException e) {
			throw new CdsException("toLower can only be called on String values. ", e);
		}
	}

	@Override
	public Value<T> min() {
		// min and max carry this value's CDS type over to the aggregate; sum and average set no
		// type.
		return CQL.min(this).type(cdsType);
	}

	@Override
	public Value<T> max() {
		return CQL.max(this).type(cdsType);
	}

	@Override
	public Value<Number> sum() {
		return CQL.sum(this);
	}

	@Override
	public Value<Number> average() {
		return CQL.average(this);
	}

	@Override
	public Value<Long> countDistinct() {
		// The count is typed as a 64-bit integer whatever the source type.
		return CQL.countDistinct(this).type(CdsBaseType.INTEGER64);
	}

	@Override
	public Value<String> substring(int start, int length) {
		// Negative arguments are rejected before any literal is built; zero is allowed.
		if (start < 0) {
			throw new IllegalArgumentException("The start position of a substring must not be negative");
		}

		if (length < 0) {
			throw new IllegalArgumentException("The length of a substring must not be negative");
		}

		return substring(LiteralImpl.val(start), LiteralImpl.val(length));
	}

	@Override
	public Value<String> substring(Value<Integer> start) {
		return ScalarFunctionCall.create("substring", this, start);
	}

	@Override
	public Value<String> substring(int start) {
		if (start < 0) {
			throw new IllegalArgumentException("The start position of a substring must not be negative");
		}

		return substring(LiteralImpl.val(start));
	}

	@Override
	public CqnSortSpecification asc() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.ASC);
	}

	@Override
	public CqnSortSpecification ascNullsLast() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.ASC_NULLS_LAST);
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.DESC);
	}

	@Override
	public CqnSortSpecification descNullsFirst() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.DESC_NULLS_FIRST);
	}

	@Override
	public CqnSelectListValue as(String alias) {
		return SelectListValueBuilder.select(this).as(alias).build();
	}

	@Override
	public CqnSelectListValue withoutAlias() {
		return SelectListValueBuilder.select(this).build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U> Value<U> type(Class<U> javaType) {
		// The Java class is mapped to its CDS base type name and handed to the string overload;
		// the cast to Value<U> only changes the static type.
		return (Value<U>) type(CdsTypeUtils.cdsType(javaType).cdsName());
	}

	@Override
	public Value<?> type(CdsBaseType cdsType) {
		return type(cdsType.cdsName());
	}

	@Override
	public Value<?> type(String cdsType) {
		// Changes this instance and returns it, so a value shared between expressions carries the
		// type into all of them. A later call replaces the earlier type, and null clears it.
		this.cdsType = cdsType;
		return this;
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(cdsType);
	}

	@Override
	public String toJson() {
		// Serializes the subclass's form and, if a type is set, adds a cast entry that holds the
		// type name.
		Jsonizer cqn = json();
		if (cdsType != null) {
			cqn.object("cast").put("type", cdsType);
		}
		return cqn.toJson();
	}

	/**
	 * Returns a {@link Jsonizer} without considering the type
	 * of the value
	 */
	protected abstract Jsonizer json();

	@Override
	public String toString() {
		return toJson();
	}

	@SuppressWarnings("unchecked")
	private static CqnValue value(Object t) {
		// An existing CqnValue is kept as is, and any other object becomes a literal, e.g. 5
		// becomes literal 5.
		if (t == null) {
			return CqnNull.getInstance();
		} else {
			return (t instanceof CqnValue) ? (CqnValue) t : LiteralImpl.val(t);
		}
	}

}
