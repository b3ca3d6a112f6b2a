package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * An association or composition.
 */
public interface CdsAssociationType extends CdsType {
	/**
	 * Path lookups in findElement continue in this entity.
	 */
	CdsEntity getTarget();

	Optional<CdsType> getTargetAspect();

	Cardinality getCardinality();

	/**
	 * Compositions report isAssociation as well, so this is the only way to tell them apart.
	 */
	boolean isComposition();

	/**
	 * Returns the foreign key refs of a managed association.
	 * 
	 * @return the key refs in CSN order
	 */
	Stream<CqnElementRef> refs();

	/**
	 * Returns the key elements of the target that the refs point to.
	 * 
	 * @return the key elements
	 */
	Stream<CdsElement> keys();

	/**
	 * Returns the on condition of an unmanaged association.
	 * 
	 * @return the on condition, or an empty Optional for a managed association
	 */
	Optional<CqnPredicate> onCondition();

	/**
	 * Associations are anonymous and have no qualified name.
	 * 
	 * @return null
	 */
	@Override
	default String getQualifiedName() {
		return null;
	}

	@Override
	default boolean isAssociation() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The cardinality bounds as strings such as "0", "1" or "*".
	 */
	interface Cardinality {
		/**
		 * The bounds are strings, so "*" for unbounded fits; parse them before comparing numbers.
		 */
		String getSourceMax();

		String getTargetMin();

		String getTargetMax();
	}
}
