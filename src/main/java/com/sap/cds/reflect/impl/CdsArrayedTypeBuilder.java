/*
 * Builds an arrayed type from a builder for its item type. build turns the item builder into a
 * CdsType and wraps it in a CdsArrayedType whose kind is always TYPE and which has no doc text.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CdsArrayedTypeBuilder extends CdsTypeBuilder<CdsArrayedType> {
	private CdsTypeBuilder<?> itemsType;
	private CdsArrayedType impl;

	private String name;

	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsTypeBuilder<?> itemsType) {
		super(annotations, qualifiedName, name);
		this.itemsType = itemsType;
		this.name = name;
	}
	
	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		this(annotations, qualifiedName, name,	null);
	}

	public static CdsArrayedType arrayedType(CdsTypeBuilder<?> itemsType) {
		// Creates and builds in one step an arrayed type with no annotations and empty qualified
		// and plain names.
		return new CdsArrayedTypeBuilder(Collections.emptyList(), "", "", itemsType).build();
	}
	
	/**
	 * Needed after the three-argument constructor: build calls itemsType.build(), so the item type
	 * must be set before the first build.
	 */
	public void setItemsType(CdsTypeBuilder<?> type) {
		this.itemsType = type;
	}
	
	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public CdsArrayedType build() {
		// Built once and cached, so a later setItemsType does not change the result.
		if (impl == null) {
			CdsType immutableType = (CdsType) itemsType.build();
			impl = new CdsArrayedTypeImpl(annotations, qualifiedName, getName(), immutableType); 
		}
		return impl;
	}
	
	@Override
	public boolean isArrayed() {
		return true;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	private static class CdsArrayedTypeImpl extends CdsDefinitionImpl implements CdsArrayedType {
		private final CdsType itemsType;

		private CdsArrayedTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsType itemsType) {
			super(annotations, qualifiedName, name, null);
			this.itemsType = itemsType;
		}

		@SuppressWarnings("unchecked")
		@Override
		public CdsType getItemsType() {
			return itemsType;
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}
	}

}
