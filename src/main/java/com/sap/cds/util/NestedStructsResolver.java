/*
 * Rewrites the columns of a select so that references to structured elements become one column per
 * leaf element. resolve passes each select item to resolveStructElements, which recurses through
 * expands and struct types. While it recurses it carries the path of the enclosing struct as a
 * parent select list value. The joinToSLV overloads prepend that parent path to each item and
 * build a dotted alias. Expands over associations are kept, but their inner items are resolved
 * against the association target and start a fresh path.
 */
package com.sap.cds.util;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resolves references to nested structs into references to their elements.
 */
public class NestedStructsResolver {

	private final CqnSelect select;
	private final CdsStructuredType structType;

	public NestedStructsResolver(CqnSelect select, CdsStructuredType structType) {
		this.select = select;
		this.structType = structType;
	}

	/**
	 * includeAssocs is handed to every recursive call and decides whether association elements are
	 * listed when a structure or star is expanded into its elements. The result is built by
	 * SelectBuilder.copy with the resolved items as its columns.
	 */
	public CqnSelect resolve(boolean includeAssocs) {
		Stream<CqnSelectListItem> resolvedItems = select.items().stream()
				.flatMap(i -> resolveStructElements(structType, null, i, includeAssocs));

		return SelectBuilder.copy(select).columns(resolvedItems);
	}


	/**
	 * parentSLV is null at top level and inside association expands; otherwise it holds the path
	 * of the enclosing struct, e.g. address for the items of address{street}. Items that match no
	 * case are returned unchanged: expands starting with *, expands of elements that are neither
	 * association nor struct, stars on entities and values that are not refs.
	 */
	private static Stream<CqnSelectListItem> resolveStructElements(CdsStructuredType parentStructType,
			CqnSelectListValue parentSLV, CqnSelectListItem sli, boolean includeAssocs) {

		if (sli.isExpand()) {
			CqnExpand expand = sli.asExpand();
			if (!expand.ref().firstSegment().equals("*")) {
				CdsElement element = CdsModelUtils.element(parentStructType, expand.ref().segments());
				if (element.getType().isAssociation()) {
					CdsStructuredType innerStructType = element.getType().as(CdsAssociationType.class).getTarget();
					// The copy keeps the expand's own settings while its items are replaced by the
					// recursively resolved ones; the null parent makes the inner columns relative
					// to the association target.
					ExpandBuilder<?> expandCopy = (ExpandBuilder<?>) ExpressionVisitor.copy(expand, new CqnModifier() {
					});
					expandCopy.items(expand.items().stream()
							.flatMap(i -> resolveStructElements(innerStructType, null, i, includeAssocs))
							.collect(Collectors.toList()));
					return Stream.of(expandCopy);
				} else if (element.getType().isStructured()) {
					CdsStructuredType innerStructType = (CdsStructuredType) element.getType();
					// An expand on a struct is dissolved: for address{street, city} the slv is
					// address, and each inner item becomes its own column such as address.street.
					CqnSelectListValue slv = joinToSLV(parentSLV, expand.ref());
					return expand.items().stream()
							.flatMap(i -> resolveStructElements(innerStructType, slv, i, includeAssocs));
				}
			}
		} else if (sli.isRef()) {
			CdsElement element = CdsModelUtils.element(parentStructType, sli.asRef());
			CqnSelectListValue slv = joinToSLV(parentSLV, sli.asValue());
			if (element.getType().isStructured()) {
				// structureOf yields paths whose first entry is the element itself, so that entry
				// is dropped before joining to slv, which already holds the element.
				return CqnStatementUtils.structureOf(element, includeAssocs)
						.map(e -> joinToSLV(slv, e.subList(1, e.size())));
			} else {
				return Stream.of(slv);
			}
		} else if (sli.isStar() && !(parentStructType instanceof CdsEntity)) {
			return CqnStatementUtils.elementsOf(parentStructType, includeAssocs)
					.map(e -> joinToSLV(parentSLV, e));
		}
		return Stream.of(sli);
	}

	private static CqnSelectListItem joinToSLV(CqnSelectListValue parentRef, List<String> path) {
		return joinToSLV(parentRef, CqnStatementUtils.elementRef(path));
	}

	private static CqnSelectListValue joinToSLV(CqnSelectListValue parentRef, CqnSelectListValue ref) {
		if (parentRef == null) {
			return ref;
		} else {
			return joinToSLV(parentRef.asRef(), parentRef.alias(), ref.asRef(), ref.alias());
		}
	}

	private static CqnSelectListValue joinToSLV(CqnSelectListValue parentRef, CqnStructuredTypeRef ref) {
		if (parentRef == null) {
			return joinToSLV(null, null, ref, ref.alias());
		} else {
			return joinToSLV(parentRef.asRef(), parentRef.alias(), ref, ref.alias());
		}
	}

	/**
	 * Segments of parent and ref are concatenated, and the alias joins each part's own alias or,
	 * lacking one, its dotted segment ids. Example: parent address aliased a and ref street give
	 * the path address.street with alias a.street; without any aliases the alias is
	 * address.street.
	 */
	private static CqnSelectListValue joinToSLV(CqnReference parentRef, Optional<String> parentAlias, CqnReference ref,
			Optional<String> alias) {
		List<CqnReference.Segment> segments = new ArrayList<>();
		List<String> aliases = new ArrayList<>();
		if (parentRef != null) {
			segments.addAll(parentRef.segments());
			aliases.add(alias(parentRef, parentAlias));
		}
		segments.addAll(ref.segments());
		aliases.add(alias(ref, alias));
		return CQL.get(segments).as(String.join(".", aliases));
	}

	private static String alias(CqnReference ref, Optional<String> alias) {
		return alias.orElse(ref.segments().stream().map(s -> s.id()).collect(Collectors.joining(".")));
	}
}
