/*
 * Base builder for named definitions. It keeps the qualified name and the short name next to the
 * inherited annotations and leaves construction to build(). build(CdsModel) delegates to build()
 * unless a subclass needs the model under construction.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsModel;

import java.util.List;

public abstract class CdsDefinitionBuilder<T extends CdsDefinition> extends CdsAnnotableBuilder<T> {

	protected final String qualifiedName;
	private final String name;

	protected CdsDefinitionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		super(annotations);
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public String getName() {
		return name;
	}

	public abstract T build();

	/**
	 * Builds with access to the model under construction; by default the model is not needed.
	 */
	public T build(CdsModel model) {
		return build();
	}
}
