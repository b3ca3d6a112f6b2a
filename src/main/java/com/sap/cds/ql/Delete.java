/*
 * Declares the fluent delete statement. The static factories name the target by entity name,
 * reference, typed entity, generated class or CdsEntity, and each hands off to the shared builder
 * in CDS.QL. Alternatively, a statement is copied or parsed from CQN text. The instance methods
 * then narrow the deleted rows by predicate, by element-to-value map, by parameter names or by id.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<StructuredType<?>> from(String qualifiedName) {
		// The identity path e -> e makes the statement target the named root entity itself, with
		// no navigation.
		return from(qualifiedName, e -> e);
	}

	static Delete<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return CDS.QL.builder.delete(ref);
	}
	
	static <E extends StructuredType<?>> Delete<E> from(E entity) {
		return CDS.QL.builder.delete(entity);
	}

	static Delete<StructuredType<?>> from(String rootEntityName, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.delete(rootEntityName, path);
	}

	static <E extends StructuredType<E>> Delete<E> from(Class<E> entity) {
		// The identity function keeps the generated entity class as the target, so the result type
		// equals the input type.
		return from(entity, e -> e);
	}

	static <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> from(Class<E> entity,
            Function<E, R> path) {
		return CDS.QL.builder.delete(entity, path);
	}
	
	static Delete<StructuredType<?>> from(CdsEntity entity) {
		// As for the other entity forms, the identity path means no association is followed from
		// the CdsEntity.
		return from(entity, e -> e);
	}

	static Delete<StructuredType<?>> from(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.delete(entity, path);
	}
	
	/**
	 * Creates a copy of the given delete statement.
	 */
	static Delete<StructuredType<?>> copy(CqnDelete delete) {
		return CDS.QL.builder.copy(delete);
	}

	/**
	 * Parses a delete statement from its CQN representation.
	 */
	static Delete<StructuredType<?>> cqn(String cqnDelete) {
		// Goes through the parser rather than the builder, so the input must be CQN text.
		return CDS.QL.parser.delete(cqnDelete);
	}

	Delete<T> where(CqnPredicate predicate);

	Delete<T> where(Function<T, CqnPredicate> pred);

	Delete<T> matching(Map<String, ?> elementToValueMap);

	default Delete<T> byParams(String... elementRefs) {
		// The varargs are collected into a Set, so a repeated name collapses. For example,
		// byParams("ID", "ID") passes a set of one element to the collection overload.
		return byParams(Arrays.asList(elementRefs).stream().collect(Collectors.toSet()));
	}

	Delete<T> byParams(Collection<String> elementRefs);

	Delete<T> byId(Object id);

}
