/*
 * Turns one CqnValue into an entry of a select list, with an optional alias. An element ref
 * becomes a view that takes its name, alias and JSON from the ref, and as() stores the alias on
 * the ref itself. Any other value keeps the alias in the entry. refToSlv is what SelectBuilder
 * uses to normalise every column it is given.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

/**
 * Builder for {@link CqnSelectListValue} instances.
 * 
 */
public class SelectListValueBuilder {

	//
	// Fields
	// 

	private final CqnValue value;
	/**
	 * Stays null when as() is never called; the entry for a non-ref value then has no alias.
	 */
	private String alias = null;

	//
	// Construction
	//
	
	private SelectListValueBuilder(CqnValue value) {
		this.value = value;
	}

	public static SelectListValueBuilder select(CqnValue value) {
		return new SelectListValueBuilder(value);
	}

	public static CqnSelectListValue select(CqnElementRef ref) {
		return new SelectListValueBuilder(ref).build();
	}

	public static CqnSelectListItem refToSlv(Selectable selectable) {
		if (selectable instanceof CqnElementRef) {
			CqnElementRef elementRef = (CqnElementRef) selectable;
			return select(elementRef); 
		} else if(selectable instanceof StructuredType<?>) {
			// A structured type is first turned into an element ref for its reference path.
			CqnElementRef elementRef = ElementRefImpl.elementRef(((StructuredType<?>) selectable).asRef());
			return select(elementRef);
		}
		else return (CqnSelectListItem) selectable;
	}
	
	//
	// Methods
	// 
	
	public SelectListValueBuilder as(String alias) {
		// For a ref, the alias is also set on the value itself, because the ref entry built later
		// reads its alias from the ref.
		if(value.isRef())
			((Value) value).as(alias);
		this.alias = alias;
		return this;
	}

	public CqnSelectListValue build() {
		// A ref entry ignores the alias field and relies on as() having set the alias on the ref.
		if(value.isRef())
			return new CqnSelectListRefImpl(value.asRef());
		else return new CqnSelectListValueImpl(value, alias);
	}
	
	//
	// Inner classes
	// 
	
	private static class CqnSelectListRefImpl implements CqnSelectListValue {

		private final CqnElementRef ref;

		private CqnSelectListRefImpl(CqnElementRef ref) {
			this.ref = ref;
		}

		@Override
		public CqnValue value() {
			return ref;
		}

		@Override
		public String displayName() {
			return ref.displayName();
		}

		@Override
		public Optional<String> alias() {
			return ref.alias();
		}

		@Override
		public String toJson() {
			return ref.toJson();
		}
		
		@Override
		public String toString() {
			return ref.toJson();
		}
	}

	private static class CqnSelectListValueImpl implements CqnSelectListValue {

		private final CqnValue value;
		private final String alias;

		private CqnSelectListValueImpl(CqnValue value, String alias) {
			this.value = value;
			this.alias = alias;
		}

		@Override
		public CqnValue value() {
			return value;
		}

		@Override
		public String displayName() {
			// Returns null when no alias was given.
			return alias;
		}

		@Override
		public Optional<String> alias() {
			return Optional.ofNullable(alias);
		}

		@Override
		public String toJson() {
			if(alias != null) {
				// A plain value is wrapped in an "xpr" array before "as" is added, and other
				// values become the object that carries the alias.
				Jsonizer object = value instanceof CqnPlain ? Jsonizer.object("xpr", new CqnValue[] { value }) : Jsonizer.object(value);
				return object.put("as", alias).toJson();
			} else {
				return value.toJson();
			}
			
		}
		
		@Override
		public String toString() {
			return toJson();
		}
	}


}
