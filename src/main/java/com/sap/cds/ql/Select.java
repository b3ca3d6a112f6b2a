package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Interface to build {@link CqnSelect CQN Select} statements<br>
 * Use the static methods to create a new instance of {@link Select} and chain method
 * invocations:
 *
 * <code>Select.from("Books").where(b -> b.get("price").lt(50));</code>
 */
public abstract class Select<T extends StructuredType<?>> implements Source<T>, CqnSelect {

	/**
	 * Creates a select query for the given element by providing a qualified name
	 *
	 * <code>Select.from("Books").where(b -> b.get("price").lt(50));</code>
	 *
	 * @param qualifiedName the qualified name of the element
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(String qualifiedName) {
		// Every static factory delegates to the shared CDS.QL builder, so all of them produce the
		// same implementation type.
		return CDS.QL.builder.select(qualifiedName);
	}

	/**
	 * Creates a select query from the given {@link CqnStructuredTypeRef source reference}
	 *
	 * @param ref the source to select
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return CDS.QL.builder.select(ref);
	}

	/**
	 * Creates a select query for the given element without navigation
	 *
	 * @param entity the element
	 * @return a {@link Select} builder
	 */
	public static <T extends StructuredType<T>> Select<T> from(StructuredType<T> entity) {
		return CDS.QL.builder.select(entity);
	}

	/**
	 * Creates a select query for the given element with navigation
	 *
	 * @param entityName the qualified name of the topmost element
	 * @param path contains the navigation of the element
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.select(entityName, path);
	}

	/**
	 * Creates a select query for the given element without navigation
	 *
	 * @param entity the element
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(CdsEntity entity) {
		return CDS.QL.builder.select(entity);
	}

	/**
	 * Creates a select query for the given sub query
	 *
	 * @param subquery the subquery
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(CqnSelect subquery) {
		return CDS.QL.builder.select(subquery);
	}

	/**
	 * Creates a select query for the given element with navigation
	 *
	 * @param entity the topmost element
	 * @param path contains the navigation of the element
	 * @return a {@link Select} builder
	 */
	public static Select<StructuredType<?>> from(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.select(entity, path);
	}

	/**
	 * Creates a select query for the given element without navigation
	 *
	 * @param entity the element
	 * @return a {@link Select} builder
	 */
	public static <T extends StructuredType<T>> Select<T> from(Class<T> entity) {
		return CDS.QL.builder.select(entity);
	}

	/**
	 * Creates a select query for the given element with navigation
	 *
	 * @param entity the topmost element
	 * @param path contains the navigation of the element
	 * @return a {@link Select} builder
	 */
	public static <R extends StructuredType<R>, T extends StructuredType<T>> Select<T> from(Class<R> entity,
			Function<R, T> path) {
		return CDS.QL.builder.select(entity, path);
	}

	/**
	 * Creates a copy of the given select statement
	 *
	 * @param select the statement to copy
	 * @return a {@link Select} builder
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Select<StructuredType<?>> copy(CqnSelect select) {
		// The builder returns its own statement type, so the raw cast is what lets the copy be
		// used as a Select builder.
		return (Select) CDS.QL.builder.copy(select);
	}

	/**
	 * Creates a select query by parsing the given CQN statement
	 *
	 * @param cqnSelect the CQN statement
	 * @return a {@link Select} builder containing the given CQN
	 */
	public static Select<StructuredType<?>> cqn(String cqnSelect) {
		// The statement is parsed from a CQN string rather than built step by step.
		return CDS.QL.parser.select(cqnSelect);
	}

	/**
	 * Adds <code>distinct</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> distinct();

	/**
	 * Adds <code>$count</code> to request a count value
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> inlineCount();

	/**
	 * Adds columns to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	@SafeVarargs
	public final Select<T> columns(Selectable... items) {
		// Arrays.asList wraps the varargs array, so an empty call passes an empty list on.
		return columns(Arrays.asList(items));
	}

	/**
	 * Adds columns to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	@SafeVarargs
	public final Select<T> columns(Function<T, ? extends Selectable>... items) {
		// Each function receives the root type from getType() and builds one column.
		return this.columns(applyFunctions(items));
	}

	/**
	 * Adds columns to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> columns(List<? extends Selectable> items);

	/**
	 * Adds columns to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> columns(Stream<? extends Selectable> items);

	/**
	 * Adds columns selected by their <code>element refs</code> to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> columns(String... elementRefs);

	/**
	 * Adds columns to be excluded to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	public final Select<T> excluding(String... qualifiedNames) {
		return excluding(Arrays.asList(qualifiedNames));
	}

	/**
	 * Adds columns to be excluded to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	@SafeVarargs
	public final Select<T> excluding(@SuppressWarnings("unchecked") Function<T, CqnSelectListValue>... items) {
		// Each function is evaluated against getType() and only the display name of the resulting
		// select list value is kept, so exclusion works by name just like the String overloads.
		return excluding(Arrays.stream(items).map(f -> f.apply(getType()).displayName()).collect(Collectors.toList()));
	}

	/**
	 * Adds columns to be excluded to flip the select query into a projection
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> excluding(Collection<String> qualifiedNames);

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> where(Function<T, CqnPredicate> predicate);

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> where(CqnPredicate predicate);

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> matching(Map<String,?> params);

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public Select<T> byParams(String... elementRefs) {
		// Collecting into a set drops duplicate element refs, and the order in which they were
		// given is not preserved.
		return byParams(Arrays.asList(elementRefs).stream().collect(Collectors.toSet()));
	}

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> byParams(Collection<String> elementRefs);

	/**
	 * Adds row filter
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> byId(Object id);

	/**
	 * Adds search predicate
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> search(String text);

	/**
	 * Adds search predicate
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> search(Function<Searchable, Predicate> searchFunction);

	/**
	 * Adds search predicate
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> search(CqnPredicate predicate);

	/**
	 * Adds search predicate excluding given <code>element refs</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> search(Function<Searchable, Predicate> searchFunction, Iterable<String> excludingElementRefs);

	/**
	 * Adds search predicate excluding given <code>element refs</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> search(String text, Iterable<String> excludingElementRefs);

	/**
	 * Places a row-level lock
	 *
	 * @param mode    the lock mode
	 * @param timeout the lock wait timeout
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> lock(CqnLock.Mode mode, int timeout);

	/**
	 * Places a row-level lock
	 *
	 * @param mode the lock mode
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> lock(CqnLock.Mode mode);

	/**
	 * Places an exclusive row-level lock
	 *
	 * @param timeout the lock wait timeout
	 * @return a {@link Select} builder
	 */
	public Select<T> lock(int timeout) {
		// Without a mode the lock is exclusive, so lock(5) behaves the same as
		// lock(CqnLock.Mode.EXCLUSIVE, 5).
		return lock(CqnLock.Mode.EXCLUSIVE, timeout);
	}

	/**
	 * Places an exclusive row-level lock
	 *
	 * @return a {@link Select} builder
	 */
	public Select<T> lock() {
		// This is the exclusive variant that takes no timeout and delegates to the mode-only
		// overload.
		return lock(CqnLock.Mode.EXCLUSIVE);
	}

	/**
	 * Adds <code>group by</code>
	 *
	 * @return a {@link Select} builder
	 */
	public final Select<T> groupBy(CqnValue... dimensions) {
		// The varargs call is routed to the list overload so that every form shares the same
		// implementation.
		return groupBy(Arrays.asList(dimensions));
	}

	/**
	 * Adds <code>group by</code>
	 *
	 * @return a {@link Select} builder
	 */
	@SafeVarargs
	public final Select<T> groupBy(Function<T, CqnValue>... dimensions) {
		return this.groupBy(applyFunctions(dimensions));
	}

	/**
	 * Adds <code>group by</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> groupBy(List<? extends CqnValue> dimensions);

	/**
	 * Adds <code>group by</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> groupBy(Stream<? extends CqnValue> dimensions);

	/**
	 * Adds <code>group by</code>
	 *
	 * @deprecated use {@link Select#groupBy(List)} instead
	 * @return a {@link Select} builder
	 */
	@Deprecated
	public abstract Select<T> groupBy(Collection<CqnSelectListItem> dimensions);

	/**
	 * Adds <code>group by</code> columns selected by their <code>element refs</code>
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> groupBy(String... elementRefs);

	/**
	 * Adds an filter on the aggregated result
	 *
	 * @param groupPredicate the predicate on the aggregated result
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> having(CqnPredicate groupPredicate);
	
	/**
	 * Adds an filter on the aggregated result
	 *
	 * @param groupPredicate the predicate on the aggregated result
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> having(Function<T, CqnPredicate> groupPredicate);

	/**
	 * Adds order by column
	 *
	 * @return a {@link Select} builder
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final Select<T> orderBy(Function<T, CqnSortSpecification>... sortSpecs) {
		// Each function turns the root type into a sort specification, and the order of the
		// arguments sets the sort priority.
		return this.orderBy(applyFunctions(sortSpecs));
	}

	/**
	 * Adds order by column
	 *
	 * @return a {@link Select} builder
	 */
	public final Select<T> orderBy(CqnSortSpecification... sortSpecs) {
		// The list is a fixed-size view backed by the varargs array.
		return orderBy(Arrays.asList(sortSpecs));
	}

	/**
	 * Adds order by column
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> orderBy(List<CqnSortSpecification> sortSpecs);

	/**
	 * Adds columns selected by their <code>element refs</code> for order by
	 *
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> orderBy(String... elementRefs);

	/**
	 * Limits {@link Select} result to the given <code>top</code> number
	 *
	 * @param top limit rows to this value
	 * @return a {@link Select} builder
	 */
	public Select<T> limit(long top) {
		// A limit without an offset starts at the first row, so limit(10) behaves the same as
		// limit(10, 0).
		return limit(top, 0);
	}

	/**
	 * Limits {@link Select} result to the given <code>rows</code> and <code>offset</code> values
	 *
	 * @param rows represents the <code>top</code> number to limit rows
	 * @param offset represents the <code>skip</code> number to offset rows
	 * @return a {@link Select} builder
	 */
	public abstract Select<T> limit(long rows, long offset);

	/**
	 * The string form of a statement is its JSON, so logging a query prints the same CQN that
	 * cqn(String) can parse.
	 */
	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Each function is applied once to the value of getType(), so the order of the returned list
	 * follows the order of the arguments and each function sees the same root type.
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	private final <R> List<R> applyFunctions(Function<T, ? extends R>... functions) {
		// An empty varargs array yields an empty list, which is handed on unchanged to the list
		// overload of columns, groupBy or orderBy.
		return Arrays.stream(functions).map(f -> f.apply(getType())).collect(Collectors.toList());
	}

	/**
	 * This forwards to the default visit logic of CqnSelect, which subclasses then inherit.
	 */
	@Override
	public void accept(CqnVisitor cqnVisitor) {
		CqnSelect.super.accept(cqnVisitor);
	}
}
