package com.sap.cds.reflect;

/**
 * Visitor for the CDS model. Every method is a no-op, so implementations override only what they
 * need.
 */
public interface CdsVisitor {
	default void visit(CdsEntity entity) {
	}

	default void visit(CdsEvent event) {
	}

	default void visit(CdsAction action) {
	}

	default void visit(CdsFunction function) {
	}

	default void visit(CdsService service) {
	}

	/**
	 * Entities and events go only to their own overloads, because their accept methods pass the
	 * more specific type.
	 */
	default void visit(CdsStructuredType type) {
	}

	default void visit(CdsSimpleType type) {
	}

	default void visit(CdsArrayedType type) {
	}

	default void visit(CdsAssociationType type) {
	}

	default void visit(CdsElement element) {
	}

	default void visit(CdsParameter parameter) {
	}
}
