package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLimit;

/**
 * The top and skip values of a query.
 */
public interface Limit extends CqnLimit {

}
