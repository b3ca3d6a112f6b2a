/*
 * Holds every clause of one SELECT statement: source, columns, exclusions, where, group by,
 * having, order by, search, limit, row lock and hints. The builder is itself the statement object
 * that build() returns. The static from factories turn an entity class, a type reference, an
 * entity name, a path, a nested select or a join into the Source that the statement reads from.
 * copy rebuilds a statement clause by clause through a Modifier. Setters overwrite the earlier
 * value, and list setters clear first, so the last call wins. toJson writes only the clauses that
 * are set.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.LimitImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Searchable;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of {@link Select}.
 */
public class SelectBuilder<T extends StructuredType<?>> extends Select<T> {

	/**
	 * Public key names for the hints map; no method in this class reads them.
	 */
	public static final String IGNORE_LOCALIZED_VIEWS = "ignoreLocalizedViews";
	public static final String IGNORE_DRAFT_SUBQUERIES = "ignoreDraftSubqueries";

	//
	// Fields
	//
	private final List<CqnSelectListItem> columns = new ArrayList<>();
	/**
	 * Each search call that takes a function or a term replaces this set, but search(CqnPredicate)
	 * leaves it as it is.
	 */
	private final Set<String> searchableElements = new HashSet<>();
	/**
	 * Keeps insertion order; addExclude appends without removing duplicates.
	 */
	private final List<String> excluding = new ArrayList<>();
	private final List<CqnValue> groupBy = new ArrayList<>();
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	private final Source<T> source;

	private boolean distinct;
	private boolean count;
	private CqnPredicate where;
	private CqnPredicate having;
	private CqnPredicate search;
	private CqnLock rowLock;

	/**
	 * top starts at -1 and skip at 0 until limit(top, skip) overwrites both; limit() and toJson
	 * consult the inherited hasLimit() before using them.
	 */
	private long top = -1;
	private long skip = 0;

	/**
	 * hints(Map) stores the given map itself rather than a copy, so later hint calls write into
	 * whichever map is current.
	 */
	private Map<String, Object> hints = new HashMap<>(2);

	//
	// Construction
	//

	private SelectBuilder(Source<T> source) {
		this.source = source;
	}

	public static <E extends StructuredType<E>> SelectBuilder<E> from(Class<E> entity) {
		return new SelectBuilder<>(StructuredTypeProxy.create(entity));
	}

	public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		// The raw Source cast bridges the generic type of structuredType to the builder's
		// StructuredType<?> parameter.
		return new SelectBuilder<>((Source) StructuredTypeImpl.structuredType(ref));
	}

	public static Select<StructuredType<?>> from(CqnSelect select) {
		// The given statement becomes the source itself, which makes the new statement select from
		// a subquery.
		return new SelectBuilder<>((Source) select);
	}

	/**
	 * Dispatches on the kind of source: a ref becomes a structured type, a select or join is used
	 * directly, and anything else raises IllegalStateException.
	 */
	public static SelectBuilder<StructuredTypeImpl> from(CqnSource source) {
		if(source.isRef()) {
			StructuredType<StructuredTypeImpl> t = StructuredTypeImpl.structuredType(source.asRef());
			return new SelectBuilder<>(t);
		}
		if(source.isSelect()) {
			return new SelectBuilder<>((Source) source);
		}
		if (source.isJoin()) {
			Source<StructuredTypeImpl> join = (Source) source;
			return new SelectBuilder<>(join);
		}
		else {
			// should never happen
			throw new IllegalStateException("unexpected source type " + source.getClass().getName());
		}
	}

	/**
	 * Create a new Select builder for the target reached from the given source type
	 * via the given path.
	 *
	 * @param type            the type of the source
	 * @param path            the path from the source to the target
	 * @param <E>             the source type
	 * @param <R>             the target type
	 * @return the builder
	 */
	public static <E extends StructuredType<E>, R extends StructuredType<R>> SelectBuilder<R> from(Class<E> type, Function<E, R> path) {
		E proxy = StructuredTypeProxy.create(type);
		// The path function navigates from a proxy of the root entity, and whatever type it
		// returns becomes the source.
		return new SelectBuilder<>(path.apply(proxy));
	}

	public static <E extends StructuredType<E>> SelectBuilder<E> from(Source<E> source) {
		return new SelectBuilder<>(source);
	}

	public static SelectBuilder<StructuredType<?>> from(String entityName) {
		return new SelectBuilder<>((Source) StructuredTypeImpl.structuredType(entityName));
	}

	public static SelectBuilder<StructuredType<?>> from(String entity, UnaryOperator<StructuredType<?>> path) {
		StructuredType<?> root = StructuredTypeImpl.structuredType(entity);
		// The operator is applied to the root type built from the name, and the result is used as
		// the source.
		return new SelectBuilder<>((Source) path.apply(root));
	}

	/**
	 * Create a copy of the given select statement.
	 *
	 * @param select the select statement to be copied
	 * @return the copied select
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select) {
		// Uses the plain copying modifier and a deep copy, so a subquery source is duplicated too.
		return copy(select, ExpressionVisitor.COPY);
	}

	/**
	 * Creates a modified copy of the given template of the select statement.
	 *
	 * @param select       the select statement to be copied
	 * @param modifier     the modifier to apply on the clauses
	 * @return the modified copy of the select statement
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier) {
		return copy(select, modifier, true);
	}

	/**
	 * Creates a modified copy of the given template of the select statement.
	 *
	 * @param select       the select statement to be copied
	 * @param modifier     the modifier to apply on the clauses
	 * @param deep         if <code>true</code> (the default) a subquery used as source is
	 *                     copied and modified as well. If <code>false</code> such a subquery
	 *                     source is kept as is.
	 * @return the modified copy of the select statement
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier, boolean deep) {
		// The source is copied first, recursing into a subquery when deep is true. Each clause is
		// then copied with ExpressionVisitor.copy before the matching Modifier hook sees it, so a
		// hook can return the copy or a replacement.
		SelectBuilder copy = SelectBuilder
				.from(SelectBuilder.copy(select.from(), modifier, deep));

		// The cast requires that the input is a SelectBuilder; any other CqnSelect implementation
		// fails here with ClassCastException.
		copy.hints(((SelectBuilder<?>) select).hints());
		copy.distinct = modifier.distinct(select.isDistinct());
		copy.count = modifier.inlineCount(select.hasInlineCount());
		copy.where = modifier.where(ExpressionVisitor.copy(select.where(), modifier));
		copy.having = modifier.having(ExpressionVisitor.copy(select.having(), modifier));
		copy.search = modifier.search(ExpressionVisitor.copy(select.search(), modifier));
		copy.searchableElements
				.addAll(modifier.searchableElements(new HashSet<>(((SelectBuilder<?>) select).searchableElements)));

		// The limit is copied only when the original has one. For example, top 10 and skip 20
		// reach the modifier as LimitImpl.create(10, 20), and whatever limit it returns is
		// applied.
		if (select.hasLimit()) {
			CqnLimit limit = modifier.limit(LimitImpl.create(select.top(), select.skip()));
			copy.limit(limit.top(), limit.skip());
		}

		// The lock object is carried over as is and does not pass through the modifier.
		select.getLock().ifPresent(lock -> {
			copy.rowLock = lock;
		});

		// Going through a HashSet drops duplicate exclusions and does not keep their original
		// order.
		Set<String> excluding = modifier.excluding(new HashSet<>(select.excluding()));
		List<CqnSelectListItem> items = modifier.items(ExpressionVisitor.copy((Collection) select.items(), modifier));
		List<CqnValue> groupBy = modifier.groupBy(ExpressionVisitor.copy(select.groupBy(), modifier));
		List<CqnSortSpecification> orderBy = modifier
				.orderBy(select.orderBy().stream().map(c -> ExpressionVisitor.copy(c, modifier)).collect(Collectors.toList()));

		// columns(items) clears the list and sends each item through addItem, so every item is
		// normalised by refToSlv again.
		return copy.columns(items).excluding(excluding).groupBy(groupBy).orderBy(orderBy);
	}

	/**
	 * A ref source is copied through the modifier, a subquery is copied when deep is true and
	 * shared otherwise, and a join raises UnsupportedOperationException.
	 */
	private static CqnSource copy(CqnSource source, Modifier modifier, boolean deep) {
		if (source.isRef()) {
			return ExpressionVisitor.copy(source.asRef(), modifier);

		} else if (source.isSelect()) {
			if (deep) {
				CqnSelect inner = source.asSelect();
				// The two-argument copy used here is always deep, so sources further down are
				// copied deeply whatever deep was at this level.
				return SelectBuilder.copy(inner, modifier);
			}
			return source;
		}

		throw new UnsupportedOperationException("Joins are not supported as source of SELECT");
	}

	//
	// Methods
	//

	@Override
	public Source<T> from() {
		return source;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		// The reference is derived from the current source on each call and is not cached.
		return StructuredTypeRefImpl.typeRef(source);
	}

	@Override
	public SelectBuilder<T> distinct() {
		return distinct(true);
	}

	public SelectBuilder<T> distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public SelectBuilder<T> inlineCount() {
		return count(true);
	}

	public SelectBuilder<T> count(boolean count) {
		this.count = count;
		return this;
	}

	@Override
	public boolean hasInlineCount() {
		return count;
	}

	/**
	 * <p>
	 * This method respects the sequence of columns as passed.
	 * <p>
	 */
	@Override
	public SelectBuilder<T> columns(List<? extends Selectable> items) {
		return columns(items.stream());
	}

	/**
	 * <p>
	 * This method respects the sequence of columns as passed.
	 * <p>
	 */
	@Override
	public SelectBuilder<T> columns(Stream<? extends Selectable> items) {
		// The old columns are dropped before the stream is consumed, so passing an empty stream
		// leaves no explicit columns.
		this.columns.clear();
		items.forEach(this::addItem);
		return this;
	}

	/**
	 * <p>
	 * This method respects the sequence of columns as passed.
	 * <p>
	 */
	@Override
	public SelectBuilder<T> columns(String... paths) {
		// Each path string is parsed into an element ref, which addItem then turns into a select
		// list value.
		return columns(Arrays.stream(paths)
				.map(ElementRefImpl::parse));
	}

	/**
	 * Convenience method allowing to add a {@link Selectable} to the select
	 * statement, expanding it to a {@link CqnSelectListItem}.
	 *
	 * @param item ref to be added to select items
	 * @see SelectListValueBuilder#refToSlv
	 * @see #items
	 * @return the select builder
	 */
	public SelectBuilder<T> addItem(Selectable item) {
		// Element refs and structured types are wrapped as select list values; any other
		// Selectable must already be a CqnSelectListItem, or the cast in refToSlv fails.
		columns.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	@Override
	public List<CqnSelectListItem> items() {
		// A read-only view, not a snapshot, so later column changes show through it.
		return Collections.unmodifiableList(columns);
	}

	@Override
	public SelectBuilder<T> excluding(Collection<String> excludes) {
		this.excluding.clear();
		this.excluding.addAll(excludes);
		return this;
	}

	public SelectBuilder<T> addExclude(String exclude) {
		this.excluding.add(exclude);
		return this;
	}

	@Override
	public List<String> excluding() {
		return Collections.unmodifiableList(excluding);
	}

	@Override
	public SelectBuilder<T> where(Function<T, CqnPredicate> pred) {
		// The function receives the statement's type, taken from the source, to build the
		// predicate against.
		return where(pred.apply(getType()));
	}

	@Override
	public SelectBuilder<T> where(CqnPredicate pred) {
		this.where = pred;
		return this;
	}

	public SelectBuilder<T> where(Optional<? extends CqnPredicate> optionalWhere) {
		// An empty Optional clears any existing where clause.
		this.where = optionalWhere.orElse(null);
		return this;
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
	public Select<T> byParams(Collection<String> elementRefs) {
		// byParams, matching and byId each replace the whole where clause rather than combining
		// with it.
		return where(ExpressionImpl.byParams(elementRefs));
	}

	@Override
	public SelectBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public SelectBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public SelectBuilder<T> search(String searchTerm) {
		return search(searchTerm, Collections.emptyList());
	}

	@Override
	public SelectBuilder<T> search(String searchTerm, Iterable<String> searchableElements) {
		// The term is wrapped into a function that calls has(searchTerm) on the Searchable it is
		// given.
		return search(searchable -> searchable.has(searchTerm), searchableElements);
	}

	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred) {
		return search(pred, Collections.emptyList());
	}

	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred, Iterable<String> searchableElements) {
		this.searchableElements.clear();
		searchableElements.forEach(this.searchableElements::add);
		// SearchPredicate::new serves as the Searchable passed to the function, so each has call
		// builds a SearchPredicate.
		this.search = pred.apply(SearchPredicate::new);
		return this;
	}

	@Override
	public SelectBuilder<T> search(CqnPredicate predicate) {
		// Sets only the predicate; searchableElements keeps whatever an earlier search call
		// stored.
		this.search = predicate;
		return this;
	}

	/**
	 * <p>
	 * Be aware that any call to any of the {@link #search(Function)},
	 * {@link #search(Function, Iterable)}, or {@link #search(String, Iterable)}
	 * method will always clear the set of searchable elements before adding any
	 * potential further elements provided to the search call.
	 * </p>
	 *
	 * @return the configured searchable elements
	 */
	public Collection<String> searchableElements() {
		return Collections.unmodifiableCollection(searchableElements);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
	}

	@Override
	public Select<T> lock(CqnLock.Mode mode, int timeout) {
		// Replaces any lock set before; the variant without a timeout builds a LockImpl from the
		// mode alone.
		this.rowLock = new LockImpl(mode, timeout);
		return this;
	}

	@Override
	public Select<T> lock(CqnLock.Mode mode) {
		this.rowLock = new LockImpl(mode);
		return this;
	}

	public Select<T> lockSelectedRows(CqnLock rowLock) {
		this.rowLock = rowLock;
		return this;
	}

	@Override
	public Optional<CqnLock> getLock() {
		return Optional.ofNullable(rowLock);
	}

	@Override
	public SelectBuilder<T> groupBy(List<? extends CqnValue> items) {
		return groupBy(items.stream());
	}

	@Deprecated
	@Override
	public SelectBuilder<T> groupBy(Collection<CqnSelectListItem> items) {
		// flatMap over ofValue keeps only value items and drops any other kind of select list item
		// before their values become grouping dimensions.
		return groupBy(items.stream()
				.flatMap(CqnSelectListItem::ofValue)
				.map(CqnSelectListValue::value));
	}

	@Override
	public SelectBuilder<T> groupBy(String... refs) {
		return groupBy(Arrays.stream(refs).map(ElementRefImpl::parse));
	}

	@Override
	public SelectBuilder<T> groupBy(Stream<? extends CqnValue> dimensions) {
		// Cleared first, so each groupBy overload replaces the previous dimensions.
		this.groupBy.clear();
		dimensions.forEach(this.groupBy::add);
		return this;
	}

	@Override
	public List<CqnValue> groupBy() {
		return Collections.unmodifiableList(groupBy);
	}

	@Override
	public SelectBuilder<T> having(Function<T, CqnPredicate> pred) {
		return having(pred.apply(getType()));
	}

	@Override
	public SelectBuilder<T> having(CqnPredicate pred) {
		this.having = pred;
		return this;
	}

	public SelectBuilder<T> having(Optional<CqnPredicate> pred) {
		having = pred.orElse(null);
		return this;
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	@Override
	public final SelectBuilder<T> orderBy(List<CqnSortSpecification> sortSpec) {
		this.orderBy.clear();
		this.orderBy.addAll(sortSpec);
		return this;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	@Override
	public Select<T> orderBy(String... paths) {
		// Replaces the whole sort order, and each parsed path is sorted ascending.
		this.orderBy.clear();
		for (String path : paths) {
			ElementRef<?> ref = ElementRefImpl.parse(path);
			this.orderBy.add(ref.asc());
		}
		return this;
	}

	@Override
	public SelectBuilder<T> limit(long top, long skip) {
		// Stored without any check, so a negative top or skip reaches limit() and toJson
		// unchanged.
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public Optional<CqnLimit> limit() {
		if (hasLimit()) {
			return Optional.of(LimitImpl.create(top, skip));
		}
		return Optional.empty();
	}

	public CqnSelect build() {
		// Returns the same instance, so changes made to the builder afterwards also show in the
		// built statement.
		return this;
	}


	public Select<T> hints(Map<String, Object> hints) {
		this.hints = hints;
		return this;
	}

	public Select<T> hint(String key, Object value) {
		this.hints.put(key, value);
		return this;
	}

	public Map<String, Object> hints() {
		return this.hints;
	}

	@Override
	public T getType() {
		return source.getType();
	}

	public static <U> Parameter<U> param() {
		return CqnParam.param();
	}

	public static <U> Parameter<U> param(String name) {
		return CqnParam.param(name);
	}

	public static <U> FunctionCall<U> func(String functionName, CqnValue... args) {
		return ScalarFunctionCall.create(functionName, args);
	}

	public static <U> Literal<U> literal(U val) {
		return LiteralImpl.val(val);
	}

	public static Predicate not(Predicate p) {
		return Negation.not(p);
	}

	@Override
	public String toJson() {
		// The object starts with the source under "from"; each later clause is added only when set
		// or non-empty.
		Jsonizer cqn = Jsonizer.object("from", source);

		if (isDistinct()) {
			cqn.put("distinct", true);
		}
		if (hasInlineCount()) {
			cqn.put("count", true);
		}

		if (!columns.isEmpty()) {
			ArrayNode cols = cqn.array("columns");
			// addPOJO stores the objects themselves and leaves their serialisation to Jackson when
			// the tree is written.
			columns.forEach(cols::addPOJO);
		}

		if (!excluding.isEmpty()) {
			ArrayNode excl = cqn.array("excluding");
			excluding.forEach(excl::add);
		}

		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			// The predicate is written as its flat token sequence rather than as a nested tree.
			w.tokens().forEach(whereArr::addPOJO);
		});

		if (!groupBy.isEmpty()) {
			ArrayNode groupByArray = cqn.array("groupBy");
			groupBy.forEach(groupByArray::addPOJO);
		}
		having().ifPresent(h -> {
			ArrayNode havingArr = cqn.array("having");
			h.tokens().forEach(havingArr::addPOJO);
		});

		if (!orderBy.isEmpty()) {
			ArrayNode orderByArray = cqn.array("orderBy");
			orderBy.forEach(orderByArray::addPOJO);
		}

		if (hasLimit()) {
			cqn.put("limit", LimitImpl.create(top, skip));
		}
		search().ifPresent(s -> cqn.put("search", s));
		// The key is the lock mode's csn name; the lock itself is written only when it has a
		// timeout, otherwise an empty value is used.
		getLock().ifPresent(f -> cqn.put(f.mode().csn(), f.timeout().isPresent() ? f : Jsonizer.empty()));

		return Jsonizer.object("SELECT", cqn).toJson();
	}
}
