package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.parser.VersionParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsVersion;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static helpers for reading associations, keys and reference paths out of a CDS model.
 */
public class CdsModelUtils {

	private static final String UNDERSCORE = "_";

	/**
	 * Fallback when the model carries no creator meta entry or it cannot be parsed.
	 */
	private static final CdsVersion DEFAULT_COMPILER_VERSION = new CdsVersion(1, 0, 0, 0);

	private CdsModelUtils() {}

	/**
	 * @return true if the association can point to a single entity only, false else
	 */
	public static boolean isSingleValued(CdsType associationElement) {
		// Compares the target max as text, so only the literal "1" counts as single valued.
		return associationElement.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("1");
	}

	/**
	 * @return true if the association can point to more than one entity, false else
	 */
	public static boolean isToMany(CdsType associationElement) {
		return associationElement.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("*");
	}

	/**
	 * @return true if the association might have more than one association refering to a single entity, false else
	 */
	public static boolean isManyTo(CdsType associationElement) {
		// Any source max other than "1", including "*", counts as many-to.
		return !associationElement.as(CdsAssociationType.class).getCardinality().getSourceMax().equals("1");
	}
	
	/**
	 * @return true if the association can point to a single entity only, is no onCondition association
	 */
	public static boolean managedToOne(CdsType associationElement) {
		if (associationElement.isAssociation()) {
			CdsAssociationType assoc = associationElement.as(CdsAssociationType.class);
			// Managed means to-one with no on condition; associations that have one are not
			// managed.
			return isSingleValued(assoc) && !assoc.onCondition().isPresent();
		}
		return false;
	}

	/**
	 * @param assoc a forward mapped association
	 * @return the key names of the association target
	 */
	public static Set<String> targetKeys(CdsElement assoc) {
		return keyNames(assocType(assoc).getTarget());
	}

	/**
	 * @param forwardMappedAssoc a forward mapped association
	 * @return the source key element names
	 */
	public static Set<String> assocKeys(CdsElement forwardMappedAssoc) {
		Set<String> assocKeys = AssociationAnalyzer.refElements(forwardMappedAssoc)
			.map(CdsElement::getName)
			.collect(Collectors.toSet());
		// An unmanaged association has no ref elements, so the source keys are taken from the last
		// segment of each fk-mapping value of its on condition.
		if (assocKeys.isEmpty()) {
			// derive from ON condition
			assocKeys = new OnConditionAnalyzer(forwardMappedAssoc, false).getFkMapping().values()
				.stream()
				.flatMap(CqnValue::ofRef)
				.map(CqnReference::lastSegment)
				.collect(Collectors.toSet());
		}
		return assocKeys;
	}

	/**
	 * @return both flat keys and fk names
	 */
	public static Set<String> keyNames(CdsStructuredType type) {
		return resolveKeys(type).collect(Collectors.toSet());
	}

	/**
	 * Virtual keys are skipped because they have no stored column.
	 */
	private static Stream<String> resolveKeys(CdsStructuredType entity) {
		return entity.keyElements()
			.filter(k -> !k.isVirtual())
			.flatMap(CdsModelUtils::resolveKeys);
	}

	/**
	 * Association keys are flattened recursively to foreign key names: key "author" targeting key
	 * "ID" yields "author_ID", and a nested one yields "a_b_ID".
	 */
	private static Stream<String> resolveKeys(CdsElement element) {
		if (element.getType().isAssociation()) {
			return AssociationAnalyzer.refElements(element)
				.flatMap(CdsModelUtils::resolveKeys)
				.map(k -> element.getName() + UNDERSCORE + k);
		} else {
			return Stream.of(element.getName());
		}
	}

	private static CdsAssociationType assocType(CdsElement element) {
		return element.getType().as(CdsAssociationType.class);
	}

	public static Optional<CdsElement> findElement(CdsStructuredType struct, CqnElementRef ref) {
		String path = relativePath(struct, ref.segments());
		return struct.findElement(path);
	}

	public static CdsElement element(CdsStructuredType struct, CqnElementRef ref) {
		return element(struct, ref.segments());
	}

	public static CdsElement element(CdsStructuredType struct, List<? extends CqnReference.Segment> segments) {
		String path = relativePath(struct, segments);
		return struct.getElement(path);
	}

	private static String relativePath(CdsStructuredType struct, List<? extends CqnReference.Segment> segments) {
		// A leading segment equal to the struct's qualified name is dropped, as are $self
		// segments; for struct "Books", refs Books.title and $self.title both give "title".
		// segments must not be empty.
		int skip = segments.get(0).id().equals(struct.getQualifiedName()) ? 1 : 0;
		return segments.stream().skip(skip)
				.map(CqnReference.Segment::id)
				.filter(id -> !id.equals(CdsConstants.$SELF))
				.collect(Collectors.joining("."));
	}

	public static boolean isContextElementRef(CqnElementRef ref) {
		// These refs name request context values such as the current time or user, not model
		// elements.
		switch(ref.firstSegment()) {
		case CdsConstants.$NOW:
		case "$at":
		case CdsConstants.$USER:
			return true;
		}
		return false;
	}

	/**
	 * Returns the entities for all segments. The resulting list's index aligns with the segments list's index.
	 * The resulting list may contain the same entity multiple times.
	 */
	public static List<CdsEntity> entities(CdsModel model, List<? extends CqnReference.Segment> segments) {
		List<CdsEntity> entities = new ArrayList<>(segments.size());
		Iterator<? extends CqnReference.Segment> iter = segments.iterator();
		if (iter.hasNext()) {
			// The first segment names an entity in the model and each later one an association
			// followed from the previous entity; a segment that does not resolve is not checked
			// here.
			CdsEntity e = model.getEntity(iter.next().id());
			entities.add(e);
			while (iter.hasNext()) {
				e = e.getTargetOf(iter.next().id());
				entities.add(e);
			}
		}
		return entities;
	}

	/**
	 * Returns the entities for all segments. The resulting list's index aligns with the segments list's index.
	 * The resulting list may contain the same entity multiple times.
	 */
	public static List<CdsEntity> entities(CdsEntity root, List<? extends CqnReference.Segment> segments) {
		// Always starts with root; a first segment equal to root's name is skipped so it is not
		// resolved twice. The LinkedList type is relied on by the cast in entity(CdsEntity, List).
		LinkedList<CdsEntity> entities = new LinkedList<>();
		entities.add(root);
		boolean firstSegment = true;
		for (CqnReference.Segment seg : segments) {
			// firstSegment stays true after a skip, so repeated leading root names are also
			// skipped.
			if (firstSegment && root.getQualifiedName().equals(seg.id())) {
				continue;
			}
			entities.add(entities.getLast().getTargetOf(seg.id()));
			firstSegment = false;
		}
		return entities;
	}

	/**
	 * Returns the last entity from collected by {@link #entities(CdsEntity, List)}.
	 * E.g. used to find the target entity of an reference to access the column in a view.
	 */
	public static CdsEntity entity(CdsEntity root, List<? extends CqnReference.Segment> segments) {
		// The cast holds because entities(CdsEntity, List) always builds a LinkedList.
		return ((LinkedList<CdsEntity>) entities(root, segments)).getLast();
	}

	public static CdsStructuredType target(CdsStructuredType root, List<? extends CqnReference.Segment> segments) {
		CdsStructuredType target = root;
		for (CqnReference.Segment seg : segments) {
			target = target.getTargetOf(seg.id());
		}
		return target;
	}

	public static CdsEntity entity(CdsModel model, List<? extends CqnReference.Segment> segments) {
		CdsEntity entity = model.getEntity(segments.get(0).id());
		return entity(entity, segments);
	}

	public static CdsEntity entity(CdsModel model, CqnStructuredTypeRef ref) {
		CdsEntity entity = model.getEntity(ref.firstSegment());
		return entity(entity, ref.segments());
	}

	public static boolean isReverseAssociation(CdsElement assoc) {
		CdsAssociationType association = (CdsAssociationType) assoc.getType();
		// Any to-many association is taken as reverse; otherwise the on condition must cover all
		// source keys.
		if (association.getCardinality().getTargetMax().equalsIgnoreCase("*")) {
			return true;
		}
		return referencesAllKeysOfSource(assoc);
	}

	public static CdsVersion compilerVersion(CdsModel model) {
		String creator = (String) model.getMeta(CdsConstants.CREATOR);
		if (creator == null) {
			return DEFAULT_COMPILER_VERSION;
		}
		try {
			// Expects a creator starting with "CDS Compiler v"; the prefix length is cut off
			// before parsing. A creator shorter than the prefix throws
			// StringIndexOutOfBoundsException, which is not caught here.
			return VersionParser.parse(creator.substring("CDS Compiler v".length()));
		} catch (IllegalArgumentException e) {
			return DEFAULT_COMPILER_VERSION;
		}
	}

	private static boolean referencesAllKeysOfSource(CdsElement assoc) {
		CdsAssociationType association = (CdsAssociationType) assoc.getType();
		Optional<CqnPredicate> onCond = association.onCondition();
		if (!onCond.isPresent()) {
			return false;
		}
		Set<String> sourceKeys = keyNames((CdsStructuredType) assoc.getDeclaringType());
		// IsActiveEntity is ignored, so an on condition need not mention it to cover all keys.
		sourceKeys.remove("IsActiveEntity");
		onCond.get().accept(new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				// A $self reference counts as covering every source key.
				if (ref.lastSegment().equals(CdsConstants.$SELF)) {
					sourceKeys.clear();
				} else if (ref.segments().size() == 1) {
					sourceKeys.remove(ref.lastSegment());
				}
			}
		});
		return sourceKeys.isEmpty();
	}

	/**
	 * Returns null when the node has no doc property.
	 */
	public static String getDoc(JsonNode csn) {
		if (csn.has(CdsConstants.DOC)) {
			return csn.get(CdsConstants.DOC).asText();
		} else {
			return null;
		}
	}

	/**
	 * Returns whether the given association has a cascading behavior defined by an {@code @cascade.X} or {@code @cascade.all} annotation.
	 */
	public static boolean isCascading(CascadeType cascadeType, CdsElement association) {
		CdsType type = association.getType();
		if (!type.isAssociation()) {
			return false;
		}

		// find the relevant annotation values and apply defaults if annotations are not present
		Optional<CdsAnnotation<Boolean>> cascade = association.findAnnotation("cascade." + cascadeType);
		if (!cascade.isPresent()) {
			cascade = association.findAnnotation("cascade.all");
		}

		return cascade
				.map(CdsAnnotation::getValue)
				.orElseGet(() ->
					// Composition type is cascading by default, Association type is not
					type.as(CdsAssociationType.class).isComposition()
				);
	}

	public static String getFullRefPath(CqnSelectListValue val) {
		if (val.isRef()) {
			return val
					.asRef()
					.segments()
					.stream()
					.map(CqnReference.Segment::id)
					.collect(Collectors.joining("."));
		}

		return val.displayName();
	}

	public static enum CascadeType {
		ALL, INSERT, UPDATE, DELETE;

		@Override
		public String toString() {
			// Lower case names give annotation keys like "cascade.delete"; Locale.US avoids
			// locale-dependent case mapping.
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * Walks managed to-one associations depth first down to simple elements and yields one
	 * single-entry map per leaf, mapping it to its path of names; for author -> ID the path is
	 * [author, ID]. Elements that are neither managed to-one nor simple yield nothing.
	 */
	public static Stream<Map<CdsElement, List<String>>> resolveManagedToOneAssociationMapping(CdsElement element) {
		Deque<CdsElementRefSegHolder> stack = new ArrayDeque<>();
		stack.push(new CdsElementRefSegHolder(element, new ArrayList<>()));
		Stream<Map<CdsElement, List<String>>> stream = Stream.empty();
		while (!stack.isEmpty()) {
			CdsElementRefSegHolder holder = stack.pop();
			CdsElement current = holder.getElement();
			List<String> currentPath = holder.getPath();
			if (managedToOne(current.getType())) {
				currentPath.add(current.getName());
				List<CdsElement> refElements =
						AssociationAnalyzer.refElements(current).collect(Collectors.toList());
				Stream<CdsElement> s;
				if (refElements.isEmpty()) {
					CdsAssociationType assocType = assocType(current);
					// Without ref elements the target's keys are used; virtual keys are filtered
					// out below.
					s = assocType.getTarget().keyElements();
				} else {
					s = refElements.stream();
				}
				s.filter(key -> !key.isVirtual())
						.forEach(key -> stack.push(new CdsElementRefSegHolder(key, new ArrayList<>(currentPath))));
			} else if (current.getType().isSimple()) {
				currentPath.add(current.getName());

				Map<CdsElement, List<String>> m = new HashMap<>();
				m.put(current, new ArrayList<>(currentPath));
				// Prepending reverses the stack's pop order.
				stream = Stream.concat(Stream.of(m), stream);
			}
		}
		return stream;
	}

	// Helper class to store both the element reference and the path information in the stack
	private static class CdsElementRefSegHolder {
		private final CdsElement element;
		private final List<String> path;

		public CdsElementRefSegHolder(CdsElement element, List<String> path) {
			this.element = element;
			this.path = path;
		}

		public CdsElement getElement() {
			return element;
		}

		public List<String> getPath() {
			return path;
		}
	}
}
