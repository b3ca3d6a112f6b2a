package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;

/**
 * Static factory methods to build values, predicates and other parts of CQN
 * statements, suitable for static imports.
 */
public interface CQL {

	/**
	 * Copy a {@link Predicate} with the default {@link Modifier}.
	 *
	 * @param p The {@link Predicate} to be copied
	 * @return A new instance of {@code p}
	 */
	static Predicate copy(CqnPredicate p) {
		return CDS.QL.builder.copy(p);
	}

	/**
	 * Copy a {@link Predicate} with an explicit {@link Modifier}
	 * @param p The {@link Predicate} to be copied
	 * @param modifier A modifier implementation
	 * @return A new instance of {@code p}
	 */
	static Predicate copy(CqnPredicate p, Modifier modifier) {
		return CDS.QL.builder.copy(p, modifier);
	}

	/**
	 * Copy a CQL statement with the default {@link Modifier}.
	 *
	 * @param stmt The statement to be copied
	 * @return A new instance of {@code stmt}
	 */
	static <S extends CqnStatement> S copy(S stmt) {
		return CDS.QL.builder.copy(stmt);
	}

	/**
	 * Copy a CQL statement with an explicit {@link Modifier}
	 *
	 * @param stmt The statement to be copied
	 * @param modifier A modifier implementation
	 * @return A new instance of {@code stmt}
	 */
	static <S extends CqnStatement> S copy(S stmt, Modifier modifier) {
		return CDS.QL.builder.copy(stmt, modifier);
	}

	/**
	 * Creates a function call.
	 * @param name The name of the function
	 * @param args The function arguments, which are {@link CqnValue}s
	 * @return The function
	 */
	static <T> FunctionCall<T> func(String name, CqnValue... args) {
		// Varargs are wrapped as a fixed-size list view of the array, not copied.
		return func(name, Arrays.asList(args));
	}

	/**
	 * Creates a function call.
	 * @param name The name of the function
	 * @param args The function arguments, which are {@link CqnValue}s
	 * @return The function
	 */
	static <T> FunctionCall<T> func(String name, List<? extends CqnValue> args) {
		return CDS.QL.create.func(name, args);
	}

	/**
	 * Builds a function call used where a predicate is expected.
	 */
	static BooleanFunction booleanFunc(String name, List<? extends CqnValue> args) {
		return CDS.QL.create.booleanFunc(name, args);
	}

	/**
	 * Creates a literal.
	 * @param <T> The Java type of the literal value
	 * @param value The value of the literal
	 * @return The literal
	 */
	@Deprecated
	static <T> Literal<T> literal(T value) {
		// Same result as val(value); kept for existing callers only.
		return CDS.QL.create.val(value);
	}

    /**
     * Creates a constant {@link Literal}.
     *
     * @param <T>   The Java type of the constant, which is deduced from the
     *              argument
     * @param value The value of the constant
     * @return The literal
     */
	static <T> Literal<T> constant(T value) {
		return CDS.QL.create.constant(value);
	}

	/**
	 * Creates a value, a {@link Literal}
	 *
	 * @param <T>   The Java type the value maps to
	 * @param value The value of the literal
	 * @return The literal
	 */
	static <T> Literal<T> val(T value) {
		return CDS.QL.create.val(value);
	}

	/**
	 * Creates a negation of the given predicate.
	 * @param p The expression to negate
	 * @return The negated expression
	 */
	static Predicate not(CqnPredicate p) {
		return CDS.QL.create.not(p);
	}

	/**
	 * Concatenates two predicates with a logical {@code AND} operator.
	 *
	 * @param left The left predicate of the {@code AND} concatenation
	 * @param right The right predicate of the {@code AND} concatenation
	 * @return The concatenated predicate
	 *
	 * @see #and(Iterable)
	 */
	static Predicate and(CqnPredicate left, CqnPredicate right) {
		// Both predicates go through the Iterable overload, so two-operand and n-operand AND share
		// one construction path.
		return and(Arrays.asList(left, right));
	}

    /**
     * Returns a Collector that combines the input elements with an {@code AND} operator.
     * This is useful when handling an arbitrary number of predicates.
     *
     * @return the Collector
     *
     * @see CQL#withOr()
     */
    static Collector<CqnPredicate, ?, CqnPredicate> withAnd() {
        return CDS.QL.create.withAnd();
    }
     
	/**
	 * Concatenates two predicates with a logical {@code OR} operator.
	 *
	 * @param left The left predicate of the {@code OR} concatenation
	 * @param right The right predicate of the {@code OR} concatenation
	 * @return The concatenated predicate
	 *
	 * @see #or(Iterable)
	 */
	static Predicate or(CqnPredicate left, CqnPredicate right) {
		// Both predicates go through the Iterable overload, so two-operand and n-operand OR share
		// one construction path.
		return or(Arrays.asList(left, right));
	}

	/**
	 * Concatenates an arbitrary number of predicates with a logical
	 * {@code AND} operator.
	 *
	 * @param predicates The predicates to be concatenated
	 * @return The concatenated predicate
	 *
	 * @see CQL#and(CqnPredicate, CqnPredicate)
	 */
	static Predicate and(Iterable<? extends CqnPredicate> predicates) {
		return connect(CqnConnectivePredicate.Operator.AND, predicates);
	}

	/**
	 * Concatenates an arbitrary number of predicates with a logical
	 * {@code OR} operator.
	 *
	 * @param predicates The predicates to be concatenated
	 * @return The concatenated predicate
	 *
	 * @see #or(CqnPredicate, CqnPredicate)
	 */
	static Predicate or(Iterable<? extends CqnPredicate> predicates) {
		return connect(CqnConnectivePredicate.Operator.OR, predicates);
	}

    /**
     * Returns a Collector that combines the input elements with an {@code OR} operator.
     * This is useful when handling an arbitrary number of predicates.
     *
     * @return the Collector
     *
     * @see CQL#or(Iterable)
     */
    static Collector<CqnPredicate, ?, CqnPredicate> withOr() {
        return CDS.QL.create.withOr();
    }
    
	/**
	 * Concatenating an arbitrary number of predicates with a logical operator
	 * supported by {@link CqnConnectivePredicate.Operator}.
	 * @param operator The operator for the predicate concatenation
	 * @param predicates The list of predicates to be concatenated
	 * @return The concatenated predicate
	 * 
	 * @see CQL#and(Iterable)
	 * @see CQL#or(Iterable)
	 */
	static Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<? extends CqnPredicate> predicates) {
		return CDS.QL.create.connect(operator, predicates);
	}

	/**
	 * Creates an unnamed input parameter.
	 *
	 * @param <T> The type to use, e.g. {@code Param<String>}
	 * @return The parameter
     *
	 * @see #param(String)
	 */
	@Deprecated
	static <T> Parameter<T> param() {
		return CDS.QL.create.param();
	}

    /**
	 * Creates a numbered input parameter.
	 *
	 * @param index The number of the parameter
	 * @param <T> The type to use, e.g. {@code Param<String>}
	 * @return The parameter
     *
	 * @see #param(String)
	 */
	static <T> Parameter<T> param(int index) {
		// The index becomes a parameter name, so param(1) and param("1") name the same parameter.
		return param(String.valueOf(index));
	}
	
	/**
	 * Creates a named or numbered input parameter.
	 *
	 * @param name The name or number of the parameter
	 * @param <T> The type to use, e.g. {@code Param<String>}
	 * @return The parameter
     *
	 * @see #param(int)
	 */
	static <T> Parameter<T> param(String name) {
		return CDS.QL.create.param(name);
	}
	
	/**
	 * Plain value
	 * @param sql SQL term
	 * @return a plain value
	 */
	static Value<?> plain(String sql) {
		// The SQL term is passed along as given, without parsing into CQN.
		return CDS.QL.create.plain(sql);
	}
	
	/**
	 * Count function with no argument.
	 *
	 * @return the {@code Count()} function
	 *
	 * @see #count(CqnElementRef)
	 * @see #countDistinct(CqnValue)
	 * @see Select
	 */
	static Value<Long> count() {
		// The function name is upper case here while min, max, sum and avg use lower case; the
		// type is fixed to Long.
		return CQL.func("COUNT").type(Long.class);
	}
	
	/**
	 * Count function with the specified argument. If the number of all
	 * instances is required, use {@link #count()}.
	 *
	 * @param value
	 *            The argument inside the function
	 * @return the {@code Count()} function
	 *
	 * @see #count()
	 * @see #countDistinct(CqnValue)
	 * @see Select
	 */
	static Value<Long> count(CqnElementRef value) {
		// Takes an element reference rather than any value; use countDistinct for arbitrary
		// values.
		return CQL.func("COUNT", value).type(Long.class);
	}

	/**
	 * Minimum function.
	 *
	 * @param value
	 *            The argument to find the minimum of
	 * @return the {@code min()} function
	 *
	 * @see #max(CqnValue)
	 * @see #sum(CqnValue)
	 * @see #average(CqnValue)
	 * @see Select
	 */
	static <T> Value<T> min(CqnValue value) {
		// The result type is left to the caller's generic T and is not fixed by type().
		return CQL.func("min",value);
	}

	/**
	 * Maximum function.
	 *
	 * @param value
	 *            The argument to find the maximum of
	 * @return the {@code max()} function
	 *
	 * @see #min(CqnValue)
	 * @see #sum(CqnValue)
	 * @see #average(CqnValue)
	 * @see Select
	 */
	static <T> Value<T> max(CqnValue value) {
		return CQL.func("max", value);
	}

	/**
	 * Summation function
	 *
	 * @param value
	 *            The argument to find the sum of
	 * @return the {@code sum()} function
	 */
	static Value<Number> sum(CqnValue value) {
		// Typed as Number because the sum's Java type depends on the argument.
		return CQL.func("sum", value);
	}

	/**
	 * Average function.
	 *
	 * @param value The argument that is subject to the average calculation
	 * @return The average function
     *
	 * @see #sum(CqnValue)
	 * @see Select
	 */
	static Value<Number> average(CqnValue value) {
		// Maps to the function name "avg"; typed as Number like sum.
		return CQL.func("avg", value);
	}

	/**
	 * Returns the distinct count of a single value.
     * 
	 * @param value The value to be counted
	 * @return The count distinct function
     *
	 * @see Select
	 */
	static Value<Long> countDistinct(CqnValue value) {
		// Delegated to the factory instead of built from func, unlike the other aggregates.
		return CDS.QL.create.countDistinct(value);
	}
	
	/**
     * Creates a {@link Predicate} which tests whether a value contains a substring.
     */
    static Predicate contains(CqnValue value, CqnValue substring, boolean caseIgnore) {
        // Position ANY matches the substring anywhere in the value.
        return CDS.QL.create.containment(CqnContainmentTest.Position.ANY, value, substring, caseIgnore);
    }

    /**
     * Creates a {@link Predicate} which tests whether a value starts with a prefix.
     */
    static Predicate startsWith(CqnValue value, CqnValue prefix, boolean caseIgnore) {
        return CDS.QL.create.containment(CqnContainmentTest.Position.START, value, prefix, caseIgnore);
    }

    /**
     * Creates a {@link Predicate} which tests whether a value ends with a suffix.
     */
    static Predicate endsWith(CqnValue value, CqnValue suffix, boolean caseIgnore) {
        return CDS.QL.create.containment(CqnContainmentTest.Position.END, value, suffix, caseIgnore);
    }
    
    /**
     * Creates a {@link Predicate} which tests whether the given value contains another value.
     * 
     * @param position Whether the substring value is part of the containing value or is the
     *          start/end of the containing value
     * @param haystack The containing value string
     * @param needle The substring value
     * @param caseFold If {@code true}, case differences are ignored
     * @return the predicate
     * 
     * @see #contains(CqnValue, CqnValue, boolean)
     * @see #startsWith(CqnValue, CqnValue, boolean)
     * @see #endsWith(CqnValue, CqnValue, boolean)
     */
    static Predicate containment(CqnContainmentTest.Position position, CqnValue haystack, CqnValue needle,  boolean caseFold) {
        return CDS.QL.create.containment(position, haystack, needle, caseFold);
    }
	
	/**
	 * Converts to lower case.
	 *
	 * @param val
	 *            The value to be converted
	 * @return the modified value
     *
	 * @see #toUpper(Value)
     */
	static Value<String> toLower(Value<String> val) {
		return CDS.QL.create.toLower(val);
    }

	/**
	 * Converts a String to lower case.
	 *
	 * @param val
	 *            The string to be converted
	 * @return the modified value
     * @see #toUpper(String)
     */
    static Value<String> toLower(String val) {
        // The string is first wrapped as a value literal, so it is not treated as an element path.
        return CDS.QL.create.toLower(CDS.QL.create.val(val));
    }

	/**
	 * Converts to upper case.
	 *
	 * @param val
     *            The value to be converted
     * @return the modified value
     * @see #toLower(Value)
     */
	static Value<String> toUpper(Value<String> val) {
		return CDS.QL.create.toUpper(val);
	}
    
    /**
     * Converts a String to upper case.
     *
     * @param val
     *            The string to be converted
     * @return the modified value
     * @see #toLower(String)
     */
    static Value<String> toUpper(String val) {
        // The string is first wrapped as a value literal, so it is not treated as an element path.
        return CDS.QL.create.toUpper(CDS.QL.create.val(val));
    }
	
	/**
	 * Creates an entity.
	 *
	 * @param qualifiedName
     *            The fully qualified name of the entity
     * @return the entity
	 */
	static StructuredType<?> entity(String qualifiedName) {
		return CDS.QL.create.entity(qualifiedName);
	}

	/**
	 * Creates a navigation to a dot-separated path, e.g.
	 * <code>to("toRead.author")</code>.
	 *
	 * @param path
     *            Dot-separated path
     * @return the reference to the path
	 *
	 * @see #get(String)
	 */
	static StructuredType<?> to(String path) {
		return CDS.QL.create.to(path);
	}

	/**
	 * Creates a navigation to a path.
	 *
	 * @param segments
     *            List of path segments
     * @return the reference to the path
	 *
	 * @see #get(List)
	 */
	static StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
		return CDS.QL.create.to(segments);
	}

	/**
	 * Creates a path reference to an element.
	 *
	 * @param path
	 *            The path of the element
	 * @return the selected element
	 *
	 * @see #get(List)
	 * @see #to(String)
	 */
	static <T> ElementRef<T> get(String path) {
		return CDS.QL.create.get(path);
	}

	/**
	 * Creates a path reference to an element.
	 *
	 * @param segments
	 *            The path segments
	 * @return the selected element
	 *
	 * @see #get(String)
	 * @see #to(List)
	 */
	static <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
		return CDS.QL.create.get(segments);
	}

    /**
     * Creates a single reference segment from its id.
     */
    static RefSegment refSegment(String id) {
        return CDS.QL.create.refSegment(id);
    }

    /**
     * Creates one reference segment per id, in list order.
     */
    static List<RefSegment> refSegments(List<String> segmentIds) {
        return CDS.QL.create.refSegments(segmentIds);
    }

	/**
	 * Creates an expression from a left value, an operator and a right value.
	 *
	 * @param lhs
	 *            The left value of the expression
	 * @param op
	 *            The operator for the expression
	 * @param rhs
	 *            The right value of the expression
     * @return the arithmetic expression
	 */
	static Value<Number> expression(CqnValue lhs, CqnArithmeticExpression.Operator op, CqnValue rhs) {
		return CDS.QL.create.expression(lhs, op, rhs);
	}

	/**
	 * Creates a predicate which compares two values with an operator.
	 *
	 * @param lhs
	 *            The left hand side of the comparison
	 * @param op
	 *            The operator
	 * @param rhs
	 *            The right hand side of the comparison
     * @return the comparison
	 */
	static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return CDS.QL.create.comparison(lhs, op, rhs);
	}

	/**
	 * Creates an {@code IN} test regarding a collection of values.
	 *
	 * @param lhs
	 *            The left hand side
	 * @param rhs
	 *            The right hand side, a collection of values
     * @return the in-predicate
	 */
	static Predicate in(CqnValue lhs, Collection<? extends CqnValue> rhs) {
		return CDS.QL.create.in(lhs, rhs);
	}

    /**
     * Creates an {@code IN} test regarding a value set.
     *
     * @param lhs
     *            The left hand side
     * @param rhs
     *            The right hand side, a value set
     * @return the in-predicate
     */
    static Predicate in(CqnValue lhs, CqnValue rhs) {
        return CDS.QL.create.in(lhs, rhs);
    }
	
    /**
     * Creates a search predicate.
     * 
     * @param input The search term
     * @return the search predicate
     */
	static Predicate search(String input) {
		return CDS.QL.create.search(input);
	}

	/**
	 * Creates an {@code EXISTS} test regarding a subquery.
	 *
	 * @param subquery The sub-query
     * @return the exists-predicate
	 */
	static Predicate exists(CqnSelect subquery) {
		return CDS.QL.create.exists(subquery);
	}

	/**
	 * Creates a match predicate for a reference to an association.
	 *
	 * @param path The reference to the association.
     * @param predicate The condition to be matched.
     * @param quantifier The {@link CqnMatchPredicate.Quantifier}.
     * @return the match-predicate
	 */
	static Predicate match(StructuredTypeRef path, Predicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return CDS.QL.create.match(path, predicate, quantifier);
	}

	/**
	 * Expression representing the current timestamp.
	 *
	 * @return the timestamp
	 */
	static Value<Instant> now() {
		// The factory returns an element reference; type() fixes the Java type to Instant.
		return CDS.QL.create.now().type(Instant.class);
	}

    /**
     * Expression representing the {@code validFrom} value.
     * 
     * @return the value
     */
    static Value<Instant> validFrom() {
        // The factory returns an element reference; type() fixes the Java type to Instant.
        return CDS.QL.create.validFrom().type(Instant.class);
    }

    /**
     * Expression representing the {@code validTo} value.
     * 
     * @return the value
     */
    static Value<Instant> validTo() {
        // The factory returns an element reference; type() fixes the Java type to Instant.
        return CDS.QL.create.validTo().type(Instant.class);
    }

	/**
	 * Expression representing the current user locale.
	 *
	 * @return the userLocale
	 */
	static Value<String> userLocale() {
		// The factory returns an element reference; type() fixes the Java type to String.
		return CDS.QL.create.userLocale().type(String.class);
	}

	/**
	 * Expression representing the current user Id.
	 *
	 * @return the userId
	 */
	static Value<String> userId() {
		// The factory returns an element reference; type() fixes the Java type to String.
		return CDS.QL.create.userId().type(String.class);
	}

	/**
	 * Selects all elements of an entity.
	 *
	 * @return star
	 */
	static CqnStar star() {
		return CqnStar.star();
	}

	/**
	 * Creates a list token with the specified values.
	 *
	 * @param values The {@link List} of {@link CqnValue}s
     * @return the list of values
	 */
	static CqnToken list(List<? extends CqnValue> values) {
		return CDS.QL.create.list(values);
	}

    /**
     * Creates a {@link Predicate} checking equality of the given element names with the given values.
     *
     * @param elementToValueMap map of element names to values
     * @return The constructed {@code Predicate}.
     */
    static Predicate matching(Map<String, ?> elementToValueMap) {
        return CDS.QL.builder.matching(elementToValueMap);
    }

    /**
     * Creates a sort specification.
     * @param value The value to sort by
     * @param order The {@code Order}
     * @return the created sort specification
     */
    static CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
        return CDS.QL.create.sort(value, order);
    }
}
