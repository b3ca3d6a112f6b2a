/*
 * Immutable simple type whose base type is fixed at construction; it reports kind TYPE, and
 * isSimpleType compares against the stored base type.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collection;
import java.util.Map;

/**
 * A simple type; its base type is null for an undefined type.
 */
public class CdsSimpleTypeImpl extends CdsDefinitionImpl implements CdsSimpleType {

	private final CdsBaseType type;

	protected CdsSimpleTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsBaseType type, Map<String, Object> properties) {
		// Simple types carry no doc comment, so null is passed.
		super(annotations, qualifiedName, name, null);
		this.type = type;
	}

	@Override
	public CdsBaseType getType() {
		// May be null for an undefined type; isSimpleType(null) is then true, because it compares
		// with ==.
		return type;
	}

	@Override
	public CdsKind getKind() {
		return CdsKind.TYPE;
	}
}
