/*
 * Base builder for types; subclasses override isStructured or isArrayed to report their shape
 * before anything is built.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsType;

import java.util.List;

public abstract class CdsTypeBuilder<T extends CdsType> extends CdsDefinitionBuilder<T> {

	protected CdsTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		super(annotations, qualifiedName, name);
	}

	public boolean isStructured() {
		return false;
	}

	public boolean isArrayed() {
		return false;
	}
}
