/*
 * Static helpers that inspect and rewrite CQN statements against CDS model types. Wildcard items
 * are expanded into element refs taken from a row type. A synthetic row type is built from a
 * select list, recursing into inline and expand lists. Expands are rewritten in two passes: an
 * expand-all item becomes one expand per association, and to-one expands that select only refs
 * become inline lists with dotted aliases. Several methods change the statement they are given, by
 * casting to builder types or by editing its entry maps, rather than returning a copy.
 */
package com.sap.cds.util;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.CdsArrayedTypeBuilder;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Only static members; the private constructor blocks instantiation, and the only static state is
 * the constants $JSON, $JSON_LIST, ANONYM_MARKER and Count.ALL.
 */
public class CqnStatementUtils {

	/**
	 * Name of an element that, when the row type declares it, replaces the whole wildcard
	 * expansion in resolveStar with a single column of this name.
	 */
	public static final String $JSON = "$json";

	private CqnStatementUtils() {
	}

	/**
	 * Only the top-level items are tested, so an expand nested inside another select list is not
	 * seen here.
	 */
	public static boolean containsExpand(CqnSelect select) {
		return select.items().stream().anyMatch(Expand.class::isInstance);
	}

	/**
	 * Keeps only top-level items that are plain refs, as select list values; expressions, stars
	 * and expands are dropped.
	 */
	public static Stream<CqnSelectListValue> selectedRefs(CqnSelect select) {
		return select.items().stream().filter(CqnSelectListItem::isRef).map(CqnSelectListItem::asValue);
	}

	/**
	 * Plainly selects a list of elements which are added as <em>hidden</em> attributes.<br>
	 * Using hidden attributes might be necessary to access properties, which are not returned by default, e.g.,
	 * ETag's, or properties, which are needed for calculations like @Core.Computed annotated elements.<br>
	 * Note: Hidden attributes are returned using their element name prefixed with '@'.
	 * 
	 * @param elements A list of element names, which should be added as hidden attributes.
	 * 
	 * @param select The select query, where the elements should be added to
	 */
	public static void selectHidden(Collection<String> elements, CqnSelect select) {
		// The select is changed in place and must be a SelectBuilder, otherwise the cast fails.
		// For the element "etag" it adds the item etag as "@etag" and puts "@etag" into the
		// excludes.
		SelectBuilder<?> query = (SelectBuilder<?>) select;
		elements.forEach(k -> {
			String alias = "@" + k;
			((SelectBuilder<?>) query).addItem(CQL.get(k).as(alias));
			// mark as hidden attribute
			query.addExclude(alias);
		});
	}

	/**
	 * True when a top-level item is a ref, or when a nested select list is empty, has a star, or
	 * holds a ref at any depth. An empty nested list counts because containsSelectStar treats
	 * empty as a star.
	 */
	public static boolean containsRef(List<CqnSelectListItem> items) {
		return items.parallelStream().anyMatch(i -> {
			if (i.isRef()) {
				return true;
			} else if (i.isSelectList()) {
				List<CqnSelectListItem> slItems = i.asSelectList().items();
				return containsSelectStar(slItems) || containsRef(slItems);
			} else {
				return false;
			}
		});
	}

	/**
	 * Builds the WHERE for an update from its existing where plus one equality per key element
	 * found among the update's elements. The keys are then removed from every entry map, so the
	 * statement's data is changed. Example: keys {ID}, data {ID: 5, name: "x"}, no where,
	 * useParameters false gives ID = 5, and the entry becomes {name: "x"}.
	 */
	public static CqnPredicate extractTargetFilter(CdsStructuredType rowType, CqnUpdate update, boolean useParameters) {
		List<CqnPredicate> predicates = new ArrayList<>();
		update.where().ifPresent(predicates::add);
		Set<String> keys = CdsModelUtils.keyNames(rowType);
		update.elements().filter(keys::contains)
				.map(key -> CQL.get(key).eq(useParameters ? CQL.param(key) : update.data().get(key))).forEach(predicates::add);
		update.entries().forEach(data -> keys.forEach(data::remove));
		return ExpressionImpl.join(predicates);
	}

	/**
	 * Resolves the placeholder '$key'.<br>
	 * For a single key entity, the '$key' is replaced with the key name.
	 * 
	 * @param rowType   The rowType of the statement
	 * @param statement A select/update/... statement, where key path is resolved
	 * @return The modified statement
	 */
	public static <S extends CqnStatement> S resolveKeyPlaceholder(CdsStructuredType rowType, S statement) {

		// Copies the statement and rewrites each element ref through the modifier; refs that are
		// not the placeholder are returned unchanged.
		return CQL.copy(statement, new Modifier() {
			@Override
			public Value<?> ref(ElementRef<?> ref) {
				if (isKeyPlaceholder(ref)) {
					// $key
					boolean singleKey = rowType.keyElements().count() == 1;
					// Zero keys as well as several keys are rejected, because "$key" can then name
					// no single element.
					if (!singleKey) {
						throw new CqnValidationException(
								"The entity " + rowType + " must have a single key to be filtered with 'byId'");
					}
					CdsElement key = rowType.keyElements().findFirst().get();
					String keyName = key.getName();
					// The ref's root segment is renamed in place and the same ref is returned.
					// Example: single key "ID" turns the ref $key into ID.
					ref.rootSegment().id(keyName);
				}
				return ref;
			}

			private boolean isKeyPlaceholder(CqnElementRef ref) {
				return ref.segments().size() == 1 && "$key".equals(ref.firstSegment());
			}
		});
	}

	/**
	 * Calculates WHERE condition for target access from the provided update data.<br>
	 * The calculated WHERE conditions are added to the given update statement.
	 * 
	 * @param rowType       The row type of the table.
	 * @param update        The update query
	 * @param useParameters If true, CQN parameters are used for the values in the WHERE clause, actual values otherwise.
	 * @see #targetRef(CqnUpdate)
	 */
	public static void moveKeyValuesToWhere(CdsStructuredType rowType, CqnUpdate update, boolean useParameters) {
		((Update<?>) update).where(extractTargetFilter(rowType, update, useParameters));
	}

	/**
	 * Counts the update's target rows: the same entity ref, with the update's where copied when
	 * present.
	 */
	public static CqnSelect countAllQuery(CqnUpdate update) {
		Select<?> select = countAll(update);
		update.where().ifPresent(select::where);
		return select;
	}

	/**
	 * Wraps the select as a subquery so that count(*) runs over its rows. Ordering and paging are
	 * not copied into the inner query, so the count is taken over every row that matches the
	 * where, search, group by and having.
	 */
	public static CqnSelect inlineCountQuery(CqnSelect select) {
		CqnStructuredTypeRef ref = select.ref();
		// from(ref) creates the subquery
		Select<?> inner = Select.from(ref);
		// With DISTINCT the original items must stay, since they decide which rows are duplicates;
		// without it a constant column is enough.
		if (select.isDistinct()) {
			// e.g. SELECT count(*) FROM SELECT DISTINCT col1 FROM A x
			inner.columns(select.items());
			inner.distinct();
		} else {
			// e.g. SELECT count(*) FROM SELECT 1 FROM A x
			inner.columns(CQL.plain("1").as("one"));
		}
		select.where().ifPresent(inner::where);
		select.search().ifPresent(inner::search);
		inner.groupBy(select.groupBy());
		select.having().ifPresent(inner::having);
		return Select.from(inner).columns(Count.ALL);
	}

	/**
	 * Creates a 'SELECT count(*) FROM ...' statement from the given propagating
	 * statement.
	 * 
	 * @param statement The statement for the target access.
	 * @return A <tt>Select</tt> statement selecting the count
	 */
	public static Select<?> countAll(CqnStatement statement) {
		// Uses statement.ref(), so the statement's source must be an entity ref; no where or other
		// clause is copied.
		CqnStructuredTypeRef ref = statement.ref();
		Select<?> select = Select.from(ref);
		select.columns(Count.ALL);
		return select;
	}

	/**
	 * Modifier mixin that rebuilds a negation node by calling not() on the already-copied inner
	 * predicate.
	 */
	public static interface NegationResolver extends Modifier {
		@Override
		default Predicate negation(Predicate p) {
			return p.not();
		}
	}

	/**
	 * Combines negation handling and connective merging; used as the base of the anonymous
	 * modifiers in simplifyPredicate and simplify.
	 */
	private static class Simplifier implements NegationResolver, LogicalOpertionsSimplifier {
	}

	/**
	 * Typesafe API to handle returned counts.
	 */
	public static interface Count {
		/**
		 * The COUNT(*) function with LONG as return type.
		 */
		CqnSelectListItem ALL = CQL.func("COUNT", CQL.plain("*")).type(Long.class).as("count");

		/**
		 * Count value read from a row produced by a count query.
		 */
		long getCount();
	}

	/**
	 * Approximately simplifies the given predicate.
	 * <ul>
	 * <li>Removes redundant "NOT" expression operations.</li>
	 * <li>Simplifies logical operations by creating nested conjunctions and
	 * disjunctions.</li>
	 * </ul>
	 * 
	 * @param pred The predicate to simplified.
	 * @return The simplified predicate
	 */
	public static Predicate simplifyPredicate(CqnPredicate pred) {
		// The empty anonymous subclass only instantiates Simplifier, so both default rewrites
		// apply to every node of the copied predicate.
		return ExpressionVisitor.copy(pred, new Simplifier() {
		});
	}

	/**
	 * Tries to combine AND and OR predicates. The resulting predicate is a
	 * Conjunction or a Disjunction
	 * 
	 * @see Conjunction
	 * @see Disjunction
	 */
	public static interface LogicalOpertionsSimplifier extends Modifier {
		/**
		 * AND operands are collected with Conjunction._and(); every other operator, in practice
		 * OR, goes to Disjunction._or().
		 */
		@Override
		default Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
			if (op == CqnConnectivePredicate.Operator.AND) {
				return predicates.stream().collect(Conjunction._and());
			} else {
				return predicates.stream().collect(Disjunction._or());
			}
		}
	}

	/**
	 * When items are empty or contain a star, a row type with a $json element yields only that
	 * column, and other items and exclusions are ignored. Otherwise each leaf element becomes a
	 * ref whose alias is its dotted path, excluded display names are removed, and the non-star
	 * items are appended. The input list itself is returned when there is no star, and callers
	 * detect "changed" by identity.
	 */
	public static List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items, Collection<String> excluding,
			CdsStructuredType rowType, boolean includeAssocs) {
		if (containsSelectStar(items)) {
			if (has$jsonElement(rowType)) {
				return $JSON_LIST;
			}
			// Example: elements {ID, addr: {street, city}, virtual v}, items [*, price * 2 as p],
			// excluding [ID] give [addr.street, addr.city, p]. An exclusion matches the full
			// dotted name, so excluding "addr" would not drop addr.street.
			List<CqnSelectListItem> resolved = elementsOf(rowType, includeAssocs).map(CqnStatementUtils::elementRef)
				.filter(n -> !excluding.contains(n.displayName()))
				.collect(Collectors.toList());
			items.stream().filter(sli -> !sli.isStar()).forEach(resolved::add);
			return resolved;
		} else {
			return items;
		}
	}

	/**
	 * The ids become the ref's segments and also the dotted alias, e.g. [addr, city] becomes the
	 * ref addr.city as "addr.city".
	 */
	static CqnSelectListValue elementRef(List<String> ids) {
		String alias = ids.stream().collect(Collectors.joining("."));
		List<RefSegment> segments = ids.stream().map(RefSegmentImpl::refSegment).collect(Collectors.toList());
		return SelectListValueBuilder.select(ElementRefImpl.element(segments).as(alias));
	}

	/**
	 * Virtual elements are skipped. Associations are kept only when includeAssocs is set and they
	 * are managed to-one.
	 */
	static Stream<List<String>> elementsOf(CdsStructuredType rowType, boolean includeAssocs) {
		return rowType.elements()
			.filter(e -> !e.isVirtual()
					&& (!e.getType().isAssociation() || includeAssocs && CdsModelUtils.managedToOne(e.getType())))
			.flatMap(e -> structureOf(e, includeAssocs));
	}

	/**
	 * Structured elements recurse, and their leaf paths are prefixed with this element's name; any
	 * other element becomes a one-segment path.
	 */
	static Stream<List<String>> structureOf(CdsElement e, boolean includeAssocs) {
		CdsType type = e.getType();
		String name = e.getName();
		if (type.isStructured()) {
			CdsStructuredType struct = type.as(CdsStructuredType.class);
			return elementsOf(struct, includeAssocs).map(ids -> prefix(name, ids));
		} else {
			return Stream.of(Arrays.asList(name));
		}
	}

	/**
	 * Builds a new list with the prefix first, leaving the suffix list unchanged.
	 */
	private static List<String> prefix(String prefix, List<String> suffix) {
		List<String> list = new ArrayList<>(1 + suffix.size());
		list.add(prefix);
		list.addAll(suffix);
		return list;
	}

	private static boolean has$jsonElement(CdsStructuredType rowType) {
		return rowType.findElement($JSON).isPresent();
	}

	/**
	 * An immutable shared list returned as is by resolveStar, so adding to a list obtained from
	 * there throws.
	 */
	private static final List<CqnSelectListItem> $JSON_LIST = Collections.singletonList(CQL.get($JSON).withoutAlias());

	public static CqnSelect resolveStar(CqnSelect select, CdsStructuredType rowType) {
		return resolveStar(select, rowType, false);
	}

	/**
	 * The identity check avoids copying the select when resolveStar found no star and returned the
	 * original item list.
	 */
	public static CqnSelect resolveStar(CqnSelect select, CdsStructuredType rowType, boolean includeAssocs) {
		List<CqnSelectListItem> items = select.items();
		List<CqnSelectListItem> resolved = resolveStar(items, select.excluding(), rowType, includeAssocs);
		if (items != resolved) {
			return SelectBuilder.copy(select).columns(resolved);
		}
		return select;
	}

	/**
	 * Null or empty columns count as a star; otherwise only a single star item does, so [*, x] is
	 * false here while containsSelectStar would say true.
	 */
	public static boolean isSelectStar(List<CqnSelectListItem> columns) {
		if (columns == null || columns.isEmpty()) {
			return true;
		} else {
			return columns.size() == 1 && columns.get(0).isStar();
		}
	}

	public static CdsStructuredType targetType(CdsModel model, CqnSelect select) {
		return rowType(model, select.from());
	}

	/**
	 * Subquery sources recurse into the inner select; otherwise the source is taken as an entity
	 * ref and looked up in the model.
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSource source) {
		if (source.isSelect()) {
			return rowType(model, source.asSelect());
		} else {
			return CdsModelUtils.entity(model, source.asRef());
		}
	}

	/**
	 * Returns the model entity itself only for a plain star without excludes. Every other select
	 * gets a new synthetic type built from its items, with subquery sources resolved recursively
	 * first.
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSelect query) {
		// resolve ref
		CqnSource source = query.from();
		CdsStructuredType targetType;
		if (source.isRef()) {
			if (isSelectStar(query.items()) && query.excluding().isEmpty()) {
				// select * without excludes: the entity itself is the row type
				return CdsModelUtils.entity(model, source.asRef());
			}
			targetType = CdsModelUtils.entity(model, source.asRef());
		} else if (source.isSelect()) {
			targetType = rowType(model, source.asSelect());
		} else {
			throw new UnsupportedOperationException("Joins are not supported");
		}

		// copy columns
		return rowType(targetType, query.items(), query.excluding()).build();
	}

	/**
	 * Creates an unnamed builder of kind ENTITY. Value items whose display name is excluded are
	 * skipped here, while exclusions for star items are applied inside addElements.
	 */
	private static CdsStructuredTypeBuilder<?> rowType(CdsStructuredType targetType, List<CqnSelectListItem> items,
			Collection<String> excluding) {
		CdsStructuredTypeBuilder<?> structBuilder = new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "",
				CdsKind.ENTITY, null);
		// No items select all, like a star; excluded names are left out of the star too.
		(items.isEmpty() ? Collections.singletonList(CQL.star()) : items).stream()
			.filter(i -> !i.isValue() || !excluding.contains(i.asValue().displayName()))
			.forEach(i -> addElements(structBuilder, targetType, i, excluding));
		return structBuilder;
	}

	private static void addElements(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType type,
			CqnSelectListItem sli, Collection<String> excluding) {
		// A star adds every concrete non-association element and every association that is not a
		// reverse association, in both cases minus the excluded names.
		if (sli.isStar()) {
			type.concreteNonAssociationElements()
				.filter(e -> !excluding.contains(e.getName()))
				.map(CdsElementBuilder::copy)
				.forEach(eb -> structBuilder.addElement(eb));
			type.associations()
				.filter(a -> !CdsModelUtils.isReverseAssociation(a) && !excluding.contains(a.getName()))
				.map(CdsElementBuilder::copy)
				.forEach(eb -> structBuilder.addElement(eb));
		} else if (sli.isValue()) {
			CqnSelectListValue slv = sli.asValue();
			String displayName = slv.displayName();
			addElement(structBuilder, type, slv, displayName);
		} else if (sli.isSelectList()) {
			addSelectListElements(structBuilder, type, sli.asSelectList());
		} else {
			throw new UnsupportedOperationException("Unsupported item type " + sli);
		}
	}

	private static void addElement(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType root,
			CqnSelectListValue slv, String displayName) {
		CqnValue val = slv.value();
		CdsElementBuilder<?> builder;
		if (val.isRef()) {
			CdsElement element = CdsModelUtils.element(root, val.asRef());
			builder = CdsElementBuilder.copy(element);
		} else {
			CdsSimpleType type = val.type()
				.map(t -> CdsSimpleTypeBuilder.simpleType(CdsBaseType.cdsType(t)))
				.orElse(CdsSimpleTypeBuilder.undefinedType());
			builder = CdsElementBuilder.element(displayName).type(type);
		}
		slv.alias().ifPresent(a -> builder.annotation(CdsAnnotatableImpl.CdsAnnotationImpl.annotation("@cds.persistence.name", a)));
		addElement(structBuilder, builder, displayName);
	}

	/**
	 * Splits the display name at its first dot and nests: "a.b.c" becomes structured element a,
	 * containing structured b, which holds c. Because putStructuredElementIfAbsent reuses an
	 * existing entry, "a.x" and "a.y" end up in the same a. The leaf is renamed to the last part
	 * of the name.
	 */
	private static void addElement(CdsStructuredTypeBuilder<?> outer, CdsElementBuilder<?> element,
			String displayName) {
		int i = displayName.indexOf('.');
		if (i == -1) {
			element.name(displayName);
			outer.addElement(element);
		} else {
			String prefix = displayName.substring(0, i);

			@SuppressWarnings("rawtypes")
			CdsElementBuilder<?> structuredElement = outer.putStructuredElementIfAbsent(prefix, CqnStatementUtils::structuredElement);

			String suffix = displayName.substring(i + 1);
			CdsStructuredTypeBuilder<?> inner = (CdsStructuredTypeBuilder<?>) structuredElement.getTypeBuilder();
			addElement(inner, element, suffix);
		}
	}

	/**
	 * A placeholder element holding an empty builder of kind TYPE, created on demand by
	 * putStructuredElementIfAbsent and filled through getTypeBuilder.
	 */
	private static CdsElementBuilder<?> structuredElement(String name) {
		return new CdsElementBuilder<>(Collections.emptyList(), name,
				new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.TYPE, null), false, false, false,
				false, null, null);
	}

	/**
	 * Inline lists add their items flat to the outer type, resolved against the path target and
	 * without exclusions. An expand adds one element named by its display name, typed as a struct
	 * for a to-one path or an array of that struct otherwise.
	 */
	private static void addSelectListElements(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType root,
			CqnSelectList selectList) {
		// skip expands filtering columns
		List<? extends CqnReference.Segment> refSegments = selectList.ref().segments();
		if (refSegments.get(0).id().equals("*")) {
			return;
		}

		CdsStructuredType target = CdsModelUtils.target(root, refSegments);

		if (selectList.isInline()) {
			// add direct elements to struct builder
			selectList.items().stream().forEach(i -> addElements(structBuilder, target, i, Collections.emptyList()));
		} else if (selectList.isExpand()) {
			CdsStructuredTypeBuilder<?> typeBuilder = rowType(target, selectList.items(), Collections.emptyList());
			CdsType type = isToOnePath(root, refSegments)
					? typeBuilder.build()
					: CdsArrayedTypeBuilder.arrayedType(typeBuilder);
			// create an element for the expanded target
			CdsElementBuilder<?> eb = CdsElementBuilder.element(selectList.displayName()).type(type);
			structBuilder.addElement(eb);
		} else {
			throw new UnsupportedOperationException("Unsupported select list type: " + selectList);
		}
	}

	/**
	 * Null or empty lists count as containing a star, like an implicit select all.
	 */
	private static boolean containsSelectStar(List<CqnSelectListItem> items) {
		if (items == null || items.isEmpty()) {
			return true;
		} else {
			return items.stream().anyMatch(CqnSelectListItem::isStar);
		}
	}

	/**
	 * Ref items that point at simple virtual elements are replaced by a literal of the element's
	 * default value under the same display name, or dropped when there is no default. Example:
	 * virtual v with default 0 becomes 0 as "v". The original list is returned when nothing
	 * changed, so callers can compare by identity.
	 */
	private static List<CqnSelectListItem> resolveVirtualElements(List<CqnSelectListItem> items,
			CdsStructuredType target) {
		boolean changed = false;
		List<CqnSelectListItem> slis = new ArrayList<>(items.size());
		for (CqnSelectListItem sli : items) {
			if (sli.isRef()) {
				CqnSelectListValue slv = sli.asValue();
				CdsElement element = CdsModelUtils.element(target, slv.value().asRef());
				if (element.isVirtual() && element.getType().isSimple()) {
					changed = true;
					Optional<Object> defaultValue = element.defaultValue();
					if (defaultValue.isPresent()) {
						sli = LiteralImpl.val(defaultValue.get()).as(slv.displayName());
					} else {
						continue;
					}
				}
			}
			slis.add(sli);
		}
		return changed ? slis : items;
	}

	/**
	 * The select is copied only when at least one virtual ref was replaced or dropped.
	 */
	public static CqnSelect resolveVirtualElements(CqnSelect select, CdsStructuredType root) {
		List<CqnSelectListItem> items = select.items();
		List<CqnSelectListItem> slis = resolveVirtualElements(items, root);
		return items == slis ? select : Select.copy(select).columns(slis);
	}

	/**
	 * Unfolds the select list items, replacing wildcards within inline select lists like
	 * <pre>
	 * <b>e.g.</b>
	 * select from 
	 *    Foo[1] {
	 *      assoc.*.*
	 * }</pre> by a list of all concrete non-association elements of the respective target.
	 * 
	 * @param select The source select
	 * @param root   The root type of the select
	 * @return A copy of the select with unfolded columns
	 */
	public static CqnSelect unfoldInline(CqnSelect select, CdsStructuredType root) {
		// Each item's unfold receives a function that walks the given path prefix from root and
		// returns the concrete non-association element names of the entity it reaches.
		AllElementsResolver resolver = new AllElementsResolver(root);

		Stream<CqnSelectListItem> unfolded = select.items().stream().flatMap(c -> c.unfold(resolver::mapPrefixToAllElements));
		return SelectBuilder.copy(select).columns(unfolded);
	}

	/**
	 * Replaces IS NULL comparisons of values that cannot be null by FALSE.
	 * 
	 * @param rowType The row type of the select
	 * @param select  The select to simplify
	 * @return The simplified select
	 */
	public static CqnSelect simplify(CdsStructuredType rowType, CqnSelect select) {
		// Without a where the same select is returned; otherwise the whole statement is copied,
		// and the negation and connective rules of Simplifier also apply.
		if (select.where().isPresent()) {
			return CQL.copy(select, new Simplifier() {

				@Override
				public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
					// Only the IS operator is rewritten, with NULL on either side; every other
					// comparison is rebuilt unchanged. Example: ID IS NULL with ID a key becomes
					// FALSE.
					if (op == CqnComparisonPredicate.Operator.IS) {
						// x IS NULL <=> false, if x is a not-null field
						if ((rhs == CqnNull.NULL && !canBeNull(lhs)) || (lhs == CqnNull.NULL && !canBeNull(rhs))) {
							return CqnBoolLiteral.FALSE;
						}
					}
					return CQL.comparison(lhs, op, rhs);
				}

				// Literals are treated as non-null, and any other non-ref value such as a
				// function, expression or parameter as nullable. A single-segment ref is
				// non-nullable only when its element is declared not null or is a key.
				private boolean canBeNull(CqnValue val) {
					if (val.isLiteral()) {
						return false;
					} else if (!val.isRef()) {
						return true;
					} else {
						CqnElementRef ref = val.asRef();
						if (ref.segments().size() > 1) {
							// associations are always nullable
							return true;
						}
						CdsElement element = CdsModelUtils.element(rowType, ref);
						return !element.isNotNull() && !element.isKey();
					}
				}
			});
		} else {
			return select;
		}
	}

	/**
	 * The order matters: expand-all items are replaced first, so the per-association expands they
	 * produce are then seen by the to-one resolver.
	 */
	public static CqnSelect resolveExpands(CqnSelect select, CdsStructuredType target, boolean assocsInStar) {
		// inline expand *
		select = CQL.copy(select, new ExpandAllResolver(target));
		// inline to-one expands
		return CQL.copy(select, new ExpandToOneResolver(target, null, assocsInStar));
	}

	/**
	 * Holds the root type used to resolve inline wildcard prefixes for unfoldInline.
	 */
	private static class AllElementsResolver {
		private CdsStructuredType rowType;

		AllElementsResolver(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		/**
		 * Each segment id is followed with getTargetOf, so every segment of the prefix must name
		 * an association of the current entity.
		 */
		private Stream<String> mapPrefixToAllElements(List<? extends CqnReference.Segment> prefix) {
			CdsStructuredType currentEntity = rowType;
			for (CqnReference.Segment seg : prefix) {
				currentEntity = currentEntity.getTargetOf(seg.id());
			}
			return currentEntity.concreteNonAssociationElements().map(CdsElement::getName);
		}
	}

	/**
	 * Returns true, if all associations along the given path are to-one associations.
	 * 
	 * @param rowType  The entity from where the path starts.
	 * @param segments The path segments
	 * @return If the path contains no to-many association and no wildcard, return true.
	 */
	public static boolean isToOnePath(CdsStructuredType rowType, List<? extends CqnReference.Segment> segments) {
		// Walks the path. A "*" segment or a non-single-valued association gives false. Structured
		// elements descend into their struct type, and anything else moves to the association
		// target. An empty path gives true.
		CdsStructuredType rt = rowType;
		for (CqnReference.Segment seg : segments) {
			String assoc = seg.id();
			if (assoc.equals("*")) {
				return false;
			}
			CdsType type = rt.getElement(assoc).getType();
			if (type.isAssociation() && !CdsModelUtils.isSingleValued(type)) {
				return false;
			}
			if (type.isStructured()) {
				rt = type.as(CdsStructuredType.class);
			} else {
				rt = rt.getTargetOf(assoc);
			}
		}
		return true;
	}

	/**
	 * Returns true, iff the given path contains a to-many association but no many-to association.
	 * 
	 * @param rowType  The entity from where the path starts.
	 * @param segments The path segments
	 * @return If the path contains a to-many association, no many-to association and no wildcard, return true.
	 */
	public static boolean isOneToManyPath(CdsStructuredType rowType, List<? extends CqnReference.Segment> segments) {
		// A wildcard or any many-to association gives false; otherwise the result is true once a
		// non-single-valued association has been passed. Example: a to-one then a to-many segment
		// gives true, while all to-one gives false.
		CdsStructuredType rt = rowType;
		boolean toMany = false;
		for (CqnReference.Segment seg : segments) {
			String assoc = seg.id();
			if (assoc.equals("*")) {
				return false;
			}
			if (CdsModelUtils.isManyTo(rt.getElement(assoc).getType())) {
				return false;
			}
			if (!toMany && !CdsModelUtils.isSingleValued(rt.getElement(assoc).getType())) {
				toMany = true;
			}
			rt = rt.getTargetOf(assoc);
		}
		return toMany;
	}

	/**
	 * Replaces the first expand whose path starts with "*" by one expand per association of the
	 * row type, changing the given list in place.
	 */
	private static final class ExpandAllResolver implements Modifier {
		private final CdsStructuredType rowType;

		private ExpandAllResolver(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		@Override
		public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
			Iterator<CqnSelectListItem> iter = items.iterator();
			while (iter.hasNext()) {
				CqnSelectListItem sli = iter.next();
				if (sli.isExpand() && sli.asExpand().ref().firstSegment().equals("*")) {
					iter.remove();
					rowType.associations().forEach(a -> items.add(CQL.to(a.getName()).expand()));
					// The loop ends right after the list was changed through add, so the iterator
					// is never advanced after that structural change, and any later "*" expand
					// stays.
					break;
				}
			}
			return items;
		}
	}

	/**
	 * A prefix of null marks the top level; nested resolvers get the dotted path of the enclosing
	 * inlined expands so that their aliases stay unique.
	 */
	private static final class ExpandToOneResolver implements Modifier {
		private final CdsStructuredType rowType;
		private final String prefix;
		private final boolean assocsInStar;

		private ExpandToOneResolver(CdsStructuredType rowType, String prefix, boolean assocsInStar) {
			this.rowType = rowType;
			this.prefix = prefix;
			this.assocsInStar = assocsInStar;
		}

		@Override
		public CqnSelectListItem expand(Expand<?> expand) {
			StructuredTypeRef ref = expand.ref();
			List<RefSegment> segments = ref.segments();
			if (isToOnePath(rowType, segments)) {
				CdsElement assoc = CdsModelUtils.element(rowType, segments);
				CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
				List<CqnSelectListItem> resolved = resolveStar(expand.items(), Collections.emptyList(), target, assocsInStar);
				if (selectsRefsOnly(target, resolved)) {
					return resolveToOneExpand(assoc, expand.ref(), resolved, expand.alias().orElse(null));
				}
			}
			return expand;
		}

		private boolean selectsRefsOnly(CdsStructuredType target, List<CqnSelectListItem> items) {
			return items.stream().allMatch(i -> isConcreteRef(target, i));
		}

		/**
		 * A nested expand qualifies only if its own path is to-one and its items qualify in turn;
		 * a to-many nested expand falls through to false. A simple virtual ref qualifies only when
		 * it has no default value. A non-ref value qualifies only when it contains an element ref,
		 * so a literal-only column blocks inlining.
		 */
		private boolean isConcreteRef(CdsStructuredType target, CqnSelectListItem i) {
			if (i.isExpand()) {
				// do what's coming in the items again for an expanded entity
				CqnExpand exp = i.asExpand();
				if (isToOnePath(target, exp.ref().segments())) {
					CdsStructuredType expTarget = CdsModelUtils.target(target, exp.ref().segments());
					List<CqnSelectListItem> items = resolveStar(exp.items(), Collections.emptyList(), expTarget, assocsInStar);
					return selectsRefsOnly(expTarget, items);
				}
			} else if (!i.isValue()) {
				return false;
			} else {
				CqnValue value = i.asValue().value();
				if (value.isRef()) {
					CdsElement element = CdsModelUtils.element(target, value.asRef());
					if (element.isVirtual() && element.getType().isSimple()) {
						return !element.defaultValue().isPresent();
					}
					return true;
				}
				return usesRef(value);
			}
			return false;
		}

		/**
		 * The visitor flags any element ref anywhere inside the value.
		 */
		private boolean usesRef(CqnValue value) {
			AtomicBoolean usesRef = new AtomicBoolean(false);
			value.accept(new CqnVisitor() {
				@Override
				public void visit(CqnElementRef elementRef) {
					usesRef.set(true);
				}
			});
			return usesRef.get();
		}

		/**
		 * The path or expand alias becomes the name prefix. Stars are resolved again with
		 * associations included, virtual elements are replaced, and each value item is aliased
		 * with that prefix. Example: top-level expand author { name } becomes inline author { name
		 * as "author.name" }.
		 */
		private CqnSelectListItem resolveToOneExpand(CdsElement assoc, StructuredTypeRef ref,
				List<CqnSelectListItem> items, String expandAlias) {
			CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
			String refPath = expandAlias != null
					? expandAlias
					: ref.segments().stream().map(CqnReference.Segment::id).collect(Collectors.joining("."));
			items = CqnStatementUtils.resolveStar(items, Collections.emptyList(), target, true);
			items = CqnStatementUtils.resolveVirtualElements(items, target);
			items = ExpressionVisitor.copy(items, new Modifier() {
				@Override
				public CqnSelectListItem selectListItem(Value<?> value, String alias) {
					// Refs inside an expression are relative to the expand target, so the segments
					// of the prefixed expand path are placed in front of each one.
					if (value.isExpression()) {
						// prefix refs contained in the expression
						value = ExpressionVisitor.copy(value, new Modifier() {
							@Override
							public Value<?> ref(ElementRef<?> ref) {
								List<RefSegment> segments = new ArrayList<>(ref.segments());
								segments.addAll(0, CQL.get(prefix(refPath)).segments());
								return CQL.get(segments);
							}
						});
					}

					String expandName = expandAlias != null ? expandAlias : ref.lastSegment();
					// An item without an alias must be a ref, because its last segment supplies
					// the element name.
					String elementName = alias != null ? alias : value.asRef().lastSegment();

					// element ref as alias
					return value.as(prefix(expandName) + "." + elementName);
				}

				private String prefix(String name) {
					return ExpandToOneResolver.this.prefix != null ? ExpandToOneResolver.this.prefix + "." + name
							: name;
				}

				@Override
				public CqnSelectListItem expand(Expand<?> expand) {
					// A nested expand is handled by a new resolver on the association target, with
					// the accumulated path as its prefix, so deeper to-one expands are inlined
					// too.
					return new ExpandToOneResolver(target, prefix(refPath), ExpandToOneResolver.this.assocsInStar)
							.expand(expand);
				}
			});

			return CQL.to(ref.segments()).inline(items);
		}

	}

	/**
	 * True only for ref items whose element carries the Core.MediaType annotation.
	 */
	public static boolean isMediaType(CdsStructuredType type, CqnSelectListItem sli) {
		if (!sli.isRef()) {
			return false;
		}
		CdsElement element = CdsModelUtils.element(type, sli.asRef());
		return element.findAnnotation("Core.MediaType").isPresent();
	}

	@VisibleForTesting
	static <T extends CqnStatement> List<Map<String, Object>> getEntries(T s) {
		if (s.isInsert()) {
			return s.asInsert().entries();
		} else if (s.isUpdate()) {
			return s.asUpdate().entries();
		} else if (s.isUpsert()) {
			return s.asUpsert().entries();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Only XsertBuilder and UpdateBuilder instances are updated; other statements are left as they
	 * are, without an error.
	 */
	static <T extends CqnStatement> void setEntries(T s, List<Map<String, Object>> entries) {
		if (s instanceof XsertBuilder) {
			((XsertBuilder) s).setEntries(entries);
		} else if (s instanceof UpdateBuilder) {
			((UpdateBuilder) s).entries(entries);
		}
	}

	/**
	 * Correlates a subquery with its outer query on every concrete key except IsActiveEntity. The
	 * keys are sorted by name to give a fixed order. Example: keys {code, ID, IsActiveEntity} give
	 * $outer.ID = ID and $outer.code = code, with uppercase names sorting first.
	 */
	public static CqnPredicate linkKeysToOuterQuery(CdsStructuredType target) {
		return target.concreteNonAssociationElements()
			.filter(e -> e.isKey() && !e.getName().equals("IsActiveEntity"))
			.sorted(Comparator.comparing(CdsElement::getName))
			.map(e -> outerToInner(e.getName()))
			.collect(Conjunction.and());
	}

	private static CqnPredicate outerToInner(String name) {
		ElementRef<Object> outer = ElementRefImpl.element("$outer", name);
		ElementRef<Object> inner = ElementRefImpl.element(name);
		return ComparisonPredicate.eq(outer, inner);
	}

	public static CqnSelect removeVirtualElements(CqnSelect select, CdsStructuredType rowType) {
		// Drops select items, group by values and order by entries whose value is a ref to a
		// virtual element of rowType; other values are kept.
		Modifier modifier = new Modifier() {
			@Override
			public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
				return items.stream().filter(i -> !isVirtual(i)).collect(Collectors.toList());
			}

			@Override
			public List<CqnValue> groupBy(List<CqnValue> items) {
				return items.stream().filter(i -> !isVirtual(i)).collect(Collectors.toList());
			}

			@Override
			public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
				return orderBy.stream().filter(o -> !isVirtual(o.value())).collect(Collectors.toList());
			}

			boolean isVirtual(CqnSelectListItem i) {
				return i.isValue() ? isVirtual(i.asValue().value()) : false;
			}

			private boolean isVirtual(CqnValue value) {
				return value.isRef() ? CdsModelUtils.element(rowType, value.asRef()).isVirtual() : false;
			}
		};
		return SelectBuilder.copy(select, modifier, false);
	}

	/**
	 * Keeps the top-level expands whose path is one-to-many according to isOneToManyPath.
	 */
	public static Stream<CqnExpand> toManyExpands(CdsStructuredType type, List<? extends CqnSelectListItem> items) {
		return items.stream()
			.filter(CqnSelectListItem::isExpand)
			.map(CqnSelectListItem::asExpand)
			.filter(e -> isOneToManyPath(type, e.ref().segments()));
	}

	/**
	 * A select from a subquery has no target ref, so null is returned for it.
	 */
	public static CqnStructuredTypeRef targetRef(CqnSelect select) {
		if (select.from().isRef()) {
			return whereToInfixFilter(select.ref(), select.where()).asRef();
		} else {
			return null;
		}
	}

	public static StructuredType<?> targetRef(CqnUpdate update) {
		return whereToInfixFilter(update.ref(), update.where());
	}

	/**
	 * The where is ANDed into the filter of the copied ref, using TRUE when the target segment has
	 * no filter. Example: Books[stock > 0] with where ID = 1 gives Books[stock > 0 and ID = 1].
	 */
	private static StructuredType<?> whereToInfixFilter(CqnStructuredTypeRef ref, Optional<CqnPredicate> where) {
		// copy the ref segments
		StructuredType<?> reference = CQL.to(RefSegmentImpl.copy(ref.segments()));
		// add where clause
		where.ifPresent(w -> {
			Optional<CqnPredicate> targetFilter = ref.targetSegment().filter();
			reference.filter(CQL.and(targetFilter.orElse(CqnBoolLiteral.TRUE), w));
		});
		return reference;
	}

	/**
	 * True when any ref in the predicate has more than one segment; an empty Optional gives false.
	 */
	public static boolean containsPathExpression(Optional<CqnPredicate> pred) {
		AtomicBoolean path = new AtomicBoolean();
		pred.ifPresent(p -> p.accept(new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				if (ref.segments().size() > 1) {
					path.set(true);
				}
			}
		}));
		return path.get();
	}

	/**
	 * True when the predicate holds at least one parameter; an empty Optional gives false.
	 */
	private static boolean containsParameters(Optional<CqnPredicate> pred) {
		AtomicBoolean param = new AtomicBoolean();
		pred.ifPresent(p -> p.accept(new CqnVisitor() {
			@Override
			public void visit(CqnParameter p) {
				param.set(true);
			}
		}));
		return param.get();
	}

	public static boolean hasInfixFilter(CqnReference ref) {
		for (CqnReference.Segment segment : ref.segments()) {
			if (segment.filter().isPresent()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Constant shown in place of every literal by anonymizeStatement.
	 */
	private static final CqnValue ANONYM_MARKER = CQL.constant("?");

	/**
	 * Copies the select with every literal replaced by "?". Exists subqueries in predicates and in
	 * path filters are anonymized recursively. The filters of the copied ref's segments are
	 * replaced in place.
	 */
	public static CqnSelect anonymizeStatement(CqnSelect select) {
		return CQL.copy(select, new Modifier() {
			@Override
			public CqnValue literal(CqnLiteral<?> literal) {
				return ANONYM_MARKER;
			}

			@Override
			public Predicate exists(Select<?> subQuery) {
				return CQL.exists(anonymizeStatement(subQuery));
			}

			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				ref.segments().forEach(segment -> {
					segment.filter().ifPresent(filter -> {
						if (filter instanceof CqnExistsSubquery) {
							// anonymize the subquery of an exists filter
							CqnSelect query = ((CqnExistsSubquery) filter).subquery();
							segment.filter(new ExistsSubquery(anonymizeStatement(query)));
						}
					});
				});
				return ref;
			}
		});
	}

	/**
	 * Parameters may appear in exactly one place, either the where or a single path segment
	 * filter, and that place is bound against the value sets. Example: Books[ID = :id] combined
	 * with a where that also uses a parameter throws.
	 */
	public static CqnSelect batchSelect(CqnSelect select, List<Map<String, Object>> valueSets) {
		boolean paramsInWhere = containsParameters(select.where());
		CqnSelect batchSelect = CQL.copy(select, new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				AtomicBoolean paramsReplaced = new AtomicBoolean();
				ref.segments().forEach(s -> {
					if (containsParameters(s.filter())) {
						// getAndSet lets the first segment with parameters pass and sets the flag,
						// so a second such segment throws.
						if (paramsInWhere || paramsReplaced.getAndSet(true)) {
							throw new UnsupportedOperationException("Batch select is only supported with parameters in one path segment filter or the where clause");
						}
						s.filter(ExpressionImpl.bindValues(s.filter(), valueSets));
					}
				});
				return ref;
			}
		});
		// The where clause is rebound with the value sets only when it holds the parameters.
		if (paramsInWhere) {
			((Select<?>) batchSelect).where(ExpressionImpl.bindValues(select.where(), valueSets));
		}
		return batchSelect;
	}

}
