package com.sap.cds.util;

import com.google.common.collect.Streams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("deprecation")
public class CdsSearchUtils {

	private static final String DEFAULT_SEARCH_ELEMENT = "Search.defaultSearchElement";
	private static final String CDS_SEARCH = "cds.search";
	@Deprecated
	private static final String SEARCH_CASCADE = "Search.cascade";
	private static final boolean INCLUDE = true;
	private static final boolean EXCLUDE = false;

	private final CdsStructuredType targetType;

	private CdsSearchUtils(CdsStructuredType targetType) {
		this.targetType = targetType;
	}

	/*
	 * METHODS RELATED TO DETERMINE SEARCHABLE ELEMENT REFS
	 */

	/**
	 * Determines all searchable element refs of the given CDS structured type by various criteria.
	 * <p>
	 * In a first step, all fields that are explicitely searchable as determined by {@code cds.search} or
	 * {@code @Search.defaultSearchElement} are consulted in that order.
	 * <p>
	 * If there is no such field, all properties of type string are treated as searchable.
	 * <p>
	 * Afterwards, all navigable targets of associations declared by {@code cds.search} or annotated with
	 * {@code @Search.cascade} are processed in the very same order.
	 * <p>
	 * This allows to drill down into target entities searching their respectively searchable elements.
	 * <p>
	 * In a final step, intermediate refs that are explicitely unsearchable as determined by {@code cds.search} or
	 * {@code @Search.defaultSearchElement} are removed.
	 *
	 * @param targetType target structured type
	 * @return the fully qualified searchable element refs
	 */
	public static Collection<CqnElementRef> searchableElementRefs(CdsStructuredType targetType) {
		// Each searchable path is a list of element names; the set drops duplicates reached by
		// both annotations before they become element refs.
		Set<List<String>> segments = searchableSegments(targetType);
		return segments.stream().map(CdsSearchUtils::ref).collect(Collectors.toList());
	}

	private static Set<List<String>> searchableSegments(CdsStructuredType targetType) {
		return new CdsSearchUtils(targetType).searchableRefs();
	}

	/**
	 * Order matters: explicit includes first, string fallback only if none were found, then
	 * associations expand the set, and explicit excludes are removed last so they also win over
	 * the fallback.
	 */
	private Set<List<String>> searchableRefs() {

		Set<List<String>> refs = new HashSet<>();

		handleNonAssocElements(INCLUDE, refs::add);

		// The string fallback applies only when no non-association element is marked searchable; a
		// type that marks only associations still gets its own string elements.
		if (refs.isEmpty()) {
			defaultSearchElements().map(CdsSearchUtils::segments).forEach(refs::add);
		}

		handleAssociations(refs);

		// Removal matches whole paths only, so excluding a single-segment element does not remove
		// longer paths that merely start with it.
		handleNonAssocElements(EXCLUDE, refs::remove);

		return refs;
	}

	private void handleNonAssocElements(boolean include, Consumer<List<String>> action) {

		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(include);
		Stream<List<String>> defaultSearch = elements() //
				.filter(annotatedWith(DEFAULT_SEARCH_ELEMENT, include)) //
				.map(CdsSearchUtils::segments);

		// Associations are filtered out here because they are expanded separately by
		// handleAssociations into the target's own searchable paths.
		Streams.concat(cdsSearch, defaultSearch) //
				.filter(s -> !isAssoc(s)) //
				.forEach(action);
	}

	private void handleAssociations(Set<List<String>> refs) {

		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(INCLUDE);
		Stream<List<String>> searchCascade = elements() //
				.filter(searchCascade(INCLUDE)) //
				.map(CdsSearchUtils::segments);

		Streams.concat(cdsSearch, searchCascade) //
				.filter(this::isAssoc) //
				.forEach(addSearchableRefsTo(refs));
	}

	/**
	 * Each association path becomes a prefix for the target entity's searchable paths, e.g. prefix
	 * [author] and target path [name] give [author, name].
	 */
	private Consumer<List<String>> addSearchableRefsTo(Set<List<String>> refs) {
		return prefix -> {
			CdsEntity target = type(prefix).as(CdsAssociationType.class).getTarget();
			// Recurses with the target entity as a new root, so association cycles annotated as
			// searchable in both directions would recurse without end.
			searchableSegments(target).forEach(path -> {
				List<String> ref = new ArrayList<>(prefix);
				ref.addAll(path);
				refs.add(ref);
			});
		};
	}

	private Stream<List<String>> pathsDeclaredByCdsSearch(boolean include) {
		return targetType.annotations() //
				.filter(cdsSearch(include)) //
				.map(CdsSearchUtils::segments);
	}

	private static Predicate<? super CdsAnnotation<?>> cdsSearch(boolean include) {
		// The value must equal the boolean exactly; a string "true" or any non-boolean value
		// matches neither include nor exclude.
		return annotation -> annotation.getName().startsWith(CDS_SEARCH) && annotation.getValue().equals(include);
	}

	private static String path(CdsAnnotation<?> annotation) {

		String name = annotation.getName();
		// Strips the prefix plus the following dot, e.g. "cds.search.author.name" gives
		// "author.name"; a name equal to "cds.search" with nothing after it throws.
		return name.substring(CDS_SEARCH.length() + 1, name.length());
	}

	private static List<String> segments(CdsAnnotation<?> annotation) {
		return segments(path(annotation));
	}

	private Stream<CdsElement> elements() {
		return targetType.concreteElements();
	}

	private Stream<CdsElement> defaultSearchElements() {
		return elements().filter(e -> e.getType().isSimpleType(CdsBaseType.STRING));
	}

	/**
	 * Walks the path from the target type, following each association to its target; only the last
	 * segment may be a non-association, e.g. [author, name] is valid, [title, x] throws.
	 */
	private CdsElement element(List<String> segments) {

		Iterator<String> iter = segments.iterator();

		CdsStructuredType current = targetType;
		CdsElement element;
		do {
			String seg = iter.next();
			// An unknown segment name is handled by getElement itself; this loop assumes a
			// non-empty path, as iter.next() on an empty list throws.
			element = current.getElement(seg);
			boolean isAssoc = element.getType().isAssociation();
			if (isAssoc) {
				current = current.getTargetOf(seg);
			} else if (iter.hasNext()) {
				throw new CdsException("Invalid path: " + segments);
			}

		} while (iter.hasNext());

		return element;
	}

	private CdsType type(List<String> segments) {
		return element(segments).getType();
	}

	private boolean isAssoc(List<String> s) {
		return isAssoc(element(s));
	}

	private static boolean isAssoc(CdsElement e) {
		return e.getType().isAssociation();
	}

	@Deprecated
	private static Predicate<? super CdsElement> searchCascade(boolean include) {
		return annotatedWith(SEARCH_CASCADE, include);
	}

	private static Predicate<? super CdsAnnotatable> annotatedWith(String annotationName, boolean include) {
		return annotatable -> annotatable //
				.findAnnotation(annotationName) //
				.filter(a -> a.getValue().equals(include)) //
				.isPresent();
	}

	private static CqnElementRef ref(List<String> segments) {
		List<RefSegment> ids = new ArrayList<>();
		for (String id : segments) {
			ids.add(RefSegmentImpl.refSegment(id));
		}
		return ElementRefImpl.element(ids);
	}

	private static List<String> segments(CdsElement e) {
		return Collections.singletonList(e.getName());
	}

	private static List<String> segments(String path) {
		// The split is on literal dots, so "a.b" gives [a, b]; the list is fixed-size and must be
		// copied before adding to it.
		return Arrays.asList(path.split("\\."));
	}

	/*
	 * HELPER METHODS TO REWRITE CQL PREDICATE
	 */

	/**
	 * Returns the searchable elements refs based on the given SELECT and target structured type. If no searchable
	 * elements are specified in the SELECT, all elements which are searchable according to
	 * {@link CdsSearchUtils#searchableElementRefs(CdsStructuredType)} for the given structured type are used.
	 *
	 * @param select cqn of select
	 * @param targetType target structured type of the select
	 * @return identified searchable elements
	 */
	public static Collection<CqnElementRef> getSearchableElements(CqnSelect select, CdsStructuredType targetType) {

		// first: check if searchable elements are specified
		Collection<String> searchableElements = ((SelectBuilder<?>) select).searchableElements();
		// Explicit searchable elements on the SELECT take precedence completely; annotations on
		// the type are then not consulted.
		if (!searchableElements.isEmpty()) {
			return searchableElements.stream().map(ElementRefImpl::parse).collect(Collectors.toList());
		}

		// second: determine searchable elements from target type
		return CdsSearchUtils.searchableElementRefs(targetType);
	}

	/**
	 * Transforms the simple search expression to a like expression using the given elements.
	 *
	 * @param elements elements for like predicate
	 * @param expression simple search expression
	 * @return {@link CqnPredicate} like expression
	 */
	public static CqnPredicate searchToLikeExpression(Collection<CqnElementRef> elements, CqnPredicate expression) {

		// With nothing to search in, every search term fails to match, so the whole search reduces
		// to false instead of an empty disjunction.
		if (elements.isEmpty()) {
			return CqnBoolLiteral.FALSE;
		}

		// The visitor is called bottom-up, so children are already on the stack when their
		// connective or negation is visited; the stack holds exactly one predicate at the end.
		Stack<CqnPredicate> stack = new Stack<>();
		CqnVisitor visitor = new CqnVisitor() {

			@Override
			public void visit(CqnSearchPredicate search) {
				stack.push(anyElementContains(search.searchTerm()));
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {
				// Pops as many results as the connective has operands, keeping their order for the
				// rebuilt connective.
				int n = connective.predicates().size();
				stack.push(Connective.create(connective.operator(), stack.pop(n)));
			}

			@Override
			public void visit(CqnNegation cqnNegation) {
				stack.push(Negation.not(stack.pop()));
			}

			private CqnPredicate anyElementContains(String searchTerm) {
				return elements.stream()
						.map(e -> containsCaseInsensitive(e, searchTerm))
						.collect(Disjunction.or());
			}
		};

		expression.accept(visitor);
		return stack.pop();
	}

	private static CqnPredicate containsCaseInsensitive(CqnElementRef element, String searchTerm) {
		// The null check keeps a null element from making a negated search unknown rather than
		// true.
		return CQL.and(
				CQL.comparison(element, CqnComparisonPredicate.Operator.IS_NOT, CqnNull.NULL), // null check
				CQL.contains(element, LiteralImpl.val(searchTerm), true));
	}

	/**
	 * Move the given search predicate to the where clause of the given SELECT CQN. If a where clause already exists,
	 * the search predicate is appended via a conjunction. After appending the search predicate is removed.
	 *
	 * @param select SELECT CQN
	 * @param filter predicate to be moved to where clause
	 */
	public static void moveSearchToWhere(CqnSelect select, CqnPredicate filter) {

		SelectBuilder<?> selectBuilder = (SelectBuilder<?>) select;
		selectBuilder.where(select //
				.where() //
				.map(w -> Conjunction.and(w, filter)) //
				.orElse(filter));

		// Clearing the search afterwards prevents the search from being applied twice, once as
		// search and once in the where clause.
		selectBuilder.search((CqnPredicate) null);
	}
}
