/*
 * Builds services from their annotations and qualified name alone; the built instance has no doc
 * comment and takes its kind and visitor dispatch from CdsService.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsService;

import java.util.Collection;
import java.util.List;

/**
 * Builds a CdsService. Its name is the part of the qualified name after the last dot.
 */
public class CdsServiceBuilder extends CdsDefinitionBuilder<CdsService> {

	public CdsServiceBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		// For "my.srv.CatalogService" the last dot gives the name "CatalogService"; without a dot
		// lastIndexOf is -1, so the whole qualified name is kept.
		super(annotations, qualifiedName, qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1));
	}

	@Override
	public CdsService build() {
		return new CdsServiceImpl(annotations, qualifiedName, getName());
	}

	private static class CdsServiceImpl extends CdsDefinitionImpl implements CdsService {

		private CdsServiceImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
			super(annotations, qualifiedName, name, null);
		}
	}
}
