/*
 * Builds elements from annotations, flags, a default value, a doc text, and either a type builder
 * or an already built type. build uses the ready type if one was set; otherwise it builds one from
 * the type builder and caches it. It then creates a CdsElementImpl tied to the declarator passed
 * in. copy makes a builder from an existing element with a null type builder and its built type
 * set directly. element(name) starts with neither, so type(...) must be called before build.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CdsElementBuilder<T extends CdsType> extends CdsAnnotableBuilder<CdsElement> {
	/** Builds a mutable {@link CdsElement}
	 */

	private String name;
	/**
	 * Null for builders made by element(name) or copy; build relies on type being set in those
	 * cases.
	 */
	private final CdsTypeBuilder<T> typeBuilder;
	private T type;
	private boolean isKey;
	private final boolean isVirtual;
	private final boolean isNotNull;
	private final boolean isLocalized;
	private final Object defaultValue;
	private final String doc;
	/**
	 * Settable only once; later calls to setDeclaringType keep the first value.
	 */
	private CdsDefinitionBuilder<?> declaringType;
	
	/**
	 * @return the typeBuilder
	 */
	public CdsTypeBuilder<T> getTypeBuilder() {
		return typeBuilder;
	}

	public CdsElementBuilder(List<CdsAnnotation<?>> annotations
			, String name
			, CdsTypeBuilder<T> typeBuilder
			, boolean isKey
			, boolean isVirtual
			, boolean isNotNull
			, boolean isLocalized
			, Object defaultValue
			, String doc) {
		super(annotations);
		this.name = name;
		this.typeBuilder = typeBuilder;
		this.isKey = isKey;
		this.isVirtual = isVirtual;
		this.isNotNull = isNotNull;
		this.isLocalized = isLocalized;
		this.defaultValue = defaultValue;
		this.doc = doc;
	}
	
	public static <T extends CdsType> CdsElementBuilder<T> element(String name) {
		// An empty annotation list, all flags false, and no type builder, default or doc.
		return new CdsElementBuilder<>(Collections.emptyList(), name, null, false, false, false, false, null, null);
	}
	
	/**
	 * Copies a built element, reusing its built type rather than a builder.
	 */
	public static CdsElementBuilder<?> copy(CdsElement element) {

		List<CdsAnnotation<?>> annotations = element.annotations()
		.collect(Collectors.toList());
	
		String doc = null;
		Optional<String> elementDoc = element.getDoc();
		if(elementDoc.isPresent())
			doc = elementDoc.get();
		
		// Passing a null builder and then calling type(...) means build never needs a type builder
		// for the copy.
		return new CdsElementBuilder<>(annotations, element.getName(), null, element.isKey(), element.isVirtual()
				, element.isNotNull(), element.isLocalized(), element.defaultValue().orElse(null), doc)
				.type(element.getType());
	}
	
	public CdsElementBuilder<T> name(String name) {
		this.name = name;
		return this;
	}

	public CdsElementBuilder<T> isKey(boolean isKey) {
		this.isKey = isKey;
		return this;
	}
	
	public CdsElementBuilder<T> type(T type) {
		this.type = type;
		return this;
	}
	
	public String getName() {
		return name;
	}

	void setDeclaringType(CdsDefinitionBuilder<?> declaringType) {
		if(this.declaringType == null) {
			this.declaringType = declaringType;
		}
	}
	
	public CdsElement build(CdsDefinition declarator) {
		// the type is built lazily, only if it was not set directly
		if (type == null) {
			// Caching the built type means repeated build calls share one type instance, even for
			// different declarators.
			type = typeBuilder.build();
		}
		return new CdsElementImpl(annotations, name, type, isKey, isVirtual, isNotNull
				, isLocalized, declarator, defaultValue, doc);
	}

	/**
	 * A non-static inner class, so it shares the builder's type parameter T, and each instance
	 * keeps a reference to its builder.
	 */
	class CdsElementImpl extends CdsAnnotatableImpl implements CdsElement
	{
		
		private final String name;
		private final T type;
		
		private final boolean isKey;
		private final boolean isVirtual;
		private final boolean isNotNull;
		private final boolean isLocalized;
		private final Object defaultValue;
		private final CdsDefinition declarator;

				
		public CdsElementImpl(Collection<CdsAnnotation<?>> annotations
				, String name
				, T type
				, boolean isKey
				, boolean isVirtual
				, boolean isNotNull
				, boolean isLocalized
				, CdsDefinition declarator
				, Object defaultValue
				, String doc) {
			
			super(annotations, doc);
			this.name = name;
			this.type = type;
			this.isKey = isKey;
			this.isVirtual = isVirtual;
			this.isNotNull = isNotNull;
			this.isLocalized = isLocalized;
			this.defaultValue = defaultValue;
			this.declarator = declarator;
		}
		
		@Override
		public String getName() {
			return name;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <D extends CdsDefinition> D getDeclaringType() {
			// The cast is unchecked; asking for the wrong definition type fails with a
			// ClassCastException at the caller.
			return (D) declarator;
		}
		
		@Override
		public T getType()
		{
			return type;
		}

		@Override
		public boolean isKey()
		{
			return this.isKey;
		}
		
		@Override
		public boolean isVirtual() {
			return this.isVirtual;
		}
		
		@Override
		public boolean isUnique() {
			// Always throws; uniqueness is not recorded for elements.
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean isNotNull() {
			return this.isNotNull;
		}
		
		@Override
		public boolean isLocalized()
		{
			return this.isLocalized;
		}

		@Override
		public Optional<Object> defaultValue()
		{
			return Optional.ofNullable(defaultValue);
		}

		@Override
		public String toString()
		{
			return this.name;
		}
	}
}
