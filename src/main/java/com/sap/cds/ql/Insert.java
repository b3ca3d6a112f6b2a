/*
 * Declares the fluent insert statement. The static factories target an entity by name, reference,
 * typed instance, generated class or CdsEntity, and delegate to the builder in CDS.QL. The copy
 * factory duplicates an existing statement, and cqn parses one from text. Data is then supplied
 * through entries for many rows, or through entry with a map or a single key and value.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public interface Insert extends CqnInsert {

	static Insert into(String qualifiedName) {
		// The identity path e -> e inserts into the named root entity without navigating an
		// association.
		return CDS.QL.builder.insert(qualifiedName, e -> e);
	}

	static Insert into(CqnStructuredTypeRef ref) {
		return CDS.QL.builder.insert(ref);
	}

	static <E extends StructuredType<?>> Insert into(E entity) {
		return CDS.QL.builder.insert(entity);
	}
	
	static Insert into(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CDS.QL.builder.insert(entityName, path);
	}

	static <E extends StructuredType<E>> Insert into(Class<E> entity) {
		return CDS.QL.builder.insert(entity, e -> e);
	}

	static <R extends StructuredType<R>, T extends StructuredType<T>> Insert into(Class<R> entity, Function<R, T> path) {
		return CDS.QL.builder.insert(entity, path);
	}

	/**
	 * 
	 * @param entity         A CDS Entity.
	 * @return an Insert into the entity.
	 *
	 */
	static Insert into(CdsEntity entity) {
		return CDS.QL.builder.insert(entity, e -> e);
	}
	
	/**
	 * Creates a copy of the given insert statement.
	 */
	static Insert copy(CqnInsert insert) {
		return CDS.QL.builder.copy(insert);
	}

	/**
	 * Parses an insert statement from its CQN representation.
	 */
	static Insert cqn(String cqnInsert) {
		// Uses the parser rather than the builder, so the argument is expected in CQN form.
		return CDS.QL.parser.insert(cqnInsert);
	}

	Insert entries(Iterable<? extends Map<String, ?>> entries);

	Insert entry(Map<String, ?> entry);

	Insert entry(String key, Object value);
	
}
