/*
 * Fluent builder over a structured-type reference for navigating paths, adding filters, and
 * creating expand lists, inline lists and match predicates. An instance is either relative, built
 * on an existing reference so element paths resolve against it, or absolute, created from an
 * entity name or as the shared BUILDER, so paths are parsed on their own. to() returns a new
 * instance over copied segments, while as() and filter() change the held reference in place. Every
 * lambda overload receives the shared BUILDER from getType(), so paths written inside a lambda do
 * not include this type's reference.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.annotations.Beta;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StructuredTypeImpl implements StructuredType<StructuredTypeImpl> {

	private final StructuredTypeRef ref;
	/**
	 * Chooses how get() resolves a path.
	 */
	private final boolean relative;

	/**
	 * Shared by all callers with an empty reference. as() or filter() on it change state every
	 * caller sees, and filter() throws IndexOutOfBoundsException because there is no last segment.
	 */
	private static final StructuredTypeImpl BUILDER = new StructuredTypeImpl(
			StructuredTypeRefImpl.typeRef(Collections.emptyList()), false);

	private StructuredTypeImpl(StructuredTypeRef ref, boolean relative) {
		this.ref = ref;
		this.relative = relative;
	}

	public static StructuredTypeImpl builder() {
		return BUILDER;
	}

	/**
	 * Absolute, so get() parses the path without prefixing the entity.
	 */
	public static StructuredTypeImpl structuredType(String entityName) {
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(entityName), false);
	}

	/**
	 * Builds a new segment list that keeps the alias. The result is relative, so element paths
	 * resolve against these segments.
	 */
	public static StructuredTypeImpl structuredType(CqnStructuredTypeRef ref) {
		StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(ref.segments());
		ref.alias().ifPresent(alias -> typeRef.as(alias));
		return new StructuredTypeImpl(typeRef, true);
	}

	/**
	 * Stores the given reference itself, so as() and filter() on the result change that reference.
	 */
	public static StructuredTypeImpl structuredType(StructuredTypeRef ref) {
		return new StructuredTypeImpl(ref, true);
	}

	@Override
	public StructuredType<StructuredTypeImpl> as(String alias) {
		ref.as(alias);
		return this;
	}

	@Override
	public final <E> ElementRef<E> get(String path) {
		// A relative type anchors the element to ref, while an absolute one parses the path alone.
		if (relative) {
			return ElementRefImpl.element(ref, path);
		} else {
			return ElementRefImpl.parse(path);
		}
	}

	@Override
	public final <E> ElementRef<E> get(String path, Class<E> type) {
		// type is not used
		return get(path);
	}

	@Override
	public <T extends StructuredType<T>> T to(String path, Class<T> type) {
		// Wraps the navigated type in a proxy of the requested interface.
		return StructuredTypeProxy.create(to(path), type);
	}

	@Override
	public StructuredTypeImpl to(String path) {
		return to(PathParser.segments(path));
	}

	/**
	 * Copies this type's segments and then appends copies of the path segments, so filters added
	 * to the result do not reach this type. Example: a type over [Books] navigated by "author"
	 * gives a relative type over [Books, author].
	 */
	private StructuredTypeImpl to(Iterable<? extends CqnReference.Segment> path) {
		List<RefSegment> segments = RefSegmentImpl.copy(ref.segments());
		path.forEach(seg -> segments.add(RefSegmentImpl.copy(seg)));
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(segments), true);
	}

	@Override
	public final StructuredTypeImpl filter(CqnPredicate pred) {
		// Applies pred to the last segment only; an empty reference throws
		// IndexOutOfBoundsException.
		ref.segments().get(ref.segments().size() - 1).filter(pred);
		return this;
	}

	@Override
	public final StructuredTypeImpl filter(Function<StructuredTypeImpl, CqnPredicate> p) {
		// The function gets the shared BUILDER, not this instance.
		return filter(p.apply(getType()));
	}

	@Override
	public StructuredTypeImpl filterByParams(Collection<String> parameters) {
		return filter(ExpressionImpl.byParams(parameters));
	}

	@Override
	public StructuredTypeImpl matching(Map<String, ?> values) {
		return filter(ExpressionImpl.matching(values));
	}

	@Beta
	public final Expand<StructuredTypeImpl> lazy() {
		// Passes true as the extra flag and selects all elements through all().
		return ExpandBuilder.expand(this, true).all();
	}

	@Override
	public final Expand<StructuredTypeImpl> expand() {
		return ExpandBuilder.expand(this).all();
	}

	@Override
	public final Expand<StructuredTypeImpl> expand(List<Function<StructuredTypeImpl, ? extends Selectable>> items) {
		// Each function is applied to the shared BUILDER, and the results become the items.
		List<Selectable> slis = items.stream().map(f -> f.apply(getType())).collect(Collectors.toList());
		return expand((Iterable<Selectable>) slis);
	}

	@Override
	public final Expand<StructuredTypeImpl> expand(String... refs) {
		// Each string is parsed into an element reference on its own.
		List<Selectable> slis = Arrays.stream(refs).map(ElementRefImpl::parse).collect(Collectors.toList());
		return expand((Iterable<Selectable>) slis);
	}

	@Override
	public Expand<StructuredTypeImpl> expand(Selectable... items) {
		return expand((Iterable<Selectable>) Arrays.asList(items));
	}

	@Override
	public Expand<StructuredTypeImpl> expand(Iterable<? extends Selectable> items) {
		// Sets the given items instead of calling all(), so the list holds only what was passed.
		return ExpandBuilder.expand(this).items(items);
	}

	@Override
	public final SelectList inline() {
		// Unlike expand, which passes this instance, inline hands only the reference to
		// InlineBuilder.
		return InlineBuilder.inline(ref).all();
	}

	@Override
	public final SelectList inline(List<Function<StructuredTypeImpl, ? extends Selectable>> items) {
		List<Selectable> slis = items.stream().map(f -> f.apply(getType())).collect(Collectors.toList());
		return inline((Iterable<Selectable>) slis);
	}

	@Override
	public final SelectList inline(String... refs) {
		List<Selectable> slis = Arrays.stream(refs).map(ElementRefImpl::parse).collect(Collectors.toList());
		return inline((Iterable<Selectable>) slis);
	}

	@Override
	public SelectList inline(Selectable... items) {
		return inline((Iterable<Selectable>) Arrays.asList(items));
	}

	@Override
	public SelectList inline(Iterable<? extends Selectable> items) {
		return InlineBuilder.inline(ref).items(items);
	}

	@Override
	public final StructuredTypeImpl getType() {
		// always the shared BUILDER instance, used for path navigation in lambdas
		return BUILDER;
	}

	@Override
	public final CqnSelectListItem _all() {
		return CQL.star();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		ref.accept(visitor);
	}

	@Override
	public String toJson() {
		return ref.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public boolean isRef() {
		return true;
	}

	@Override
	public StructuredTypeRef asRef() {
		return ref;
	}

	@Override
	public Predicate exists(Function<StructuredTypeImpl, Select<?>> query) {
		// The query function gets a type whose only segment is $outer, built from BUILDER rather
		// than from this type's reference, and the resulting select is wrapped as an EXISTS
		// subquery.
		StructuredTypeImpl outer = getType().to("$outer");
		return new ExistsSubquery(query.apply(outer));
	}

	@Override
	public Predicate anyMatch(Function<StructuredTypeImpl, CqnPredicate> p) {
		return anyMatch(p.apply(getType()));
	}

	@Override
	public Predicate anyMatch(CqnPredicate p) {
		return MatchPredicate.any(asRef(), p);
	}

	@Override
	public Predicate exists() {
		// With no predicate this is EXISTS over the reference with only the filters it already
		// has.
		return anyMatch((CqnPredicate) null);
	}

	@Override
	public Predicate allMatch(Function<StructuredTypeImpl, CqnPredicate> p) {
		return allMatch(p.apply(getType()));
	}

	@Override
	public Predicate allMatch(CqnPredicate p) {
		// Serialized as NOT EXISTS over the rows that match the negated predicate.
		return MatchPredicate.all(asRef(), p);
	}
}
