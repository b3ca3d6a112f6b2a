/*
 * Marks a structured type as an event: its kind is EVENT, and visitors get the CdsEvent overload.
 */
package com.sap.cds.reflect;

/**
 * An event.
 */
public interface CdsEvent extends CdsStructuredType {
	@Override
	default CdsKind getKind() {
		return CdsKind.EVENT;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
