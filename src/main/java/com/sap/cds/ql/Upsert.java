package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Interface to build {@link CqnUpsert CQN UPSERT} statements<br>
 * Use the static methods to create a new instance of {@link Upsert} and chain method
 * invocations:
 *
 * <code>Upsert.into("Books").entry("title", "Lord of the Rings");</code>
 */
public interface Upsert extends CqnUpsert{

	/**
	 * Creates an upsert for the entity with this qualified name, using the identity path so no
	 * navigation takes place.
	 */
	public static Upsert into(String qualifiedName) {
		return into(qualifiedName, e -> e);
	}

	/**
	 * Creates an upsert whose target is taken from the given structured type ref.
	 */
	public static Upsert into(CqnStructuredTypeRef ref) {
		return CDS.QL.builder.upsert(ref);
	}

	/**
	 * Creates an upsert for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @return a {@link Upsert} builder
	 */
	public static <T extends StructuredType<?>> Upsert into(T entity) {
		return CDS.QL.builder.upsert(entity);
	}

	/**
	 * Creates an upsert for the given element
	 *
	 * @param qualifiedName the topmost element's qualified name
	 * @param path the path to the target element
	 * @return a {@link Upsert} builder
	 */
	public static Upsert into(String qualifiedName, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.upsert(qualifiedName, path);
	}

	/**
	 * Creates an upsert from the given {@link Class class interface} representing the entity to upsert
	 *
	 * @param entity the reflective type
	 * @return a {@link Upsert} builder
	 */
	public static <T extends StructuredType<T>> Upsert into(Class<T> entity) {
		// The identity function keeps the target type equal to the root class.
		return into(entity, e -> e);
	}

	/**
	 * Creates an upsert from the given class {@link Class class interface} on another path
	 *
	 * @param entity the root class interface
	 * @param path the path to the target element
	 * @return a {@link Upsert} builder
	 */
	public static <R extends StructuredType<R>, T extends StructuredType<T>> Upsert into(
			Class<R> entity, Function<R, T> path) {
		return CDS.QL.builder.upsert(entity, path);
	}

	/**
	 * Creates an upsert for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @return a {@link Upsert} builder
	 */
	public static Upsert into(CdsEntity entity) {
		// The identity path makes the entity itself the target.
		return into(entity, e -> e);
	}

	/**
	 * Creates an upsert for the given element by providing an reflective type
	 *
	 * @param entity the reflective type
	 * @param path the path to the target element
	 * @return a {@link Upsert} builder
	 */
	public static Upsert into(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.upsert(entity, path);
	}

	/**
	 * Creates a copy of the given upsert statement, cast back to the Upsert builder type.
	 */
	public static Upsert copy(CqnUpsert upsert) {
		return (Upsert) CDS.QL.builder.copy(upsert);
	}

	/**
	 * Creates an upsert by parsing the given CQN statement
	 *
	 * @param cqnUpsert the CQN statement
	 * @return a {@link Upsert} builder containing the given CQN
	 */
	public static Upsert cqn(String cqnUpsert) {
		// The upsert is parsed from a CQN string rather than built step by step.
		return CDS.QL.parser.upsert(cqnUpsert);
	}

	/**
	 * Adds several data rows to the upsert, one map for each row.
	 */
	public Upsert entries(Iterable<? extends Map<String,?>> entries);

	/**
	 * Adds one row of data given as a map from element name to value.
	 */
	public Upsert entry(Map<String, ?> entry);

	/**
	 * Adds a single element value to the upsert data.
	 */
	public Upsert entry(String field, Object value);
}
