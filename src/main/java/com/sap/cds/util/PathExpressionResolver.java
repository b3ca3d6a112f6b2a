package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Resolves statements with path expressions into statements on the target
 * entity.
 */
public class PathExpressionResolver {

	private final CdsModel cdsModel;
	private final CqnStructuredTypeRef ref;
	private final SessionContext sessionContext;

	private PathExpressionResolver(CdsModel cdsModel, CqnStructuredTypeRef ref, SessionContext sessionContext) {
		this.cdsModel = cdsModel;
		this.ref = ref;
		this.sessionContext = sessionContext;
	}

	/**
	 * Converts insert/upsert statements with path expression into target entity
	 * statements. The fk values derived from the parent filter are added to the
	 * entries.
	 *
	 * @param cdsModel       model
	 * @param statement      statement to resolve
	 * @param sessionContext session context
	 * @return resolved statement
	 */
	@SuppressWarnings("unchecked")
	public static <S extends CqnXsert> S resolvePath(CdsModel cdsModel, S statement, SessionContext sessionContext) {
		PathExpressionResolver resolver = new PathExpressionResolver(cdsModel, statement.ref(), sessionContext);

		// The first entry is the root entity; each further entry is the target of the next
		// association segment.
		LinkedList<Entry> path = resolver.unfoldPathExpression();

		// A single-segment ref may still target the entity directly, but infix filters cannot be
		// turned into insert values.
		if (!isPathExpression(path)) {
			if (path.getFirst().filter != null) {
				throw new UnsupportedOperationException(
						"Infix filters are not supported in Insert/Upsert statements: " + statement);
			}
			return statement;
		}

		// The parent filter is read as fk values on the child side and copied into every entry.
		List<Map<String, Object>> entries = addValues(statement.entries(), resolver.getTargetFkValues(parentEntry(path)));
		CdsEntity target = targetEntity(path);

		if (statement.isInsert()) {
			return (S) Insert.into(target).entries(entries);
		}
		if (statement.isUpsert()) {
			return (S) Upsert.into(target).entries(entries);
		}
		// A CqnXsert is either an insert or an upsert, so this is unreachable for these two kinds.
		throw new IllegalStateException();
	}

	/**
	 * Converts update statements with path expression into target entity statements.
	 * The path is resolved using an {@link ExistsSubquery}, which is combined with
	 * the update where predicate.
	 *
	 * @param cdsModel   model
	 * @param update     statement to resolve
	 * @return resolved statement
	 */
	public static CqnUpdate resolvePath(CdsModel cdsModel, CqnUpdate update) {
		CqnStructuredTypeRef ref = update.ref();
		CdsEntity target = CdsModelUtils.entity(cdsModel, ref);

		Update<?> resolved = Update.entity(target).entries(update.entries());
		addWhere(ref, target, update.where(), resolved::where);

		return resolved;
	}

	/**
	 * Converts select statements with path expression into target entity statements.
	 * The path is resolved using an {@link ExistsSubquery}, which is combined with
	 * the select where predicate.
	 *
	 * @param cdsModel   model
	 * @param select     statement to resolve
	 * @return resolved statement
	 */
	public static CqnSelect resolvePath(CdsModel cdsModel, CqnSelect select) {
		if (select.from().isRef()) {
			CqnStructuredTypeRef ref = select.ref();
			CdsEntity target = CdsModelUtils.entity(cdsModel, ref);

			Select<?> resolved = Select.from(target).columns(select.items()).excluding(select.excluding())
					.orderBy(select.orderBy()).groupBy(select.groupBy()).limit(select.top(), select.skip());
			select.having().ifPresent(resolved::having);
			select.search().ifPresent(resolved::search);
			if (select.isDistinct()) {
				resolved.distinct();
			}
			if (select.hasInlineCount()) {
				resolved.inlineCount();
			}
			select.getLock().ifPresent(lock -> lock.timeout().ifPresentOrElse(
					timeout -> resolved.lock(lock.mode(), timeout), () -> resolved.lock(lock.mode())));
			addWhere(ref, target, select.where(), resolved::where);

			return resolved;
		}
		return select;
	}

	/**
	 * Converts delete statements with path expression into target entity statements.
	 * The path is resolved using an {@link ExistsSubquery}, which is combined with
	 * the delete where predicate.
	 *
	 * @param cdsModel   model
	 * @param delete     statement to resolve
	 * @return resolved statement
	 */
	public static CqnDelete resolvePath(CdsModel cdsModel, CqnDelete delete) {
		CqnStructuredTypeRef ref = delete.ref();
		CdsEntity target = CdsModelUtils.entity(cdsModel, ref);

		Delete<?> resolved = Delete.from(target);
		addWhere(ref, target, delete.where(), resolved::where);

		return resolved;
	}

	private static void addWhere(CqnStructuredTypeRef ref, CdsEntity target, Optional<CqnPredicate> where,
			Consumer<CqnPredicate> filterable) {

		Optional<CqnPredicate> refFilter;
		// A single segment needs no exists subquery; its own infix filter, if any, becomes part of
		// the where clause.
		if (ref.segments().size() == 1) {
			refFilter = ref.rootSegment().filter();
		} else {
			refFilter = Optional.of(resolveUsingSubquery(target, ref));
		}
		// Absent predicates are skipped; with neither present no where clause is set.
		Conjunction.and(refFilter, where).ifPresent(filterable::accept);
	}

	private static CqnPredicate resolveUsingSubquery(CdsStructuredType target, CqnStructuredTypeRef ref) {
		// The subquery selects over the full path and is correlated to the outer target via its
		// keys.
		return new ExistsSubquery(Select.from(ref).where(CqnStatementUtils.linkKeysToOuterQuery(target)));
	}

	private Map<String, Object> getTargetFkValues(Entry parentEntry) {
		// Without a key filter on the parent there are no values to derive for the new child rows.
		if (null == parentEntry.filter) {
			throw new UnsupportedOperationException(
					"Statements with path expression are only supported with filter by keys. Structured type reference: "
							+ ref);
		}
		// The last segment of the path names the association from the parent to the target.
		String association = ref.lastSegment();
		CdsEntity entity = parentEntry.entity;
		Map<String, Object> parentFilterValues = new OnConditionAnalyzer(association, parentEntry.filter, true)
				.getParentPkValues();
		return calculateFkValues(entity, association, parentFilterValues);
	}

	/**
	 * Requires at least two entries: the last is the target, the one before it is the parent.
	 */
	private static Entry parentEntry(LinkedList<Entry> path) {
		Iterator<Entry> iterator = path.descendingIterator();
		iterator.next();
		return iterator.next();
	}

	private static CdsEntity targetEntity(LinkedList<Entry> path) {
		Iterator<Entry> iterator = path.descendingIterator();
		return iterator.next().entity;
	}

	private static List<Map<String, Object>> addValues(List<Map<String, Object>> entries, Map<String, Object> values) {
		// Entries are copied so adding fk values leaves the caller's maps untouched; keys already
		// present are overwritten by the derived values.
		List<Map<String, Object>> copy = entries.stream().map(HashMap::new).collect(Collectors.toList());
		copy.forEach(e -> e.putAll(values));
		return copy;
	}

	private LinkedList<Entry> unfoldPathExpression() {
		LinkedList<Entry> path = new LinkedList<>();
		path.add(new Entry(cdsModel.getEntity(ref.firstSegment()), ref.segments().get(0).filter()));
		if (ref.segments().size() > 1) {
			ref.segments().stream()
					.skip(1)
					.forEach(s -> {
						CdsEntity entity = path.getLast().entity;
						path.add(new Entry(entity.getTargetOf(s.id()), s.filter()));
					});
		}
		return path;
	}

	private Map<String, Object> calculateFkValues(CdsEntity entity, String associationName,
			Map<String, Object> filterValues) {
		CdsElement association = entity.getAssociation(associationName);
		// Only reverse associations let the target row hold the fk, so forward-mapped ones are
		// rejected.
		if (!CdsModelUtils.isReverseAssociation(association)) {
			throw new UnsupportedOperationException(
					"Path expressions in insert on forward mapped associations are not supported");
		}
		return new OnConditionAnalyzer(association, true, sessionContext).getFkValues(filterValues);
	}

	private static boolean isPathExpression(List<PathExpressionResolver.Entry> path) {
		return path.size() > 1;
	}

	private static class Entry {
		CdsEntity entity;
		CqnPredicate filter;

		public Entry(CdsEntity entity, Optional<CqnPredicate> filter) {
			this.entity = entity;
			this.filter = filter.orElse(null);
		}
	}

}
