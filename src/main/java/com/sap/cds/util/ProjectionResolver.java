/*
 * Rewrites a CQL statement that targets projection entities into an equivalent statement on the
 * entities beneath them, one or more projection levels per step, and renames result rows back to
 * the projection's element names. The first resolve step strips top-level select aliases. Each
 * step then rewrites structured refs through the projection chain, pushing every Projection it
 * crosses onto a shared stack. It then narrows select lists to what each level exposes and renames
 * element refs through alias maps built from the projection queries; for insert, upsert and update
 * statements, the entry maps are renamed forward instead. The current and previous statements and
 * the projection stack carry state between steps, so transform is meaningful only after resolving,
 * because it walks that stack to rename data backwards.
 */
package com.sap.cds.util;

import com.sap.cds.Result;
import com.sap.cds.impl.ResultImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *A ProjectionResolver can be used, to resolve projected queries
 * <li>{@link ProjectionResolver#create(CdsModel, CqnStatement)} creating a resolver
 * <li>{@link ProjectionResolver#condition(BiPredicate)} defining a stop condition
 * <li>{@link ProjectionResolver#resolve()} issue a single resolve step
 * <li>{@link ProjectionResolver#resolveAll()} resolve completely
 * <li>{@link ProjectionResolver#getResolvedStatement()} retrieve resolved statement
 *
 *Use in 'query' mode to obtain a resolved CQL statement
 * <pre>
 * <code>
 * CqnSelect query = Select.from("BookshopService.ProjectedBooks");
 *
 * ProjectionResolver.create(model, query).resolveAll().getResolvedStatement();
 *
 *
 * query       = "SELECT from BookshopService.ProjectedBooks";
 * definition  = "
 *                 entity ProjectedBooks as projection on Books {
 *                   *,
 *                   authorName as name
 *                 };
 *                "
 *
 * resolved = "    SELECT from Books {
 *                   *,
 *                   author.name as authorName
 *                 };
 *                ";
 * </code>
 * </pre>
 *
 *Use in 'data' mode to transform output data of a projected query
 * <pre>
 * <code>
 * CqnSelect query = Select.from("BookshopService.ProjectedBooks");
 * List&ltMap&ltString, Object&gt&gt result = service.run(query).listOf(Map.class);
 * List&ltMap&ltString, Object&gt&gt transformed =
 * 		ProjectionResolver.create(model, query).resolveAll().transform(result);
 *
 * query         = "SELECT from BookshopService.ProjectedBooks";
 * result        = [
 * 									{ ID: 101, name: "Edgar Allen Poe" }
 * 								];
 * transformed   = [
 * 								  { ID: 101, authorName: "Edgar Allen Poe" }
 * 				];
 *
 * </code>
 * </pre>
 */
public class ProjectionResolver<T extends CqnStatement> {
	/**
	 * Placeholder that calculateAliasMap assigns to aliases of non-ref values such as expressions;
	 * hasAssociation rejects it, so it is never followed as an association name.
	 */
	private static final String UNKNOWN = "$unknown$";

	// statements without projections are resolved already
	private static final BiPredicate DEFAULT_STOP_CONDITION = (prev, stmnt) -> prev == stmnt ? true : false;

	private final CdsModel model;
	private final CqnAnalyzer analyzer;
	// set of stop conditions
	private final Set<Condition> stopConditions = new HashSet<>(Collections.singleton(DEFAULT_STOP_CONDITION));
	// stack of projections
	private final Deque<Projection> projectionStack = new ArrayDeque<>();

	// state variables between resolve steps
	private T current;
	/**
	 * Null until the first step, and resolve treats null as the first step, where top-level
	 * aliases are stripped. A step that falls back to its unchanged input leaves previous and
	 * current as the same object, which the default stop condition detects by identity.
	 */
	private T previous;

	/**
	 * Create a ProjectionResolver for a CQL statement
	 *
	 * @param model CDS model to be used
	 * @param statement CQL statement
	 */
	private ProjectionResolver(CdsModel model, T statement) {
		this.model = model;
		this.analyzer = CqnAnalyzer.create(model);
		this.current = statement;
	}

	/**
	 * Create a ProjectionResolver for a CQL statement
	 *
	 * @param model CDS model to be used
	 * @param statement CQL statement
	 */
	public static <T extends CqnStatement>ProjectionResolver<T> create(CdsModel model, T statement) {
		return new ProjectionResolver<>(model, statement);
	}

	/**
	 * Configuration of the stop predicate for the resolving process
	 *
	 * @param resolvedCondition predicate taking previous and current resolved statements, to determine whether the resolving process should be aborted
	 * @return this ProjectionResolver
	 */
	public ProjectionResolver<T> condition(BiPredicate resolvedCondition) {
		// Conditions accumulate in a set beside the default one, and resolveAll stops as soon as
		// any of them holds; adding the same instance twice has no effect.
		stopConditions.add(resolvedCondition);
		return this;
	}

	/**
	 * Configuration of the stop predicate for the resolving process
	 *
	 * @param resolvedCondition predicate taking previous, current and next resolved statements, to determine whether the resolving process should be aborted
	 * @return this ProjectionResolver
	 */
	public ProjectionResolver<T> condition(TriPredicate resolvedCondition) {
		stopConditions.add(resolvedCondition);
		return this;
	}

	/**
	 * Manual resolution of the input CQL statement, until the stop predicate is true.
	 *
	 * @return this ProjectionResolver
	 */
	public ProjectionResolver<T> resolveAll() {
		// The check runs before each step. On a fresh resolver previous is null, so the default
		// condition alone does not stop it; the loop ends once a step returns its input, e.g. when
		// the root entity has no defining query.
		while (!stopResolvement()) {
			resolve();
		}
		return this;
	}

	private boolean stopResolvement() {
		for (Condition condition : stopConditions) {
			boolean test = false;
			if (condition.testNext()) {
				// Lookahead: a throwaway resolver on current performs one step to produce the next
				// statement. Its previous is null, so that step also strips top-level aliases, and
				// each such check costs one extra resolve.
				CqnStatement next = create(model, current).resolve().getResolvedStatement();
				test = ((TriPredicate) condition).test(previous, current, next);
			} else {
				test = ((BiPredicate) condition).test(previous, current);
			}
			if (test) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolution step removing all very top query level aliases.
	 * <pre>
	 * <code>
	 * query       = "SELECT from Projections { ID as oldId }";
	 * resolved    = "SELECT from Projections { ID }";
	 * </code>
	 * </pre>
	 *
	 * @return this ProjectionResolver
	 */
	public ProjectionResolver<T> resolveAliases() {
		// For non-selects removeAliases returns the same instance, so no step is recorded and
		// previous and current are left as they were.
		T resolved = removeAliases(current);
		if (resolved != current) {
			finishResolvementStep(resolved);
		}
		return this;
	}

	/**
	 * Turns 'ID as oldId' into 'ID' in two passes. AliasRemover first replaces each aliased ref
	 * column with a ref named by its alias; AliasModifier then maps every single-segment ref named
	 * like an alias back to the aliased path. The original select is pushed as a Projection
	 * without entity, so transform can restore the aliases.
	 */
	private T removeAliases(T statement) {
		if (statement.isSelect()) {
			CdsEntity target = analyzer.analyze(statement.ref()).targetEntity();
			T selectWithoutAlias = CQL.copy(statement, new AliasRemover(target, null));
			Map<String, String> aliasMap = calculateAliasMap(statement.asSelect());
			projectionStack.push(new Projection(null, statement.asSelect()));
			return CQL.copy(selectWithoutAlias, new AliasModifier(null, aliasMap, null));
		} else {
			return statement;
		}
	}

	/**
	 * Resolution step
	 * <pre>
	 * <code>
	 * query       = "SELECT from Projections";
	 * resolved    = "SELECT from Projections { Books.ID as ID }";
	 * </code>
	 * </pre>
	 *
	 * @return this ProjectionResolver
	 */
	public ProjectionResolver<T> resolve() {
		try {
			// Only the first step starts from the alias-free form; later steps continue from the
			// previous result.
			T resolved = previous==null? removeAliases(current) : current;
			// The root entity of the statement's ref decides whether another level exists. It must
			// be defined by a query that passes isSupportedProjection; otherwise the step falls
			// through and returns current unchanged.
			CdsEntity root = analyzer.analyze(resolved.ref()).rootEntity();
			if (root.query().isPresent() && isSupportedProjection(root, root.query().get())) {

				RefModifier refModifier = new RefModifier();
				// Counts the projections already on the stack, i.e. the alias projection and those
				// from earlier steps, so that only the ones RefModifier pushes now are applied
				// below.
				int oldNumProjections = projectionStack.size();
				resolved = CQL.copy(resolved, refModifier);

				// descendingIterator starts at the oldest entry, so skipping the counted ones
				// leaves this step's projections in push order, outermost projection first.
				Iterator<Projection> iter = projectionStack.descendingIterator();
				for (int i = 0; i < oldNumProjections; i++) {
					iter.next();
				}
				while (iter.hasNext()) {
					Projection projection = iter.next();
					// For selects, narrows the select list to what this projection level exposes
					// and expands stars.
					if (resolved.isSelect()) {
						SelectionModifier selectionModifier = new SelectionModifier(projection.getEntity(), projection.getQuery());
						resolved = CQL.copy(resolved, selectionModifier);
					}
					// Write data is renamed from projection names to underlying names. A fresh
					// Projection with empty refs and aliases is passed, so nested data is matched
					// through the target's associations.
					if (resolved.isInsert() || resolved.isUpsert() || resolved.isUpdate()) {
						new DataAliasResolver(true).resolve(projection.getEntity(), CqnStatementUtils.getEntries(resolved),
								new Projection(projection.getEntity(), projection.getQuery()));
					}
					// Projections that isSelectStar reports as star rely on the ref rewrite alone;
					// otherwise element refs, expands and excludes are renamed through this
					// projection's aliases.
					if (!CqnStatementUtils.isSelectStar(projection.getQuery().items())) {
						ExtendedAliasModifier extendedAliasModifier = new ExtendedAliasModifier(projection.getEntity(),
								calculateAliasMap(projection.getQuery()), projection);
						resolved = CQL.copy(resolved, extendedAliasModifier);
					}
				}
				finishResolvementStep(resolved);
				return this;
			}
		} catch (UnsupportedProjectionException e) {
			// resolve to current input
		}
		// A first step that cannot resolve discards the alias projection that removeAliases
		// pushed, so transform then returns data unchanged. Recording current makes previous ==
		// current, which stops resolveAll.
		if (previous == null) {
			projectionStack.clear();
		}
		finishResolvementStep(current);
		return this;
	}

	/**
	 * Every step passes through here, and after construction this is the only place where current
	 * or previous change.
	 */
	private void finishResolvementStep(T resolved) {
		previous = current;
		current = resolved;
	}

	/**
	 * A projection can be inlined only as a plain column selection over one entity: no where,
	 * group by, having, join, distinct or temporal elements. Its columns must be empty, contain a
	 * star, or include a ref naming a non-virtual or unknown element of the entity.
	 */
	private boolean isSupportedProjection(CdsEntity target, CqnSelect query) {
		List<CqnSelectListItem> items = query.items();
		boolean supportedSelect =
				(items.isEmpty() || containsStar(items) || hasConcreteElement(target, items)) &&
				query.groupBy().isEmpty() && !query.having().isPresent() && !query.where().isPresent() && !query.from().isJoin();
		boolean supportedView = !query.isDistinct() && !isTemporal(target) ;
		return supportedSelect && supportedView;
	}

	private boolean containsStar(List<CqnSelectListItem> items) {
		return items.stream().anyMatch(CqnSelectListItem::isStar);
	}

	private boolean hasConcreteElement(CdsEntity target, List<CqnSelectListItem> items) {
		return slvs(items).anyMatch(slv -> slv.value().isRef() && isConcreteElementOf(target, slv));
	}

	private Stream<CqnSelectListValue> slvs(List<CqnSelectListItem> items) {
		return items.stream().flatMap(CqnSelectListItem::ofValue);
	}

	private boolean isConcreteElementOf(CdsEntity entity, CqnSelectListValue slv) {
		// Display names that are not elements of the entity count as concrete; only a virtual
		// element found by that name yields false.
		return entity.findElement(slv.displayName()).map(e -> !e.isVirtual()).orElse(true);
	}

	/**
	 * An entity counts as temporal when any element carries cds.valid.from or cds.valid.to; while
	 * an insert is being resolved the check is skipped and false is returned.
	 */
	private boolean isTemporal(CdsEntity entity) {
		return !current.isInsert() &&
			entity.elements()
				.anyMatch(e -> e.findAnnotation("cds.valid.from").isPresent()
						|| e.findAnnotation("cds.valid.to").isPresent());
	}

	/**
	 * Result of resolveRefAndAliases: the rewritten ref and the alias map of the last segment's
	 * projection chain, which renames the element that follows the ref.
	 */
	private static class RefAndAliases{
		private final StructuredTypeRef ref;
		private final Map<String, String> aliases;

		public RefAndAliases(StructuredTypeRef ref, Map<String, String> aliases) {
			this.ref = ref;
			this.aliases = aliases;
		}
	}

	/**
	 * Walks the ref segment by segment. The first segment's entity must be a projection and is
	 * replaced by the entity its query selects from. Each later segment is an association name,
	 * renamed through the previous level's aliases and then followed on the underlying entity.
	 * Filters are renamed through every projection crossed, and on the last segment those
	 * projections are recorded.
	 */
	private RefAndAliases resolveRefAndAliases(StructuredTypeRef ref, Projection currentProjection) {
		StructuredType<?> resolvedRef = null;
		CdsEntity currentRefTarget = null;
		Map<String, String> previousAliasMap = new HashMap<>();
		Iterator<ResolvedSegment> iterator = analyzer.analyze(ref).iterator();
		while (iterator.hasNext()) {
			ResolvedSegment segment = iterator.next();
			CdsEntity segmentTarget = segment.entity();
			if (resolvedRef == null) {
				Optional<CqnSelect> queryOptional = segmentTarget.query();
				if (queryOptional.isPresent()) {
					currentRefTarget = analyzer.analyze(queryOptional.get()).targetEntity();
					resolvedRef = CQL.entity(currentRefTarget.getQualifiedName());
				} else {
					// A ref whose first entity has no query already names a base entity; it is
					// returned as is with no aliases, and nothing is recorded.
					return new RefAndAliases(ref, new HashMap<>());
				}
			} else {
				String id = segment.segment().id();
				String resolvedId = previousAliasMap.getOrDefault(id, id);
				resolvedRef = resolvedRef.to(resolvedId);
				try {
					currentRefTarget = (CdsEntity)currentRefTarget.getTargetOf(resolvedId);
				} catch (CdsElementNotFoundException e) {
					// An association missing on the underlying entity means the path cannot be
					// followed; resolve catches this and keeps its input.
					throw new UnsupportedProjectionException();
				}
			}
			CqnPredicate filter = segment.segment().filter().orElse(null);
			// Aliases apply only to the level just crossed, so the map is rebuilt for each segment
			// after that segment's id has been translated.
			previousAliasMap.clear();
			// For the first segment this yields the single projection one level down; for later
			// segments it spans from the association target in the projected model to the resolved
			// one, which may be several levels apart.
			Deque<Projection> projectionsToResolve = getProjectionStack(segmentTarget, currentRefTarget);
			// The deepest projection sits at the head of the chain, so descendingIterator visits
			// the outermost projection first.
			Iterator<Projection> projectionIterator = projectionsToResolve.descendingIterator();
			while (projectionIterator.hasNext()) {
				Projection projection = projectionIterator.next();
				Map<String, String> aliasMap = calculateAliasMap(projection.getQuery());
				// The filter is renamed level by level, and each renamed version is the input for
				// the next projection and is set on the resolved ref.
				if(filter != null) {
					CqnPredicate resolvedFilter = CQL.copy(filter, new AliasModifier(projection.getEntity(), aliasMap, currentProjection));
					resolvedRef = resolvedRef.filter(resolvedFilter);
					filter = resolvedFilter;
				}
				// Projections are recorded only at the final segment: on the shared stack for
				// top-level refs, or under this ref in currentProjection.refs for refs resolved
				// within a projection.
				if (!iterator.hasNext()) {
					if (currentProjection == null) {
						projectionStack.push(projection);
					} else {
						Deque<Projection> projections = currentProjection.refs.get(ref);
						if (projections == null) {
							projections = new ArrayDeque<>();
							currentProjection.refs.put(ref, projections);
						}
						projections.push(projection);
					}
				}
				// Composes the alias chain: existing mappings are passed through this level's map,
				// then this level's aliases are added unless their name is already a target. E.g.
				// {a: b} followed by a level with {b: c} maps a to c.
				previousAliasMap.replaceAll((k, v) -> aliasMap.getOrDefault(v, v));
				aliasMap
					.entrySet()
					.stream()
					.filter(e -> !previousAliasMap.containsValue(e.getKey()))
					.forEach(e -> previousAliasMap.put(e.getKey(), e.getValue()));
			}
		}
		// Remembers the resolved form of the structured ref, so data renaming can later find
		// nested data under its underlying name.
		if (currentProjection != null) {
			currentProjection.aliases.put(ref, resolvedRef.asRef());
		}
		return new RefAndAliases(resolvedRef.asRef(), previousAliasMap);
	}

	/**
	 * Resolves a path such as author.name: the association prefix is rewritten through the
	 * projections from root, then the last segment is renamed with the aliases of the last level
	 * crossed. The root segment added for analysis is dropped again, so the result stays relative.
	 */
	private ElementRef<?> resolveRef(CdsEntity root, CqnElementRef ref, Projection currentProjection) {
		StructuredTypeRef structuredType = prefix(root, skipLast(ref));
		RefAndAliases resolvedRefAndAliases = resolveRefAndAliases(structuredType, currentProjection);
		StructuredTypeRef resolvedStructuredType = resolvedRefAndAliases.ref;
		Map<String, String> aliases = resolvedRefAndAliases.aliases;
		List<? extends Segment> resolvedSegments = skipFirst(resolvedStructuredType);
		ElementRef<Object> result = CQL.to(resolvedSegments).get(aliases.getOrDefault(ref.lastSegment(), ref.lastSegment()));
		if (currentProjection != null) {
			currentProjection.aliases.put(ref, result);
		}
		return result;
	}

	/**
	 * Same rewrite for a structured path used by an expand; the alias map is not needed because no
	 * element follows the path.
	 */
	private StructuredType<?> resolveType(CdsEntity root, CqnStructuredTypeRef ref, Projection currentProjection) {
		StructuredTypeRef structuredType = prefix(root, ref.segments());
		RefAndAliases resolvedRefAndAliases = resolveRefAndAliases(structuredType, currentProjection);
		StructuredTypeRef resolvedStructuredType = resolvedRefAndAliases.ref;
		List<? extends Segment> resolvedSegments = skipFirst(resolvedStructuredType);
		return CQL.to(resolvedSegments);
	}

	/**
	 * The analyzer resolves paths starting at an entity, so the root entity's name is put in front
	 * of the relative segments.
	 */
	private static StructuredTypeRef prefix(CdsEntity root, List<? extends Segment> list) {
		List<Segment> segments = new ArrayList<>();
		segments.add(CQL.refSegment(root.getQualifiedName()));
		segments.addAll(list);
		return CQL.to(segments).asRef();
	}

	/**
	 * Alias map of a projection query, computed relative to the entity the query selects from.
	 */
	private Map<String, String> calculateAliasMap(CqnSelect query) {
		CdsEntity queryTarget = analyzer.analyze(query).targetEntity();
		return calculateAliasMap(queryTarget,query.items());
	}

	/**
	 * Maps each alias to the dotted path it names, e.g. 'author.name as authorName' gives
	 * authorName: author.name. Aliased non-ref values map to UNKNOWN, and unaliased columns add
	 * nothing.
	 */
	private Map<String, String> calculateAliasMap(CdsEntity queryTarget, List<CqnSelectListItem> items) {

		Map<String, String> aliasMap = new HashMap<>();
		items
			.stream()
			.flatMap(CqnSelectListItem::ofValue)
			.forEach((slv) -> {
				String alias = slv.alias().orElse(null);
				if(alias != null) {
					CqnValue val = slv.value();
					if(val.isRef()) {
						CqnElementRef ref = val.asRef();
						String original = ref.segments().stream().map(s -> s.id()).collect(Collectors.joining("."));
						aliasMap.put(alias, original);

						// Elements that are not found are treated like single-valued associations,
						// so their flattened elements are mapped too.
						boolean singleValuedAssociation = CdsModelUtils.findElement(queryTarget, ref)
								.map(e -> e.getType().isAssociation() && CdsModelUtils.isSingleValued(e.getType()))
								.orElse(true);

						// unfold struct
						if(singleValuedAssociation) {
							// Flattened elements share the original name plus an underscore. E.g.
							// with 'author as writer' and an element author_ID, the prefix is
							// author_, the substring from index 6 is _ID, and writer_ID maps to
							// author_ID.
							String prefix = original+"_";
							queryTarget
								.elements()
								.map(e -> e.getName())
								.filter(e -> e.startsWith(prefix))
								.forEach(e -> {
									String elementInStruct = e.substring(prefix.length()-1);
									aliasMap.put(alias + elementInStruct, e);
								});
						}
					} else {
						aliasMap.put(alias, UNKNOWN);
					}
				}
			});
			return aliasMap;
	}


	/**
	 * Used for the top-level statement and, recursively, for expands: an aliased ref column
	 * becomes a ref to its alias name, which AliasModifier then maps back to the path.
	 */
	private class AliasRemover implements Modifier {
		private final CdsEntity target;
		private final Projection currentProjection;


		public AliasRemover(CdsEntity target, Projection currentProjection) {
			this.target = target;
			this.currentProjection = currentProjection;
		}

		@Override
		public CqnSelectListItem selectListItem(Value<?> value, String alias) {
			if(value.isRef() && alias != null) {
				return CQL.get(alias);
			} else {
				return Modifier.super.selectListValue(value, alias);
			}
		}

		@Override
		public CqnSelectListItem expand(Expand<?> expand) {
			List<CqnSelectListItem> items = expand.items();
			StructuredTypeRef ref = expand.ref();
			// Star expands carry no aliases and are kept as they are.
			if (ref.firstSegment().equals("*")) {
				return expand;
			} else {
				// Expand items are relative to the association target, so they are unaliased and
				// remapped against that entity. Order by is remapped the same way, and top and
				// skip are carried over.
				CdsEntity expandTarget = CdsModelUtils.target(target, ref.segments()).as(CdsEntity.class);
				AliasRemover aliasRemover = new AliasRemover(expandTarget, currentProjection);
				List<CqnSelectListItem> unaliasedItems = items.stream()
						.map(i -> ExpressionVisitor.copy(i, aliasRemover)).collect(Collectors.toList());
				// Built from the original items, because the unaliased copies no longer carry
				// their aliases.
				Map<String, String> expandAliasMap = calculateAliasMap(expandTarget, items);
				AliasModifier aliasModifier = new AliasModifier(null, expandAliasMap, currentProjection);
				List<CqnSelectListItem> resolvedItems = unaliasedItems.stream()
						.map(i -> ExpressionVisitor.copy(i, aliasModifier)).collect(Collectors.toList());
				List<CqnSortSpecification> resolvedOrderBy = expand.orderBy().stream()
						.map(o -> ExpressionVisitor.copy(o, aliasModifier)).collect(Collectors.toList());
				return CQL.to(ref.segments()).expand(resolvedItems).orderBy(resolvedOrderBy).limit(expand.top(), expand.skip());
			}
		}
	}

	/**
	 * Renames refs through an alias map. Single-segment refs are looked up directly; longer paths
	 * are resolved through the projections only when a target entity is given, and are left alone
	 * otherwise, as in removeAliases.
	 */
	private class AliasModifier implements Modifier {
		protected final CdsEntity target;
		protected final Map<String, String> aliasMap;
		protected final Projection currentProjection;

		public AliasModifier(CdsEntity target, Map<String, String> aliasMap, Projection currentProjection) {
			this.target = target;
			this.aliasMap = aliasMap;
			this.currentProjection = currentProjection;
		}

		@Override
		public Value<?> ref(ElementRef<?> ref) {
			if(ref.segments().size() == 1) {
				String id = ref.firstSegment();
				return CQL.get(aliasMap.getOrDefault(id, id));
			} else {
				if (target != null) {
					return resolveRef(target, ref, currentProjection);
				} else {
					return Modifier.super.ref(ref);
				}
			}
		}
	}

	/**
	 * Reshapes a select list for one projection level: target is the projection entity, and
	 * projectionTarget is the entity its query selects from.
	 */
	private class SelectionModifier implements Modifier {
		private final CdsEntity target;
		private final CqnSelect query;
		private final Map<String,String> aliasMap;
		private final CdsEntity projectionTarget;

		public SelectionModifier(CdsEntity target, CqnSelect query) {
			this.target = target;
			this.query = query;
			this.aliasMap = calculateAliasMap(query);
			this.projectionTarget = analyzer.analyze(query).targetEntity();
		}

		@Override
		public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
			// Under a star projection every name passes through unchanged.
			if (CqnStatementUtils.isSelectStar(query.items())) {
				return items;
			}
			boolean hasStar = false;
			boolean hasExpandStar = false;
			Set<String> selected = new HashSet<>();
			List<CqnSelectListItem> slis = new ArrayList<>();
			for(CqnSelectListItem item : items) {
				if (item.isStar()) {
					hasStar = true;
				} else if (item.isExpand() && item.asExpand().ref().firstSegment().equals("*")) {
					hasExpandStar = true;
				} else {
					String displayName = null;
					if (item.isValue()) {
						displayName = item.asValue().displayName();
					} else if (item.isExpand()) {
						displayName = item.asExpand().displayName();
					}
					// An explicit column is kept when its name is known on both levels or on
					// neither; columns without a display name are kept unconditionally.
					if (displayName == null || isAllowedSelection(displayName)) {
						if (displayName != null) {
							selected.add(displayName);
						}
						slis.add(item);
					}
				}
			}
			// A star, or no columns at all, stands for every concrete non-association element of
			// the projection entity, minus names already listed explicitly.
			if (hasStar || items.isEmpty()) {
				target
					.concreteNonAssociationElements()
					.filter(e -> isAllowedSelection(e.getName()))
					.filter(e -> !selected.contains(e.getName()))
					.map(e -> CQL.get(e.getName()))
					.forEach(slis::add);
			}
			// An expand star becomes one expand per non-virtual association that the projection
			// exposes.
			if (hasExpandStar) {
				target
					.associations()
					.filter(a -> !a.isVirtual())
					.filter(e -> isAllowedSelection(e.getName()))
					.filter(e -> !selected.contains(e.getName()))
					.map(e -> CQL.to(e.getName()).expand())
					.forEach(slis::add);
			}
			return slis;
		}

		@Override
		public Set<String> excluding(Set<String> excluding) {
			// Excludes declared on the projection query are added to the statement's own excludes.
			Set<String> all = new HashSet<>(excluding);
			all.addAll(query.excluding());
			return all;
		}

		/**
		 * Keeps a name only when it exists on the projection entity exactly when its mapped name
		 * exists below. E.g. 'price * 2 as total' maps total to UNKNOWN; total exists on the
		 * projection, so it is dropped unless UNKNOWN is found on the underlying entity.
		 */
		private boolean isAllowedSelection(String element) {
			String mapped = aliasMap.getOrDefault(element, element);
			boolean existsOnThisLevel = CdsModelUtils.findElement(target, CQL.get(element)).isPresent();
			boolean existsOnNextLevel = CdsModelUtils.findElement(projectionTarget, CQL.get(mapped)).isPresent();
			return existsOnThisLevel == existsOnNextLevel;
		}
	}

	/**
	 * Rewrites every structured ref in the statement, such as its source entity, down through the
	 * projections, pushing each projection it crosses onto the shared stack.
	 */
	private class RefModifier implements Modifier {
		@Override
		public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
			return resolveRefAndAliases(ref, null).ref;
		}
	}

	/**
	 * AliasModifier for one stacked projection that also descends into the projections recorded
	 * for expand paths and renames excluded names.
	 */
	private class ExtendedAliasModifier extends AliasModifier {

		public ExtendedAliasModifier(CdsEntity target, Map<String, String> aliasMap, Projection currentProjection) {
			super(target, aliasMap, currentProjection);
		}

		@Override
		public CqnSelectListItem expand(Expand<?> expand) {
			CqnStructuredTypeRef ref = expand.ref();
			List<CqnSelectListItem> items = expand.items();
			List<CqnSortSpecification> orderBy = expand.orderBy();
			// Resolving the expand path first records its projection chain in
			// currentProjection.refs, which the lookup below depends on.
			StructuredType<?> resolvedType = resolveType(target, ref, currentProjection);
			// Recorded keys start with the root entity segment, so that segment is skipped before
			// comparing with the expand's relative segments.
			Optional<Deque<Projection>> projections = currentProjection.refs.entrySet().stream().filter(e -> skipFirst(e.getKey()).equals(ref.segments())).map(e -> e.getValue()).findAny();
			// With no recorded chain the expand is only re-targeted, and its items keep their
			// names.
			if(!projections.isPresent()) {
				return resolvedType.expand(items).orderBy(orderBy).limit(expand.top(), expand.skip());
			} else {
				CdsEntity expandTarget = CdsModelUtils.target(target, ref.asRef().segments()).as(CdsEntity.class);
				List<CqnSelectListItem> resolvedItems = items;
				List<CqnSortSpecification> resolvedOrderBy = orderBy;
				// The chain is applied outermost first: each level narrows the items, renames the
				// items and the order by, then moves expandTarget down to the entity that level's
				// query selects from.
				Iterator<Projection> descendingIterator = projections.get().descendingIterator();
				while(descendingIterator.hasNext()) {
					Projection currentProjection = descendingIterator.next();
					CqnSelect expandQuery = currentProjection.getQuery();
					List<CqnSelectListItem> expandedItems = new SelectionModifier(expandTarget, expandQuery).items(resolvedItems);
					ExtendedAliasModifier aliasModifier = new ExtendedAliasModifier(expandTarget, calculateAliasMap(expandQuery), currentProjection);
					resolvedItems = expandedItems.stream().map(i -> ExpressionVisitor.copy(i, aliasModifier)).collect(Collectors.toList());
					resolvedOrderBy = resolvedOrderBy.stream().map(o -> ExpressionVisitor.copy(o, aliasModifier)).collect(Collectors.toList());
					expandTarget = CdsModelUtils.entity(model, expandQuery.ref());
				}
				return resolvedType.expand(resolvedItems).orderBy(resolvedOrderBy).limit(expand.top(), expand.skip());
			}
		}

		@Override
		public Set<String> excluding(Set<String> excluding) {
			// Excluded names are translated one level down; names without an alias stay as they
			// are.
			return excluding.stream().map(e -> aliasMap.getOrDefault(e, e)).collect(Collectors.toSet());
		}
	}

	/**
	 * Renames the keys of data maps between projection names and underlying names, recursing into
	 * nested association data, and changes the given maps directly.
	 */
	private class DataAliasResolver {
		/**
		 * True for write data, renamed from projection to underlying names; false for result data,
		 * renamed the other way.
		 */
		private final boolean forwardMapping;

		public DataAliasResolver(boolean forwardMapping) {
			this.forwardMapping = forwardMapping;
		}

		public void resolve(CdsEntity target, List<? extends Map<String, Object>> entries, Projection projection) {
			// Nested data is handled before the parent's keys are renamed, so lookups use the
			// incoming key names. Without recorded expand paths, nested data is found through the
			// target's associations; otherwise through each recorded path.
			if(projection.refs.isEmpty()) {
				target.associations().forEach(a -> resolveAssociation(entries, projection, a));
			} else {
				projection.refs.entrySet().forEach(refEntry -> resolveExpandedEntities(entries, projection, refEntry));
			}
			Map<String, String> aliasMap = calculateAliasMap(projection.getQuery());
			// Resolved refs add last-segment pairs that the query's own aliases lack; names
			// already mapped by the query's aliases keep their mapping.
			projection.aliases.entrySet().forEach(entry -> aliasMap.putIfAbsent(entry.getKey().lastSegment(), entry.getValue().lastSegment()));
			// The entity on the other side of the mapping: the underlying entity when writing, the
			// projection entity when transforming results. It is null for the top-level alias
			// projection, which turns off key dropping.
			CdsEntity projectedType = forwardMapping? analyzer.analyze(projection.getQuery()).targetEntity() : projection.getEntity();
			entries.forEach(entry -> {
				Map<String, Object> renamedEntry = new HashMap<>();
				entry.forEach((key, value) -> {
					String mapping = getMapping(key, aliasMap);
					// A key whose presence on the target differs from its mapping's presence on
					// the other side is dropped, unless the mapping is an alias for a
					// multi-segment path, e.g. authorName for author.name.
					if (projectedType != null && CdsModelUtils.findElement(target, CQL.get(key)).isPresent() != CdsModelUtils.findElement(projectedType, CQL.get(mapping)).isPresent()) {
						if(!aliasMap.containsKey(mapping) || aliasMap.get(mapping).split("\\.").length <= 1) {
							return;
						}
					}
					renamedEntry.put(mapping, value);
				});
				// The map is cleared and refilled rather than replaced, so every holder of the
				// same map instance sees the renamed keys.
				entry.clear();
				entry.putAll(renamedEntry);
			});
		}

		private void resolveExpandedEntities(List<? extends Map<String, Object>> entries, Projection projection,
				Entry<CqnStructuredTypeRef, Deque<Projection>> refEntry) {
			// The last segment of the resolved ref is the name under which the nested data is
			// stored.
			CqnReference ref = projection.aliases.get(refEntry.getKey());
			String name = ref.lastSegment();
			List<Map<String, Object>> associationEntries = getAssociationEntries(entries, name);
			// Nothing to rename when no entry holds data for this path.
			if(associationEntries.isEmpty()) {
				return;
			}
			for(Projection childProjection : refEntry.getValue()) {
				CdsEntity childProjectionTarget = CqnAnalyzer.create(model).analyze(childProjection.getQuery()).targetEntity();
				resolve(childProjectionTarget, associationEntries, childProjection);
			}

		}

		private void resolveAssociation(List<? extends Map<String, Object>> entries, Projection projection,
				CdsElement a) {
			String associationName = a.getName();
			CdsEntity associationTarget = a.getType().as(CdsAssociationType.class).getTarget();
			List<Map<String, Object>> associationEntries = getAssociationEntries(entries, associationName);
			if (associationEntries.isEmpty()) {
				return;
			}
			// The association's name on the other side, translated through the projection's
			// aliases in the current direction.
			String resolvedAssociationName = getMapping(associationName, projection);
			Deque<Projection> associationProjections = new LinkedList<>();
			CdsEntity resolvedTarget = getResolvedTarget(projection, forwardMapping);
			// If the other side has no such association, or the name maps to UNKNOWN, the
			// projection's expand column with that name supplies a one-off projection built from
			// its items. Otherwise the chain of projections between the two association targets is
			// used.
			if (resolvedTarget == null || !hasAssociation(resolvedTarget, resolvedAssociationName)) {
				for (CqnSelectListItem item : projection.getQuery().items()) {
					if (item.isExpand() && item.asExpand().displayName().equals(resolvedAssociationName)) {
						associationProjections.add(new Projection(null, Select.from(associationTarget).columns(item.asExpand().items())));
						break;
					}
				}
			} else {
				CdsEntity resolvedAssociationTarget = (CdsEntity) resolvedTarget.getTargetOf(resolvedAssociationName);
				associationProjections =  getProjectionStack(forwardMapping ? associationTarget : resolvedAssociationTarget, forwardMapping ? resolvedAssociationTarget : associationTarget);
			}
			// Writes apply the chain outermost first and results innermost first, matching the
			// direction of renaming.
			Iterator<Projection> iter = forwardMapping ? associationProjections.descendingIterator() : associationProjections.iterator();
			while (iter.hasNext()) {
				Projection associationProjection = iter.next();
				resolve(getResolvedTarget(associationProjection, !forwardMapping), associationEntries, associationProjection);
			}
		}

		private boolean hasAssociation(CdsEntity target, String associationName) {
			return !UNKNOWN.equals(associationName) && target.findElement(associationName).filter(e -> e.getType().isAssociation()).isPresent();
		}

		private List<Map<String, Object>> getAssociationEntries(List<? extends Map<String, Object>> entries,
				String name) {
			List<Map<String, Object>> associationEntries = new ArrayList<>();
			for (Map<String, Object> entry : entries) {
				Object value = entry.get(name);
				// To-one data is a map and to-many data a list of maps; absent or other values add
				// nothing. The returned list holds the same map instances, so renaming them
				// changes the original data.
				if (value instanceof Map) {
					associationEntries.add((Map) value);
				} else if (value instanceof List) {
					associationEntries.addAll((List) value);
				}
			}
			return associationEntries;
		}

		private String getMapping(String key, Projection projection) {
			return getMapping(key, calculateAliasMap(projection.getQuery()));
		}

		private String getMapping(String key, Map<String, String> aliasMap) {
			// Backwards, an alias whose full path equals the key wins, then one whose last path
			// segment equals it, else the key itself; e.g. with authorName: author.name, the key
			// name becomes authorName.
			if(forwardMapping) {
				return aliasMap.getOrDefault(key, key);
			} else {
				// find any matching entry
				return aliasMap
						.entrySet()
						.stream()
						.filter(e -> e.getValue().equals(key))
						.map(e -> e.getKey())
						.findFirst()
						.orElse(aliasMap
								.entrySet()
								.stream()
								.filter(e -> getLastSegment(e.getValue()).equals(key))
								.map(e -> e.getKey())
								.findFirst()
								.orElse(key));
			}
		}

		/**
		 * Forward means the entity the projection query selects from; otherwise it is the
		 * projection entity, which is null for the top-level alias projection.
		 */
		private CdsEntity getResolvedTarget(Projection projection, boolean forward) {
			if(forward) {
				return analyzer.analyze(projection.getQuery()).targetEntity();
			} else {
				return projection.getEntity();
			}
		}

		/**
		 * Null and empty strings are returned as given; otherwise the text after the last dot.
		 */
		private String getLastSegment(String segments) {
			if (segments == null || segments.isEmpty()) {
				return segments;
			} else {
				String[] segmentArray = segments.split("\\.");
				return segmentArray[segmentArray.length - 1];
			}
		}
	}

	/**
	 * Retrieve previously resolved statement
	 *
	 * @return previously resolved statement usable for persistence access
	 */
	public T getResolvedStatement() {
		// The statement after the latest step; before any step it is the input statement.
		return current;
	}

	/**
	 * Transform output data
	 * <pre>
	 * <code>
	 * query         = "SELECT from BookshopService.ProjectedBooks";
	 * result        = [
	 *                   { ID: 101, name: "Edgar Allen Poe" }
	 *                  ];
	 * transformed   = [
	 *                    { ID: 101, authorName: "Edgar Allen Poe" }
	 *                 ];
	 * </code>
	 * </pre>
	 *
	 * @param entries output data of a previously resolved statement
	 * @return transformed result matching the projection structure
	 */
	public List<? extends Map<String, Object>> transform(List<? extends Map<String, Object>> entries) {
		// Without recorded projections there is nothing to rename, and the input list itself is
		// returned.
		if (projectionStack.isEmpty()) {
			return entries;
		}

		// Renaming changes maps directly, so it works on a copy of the caller's data.
		List<? extends Map<String, Object>> copy = DataUtils.copyGenericList(entries);
		DataAliasResolver dataAliasResolver = new DataAliasResolver(false);
		// The data comes from the resolved statement, so renaming starts at that statement's
		// target entity.
		CdsEntity target = analyzer.analyze(current.ref()).targetEntity();
		// The stack's head is the deepest projection, so the walk climbs level by level: each
		// projection renames from the entity below to its own entity, which becomes the next
		// target. For selects, the alias projection pushed first is applied last.
		for (Projection projection : projectionStack) {
			dataAliasResolver.resolve(target, copy, projection);
			target = projection.getEntity();
		}

		return copy;
	}

	/**
	 * Transform output data
	 * <pre>
	 * <code>
	 * query         = "SELECT from BookshopService.ProjectedBooks";
	 * result        = [
	 *                   { ID: 101, name: "Edgar Allen Poe" }
	 *                  ];
	 * transformed   = [
	 *                    { ID: 101, authorName: "Edgar Allen Poe" }
	 *                 ];
	 * </code>
	 * </pre>
	 *
	 * @param result output data of a previously resolved statement
	 * @return transformed result matching the projection structure
	 */
	public Result transform(Result result) {
		if (projectionStack.isEmpty()) {
			return result;
		}
		List<? extends Map<String, Object>> transformedResult = transform(result.list());
		ResultImpl builder = ResultImpl.from(result).rows(transformedResult);
		// For selects the row type comes from the oldest stack entry, the original query pushed by
		// removeAliases, so rows are typed as that query declares.
		if (current.isSelect()) {
			builder.rowType(CqnStatementUtils.rowType(model, projectionStack.getLast().getQuery()));
		}
		return builder.result();
	}

	/**
	 * Common type of stop conditions; testNext tells stopResolvement whether to compute a
	 * lookahead statement and call the three-argument form.
	 */
	private interface Condition {
		default boolean testNext() {
			return false;
		}
	}

	/**
	 * Convenience shorthand for the ProjectionResolver to check three statements in a row
	 */
	@FunctionalInterface
	public static interface TriPredicate extends Condition {
		/**
		 * check whether the resolving process should stop
		 *
		 * @param previous previous resolved statement
		 * @param current current resolved statement
		 * @param next next resolved statement
		 * @return true if the resolving process should stop
		 */
		boolean test(CqnStatement previous, CqnStatement current, CqnStatement next);

		/**
		 * Makes stopResolvement compute the next statement before testing.
		 */
		@Override
		default boolean testNext() {
			return true;
		}
	}

	/**
	 * Convenience shorthand for the ProjectionResolver to check two statements in a row
	 */
	@FunctionalInterface
	public static interface BiPredicate extends Condition, java.util.function.BiPredicate<CqnStatement, CqnStatement> {}

	/**
	 * One projection level: the projection entity, null for the top-level alias projection, and
	 * the query that defines it.
	 */
	private static class Projection {
		private final CdsEntity entity;
		private final CqnSelect query;
		/**
		 * Expand paths resolved under this level, each mapped to the projections crossed for it
		 * with the deepest at the head; filled by resolveRefAndAliases and read by
		 * ExtendedAliasModifier and DataAliasResolver.
		 */
		private Map<CqnStructuredTypeRef, Deque<Projection>> refs = new HashMap<>();
		/**
		 * Original refs mapped to their resolved forms, used to find nested data and to add key
		 * names when renaming data.
		 */
		private Map<CqnReference, CqnReference> aliases = new HashMap<>();

		public Projection(CdsEntity entity, CqnSelect query) {
			this.entity = entity;
			this.query = query;
		}

		public CdsEntity getEntity() {
			return entity;
		}

		public CqnSelect getQuery() {
			return query;
		}
	}

	/**
	 * Signals a projection that cannot be inlined; resolve catches it and returns its input.
	 */
	private static class UnsupportedProjectionException extends RuntimeException{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * View without the first segment, used to drop the root entity segment added by prefix.
	 */
	private static List<? extends Segment> skipFirst(CqnReference ref) {
		List<? extends Segment> segments = ref.segments();
		return segments.subList(1, segments.size());
	}

	/**
	 * View without the last segment; a one-segment ref yields an empty list.
	 */
	private static List<? extends Segment> skipLast(CqnReference ref) {
		List<? extends Segment> segments = ref.segments();
		return segments.subList(0, segments.size() - 1);
	}

	/**
	 * Collects the projections from top down to bottom by following each query's source entity,
	 * with the deepest at the head. Unsupported projections throw, and an entity without a query
	 * ends the walk early.
	 */
	private Deque<Projection> getProjectionStack(CdsEntity top, CdsEntity bottom){
		Deque<Projection> stack = new LinkedList<>();
		CdsEntity currentEntity = top;
		// Entities are compared by qualified name, so an equal top and bottom yield an empty
		// chain.
		while (!currentEntity.getQualifiedName().equals(bottom.getQualifiedName())) {
			Optional<CqnSelect> optQuery = currentEntity.query();
			if (optQuery.isPresent() ) {
				if (isSupportedProjection(currentEntity, optQuery.get())) {
					stack.push(new Projection(currentEntity, optQuery.get()));
				} else {
					throw new UnsupportedProjectionException();
				}
			} else {
				break;
			}
			currentEntity = analyzer.analyze(optQuery.get()).targetEntity();
		}
		return stack;
	}
}
