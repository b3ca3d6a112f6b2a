/*
 * Declares one entry point that runs a select and returns its result.
 */
package com.sap.cds;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * Executes queries.
 */
public interface CdsDataStore {

	Result execute(CqnSelect query);

}
