package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A typed path to a structured type or entity, from which element refs, filters, expands and
 * match predicates are built.
 */
public interface StructuredType<T extends StructuredType<T>> extends Source<T>, Selectable {

	/**
	 * Sets the alias of this path.
	 */
	StructuredType<T> as(String alias);

	<E> ElementRef<E> get(String path);

	/**
	 * The type is only a hint for the compiler.
	 */
	<E> ElementRef<E> get(String path, Class<E> type);

	/**
	 * Navigates along the path and returns a typed view of the target.
	 */
	<U extends StructuredType<U>> U to(String path, Class<U> type);

	/**
	 * Navigates along a dotted path.
	 */
	T to(String path);

	/**
	 * Sets the filter of the last segment.
	 */
	T filter(CqnPredicate pred);

	/**
	 * The function gets this path typed as T and its result becomes the filter; through
	 * StructuredTypeProxy it gets the typed view.
	 */
	T filter(Function<T, CqnPredicate> pred);

	/**
	 * Filters by element = parameter for each given element.
	 */
	T filterByParams(Collection<String> params);

	/**
	 * Filters by element = value for each entry.
	 */
	T matching(Map<String, ?> values);

	/**
	 * Expands all elements of the target.
	 */
	Expand<T> expand();

	/**
	 * Each function is applied to the target path; through StructuredTypeProxy the functions get
	 * typed views.
	 */
	Expand<T> expand(List<Function<T, ? extends Selectable>> items);

	Expand<T> expand(String... refs);

	Expand<T> expand(Selectable... items);

	Expand<T> expand(Iterable<? extends Selectable> items);

	/**
	 * Inlines all elements of the target.
	 */
	CqnSelectList inline();

	/**
	 * Like expand, but the target's elements are placed into the enclosing select list.
	 */
	CqnSelectList inline(List<Function<T, ? extends Selectable>> items);

	CqnSelectList inline(String... refs);

	CqnSelectList inline(Selectable... items);

	CqnSelectList inline(Iterable<? extends Selectable> items);

	/**
	 * The select list item for all elements.
	 */
	CqnSelectListItem _all();

	@Override
	StructuredTypeRef asRef();

	/**
	 * Creates an exists subquery; "$outer" refers to this path.
	 */
	Predicate exists(Function<T, Select<?>> subquery);

	Predicate exists();

	Predicate anyMatch(Function<T, CqnPredicate> pred);

	Predicate anyMatch(CqnPredicate pred);

	/**
	 * Written as NOT EXISTS with the negated predicate; the expression parser reads that form back
	 * as an ALL match.
	 */
	Predicate allMatch(Function<T, CqnPredicate> pred);

	Predicate allMatch(CqnPredicate pred);

}
