package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Implementation of a fluent API to build CDS delete queries according to CDS Query Notation (CQN)
 *
 * @param <T>
 *            the {@link StructuredType} of the target entity
 */
public class DeleteBuilder<T extends StructuredType<?>> extends AbstractJSONizable implements Delete<T> {

	/**
	 * The entity is fixed at construction. The where predicate is mutable and starts as null,
	 * which means no restriction: every row of the target is deleted.
	 */
	private final T entity;
	private CqnPredicate where;

	private DeleteBuilder(T entity) {
		this.entity = entity;
	}

	/**
	 * Creates a new delete instance for the specified from entity.
	 *
	 * @param <T> the type of {@link StructuredType}
	 * @param entity
	 *            the from entity
	 * @return a {@link Delete} instance
	 */
	public static <T extends StructuredType<?>> DeleteBuilder<T> from(T entity) {
		return new DeleteBuilder<>(entity);
	}

	/**
	 * Creates a new delete instance for the specified from entity.
	 *
	 * @param <T> the type of {@link StructuredType}
	 * @param entity
	 *            the from entity
	 * @return a {@link Delete} instance
	 */
	public static <T extends StructuredType<T>> DeleteBuilder<T> from(Class<T> entity) {
		return from(StructuredTypeProxy.create(entity));
	}

	/**
	 * Creates a new delete instance for the specified {@link CqnStructuredTypeRef}.
	 *
	 * @param ref
	 * 		  the target reference
	 * @return the delete instance
	 */
	public static DeleteBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return from(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Creates a new delete instance for the specified entity.
	 *
	 * @param entityName
	 * 		  the fully qualified name of the entity
	 * @return the delete instance
	 */
	public static DeleteBuilder<StructuredType<?>> from(String entityName) {
		return from(StructuredTypeRefImpl.typeRef(entityName));
	}

	/**
	 * Copies the delete statement to a new builder instance without any modifications.
	 *
	 * @param delete the delete statement
	 * @return new builder instance
	 */
	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete) {
		return copy(delete, ExpressionVisitor.COPY);
	}

	/**
	 * Copies the delete statement to a new builder instance with given modifier.
	 *
	 * @param delete the delete statement
	 * @param modifier the modifier instance
	 * @return new builder instance
	 */
	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete, Modifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(delete.ref(), modifier);
		DeleteBuilder<StructuredType<?>> copy = from(ref);
		// The predicate is copied first and then passed to modifier.where. This lets the modifier
		// replace the filter, or add one when the source delete has none; in that case it receives
		// whatever the copy returns for a missing where.
		copy.where = modifier.where(ExpressionVisitor.copy(delete.where(), modifier));
		return copy;
	}

	/**
	 * The lambda receives the entity's own type, so typed proxies expose their element accessors
	 * when building the predicate.
	 */
	@Override
	public DeleteBuilder<T> where(Function<T, CqnPredicate> xpr) {
		where(xpr.apply((T) entity.getType()));
		return this;
	}

	@Override
	public DeleteBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public DeleteBuilder<T> byParams(Collection<String> elementRefs) {
		return where(ExpressionImpl.byParams(elementRefs));
	}

	@Override
	public DeleteBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	/**
	 * Defines a restriction on the target entities to be deleted.
	 *
	 * @param pred
	 *            the predicate expression
	 * @return the delete instance for command chaining
	 */
	@Override
	public DeleteBuilder<T> where(CqnPredicate pred) {
		// Replaces any earlier restriction instead of combining with it. This also applies to
		// matching, byParams and byId, so only the last of these calls takes effect.
		this.where = pred;
		return this;
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String toJson() {
		Jsonizer cqn;
		// The CQN takes the form {"DELETE": {"from": ref, "where": [tokens...]}}. The "where"
		// array is emitted only when a predicate is set.
		cqn = Jsonizer.object("from", ref());
		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			w.tokens().forEach(whereArr::addPOJO);
		});
		return Jsonizer.object("DELETE", cqn).toJson();
	}

	/**
	 * The builder itself is the CqnDelete, so no copy is made. Later changes to the builder are
	 * visible through the built statement.
	 */
	public CqnDelete build() {
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		// A new ref is built from the entity on every call, so it always reflects the current
		// entity path.
		return StructuredTypeRefImpl.typeRef(entity);
	}

}
