package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnParameter;

/**
 * A named or positional parameter.
 */
public interface Parameter<T> extends Value<T>, CqnParameter {

}
