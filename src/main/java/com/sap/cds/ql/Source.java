package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSource;

/**
 * A typed source of a query.
 */
public interface Source<T extends StructuredType<?>> extends CqnSource {

	/**
	 * The typed root to which path lambdas are applied.
	 */
	T getType();

}
