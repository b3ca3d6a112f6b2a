package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

/**
 * The limit of a query: a top and a skip.
 */
public interface CqnLimit extends JSONizable {

	/**
	 * @return the maximum number of rows, or a negative number if there is none
	 */
	long top();

	/**
	 * @return the number of rows to skip
	 */
	long skip();

}
