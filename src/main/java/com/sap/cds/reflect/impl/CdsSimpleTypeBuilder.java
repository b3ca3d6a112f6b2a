package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CdsSimpleTypeBuilder extends CdsTypeBuilder<CdsSimpleType> {

	protected final CdsBaseType cdsType;
	protected final Map<String, Object> properties;

	public CdsSimpleTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsBaseType cdsType, Map<String, Object> properties) {
		super(annotations, qualifiedName, name);
		this.cdsType = cdsType;
		// The map is kept, not copied; the reader creates a new one for each type.
		this.properties = properties;
	}

	/**
	 * Creates an anonymous simple type of the given base type.
	 */
	public static CdsSimpleType simpleType(CdsBaseType type) {
		// Empty names and no annotations or properties; each call builds a new instance.
		return new CdsSimpleTypeBuilder(Collections.emptyList(), "", "", type, Collections.emptyMap()).build();
	}

	/**
	 * Creates an anonymous simple type without base type, for values of unknown type.
	 */
	public static CdsSimpleType undefinedType() {
		// A null base type marks the type as undefined; see CdsSimpleType.getType.
		return simpleType(null);
	}

	@Override
	public CdsSimpleType build() {
		return new CdsSimpleTypeImpl(annotations, qualifiedName, getName(), cdsType, properties);
	}
}
