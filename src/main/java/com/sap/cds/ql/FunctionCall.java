package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A call of a scalar function.
 */
public interface FunctionCall<T> extends Value<T>, CqnFunc {

	/**
	 * Replaces the arguments of this function call.
	 */
	FunctionCall<T> args(CqnValue... args);

}
