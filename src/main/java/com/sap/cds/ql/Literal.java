package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLiteral;

/**
 * A literal value or constant.
 */
public interface Literal<T> extends Value<T>, CqnLiteral<T> {

}
