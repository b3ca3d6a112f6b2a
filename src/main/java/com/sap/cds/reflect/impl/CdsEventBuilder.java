/*
 * Builds events, which either have elements of their own or stand in for another structured type
 * named by a delegation type. Building needs the finished CdsModel: build(CdsModel) returns a
 * plain CdsEventImpl when no delegation type is set, otherwise an EventProxy. The proxy looks up
 * the target type in the model on each element access and rewraps each element so that its
 * declaring type is the event, not the target. The no-argument build is not supported.
 */
package com.sap.cds.reflect.impl;

import com.google.common.base.Objects;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsEventBuilder extends CdsStructuredTypeBuilder<CdsEvent> {

	private final CqnSelect query;
	private final String doc;
	private static final Logger logger = LoggerFactory.getLogger(CdsEventBuilder.class);

	/**
	 * Qualified name of the structured type this event stands for; null for events with elements
	 * of their own.
	 */
	private String delegationType;

	public CdsEventBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CqnSelect query,
			String doc) {
		super(annotations, qualifiedName, name, CdsKind.EVENT, doc);
		this.doc = doc;
		this.query = query;
	}

	public static CdsEventBuilder create(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			String query, String doc) {
		CqnSelect select = null;
		if (query != null) {
			try {
				select = Select.cqn(query);
			} catch (RuntimeException e) {
				// An unparsable query is only logged, and the event is built with a null query.
				logger.warn(String.format("The event %s has an unrecognized query definition: %s - Detailed error message: %s", qualifiedName, query, e));
			}
		}
		return new CdsEventBuilder(annotations, qualifiedName, name, select, doc);
	}

	void addDelegationType(String delegationType) {
		this.delegationType = delegationType;
	}

	@Override
	public CdsEvent build(CdsModel model) {
		// No caching here: each call creates a new event object.
		if (delegationType == null) {
			CdsEventImpl impl = new CdsEventImpl(annotations, qualifiedName, getName(), query, doc);
			putElements(impl);
			return impl;
		} else {
			// The delegation type is not resolved now but on every element call, so the target
			// only has to exist in the model by then.
			return new EventProxy(annotations, qualifiedName, getName(), delegationType, model, doc);
		}
	}

	public static class EventProxy extends CdsStructuredTypeImpl implements CdsEvent {

		private String delegationType;
		private CdsModel model;

		protected EventProxy(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				String delegationType, CdsModel model, String doc) {
			super(annotations, qualifiedName, name, doc);

			this.delegationType = delegationType;
			this.model = model;
		}

		@Override
		public CdsElement getElement(String name) {
			// The model is asked for the target type on each call, and the element is wrapped so
			// that callers see this event as the declaring type.
			return changeDeclarator(model.getStructuredType(delegationType).getElement(name));
		}

		private CdsElement changeDeclarator(CdsElement element) {
			// Each call makes a new wrapper, so comparisons rely on ElementProxy.equals, not on
			// identity.
			return new ElementProxy(element);
		}

		@Override
		public Optional<CdsElement> findElement(String name) {
			// An unknown element name gives an empty Optional here, while getElement leaves that
			// case to the model's getElement.
			return model.getStructuredType(delegationType).findElement(name).map(this::changeDeclarator);
		}

		@Override
		public Stream<CdsElement> elements() {
			return model.getStructuredType(delegationType).elements().map(this::changeDeclarator);
		}

		/*
			equals() and hashCode() of ElementProxy objects consider the element name and the qualified name of
			 the declaring type, so proxies wrapping the same element in different events are not considered equal.
		 */
		private class ElementProxy implements CdsElement {
			private final CdsElement element;
			public ElementProxy(CdsElement element) {
				this.element = element;
			}

			@Override
			public String getName() {
				return element.getName();
			}

			@Override
			public Stream<CdsAnnotation<?>> annotations() {
				return element.annotations();
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T extends CdsType> T getType() {
				return element.getType();
			}

			@Override
			public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
				return element.findAnnotation(name);
			}

			@Override
			public Optional<String> getDoc() {
				return element.getDoc();
			}

			@Override
			public boolean isKey() {
				return element.isKey();
			}

			@Override
			public boolean isVirtual() {
				return element.isVirtual();
			}

			@Override
			public boolean isUnique() {
				return element.isUnique();
			}

			@Override
			public boolean isNotNull() {
				return element.isNotNull();
			}

			@Override
			public boolean isLocalized() {
				return element.isLocalized();
			}

			@Override
			public Optional<Object> defaultValue() {
				return element.defaultValue();
			}

			@Override
			public CdsEvent getDeclaringType() {
				// The only member that does not forward to the wrapped element; EventProxy.this is
				// the enclosing proxy.
				return EventProxy.this;
			}

			@Override
			public boolean equals(Object object) {
				if (this == object)
					return true;
				if (!(object instanceof CdsElement))
					return false;
				CdsElement elementToCompare = (CdsElement) object;

				// Accepts any CdsElement, proxy or not: an element price whose declaring type is
				// named Orders.Created equals any other element price whose declaring type has
				// that same qualified name.
				return elementToCompare.getName().equals(element.getName()) &&
						getDeclaringType().getQualifiedName().equals(elementToCompare.getDeclaringType().getQualifiedName());
			}

			@Override
			public int hashCode() {
				// Built from the same two values that equals compares, so hashCode stays
				// consistent with equals.
				return Objects.hashCode(this.element.getName(), this.getDeclaringType().getQualifiedName()
				);
			}
		}
	}

	/**
	 * Event with elements of its own, filled by putElements in build(CdsModel).
	 */
	private static class CdsEventImpl extends CdsStructuredTypeImpl implements CdsEvent {

		private final CqnSelect query;

		private CdsEventImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				CqnSelect query, String doc) {
			super(annotations, qualifiedName, name, doc);
			this.query = query;
		}
	}

	/**
	 * Not supported, use {@link #build(CdsModel)} instead.
	 */
	@Override
	public CdsEvent build() {
		throw new UnsupportedOperationException();
	}
}
