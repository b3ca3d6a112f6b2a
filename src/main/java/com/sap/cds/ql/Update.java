package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Interface to build {@link CqnUpdate CQN Update} statements<br>
 * Use the static methods to create a new instance of {@link Update} and chain method
 * invocations:
 *
 * <code>Update.entity("Books").data("title", "Lord of the Rings");</code>
 */
public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	/**
	 * Creates an update for the given element by providing a qualified name
	 *
	 * @param qualifiedName the qualified name of the element
	 * @return a {@link Update} builder
	 */
	public static Update<StructuredType<?>> entity(String qualifiedName) {
		// Passing the identity path means the update targets the named entity itself, with no
		// navigation.
		return entity(qualifiedName, e -> e);
	}

	/**
	 * Creates an update from the given {@link CqnStructuredTypeRef entity}
	 *
	 * @param ref the reference to the element
	 * @return a {@link Update} builder
	 */
	public static Update<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		// The given ref is passed straight to the builder and is used as the update target.
		return CDS.QL.builder.update(ref);
	}

	/**
	 * Creates an update for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @return a {@link Update} builder
	 */
	public static <T extends StructuredType<?>> Update<T> entity(T entity) {
		return CDS.QL.builder.update(entity);
	}

	/**
	 * Creates an update for the given element
	 *
	 * @param qualifiedName the topmost element's qualified name
	 * @param path the path to the target element
	 * @return a {@link Update} builder
	 */
	public static Update<StructuredType<?>> entity(String qualifiedName, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.update(qualifiedName, path);
	}

	/**
	 * Creates an update from the given {@link Class class interface} representing the entity to update
	 *
	 * @param entity the reflective type
	 * @return a {@link Update} builder
	 */
	public static <T extends StructuredType<T>> Update<T> entity(Class<T> entity) {
		// The identity function keeps the target type equal to the root class.
		return entity(entity, e -> e);
	}

	/**
	 * Creates an update from the given class {@link Class class interface} on another path
	 *
	 * @param entity the root class interface
	 * @param path the path to the target element
	 * @return a {@link Update} builder
	 */
	public static <R extends StructuredType<R>, T extends StructuredType<T>> Update<T> entity(
			Class<R> entity, Function<R, T> path) {
		return CDS.QL.builder.update(entity, path);
	}

	/**
	 * Creates an update for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @param path the path to the target element
	 * @return a {@link Update} builder
	 */
	public static Update<StructuredType<?>> entity(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.update(entity, path);
	}

	/**
	 * Creates an update for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @return a {@link Update} builder
	 */
	public static Update<StructuredType<?>> entity(CdsEntity entity) {
		// The identity path selects the entity itself as the target.
		return entity(entity,e -> e);
	}

	/**
	 * Creates a copy of the given update statement
	 *
	 * @param update the statement to copy
	 * @return a {@link Update} builder
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Update<StructuredType<?>> copy(CqnUpdate update) {
		// The builder's copy returns a general statement type, so the raw cast is needed to return
		// an Update builder.
		return (Update) CDS.QL.builder.copy(update);
	}

	/**
	 * Creates an update by parsing the given CQN statement
	 *
	 * @param cqnUpdate the CQN statement
	 * @return a {@link Update} builder containing the given CQN
	 */
	public static Update<StructuredType<?>> cqn(String cqnUpdate) {
		return CDS.QL.parser.update(cqnUpdate);
	}

	/**
	 * Adds data to the update
	 *
	 * @param entries the data values
	 * @return a {@link Update} builder
	 */
	public Update<T> entries(Iterable<? extends Map<String,?>> entries);

	/**
	 * Adds data to the update
	 *
	 * @param entry the data values
	 * @return a {@link Update} builder
	 */
	public Update<T> data(Map<String, ?> entry);

	/**
	 * Adds data to the update
	 *
	 * @param field the field name
	 * @param value the value
	 * @return a {@link Update} builder
	 */
	public Update<T>  data(String field, Object value);

	/**
	 * Adds a row filter to the update
	 *
	 * @param predicate the row filter
	 * @return a {@link Update} builder
	 */
	public Update<T> where(CqnPredicate predicate);

	/**
	 * Adds a row filter to the update
	 *
	 * @param predicate function creating the row filter
	 * @return a {@link Update} builder
	 */
	public Update<T> where(Function<T, CqnPredicate> predicate);

	/**
	 * Adds parameter matching to the update
	 *
	 * @param params the values to match
	 * @return a {@link Update} builder
	 */
	public Update<T> matching(Map<String, ?> params);

	/**
	 * Adds row filter containing parameters to the update
	 *
	 * @return a {@link Update} builder
	 */
	public default Update<T> byParams(String... elementRefs) {
		// Collecting into a set removes duplicate element refs, and their order is not kept.
		return byParams(Arrays.asList(elementRefs).stream().collect(Collectors.toSet()));
	}

	/**
	 * Adds row filter containing parameters to the update
	 *
	 * @return a {@link Update} builder
	 */
	public Update<T> byParams(Collection<String> elementRefs);

	/**
	 * Adds a row filter to the update
	 *
	 * @return a {@link Update} builder
	 */
	public Update<T> byId(Object id);
}
