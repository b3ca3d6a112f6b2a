/*
 * Builds query value expressions: arithmetic, string functions and aggregates each return a new
 * Value, while comparisons and pattern tests return a Predicate for use as a filter. Values are
 * orderable, and as or withoutAlias turn a value into a select-list item. The type overloads
 * reinterpret the value's Java type parameter, and the deprecated cast methods forward to them.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

import java.util.List;

public interface Value<T> extends CqnValue, Orderable {

	/**
	 * Arithmetic results are typed Number whatever T is, so an Integer value plus 1 yields a
	 * Value<Number>.
	 */
	public Value<Number> plus(Number operand);

	public Value<Number> plus(Value<? extends Number> operand);

	public Value<Number> minus(Number operand);

	public Value<Number> minus(Value<? extends Number> operand);

	public Value<Number> times(Number operand);

	public Value<Number> times(Value<? extends Number> operand);

	public Value<Number> dividedBy(Number operand);

	public Value<Number> dividedBy(Value<? extends Number> operand);

	/**
	 * The offset and the length may each be a literal int or another Value.
	 */
	public Value<String> substring(Value<Integer> offset, Value<Integer> length);

	public Value<String> substring(int offset, int length);

	public Value<String> substring(Value<Integer> offset);

	public Value<String> substring(int offset);

	public Value<String> toUpper();

	public Value<String> toLower();

	/**
	 * min and max keep the element type T, whereas sum and average widen to Number.
	 */
	public Value<T> min();

	public Value<T> max();

	public Value<Number> sum();

	public Value<Number> average();

	@SuppressWarnings("javadoc")
	public Value<Long> countDistinct();

	public Predicate isNull();

	public Predicate isNotNull();

	/**
	 * Each comparison takes either a literal of type T or another Value with the same type
	 * parameter.
	 */
	public Predicate eq(T value);

	public Predicate eq(Value<T> value);

	public Predicate ne(T value);

	public Predicate ne(Value<T> value);

	@SuppressWarnings("javadoc")
	public Predicate is(T value);

	@SuppressWarnings("javadoc")
	public Predicate is(Value<T> value);

	@SuppressWarnings("javadoc")
	public Predicate isNot(T value);

	@SuppressWarnings("javadoc")
	public Predicate isNot(Value<T> value);

	public Predicate gt(T value);

	public Predicate gt(Value<T> value);

	public Predicate ge(T value);

	public Predicate ge(Value<T> value);

	public Predicate lt(T value);

	public Predicate lt(Value<T> value);

	public Predicate le(T value);

	public Predicate le(Value<T> value);

	/**
	 * Each bound may independently be a literal or a Value, giving four combinations.
	 */
	public Predicate between(T from, T to);

	public Predicate between(Value<T> from, T to);

	public Predicate between(T from, Value<T> to);

	public Predicate between(Value<T> from, Value<T> to);

	@SuppressWarnings("unchecked")
	public Predicate in(T... values);

	public Predicate in(List<? extends T> values);

	@SuppressWarnings("unchecked")
	public Predicate in(Value<T>... values);

	public Predicate in(Iterable<Value<? extends T>> values);

	public Predicate plain(Object... args);

	public Predicate func(String name, Value<?>... args);

	public Predicate contains(String value);

	public Predicate contains(Value<String> value);

	public Predicate contains(Value<String> value, boolean ignoreCase);

	public Predicate startsWith(String value);

	public Predicate startsWith(Value<String> value);

	public Predicate endsWith(String value);

	public Predicate endsWith(Value<String> value);

	/**
	 * Wraps this value as a select-list item under the given alias.
	 */
	public CqnSelectListValue as(String alias);

	public CqnSelectListValue withoutAlias();

	/**
	 * Advanced ad-hoc interpretation for {@link Value}
	 *
	 * @param type the type to interpret this value as
	 * @return a {@link Value} with changed type
	 */
	public <U> Value<U> type(Class<U> type);

	/**
	 * Advanced ad-hoc interpretation for {@link Value}
	 *
	 * @param type the type to interpret this value as
	 * @return a {@link Value} with changed type
	 */
	public <U> Value<U> type(CdsBaseType type);

	public <U> Value<U> type(String type);

	/**
	 * Each deprecated cast overload passes its argument unchanged to the type method of the same
	 * parameter type.
	 */
	@Deprecated
	public default <U> Value<U> cast(Class<U> type) {
		return type(type);
	}

	@Deprecated
	public default <U> Value<U> cast(String type) {
		return type(type);
	}
}
