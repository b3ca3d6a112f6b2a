package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSortSpecification;

/**
 * Values by which query results can be sorted.
 */
public interface Orderable {

	CqnSortSpecification asc();

	/**
	 * Only the two nulls variants carry an explicit "nulls" entry in the written sort
	 * specification.
	 */
	CqnSortSpecification ascNullsLast();

	CqnSortSpecification desc();

	CqnSortSpecification descNullsFirst();

}
