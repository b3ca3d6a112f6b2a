package com.sap.cds.ql;

import com.sap.cds.ql.impl.CqnBuilderImpl;

/**
 * Holder of the shared query builder, parser and builder support instances.
 */
public interface CDS {

	/**
	 * The fields are initialised in order: parser and create are taken from builder.
	 */
	interface QL {

		/**
		 * Must stay first: the two fields below read it while being initialised.
		 */
		CqnBuilder builder = new CqnBuilderImpl();

		CqnParser parser = builder.parse();

		CqnBuilder.QueryBuilderSupport create = builder.support();

	}

}
