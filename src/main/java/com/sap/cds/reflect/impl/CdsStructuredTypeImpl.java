/*
 * Stores the built elements of a structured type by name, in insertion order, and resolves element
 * lookups. Dotted paths step through nested structures and association targets. Subclasses supply
 * the kind, and the builder adds elements through the package-private addElement.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Holds the elements of a structured type in declaration order. The kind comes from the
 * subclasses.
 */
public abstract class CdsStructuredTypeImpl extends CdsDefinitionImpl implements CdsStructuredType {

	/**
	 * Keyed by element name; a later element with the same name replaces the earlier one but keeps
	 * its original position.
	 */
	private final Map<String, CdsElement> elements = new LinkedHashMap<>();

	protected CdsStructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			String doc) {
		super(annotations, qualifiedName, name, doc);
	}

	void addElement(CdsElement element) {
		elements.put(element.getName(), element);
	}

	@Override
	public Stream<CdsElement> elements() {
		return elements.values().stream();
	}

	@Override
	public CdsElement getElement(String name) {
		return findElement(name).orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	/**
	 * A dotted name is a path, followed through structured element types and association targets.
	 */
	@Override
	public Optional<CdsElement> findElement(String name) {
		// An exact match is tried first, so an element whose own name contains a dot is found
		// directly; a name with no dot and no match yields an empty result.
		CdsElement element = elements.get(name);
		int dot = name.indexOf('.');
		if (element != null || dot < 0) {
			return Optional.ofNullable(element);
		}
		String rest = name.substring(dot + 1);
		// Splits at the first dot: "author.address.city" resolves "author", then looks up
		// "address.city" in its type, recursing one segment at a time.
		return findElement(name.substring(0, dot)).flatMap(e -> findElement(e.getType(), rest));
	}

	private static Optional<CdsElement> findElement(CdsType type, String path) {
		if (type.isStructured()) {
			return type.as(CdsStructuredType.class).findElement(path);
		}
		if (type.isAssociation()) {
			return type.as(CdsAssociationType.class).getTarget().findElement(path);
		}
		// A type that is neither structured nor an association ends the path with no result.
		return Optional.empty();
	}
}
