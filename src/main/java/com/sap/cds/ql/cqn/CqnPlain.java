package com.sap.cds.ql.cqn;

/**
 * A plain token, such as an operator or a keyword.
 */
public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default void accept(CqnVisitor visitor) {
		// A leaf: visitors receive the plain token, with no children.
		visitor.visit(this);
	}

}
