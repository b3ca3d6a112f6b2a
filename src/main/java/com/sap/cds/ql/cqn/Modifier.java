package com.sap.cds.ql.cqn;

import com.google.common.annotations.Beta;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Specifies how to adapt the parts of a {@link CqnStatement}. Each method receives a part of the statement and returns
 * the part that will be put into the modified statement; the default implementations keep or rebuild the given part
 * unchanged.
 */
@Beta
public interface Modifier {

	/**
	 * Implement this method if you want to modify the literal.
	 * 
	 * @param literal the literal visited
	 * @return the value that will be put into the {@link CqnStatement}
	 */
	default CqnValue literal(CqnLiteral<?> literal) {
		return literal;
	}

	/**
	 * Performs a modification on a structured {@link Value} according to the given {@link ElementRef}. Implement this
	 * method to create your own modification within the response. As the modification may result in any {@link CqnValue}
	 * the returned {@link Value} may not be cast to an {@link CqnElementRef}. If not modification is applied just return
	 * the given reference as it is (the default implementation).
	 * 
	 * @param ref the element reference visited
	 * @return the value that will be put into the {@link CqnStatement}
	 */
	default Value<?> ref(ElementRef<?> ref) {
		return ref;
	}

	/**
	 * Performs a modification on a structured type reference. If not modification is applied just return the given
	 * {@link StructuredTypeRef}.
	 * 
	 * @param ref the structured type reference visited
	 * @return the reference that will be put into the {@link CqnStatement}
	 * @see #ref(ElementRef)
	 */
	default CqnStructuredTypeRef ref(StructuredTypeRef ref) {
		return ref;
	}

	/**
	 * Modify a parameter
	 * 
	 * @param name    the name of the parameter
	 * @param cdsType the type of the parameter, or <code>null</code>
	 * @return the parameter that will be put into the {@link CqnStatement}
	 */
	default Value<?> parameter(String name, String cdsType) {
		// A null cdsType is passed on to type() as it is.
		return CQL.param(name).type(cdsType);
	}

	/**
	 * Obtain the plain value. <br>
	 * Doesn't enforce quoting of the value.
	 * 
	 * @param plain   the plain (unquoted) string
	 * @param cdsType of the desired plain-value, or <code>null</code>
	 * @return the plain-value object that will be put into the {@link CqnStatement}
	 */
	default Value<?> plain(String plain, String cdsType) {
		return CQL.plain(plain).type(cdsType);
	}

	/**
	 * Obtain an expression, which allows to do simple arithmetic.
	 * 
	 * @param left    typically a value or element reference, possibly a nested expression
	 * @param op      the arithmetic operator to apply
	 * @param right   right hand side
	 * @param cdsType type of the result, or <code>null</code>
	 * @return the expression that will be put into the {@link CqnStatement}
	 */
	default Value<?> expression(Value<Number> left, CqnArithmeticExpression.Operator op, Value<Number> right,
			String cdsType) {
		return CQL.expression(left, op, right).type(cdsType);
	}

	/**
	 * Modify a function
	 * 
	 * @param name    the name of the function
	 * @param args    the arguments
	 * @param cdsType the result type of the function
	 * @return the function that will be put into the {@link CqnStatement}
	 */
	default Value<?> function(String name, List<Value<?>> args, String cdsType) {
		return CQL.func(name, args).type(cdsType);
	}

	/**
	 * Obtain a boolean function
	 * 
	 * @param name the name of the function
	 * @param args the arguments
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate booleanFunction(String name, List<Value<?>> args) {
		return CQL.booleanFunc(name, args);
	}

	/**
	 * Obtain a simple list of values
	 * 
	 * @param args the arguments
	 * @return the list that will be put into the {@link CqnStatement}
	 */
	default CqnToken list(List<Value<?>> args) {
		return CQL.list(args);
	}

	/**
	 * Compare values according to the given comparison operator
	 * 
	 * @param lhs the left hand side of the comparison
	 * @param op  the operator to apply
	 * @param rhs the right hand side of the comparison
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		return CQL.comparison(lhs, op, rhs);
	}

	@Deprecated
	default Predicate in(Value<?> value, Collection<Value<?>> list) {
		return CQL.in(value, list);
	}

	/**
	 * Compare if a value is within a set of values
	 * 
	 * @param val      what we want to compare
	 * @param valueSet a list of values or a subquery
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate in(Value<?> val, CqnValue valueSet) {
		if (valueSet.isList()) {
			// A list is unpacked and routed through the deprecated collection overload, so an
			// implementation overriding only that overload still sees every list-based IN;
			// subqueries and other value sets go straight to CQL.in.
			return in(val, valueSet.asList().values().<Value<?>>map(Value.class::cast).collect(Collectors.toList()));
		}
		return CQL.in(val, valueSet);
	}

	/**
	 * Logically connect multiple {@link Predicate}s with the given operator
	 * 
	 * @param op         the operator to apply to the operands
	 * @param predicates the operands of this connective predicate
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
		// Every operator other than AND is treated as OR.
		if (op == CqnConnectivePredicate.Operator.AND) {
			return CQL.and(predicates);
		} else {
			return CQL.or(predicates);
		}
	}

	/**
	 * Applies logical negation.
	 * 
	 * @param p the negated predicate
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate negation(Predicate p) {
		return CQL.not(p);
	}

	/**
	 * Applies free text search.
	 * 
	 * @param term the search term
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate search(String term) {
		return CQL.search(term);
	}

	/**
	 * An existence {@link Predicate}
	 * 
	 * @param subQuery the subQuery, which is consistent to the base query
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate exists(Select<?> subQuery) {
		return CQL.exists(subQuery);
	}

	/**
	 * A quantified predicate that matches the entities of a collection against the given predicate.
	 * 
	 * @param ref        the reference of the collection
	 * @param predicate  the predicate to evaluate for the entities of the collection
	 * @param quantifier whether all or any of the entities need to match
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate match(StructuredTypeRef ref, Predicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return CQL.match(ref, predicate, quantifier);
	}

	/**
	 * @deprecated use {@link #selectListValue(Value, String)}
	 */
	@Deprecated
	default CqnSelectListItem selectListItem(Value<?> value, String displayName) {
		return selectListValue(value, displayName);
	}

	/**
	 * Representation of a value in the list of selected columns or elements that should be fetched from the requested
	 * source.
	 * 
	 * @param value       the value to select
	 * @param displayName the name of the requested {@link CqnSelectListItem}
	 * @return the item that will be put into the {@link CqnStatement}
	 */
	default CqnSelectListItem selectListValue(Value<?> value, String displayName) {
		// The display name becomes the alias of the value in the select list.
		return value.as(displayName);
	}

	/**
	 * Allows to modify a select-item selecting all elements
	 * 
	 * @return the item that will be put into the {@link CqnStatement}
	 */
	default CqnSelectListItem selectAll() {
		return CQL.star();
	}

	/**
	 * Allows to modify a select-item inlining the elements of an association
	 * 
	 * @param ref     the reference to inline
	 * @param columns the columns to access from the inline reference
	 * @return the item that will be put into the {@link CqnStatement}
	 */
	default CqnSelectListItem inline(StructuredTypeRef ref, List<CqnSelectListItem> columns) {
		// The raw Iterable cast only bridges the generic type of the column list; the columns are
		// passed through as they are.
		return CQL.to(ref.segments()).inline((Iterable) columns);
	}

	/**
	 * Allows to modify a select-item expanding an association
	 * 
	 * @param ref     the reference to expand
	 * @param columns the columns to access from the association
	 * @param orderBy the sort specifications
	 * @param limit   the limit, or <code>null</code> if the deep result is not limited
	 * @return the item that will be put into the {@link CqnStatement}
	 * @deprecated use {@link #expand(Expand)}
	 */
	@Deprecated
	default CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> columns,
			List<CqnSortSpecification> orderBy, CqnLimit limit) {
		// Keeps the alias of the reference on the rebuilt expand and applies the sort
		// specifications before the limit.
		Expand<?> expand = CQL.to(ref.segments()).as(ref.alias().orElse(null)).expand((Iterable) columns)
				.orderBy(orderBy);
		// A null limit leaves the expand unlimited; otherwise top and skip are copied over
		// unchanged.
		if (limit != null) {
			expand.limit(limit.top(), limit.skip());
		}
		// Delegates to expand(Expand) so that an override of the newer method also covers callers
		// of this deprecated one.
		return expand(expand);
	}

	/**
	 * Allows to modify a select-item expanding an association
	 * 
	 * @param expand the expand to modify
	 * @return the item that will be put into the {@link CqnStatement}
	 */
	default CqnSelectListItem expand(Expand<?> expand) {
		return expand;
	}

	default List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		return items;
	}

	/**
	 * Removes properties of the single subject segment from a projection
	 * 
	 * @param excluding the property names to remove
	 * @return the names that will be put into the {@link CqnStatement}
	 */
	default Set<String> excluding(Set<String> excluding) {
		return excluding;
	}

	/**
	 * Method to request a 'distinct' modification to the query
	 * 
	 * @param distinct the boolean flag to make a query distinct
	 * @return the boolean flag that will be put into the {@link CqnStatement}
	 */
	default boolean distinct(boolean distinct) {
		return distinct;
	}

	/**
	 * Provide the count as side-effect.
	 * 
	 * @param inlineCount the boolean flag to add a inlineCount query
	 * @return the boolean flag that will be put into the {@link CqnStatement}
	 */
	default boolean inlineCount(boolean inlineCount) {
		return inlineCount;
	}

	/**
	 * Modified the predicate representing the where clause
	 * 
	 * @param where the where clause to modify
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate where(Predicate where) {
		return where;
	}

	/**
	 * Modifies the search predicate
	 * 
	 * @param search the search {@link Predicate} to modify
	 * @return the {@link Predicate} that will be put into the {@link CqnStatement}
	 */
	default Predicate search(Predicate search) {
		return search;
	}

	/**
	 * Method to fetch all elements that should be considered as searchable
	 * 
	 * @param searchableElements the searchable elements to return
	 * @return the names that will be put into the {@link CqnStatement}
	 */
	default Set<String> searchableElements(Set<String> searchableElements) {
		return searchableElements;
	}

	/**
	 * Method to return all grouped elements of a select query
	 * 
	 * @param groupBy the list of elements to group by to modify
	 * @return the list that will be put into the {@link CqnStatement}
	 */
	default List<CqnValue> groupBy(List<CqnValue> groupBy) {
		return groupBy;
	}

	/**
	 * Filter the result of a group by
	 * 
	 * @param predicate the filters for a grouped result to modify
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate having(Predicate predicate) {
		return predicate;
	}

	/**
	 * Order by an item within a select query
	 * 
	 * @param items the items the query should be ordered by
	 * @return the items that will be put into the {@link CqnStatement}
	 */
	default List<CqnSortSpecification> orderBy(List<CqnSortSpecification> items) {
		return items;
	}

	/**
	 * Order the result according to the provided {@link Value}
	 * 
	 * @param value the value to consider for sorting
	 * @param order the direction to order by
	 * @return the item that will be put into the {@link CqnStatement}
	 */
	default CqnSortSpecification sort(Value<?> value, CqnSortSpecification.Order order) {
		return CQL.sort(value, order);
	}

	/**
	 * Needs to be overridden if the limit clause or paging should be overridden
	 * 
	 * @param limit the limit clause to modify
	 * @return the limit that will be put into the {@link CqnStatement}
	 */
	@Deprecated
	default CqnLimit limit(Limit limit) {
		return limit;
	}

	/**
	 * Modifies a containment test
	 * 
	 * @param position        start, middle or end
	 * @param value           the value to search in
	 * @param substring       the string to search for
	 * @param caseInsensitive flag for case insensitivity
	 * @return the predicate that will be put into the {@link CqnStatement}
	 */
	default Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue substring,
			boolean caseInsensitive) {
		return CQL.containment(position, value, substring, caseInsensitive);
	}

}
