package com.sap.cds.ql;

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
import com.sap.cds.reflect.CdsEntity;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;

/**
 * Entry point of the fluent Java API.
 *
 */
public interface CqnBuilder {

	/**
	 * Returns the implicit {@link CqnBuilder}.
     * @return the builder instance
	 *
	 * @see CDS
	 */
	static CqnBuilder instance() {
		// All static entry points of the fluent API share this one builder instance.
		return CDS.QL.builder;
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#param()
	 */
	@Deprecated
	static <T> Parameter<T> param() {
		return CQL.param();
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#param(String)
	 */
	@Deprecated
	static <T> Parameter<T> param(String name) {
		return CQL.param(name);
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#literal(Object)
	 */
	@Deprecated
	static <T> Literal<T> literal(T val) {
		return CQL.literal(val);
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#plain(String)
	 */
	@Deprecated
	static CqnValue plain(String val) {
		return CQL.plain(val);
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#toUpper(String)
	 */
	@Deprecated
	static Value<String> toUpper(String val) {
        return CQL.toUpper(val);
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#toLower(String)
	 */
	@Deprecated
	static Value<String> toLower(String val) {
        return CQL.toLower(val);
	}

	/**
	 * @deprecated
	 * @see CQL#func(String, CqnValue...)
	 */
	@Deprecated
	static <T> FunctionCall<T> func(String name, CqnValue... args) {
		return CQL.func(name, args);
	}

	/**
	 * @deprecated
	 *
	 * @see CQL#not(CqnPredicate)
	 */
	@Deprecated
	static Predicate not(CqnPredicate p) {
		// Goes to the factory directly rather than through CQL.not, with the same outcome.
		return CDS.QL.create.not(p);
	}

	/**
	 * Select from an entity given by its qualified name, without a path.
	 */
	Select<StructuredType<?>> select(String entityName);

	/**
	 * The path operator navigates from the root entity to the target of the statement.
	 */
	Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path);

	/**
	 * Starts a fluent select from an existing CQN select.
	 */
	Select<StructuredType<?>> select(CqnSelect cqnSelect);

	Insert insert(String entityName, UnaryOperator<StructuredType<?>> path);

	Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path);

	Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path);

	Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path);

	Select<StructuredType<?>> select(CqnStructuredTypeRef ref);

	Insert insert(CqnStructuredTypeRef ref);

	Upsert upsert(CqnStructuredTypeRef ref);

	Update<StructuredType<?>> update(CqnStructuredTypeRef ref);

	Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref);

	Select<StructuredType<?>> select(CdsEntity entity);

	Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>> Select<E> select(Class<E> entity);

	<E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity, Function<E, R> path);

	<E extends StructuredType<E>> Select<E> select(Source<E> source);

	<E extends StructuredType<?>> Insert insert(E entity);

	<E extends StructuredType<?>> Upsert upsert(E entity);

	<E extends StructuredType<?>> Update<E> update(E entity);

	<E extends StructuredType<?>> Delete<E> delete(E entity);

    <E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity, Function<E, R> path);

    <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity, Function<E, R> path);

    <E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity, Function<E, R> path);

    <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity, Function<E, R> path);

	/**
	 * Creates a copy of a {@code CqnPredicate}.
	 *
	 * @param pred
	 *            The predicate to be copied
	 * @return A copy of the predicate
	 *
	 * @see CQL#copy(CqnPredicate)
	 * @see CqnBuilder#copy(CqnPredicate, Modifier)
	 */
	Predicate copy(CqnPredicate pred);

	/**
	 * Creates a copy of a {@code CqnPredicate} with a custom modification
	 * based on a {@code Modifier} implementation.
	 *
	 * @param pred
	 *            The predicate to be copied
	 * @param modifier
	 *            the modifier used for this copy process
	 * @return A copy of the predicate
	 */
	Predicate copy(CqnPredicate pred, Modifier modifier);

	/**
	 * Creates a copy of a CQL statement.
	 *
	 * @param stmt
	 *            the statement to be copied
	 * @return A copy of the statement
	 */
	<S extends CqnStatement, R extends S> R copy(S stmt);

	/**
	 * Creates a copy of a CQL statement with a custom modification
	 * based on a {@code Modifier} implementation.
	 *
	 * @param stmt
	 *            The statement to be copied
	 * @param modifier
	 *            the modifier used for this copy process
	 * @return A copy of the statement
	 */
	<S extends CqnStatement, R extends S> R copy(S stmt, Modifier modifier);

	/**
	 * Returns the parser for CQN statements.
	 */
	CqnParser parse();

	/**
	 * Returns the factory for values, predicates and other query elements.
	 */
	QueryBuilderSupport support();

    /**
     * Creates a {@link Predicate} checking equality of the given element names with the given values.
     *
     * @param elementToValueMap map of element names to values
     * @return The constructed {@code Predicate}.
     */
    Predicate matching(Map<String, ?> elementToValueMap);

	/**
	 * Factory methods for values, predicates and other query elements.
	 */
	interface QueryBuilderSupport {

		/**
		 * @deprecated
		 *
		 * @see CQL#param()
		 */
		@Deprecated
		<T> Parameter<T> param();

		/**
		 * Works on a value; the CQL overload for String wraps the string with val first.
		 */
		Value<String> toLower(Value<String> val);

		Value<String> toUpper(Value<String> val);

		/**
		 * @see CQL#param(String)
		 */
		<T> Parameter<T> param(String name);

		/**
		 * @deprecated
		 *
		 * @see CQL#literal(Object)
		 */
		@Deprecated
		<T> Literal<T> literal(T val);

		/**
		 * @see CQL#plain(String)
		 */
		Value<?> plain(String val);

        <T> FunctionCall<T> func(String name, Iterable<? extends CqnValue> args);

		/**
		 * See CQL.booleanFunc.
		 */
		BooleanFunction booleanFunc(String name, List<? extends CqnValue> args);

		/**
		 * Wraps the values in a single list token as used by CQL.list.
		 */
		CqnListValue list(List<? extends CqnValue> values);

		/**
		 * @see CQL#not(CqnPredicate)
		 */
		Predicate not(CqnPredicate p);

		/**
		 * @see CQL#connect(CqnConnectivePredicate.Operator, Iterable)
		 */
        Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<? extends CqnPredicate> predicates);

        /**
         * @see CQL#withOr()
         */
        Collector<CqnPredicate, ?, CqnPredicate> withOr();

        /**
         * @see CQL#withAnd()
         */
        Collector<CqnPredicate, ?, CqnPredicate> withAnd();
        
		/**
		 * @see CQL#entity(String)
		 */
		StructuredType<?> entity(String qualifiedName);

		/**
		 * @see CQL#to(String)
		 */
		StructuredType<?> to(String path);

		/**
		 * @see CQL#to(List)
		 */
		StructuredType<?> to(List<? extends CqnReference.Segment> segments);

		/**
		 * @see CQL#get(String)
		 */
		<T> ElementRef<T> get(String path);

		/**
		 * @see CQL#get(List)
		 */
		<T> ElementRef<T> get(List<? extends CqnReference.Segment> segments);

        /**
         * See CQL.refSegment.
         */
        RefSegment refSegment(String id);

        /**
         * See CQL.refSegments.
         */
        List<RefSegment> refSegments(List<String> segmentIds);

        /**
		 * @see CQL#expression(CqnValue, CqnArithmeticExpression.Operator, CqnValue)
		 */
		Value<Number> expression(CqnValue lhs, CqnArithmeticExpression.Operator op, CqnValue rhs);

		/**
		 * @see CQL#comparison(CqnValue, CqnComparisonPredicate.Operator, CqnValue)
		 */
		Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs);

		/**
		 * @see CQL#in(CqnValue, Collection)
		 */
		Predicate in(CqnValue lhs, Collection<? extends CqnValue> rhs);

        /**
         * @see CQL#in(CqnValue, CqnValue)
         */
        Predicate in(CqnValue lhs, CqnValue rhs);
        
		/**
		 * @see CQL#search(String)
		 */
		Predicate search(String input);
		
		/**
		 * @see CQL#exists(CqnSelect)
		 */
		Predicate exists(CqnSelect subquery);

		/**
		 * @see CQL#match(StructuredTypeRef, Predicate, CqnMatchPredicate.Quantifier)
		 */
		Predicate match(StructuredTypeRef path, Predicate predicate, CqnMatchPredicate.Quantifier quantifier);

		/**
		 * @see CQL#now()
		 */
		ElementRef<Instant> now();

        /**
         * @see CQL#validFrom()
         */
        ElementRef<Instant> validFrom();

        /**
         * @see CQL#validTo()
         */
        ElementRef<Instant> validTo();

		/**
		 * @see CQL#userLocale()
		 */
		ElementRef<String> userLocale();

		/**
		 * @see CQL#userId()
		 */
		ElementRef<String> userId();

        /**
		 * @see CQL#countDistinct(CqnValue)
		 */
        Value<Long> countDistinct(CqnValue value);

        /**
         * @see CQL#containment(CqnContainmentTest.Position, CqnValue, CqnValue, boolean)
         */
        Predicate containment(CqnContainmentTest.Position position, CqnValue haystack, CqnValue needle, boolean caseFold);

        /**
         * @see CQL#constant(Object)
         */
        <T> Literal<T> constant(T value);

        /**
         * @see CQL#val(Object)
         */
		<T> Literal<T> val(T value);
        
        /**
         * @see CQL#sort(CqnValue, CqnSortSpecification.Order)
         */
        CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order);
    }
}
