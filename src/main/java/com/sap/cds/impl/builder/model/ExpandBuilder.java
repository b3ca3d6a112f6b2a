/*
 * Builds an expand item for a structured type. Besides the selected items kept by SelectList, it
 * holds the typed entity, a lazy flag, top/skip paging and a list of sort specifications. The
 * entity is turned into the type reference passed to the superclass. Alias and displayName read
 * and write that reference, so there is one place where the alias lives. Fluent setters change
 * this instance and return it. The function-based orderBy overloads apply each function to
 * typeRef.getType() and replace the whole sort list. toJson writes the ref and items, and adds
 * limit and orderBy only when they are set.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.LimitImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExpandBuilder<T extends StructuredType<T>> extends SelectList implements Expand<T> {
	/**
	 * Replaced as a whole by every orderBy setter; it never accumulates across calls.
	 */
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	/**
	 * Typed handle that the orderBy functions are applied to.
	 */
	private final T typeRef;
	private boolean lazy;
	/**
	 * top starts at -1 and skip at 0 until limit(top, skip) sets both.
	 */
	private long top = -1;
	private long skip = 0;

	private ExpandBuilder(T typeRef, boolean lazy) {
		// The reference built from typeRef becomes this item's ref(), which alias() and as() work
		// on.
		super(StructuredTypeRefImpl.typeRef(typeRef), Type.EXPAND);
		this.typeRef = typeRef;
		this.lazy = lazy;
	}

	public static ExpandBuilder<StructuredTypeImpl> expand(CqnStructuredTypeRef ref) {
		// Wraps the plain reference as a structured type; the result is never lazy.
		return new ExpandBuilder<>(StructuredTypeImpl.structuredType(ref), false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity) {
		return expand(entity, false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity, boolean lazy) {
		return new ExpandBuilder<>(entity, lazy);
	}

	@Override
	public ExpandBuilder<T> all() {
		super.all();
		return this;
	}
	@Override
	public ExpandBuilder<T> items(Selectable item) {
		super.items(item);
		return this;
	}
	@Override
	public ExpandBuilder<T> items(Iterable<? extends Selectable> items) {
		super.items(items);
		return this;
	}
	@Override
	public Expand<T> limit(long top, long skip) {
		this.top = top;
		// Both values are stored as given, without checks.
		this.skip = skip;
		return this;
	}
	@Override
	@Deprecated
	public Optional<CqnLimit> limit() {
		// Builds a CqnLimit from the stored top and skip only when hasLimit() holds.
		if (hasLimit())
			return Optional.of(LimitImpl.create(top, skip));
		return Optional.empty();
	}
	@Override
	public long top() {
		return top;
	}
	@Override
	public long skip() {
		return skip;
	}

	@Override
	public Expand<T> orderBy(List<CqnSortSpecification> sortSpec) {
		orderBy.clear();
		// Copies the elements, so later changes to the caller's list do not reach this builder.
		orderBy.addAll(sortSpec);
		return this;
	}
	@Override
	public Expand<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs) {
			// Each string is parsed as an element path and sorted ascending; for example "name"
			// becomes an ascending sort on name.
			orderBy.add(ElementRefImpl.<Object> parse(ref).asc());
		}
		return this;
	}
	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}
	@Override
	public String displayName() {
		// Falls back to the reference's last segment when no alias is set.
		return alias().orElse(ref().lastSegment());
	}

	@Override
	public ExpandBuilder<T> as(String alias) {
		// Stores the alias on the shared reference, not in a field of this builder.
		ref().as(alias);
		return this;
	}
	@Override
	public Optional<String> alias() {
		return ref().alias();
	}

	@Override
	public CqnToken token() {
		// The builder is its own token.
		return this;
	}
	public boolean lazy() {
		return lazy;
	}

	public void lazy(boolean l) {
		lazy = l;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object(ref());
		// The items are written under the name of this list's type.
		cqn.put(type().toString(), items());
		if (hasLimit())
			cqn.put("limit", LimitImpl.create(top, skip));
		if (!orderBy.isEmpty())
			cqn.put("orderBy", orderBy);
		return cqn.toJson();
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort) {
		return orderBy(list(sort));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2) {
		return orderBy(list(sort1, sort2));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3) {
		return orderBy(list(sort1, sort2, sort3));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4) {
		return orderBy(list(sort1, sort2, sort3, sort4));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4,
			Function<T, CqnSortSpecification> sort5) {
		return orderBy(list(sort1, sort2, sort3, sort4, sort5));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Expand<T> orderBy(Function<T, CqnSortSpecification>... sortSpec) {
		return orderBy(list(sortSpec));
	}

	@SafeVarargs
	private final <R> List<R> list(Function<T, R>... functions) {
		// Applies each function to the typed entity; results keep the argument order, so sort1
		// sorts first.
		return Arrays.stream(functions).map(f -> f.apply(typeRef.getType())).collect(Collectors.toList());
	}
}
