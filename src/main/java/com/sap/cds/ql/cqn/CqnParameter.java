/*
 * A named parameter value whose accept visits only the parameter itself.
 */
package com.sap.cds.ql.cqn;

/**
 * A named parameter.
 */
public interface CqnParameter extends CqnValue {

	String name();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
