/*
 * Identifies an upsert statement: isUpsert reports true, asUpsert returns this same instance, and
 * the deprecated getKind yields UPSERT.
 */
package com.sap.cds.ql.cqn;

/**
 * An upsert statement.
 * 
 * @see CqnXsert
 */
public interface CqnUpsert extends CqnXsert {

	@Override
	default boolean isUpsert() {
		return true;
	}

	@Override
	default CqnUpsert asUpsert() {
		return this;
	}
	
	@Override
	@Deprecated	
	default Kind getKind() {
		return Kind.UPSERT;
	}

}
