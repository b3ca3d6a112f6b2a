package com.sap.cds.ql;

/**
 * Creates search predicates.
 */
@FunctionalInterface
public interface Searchable {

	/**
	 * Creates a predicate that searches for the given term.
	 */
	Predicate has(String term);

}
