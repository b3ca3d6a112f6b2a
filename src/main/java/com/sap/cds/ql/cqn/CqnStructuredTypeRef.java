package com.sap.cds.ql.cqn;

/**
 * A reference to a structured type, such as an entity.
 */
public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnStructuredTypeRef asRef() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// Segment filters are not traversed by accept.
		visitor.visit(this);
	}

}
