/*
 * Resolves a statement's reference path against a CDS model and pulls element values out of its
 * filter and where predicates. Each analyze overload maps every reference segment to its entity
 * and wraps the list in a Result, together with the statement's where clause when it has one.
 * Result's target getters merge that where clause into the last segment before extracting.
 * Extraction walks the predicates with a ValueExtractor visitor, which records equality and
 * IN-list bindings of single-segment element refs, removes bindings found under a negation, and
 * empties the map on OR or on conflicting values. resolveRefItems expands a star select and wraps
 * each selected element ref, and origin follows projections back to their source.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedRefItem;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CqnAnalyzerImpl implements CqnAnalyzer.CqnAnalyzerSPI {

	@Override
	public boolean isCountQuery(CqnStatement cqn) {
		// Only a select with exactly one item can be a count query, for example a column of
		// count(*).
		if (cqn.isSelect() && cqn.asSelect().items().size() == 1) {
			CqnSelectListItem item = cqn.asSelect().items().get(0);
			if (item.isValue()) {
				CqnValue val = item.asValue().value();
				if (val.isFunction()) {
					String func = val.asFunction().func();
					// COUNT is matched case-insensitively by upper-casing with Locale.US, so
					// "count" matches. countDistinct must match exactly, so "COUNTDISTINCT"
					// returns false.
					return COUNT.equals(func.toUpperCase(Locale.US)) || COUNT_DISTINCT.equals(func);
				}
			}
		}
		return false;
	}

	private static final String COUNT = "COUNT";
	private static final String COUNT_DISTINCT = "countDistinct";

	@Override
	public AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref) {
		List<ResolvedSegment> segments = resolveSegments(model, ref.segments());
		// A bare reference has no where clause, so the target getters see only the segment
		// filters.
		return new Result(segments, Optional.empty());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnSelect query) {
		List<ResolvedSegment> segments = resolveSegments(model, query.ref().segments());
		return new Result(segments, query.where());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnUpdate query) {
		List<ResolvedSegment> segments = resolveSegments(model, query.ref().segments());
		return new Result(segments, query.where());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnDelete query) {
		List<ResolvedSegment> segments = resolveSegments(model, query.ref().segments());
		return new Result(segments, query.where());
	}

	@Override
	public Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query) {
		// Accepts every selected value without filtering.
		return resolveRefItems(model, query, i -> true);
	}

	private static List<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query,
			Predicate<CqnSelectListValue> filter) {
		CqnSource from = query.from();
		// Only a plain entity reference is resolved; any other kind of source yields an empty
		// list.
		if (from.isRef()) {
			CdsEntity target = CdsModelUtils.entity(model, from.asRef());
			// Expands a star into the target's elements first, so they appear as individual refs.
			query = CqnStatementUtils.resolveStar(query, target);
			return CqnStatementUtils.selectedRefs(query).filter(filter).map(r -> new ResolvedRef(model, target, r))
					.collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}

	private List<ResolvedSegment> resolveSegments(CdsModel model, List<? extends CqnReference.Segment> segments) {
		List<CdsEntity> entities = CdsModelUtils.entities(model, segments);
		// Both lists are indexed by the same i, so entities must hold one entity per segment
		// position.
		return IntStream.range(0, segments.size())
				.mapToObj(i -> new ResolvedSeg(segments.get(i), entities.get(i), Optional.empty()))
				.collect(Collectors.toList());
	}

	public static Map<String, Object> extractKeys(CqnReference.Segment seg, CdsEntity entity) {
		Optional<CqnPredicate> filter = seg.filter();
		// Without a segment filter there is nothing to extract, so no ResolvedSeg is built.
		if (filter.isPresent()) {
			return new ResolvedSeg(seg, entity, filter).keys();
		}
		return Collections.emptyMap();
	}

	private static class Result extends PathImpl implements AnalysisResult {

		private final Optional<CqnPredicate> where;

		public Result(List<ResolvedSegment> segments, Optional<CqnPredicate> where) {
			// Hands PathImpl its own copy of the resolved segments rather than the list the caller
			// built.
			super(new LinkedList<>(segments));
			this.where = where;
		}

		@Override
		public CdsEntity rootEntity() {
			return root().entity();
		}

		@Override
		public Map<String, Object> rootKeys() {
			return root().keys();
		}

		@Override
		public CdsEntity targetEntity() {
			return target().entity();
		}

		@Override
		public Map<String, Object> targetKeys() {
			return target(ResolvedSegment::keys);
		}

		@Override
		public Map<String, Object> targetKeyValues() {
			return target(ResolvedSegment::keyValues);
		}

		@Override
		public Map<String, Object> targetValues() {
			return target(ResolvedSegment::values);
		}

		private Map<String, Object> target(Function<ResolvedSegment, Map<String, Object>> filter) {
			ResolvedSegment target = target();
			if (where.isPresent()) {
				// Rebuilds the target so that extraction sees both the segment filter and the
				// where clause. For example, Books[ID=1] with where title='X' gives targetValues
				// {ID=1, title=X}.
				target = new ResolvedSeg(target.segment(), target.entity(), where);
			}
			return filter.apply(target);
		}
	}

	private static class ResolvedSeg extends PathImpl.ResolvedSegImpl {

		/**
		 * Holds the segment filter first and then the where clause, at most two entries.
		 */
		private final List<CqnPredicate> filters = new ArrayList<>(1);

		private ResolvedSeg(CqnReference.Segment segment, CdsEntity entity, Optional<CqnPredicate> where) {
			super(segment, entity);
			segment.filter().ifPresent(filters::add);
			where.ifPresent(filters::add);
		}

		@Override
		public Map<String, Object> values() {
			// All filters share one map and one extractor, so a conflict between them is detected.
			// For example, ID=1 in the filter and ID=2 in the where clause leaves the map empty.
			Map<String, Object> values = new HashMap<>();
			ValueExtractor valExtractor = ValueExtractor.addValues(values);
			filters.forEach(f -> f.accept(valExtractor));
			return values;
		}
	}

	private static final class ValueExtractor implements CqnVisitor {

		private final Map<String, Object> values;
		private boolean ambiguous;
		private boolean add;

		private ValueExtractor(Map<String, Object> values, boolean add) {
			this.values = values;
			this.add = add;
		}

		static ValueExtractor addValues(Map<String, Object> values) {
			return new ValueExtractor(values, true);
		}

		static ValueExtractor removeValues(Map<String, Object> values) {
			return new ValueExtractor(values, false);
		}

		@Override
		public void visit(CqnComparisonPredicate predicate) {
			// Only EQ and IS count as bindings; comparisons such as GT are ignored.
			if (predicate.operator() == CqnComparisonPredicate.Operator.EQ
					|| predicate.operator() == CqnComparisonPredicate.Operator.IS) {
				CqnValue left = predicate.left();
				CqnValue right = predicate.right();
				// The left side is checked first. If both sides are refs, the right ref itself
				// becomes the stored value.
				if (left.isRef()) {
					addKey((CqnElementRef) left, right);
				} else if (right.isRef()) {
					addKey((CqnElementRef) right, left);
				}
			}
		}

		@Override
		public void visit(CqnInPredicate in) {
			CqnValue val = in.value();
			// Subquery IN predicates are ignored. IN (1) gives {ID=1}, while IN (1,2) puts 1, then
			// conflicts on 2, so the map is cleared.
			if (val.isRef() && in.valueSet().isList()) {
				in.values().forEach(v -> addKey(val.asRef(), v));
			}
		}

		@Override
		public void visit(CqnConnectivePredicate con) {
			// Clears everything collected so far but does not set ambiguous, so later bindings can
			// still be added.
			if (con.operator() == CqnConnectivePredicate.Operator.OR) {
				clearValues();
			}
		}

		@Override
		public void visit(CqnNegation neg) {
			// Uses a separate extractor in remove mode over the same map, so not(ID=1) removes ID
			// instead of adding it.
			neg.predicate().accept(CqnAnalyzerImpl.ValueExtractor.removeValues(values));
		}

		private void clearValues() {
			values.clear();
		}

		private void addKey(CqnElementRef element, CqnValue value) {
			// Only single-segment refs such as ID count; a ref like author.ID is skipped. Keys use
			// the display name.
			if (element.segments().size() == 1) {
				String name = element.displayName();
				// Once ambiguous, every later binding is ignored and the map stays empty.
				if (!ambiguous) {
					if (add) {
						Object val = value(value);
						Object oldVal = values.put(name, val);
						// A previous null value, for example from IS NULL, is not treated as a
						// conflict.
						if (oldVal != null && !Objects.equals(oldVal, val)) {
							// conflicting values for the same element make the extracted values ambiguous
							ambiguous = true;
							clearValues();
						}
					} else {
						values.remove(name);
					}
				}
			}
		}

		/**
		 * Literals give their plain value and the null value gives null. Any other value, such as
		 * a ref or a parameter, is stored as the CqnValue itself.
		 */
		private Object value(CqnValue value) {
			if (value.isLiteral()) {
				return value.asLiteral().value();
			} else if (value.isNullValue()) {
				return null;
			} else {
				return value;
			}
		}
	}

	private static class ResolvedRef implements ResolvedRefItem {

		private final CdsModel model;
		private final CdsEntity entity;
		private final CqnSelectListValue value;
		private final CqnElementRef ref;

		private ResolvedRef(CdsModel model, CdsEntity entity, CqnSelectListValue value) {
			this.model = model;
			this.entity = entity;
			this.value = value;
			// The selected value must be an element ref; asRef is applied without a check.
			this.ref = value.value().asRef();
		}

		@Override
		public String displayName() {
			return value.displayName();
		}

		@Override
		public CqnElementRef ref() {
			return ref;
		}

		@Override
		public CdsElement element() {
			// The element is looked up again on each call.
			return CdsModelUtils.element(entity, ref);
		}

		@Override
		public Optional<ResolvedRefItem> origin() {
			// An entity with a query is treated as a projection. Its refs are resolved and matched
			// by display name against this ref's last segment, and the first match is taken as the
			// origin.
			Optional<CqnSelect> projection = entity.query();
			if (projection.isPresent()) {
				List<ResolvedRefItem> refs = resolveRefItems(model, projection.get(),
						i -> i.displayName().equals(ref.lastSegment()));
				if (!refs.isEmpty()) {
					return Optional.of(refs.get(0));
				}
			}
			return Optional.empty();
		}
	}
}
