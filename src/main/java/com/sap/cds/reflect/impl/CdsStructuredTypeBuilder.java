package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds a structured type whose elements keep the order in which they are added. The built
 * instance is cached, so build() returns the same object every time.
 */
public class CdsStructuredTypeBuilder<T extends CdsStructuredType> extends CdsTypeBuilder<T> {

	private final Map<String, CdsElementBuilder<?>> elements = new LinkedHashMap<>();
	private final CdsKind kind;
	private final String doc;
	private T impl;

	public CdsStructuredTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind,
			String doc) {
		super(annotations, qualifiedName, name);
		this.kind = kind;
		this.doc = doc;
	}

	/**
	 * An element with the same name replaces the earlier one.
	 */
	public void addElement(CdsElementBuilder<?> element) {
		// Sets the back reference first; a replaced element keeps its old reference but is no
		// longer built.
		element.setDeclaringType(this);
		// LinkedHashMap keeps the first position when a name is put again, so the order stays that
		// of the first declaration.
		elements.put(element.getName(), element);
	}

	public void addElements(List<CdsElementBuilder<?>> elements) {
		elements.forEach(this::addElement);
	}

	/**
	 * Creates and adds only for a new name; an existing element is returned as is, whatever kind
	 * it is.
	 */
	public CdsElementBuilder<?> putStructuredElementIfAbsent(String name, Function<String, CdsElementBuilder<?>> factory) {
		CdsElementBuilder<?> element = elements.get(name);
		if (element == null) {
			element = factory.apply(name);
			addElement(element);
		}
		return element;
	}

	/**
	 * Builds the elements, skipping those marked to be ignored, and adds them to the given type.
	 */
	protected void putElements(CdsStructuredTypeImpl impl) {
		// The path is the qualified name plus the element name, e.g. "my.Books.title".
		elements.values().stream().filter(eb -> !eb.toBeIgnored(qualifiedName + "." + eb.getName()))
				.forEach(eb -> impl.addElement(eb.build(impl)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public T build() {
		// Built once; later calls, including those from cyclic references, return the cached
		// instance, and elements added after that are not included.
		if (impl == null) {
			// assigned before the elements are built, so a cyclic reference gets this instance
			CdsStructuredTypeImpl type = new StructuredTypeImpl(annotations, qualifiedName, getName(), kind, doc);
			impl = (T) type;
			putElements(type);
		}
		return impl;
	}

	@Override
	public boolean isStructured() {
		// Lets callers tell structured builders apart before build is called.
		return true;
	}

	private static class StructuredTypeImpl extends CdsStructuredTypeImpl {

		private final CdsKind kind;

		private StructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				CdsKind kind, String doc) {
			super(annotations, qualifiedName, name, doc);
			this.kind = kind;
		}

		@Override
		public CdsKind getKind() {
			return kind;
		}
	}
}
