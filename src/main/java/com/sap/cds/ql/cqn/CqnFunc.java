/*
 * A function call with a name and a list of argument values. accept visits every argument in list
 * order, then the call, so argument visits come before the function's own.
 */
package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A function call.
 */
public interface CqnFunc extends CqnValue {

	/**
	 * @return the function name
	 */
	String func();

	List<CqnValue> args();

	@Override
	default boolean isFunction() {
		return true;
	}

	@Override
	default CqnFunc asFunction() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		args().forEach(a -> a.accept(visitor));
		visitor.visit(this);
	}

}
