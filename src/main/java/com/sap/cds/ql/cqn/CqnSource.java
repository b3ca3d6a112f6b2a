package com.sap.cds.ql.cqn;

/**
 * The source of a query: a structured type reference, a subquery or a join.
 */
public interface CqnSource extends CqnToken {

	/**
	 * Flags default to false; CqnStructuredTypeRef, CqnSelect and CqnJoin each override their own.
	 */
	default boolean isRef() {
		return false;
	}

	default boolean isSelect() {
		return false;
	}

	default boolean isJoin() {
		return false;
	}

	/**
	 * Each as... method throws ClassCastException unless a subtype overrides it; check the
	 * matching is... method first.
	 */
	default CqnStructuredTypeRef asRef() {
		throw new ClassCastException("Cannot cast to " + CqnStructuredTypeRef.class.getSimpleName());
	}

	/**
	 * There is no asJoin; only isJoin identifies a join.
	 */
	default CqnSelect asSelect() {
		throw new ClassCastException("Cannot cast to " + CqnSelect.class.getSimpleName());
	}

}
