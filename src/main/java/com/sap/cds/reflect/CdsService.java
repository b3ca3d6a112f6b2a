/*
 * A service is a plain definition that reports kind SERVICE and sends visitors to the CdsService
 * overload.
 */
package com.sap.cds.reflect;

/**
 * A service.
 */
public interface CdsService extends CdsDefinition {
	@Override
	default CdsKind getKind() {
		return CdsKind.SERVICE;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
