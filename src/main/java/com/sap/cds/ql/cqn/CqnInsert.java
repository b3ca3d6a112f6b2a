/*
 * Identifies an insert statement: isInsert reports true, asInsert returns this same instance, and
 * the deprecated getKind yields INSERT.
 */
package com.sap.cds.ql.cqn;

/**
 * An insert statement.
 * 
 * @see CqnXsert
 */
public interface CqnInsert extends CqnXsert {

	@Override
	default boolean isInsert() {
		return true;
	}

	@Override
	default CqnInsert asInsert() {
		return this;
	}
	
	@Override
	@Deprecated	
	default Kind getKind() {
		return Kind.INSERT;
	}

}
