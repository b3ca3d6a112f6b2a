package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

/**
 * This interface represents a CQN statement.
 * 
 * @see Modifier
 */
public interface CqnStatement extends JSONizable {

	/**
	 * Retrieves the definite reference of a statement
	 * 
	 * @return the reference to the target of the statement
	 */
	CqnStructuredTypeRef ref();

	/**
	 * Checks whether this is a <code>SELECT</code> statement.
	 * 
	 * @return true if this is a <code>SELECT</code> statement
	 */
	default boolean isSelect() {
		return false;
	}

	/**
	 * Checks whether this is an <code>INSERT</code> statement.
	 * 
	 * @return true if this is an <code>INSERT</code> statement
	 */
	default boolean isInsert() {
		return false;
	}

	/**
	 * Checks whether this is an <code>UPSERT</code> statement.
	 * 
	 * @return true if this is an <code>UPSERT</code> statement
	 */
	default boolean isUpsert() {
		return false;
	}

	/**
	 * Checks whether this is an <code>UPDATE</code> statement.
	 * 
	 * @return true if this is an <code>UPDATE</code> statement
	 */
	default boolean isUpdate() {
		return false;
	}

	/**
	 * Checks whether this is a <code>DELETE</code> statement.
	 * 
	 * @return true if this is a <code>DELETE</code> statement
	 */
	default boolean isDelete() {
		return false;
	}

	/**
	 * Each as... method throws ClassCastException unless a subtype overrides it; check the
	 * matching is... method first.
	 */
	default CqnSelect asSelect() {
		throw new ClassCastException("Cannot cast to " + CqnSelect.class.getSimpleName());
	}

	default CqnInsert asInsert() {
		throw new ClassCastException("Cannot cast to " + CqnInsert.class.getSimpleName());
	}

	default CqnUpsert asUpsert() {
		throw new ClassCastException("Cannot cast to " + CqnUpsert.class.getSimpleName());
	}

	default CqnUpdate asUpdate() {
		throw new ClassCastException("Cannot cast to " + CqnUpdate.class.getSimpleName());
	}

	default CqnDelete asDelete() {
		throw new ClassCastException("Cannot cast to " + CqnDelete.class.getSimpleName());
	}

}
