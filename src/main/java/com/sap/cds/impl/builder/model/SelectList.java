/*
 * Holds the nested select list of an inline or expand item: the reference, the kind, the ordered
 * items and an element-name mapping. Items are appended one at a time or replaced as a whole, and
 * all() replaces them with a single star. create dispatches to InlineBuilder or ExpandBuilder.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SelectList implements CqnSelectList {

	public enum Type {
		INLINE, EXPAND;

		@Override
		public String toString() {
			// Uses a fixed locale so the lowercase names "inline" and "expand" do not depend on
			// the default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	private final StructuredTypeRef ref;
	private final List<CqnSelectListItem> items = new ArrayList<>();
	private final Map<String, String> elementMapping = new HashMap<>();
	private final Type type;

	SelectList(StructuredTypeRef ref, Type type) {
		// An expand over a reference with no segments gets a reference to "*" instead; an empty
		// inline reference is kept as it is.
		this.ref = type == Type.EXPAND && ref.segments().isEmpty() ? StructuredTypeRefImpl.typeRef("*") : ref;
		this.type = type;
	}

	public static SelectList create(StructuredTypeRef ref, Type type) {
		return type == Type.INLINE ? InlineBuilder.inline(ref) : ExpandBuilder.expand(ref);
	}

	public Type type() {
		return type;
	}

	@Override
	public StructuredTypeRef ref() {
		return ref;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}

	public SelectList all() {
		items.clear();
		items.add(CQL.star());
		return this;
	}

	public SelectList items(Selectable item) {
		// Appends after the existing items, converting the selectable with refToSlv.
		items.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	public SelectList items(Iterable<? extends Selectable> items) {
		// Clears first, so this overload replaces the items, unlike the single-item form.
		this.items.clear();
		items.forEach(this::items);
		return this;
	}

	@Override
	public boolean isInline() {
		return type == Type.INLINE;
	}

	@Override
	public boolean isExpand() {
		return type == Type.EXPAND;
	}

	@Override
	public String toString() {
		return toJson();
	}

	public void setElementMapping(Map<String, String> mapping) {
		// Merges into the existing map, and keys already present are overwritten.
		// getElementMapping returns this same mutable map.
		elementMapping.putAll(mapping);
	}

	public Map<String, String> getElementMapping() {
		return elementMapping;
	}
}
