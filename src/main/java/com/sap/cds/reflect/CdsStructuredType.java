package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A type with elements: structured type, aspect, entity or event.
 */
public interface CdsStructuredType extends CdsType {
	/**
	 * Returns the elements in declaration order.
	 * 
	 * @return the elements
	 */
	Stream<CdsElement> elements();

	/**
	 * Returns the element with the given name or dotted path.
	 * 
	 * @param name the element name or path, e.g. "author.name"
	 * @return the element
	 * @throws CdsElementNotFoundException if there is no such element
	 */
	CdsElement getElement(String name);

	/**
	 * Finds the element with the given name or dotted path.
	 * 
	 * @param name the element name or path
	 * @return the element, or an empty Optional
	 */
	Optional<CdsElement> findElement(String name);

	/**
	 * Keeps declaration order and includes virtual keys.
	 */
	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	/**
	 * Returns the elements that are not virtual.
	 * 
	 * @return the concrete elements
	 */
	default Stream<CdsElement> concreteElements() {
		return elements().filter(e -> !e.isVirtual());
	}

	default Stream<CdsElement> concreteNonAssociationElements() {
		// Drops virtual elements first and then associations and compositions; declaration order
		// is kept.
		return concreteElements().filter(e -> !e.getType().isAssociation());
	}

	/**
	 * Returns the association elements, virtual ones included.
	 * 
	 * @return the associations
	 */
	default Stream<CdsElement> associations() {
		// Compositions count as associations here.
		return elements().filter(e -> e.getType().isAssociation());
	}

	/**
	 * Returns the association element with the given name.
	 * 
	 * @param name the association name
	 * @return the association element
	 * @throws CdsElementNotFoundException if there is no association with this name
	 */
	default CdsElement getAssociation(String name) {
		// A dotted path works here too; an element that exists but is no association throws the
		// same exception as a missing one.
		return findElement(name).filter(e -> e.getType().isAssociation())
				.orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	/**
	 * Returns the target of the association with the given name.
	 * 
	 * @param associationName the association name
	 * @return the target entity
	 * @throws CdsElementNotFoundException if there is no association with this name
	 */
	@SuppressWarnings("unchecked")
	default <E extends CdsStructuredType> E getTargetOf(String associationName) {
		// The cast is unchecked, so asking for a subtype the target is not fails with
		// ClassCastException at the caller.
		return (E) getAssociation(associationName).getType().as(CdsAssociationType.class).getTarget();
	}

	@Override
	default boolean isStructured() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
