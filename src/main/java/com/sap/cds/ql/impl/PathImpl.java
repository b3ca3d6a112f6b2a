/*
 * Models a resolved path as an ordered list of segments, each pairing a structured type with an
 * optional element and a map of known values. Appending copies the list, so a path is not changed
 * by paths derived from it. Each segment builds its reference segment on first use, filtering by
 * key values when present and otherwise by all known values, and the path's reference is the
 * sequence of these segments.
 */
package com.sap.cds.ql.impl;

import com.google.common.collect.Maps;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PathImpl implements Path {

	private final LinkedList<ResolvedSegment> segments;

	public PathImpl(LinkedList<ResolvedSegment> segments) {
		this.segments = segments;
	}

	@Override
	public Iterator<ResolvedSegment> iterator() {
		return segments.iterator();
	}

	/**
	 * Walks from the last segment to the first by moving a list iterator backwards from the end.
	 */
	@Override
	public Iterator<ResolvedSegment> reverse() {
		ListIterator<ResolvedSegment> li = segments.listIterator(segments.size());
		return new Iterator<ResolvedSegment>() {

			@Override
			public boolean hasNext() {
				return li.hasPrevious();
			}

			@Override
			public ResolvedSegment next() {
				return li.previous();
			}
		};
	}

	/**
	 * On an empty path getFirst and getLast throw NoSuchElementException.
	 */
	@Override
	public ResolvedSegment root() {
		return segments.getFirst();
	}

	@Override
	public ResolvedSegment target() {
		return segments.getLast();
	}

	public Path append(CdsElement element, CdsStructuredType type) {
		return append(element, type, new HashMap<>());
	}

	/**
	 * The entry map becomes the new segment's values without a copy.
	 */
	public Path append(CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		LinkedList<ResolvedSegment> p = new LinkedList<>(segments);
		p.add(new ResolvedSegImpl(element, type, entry));
		return new PathImpl(p);
	}

	@Override
	public CqnReference toRef() {
		List<CqnReference.Segment> segs = segments.stream().map(ResolvedSegment::segment).collect(Collectors.toList());
		return StructuredTypeRefImpl.typeRef(segs);
	}

	@Override
	public String toString() {
		return toRef().toJson();
	}

	/**
	 * Either created from an element and type with a value map, or from an existing reference
	 * segment with an empty value map and no element.
	 */
	static class ResolvedSegImpl implements ResolvedSegment {

		private CqnReference.Segment segment;
		private final CdsElement element;
		private final CdsStructuredType type;
		private final Map<String, Object> filter;

		ResolvedSegImpl(CdsElement element, CdsStructuredType type, Map<String, Object> filter) {
			this.element = element;
			this.type = type;
			this.filter = filter;
		}

		ResolvedSegImpl(CqnReference.Segment segment, CdsStructuredType type) {
			this.segment = segment;
			this.element = null;
			this.type = type;
			this.filter = new HashMap<>();
		}

		@Override
		public CqnReference.Segment segment() {
			// Built once and cached. Example: with key ID and values {ID=1, title=x} the filter
			// matches ID=1; with only {title=x} it matches title=x; with no values there is no
			// filter.
			if (segment == null) {
				RefSegment seg;
				if (element == null) {
					seg = RefSegmentImpl.refSegment(type.getQualifiedName());
				} else {
					seg = RefSegmentImpl.refSegment(element.getName());
				}
				// filter by key values if present, otherwise by all known values
				Map<String, Object> values = keyValues();
				if (values.isEmpty()) {
					values = values();
				}
				if (!values.isEmpty()) {
					seg.filter(ExpressionImpl.matching(values));
				}
				this.segment = seg;
			}
			return segment;
		}

		@Override
		public CdsStructuredType type() {
			return type;
		}

		@Override
		public CdsElement element() {
			return element;
		}

		@Override
		public Map<String, Object> values() {
			return filter;
		}

		@Override
		public Map<String, Object> keys() {
			return keyValues(true);
		}

		@Override
		public Map<String, Object> keyValues() {
			return keyValues(false);
		}

		/**
		 * With keys=true and no values, a type keyed by ID yields {ID=null}; keyValues() would
		 * yield an empty map.
		 */
		private Map<String, Object> keyValues(boolean emptyToNull) {
			Set<String> keyNames = CdsModelUtils.keyNames(type);
			// A copy, so that reading keys leaves the filter map (for data paths: the entry) as it is.
			Map<String, Object> values = new HashMap<>(values());
			// Renames the "$key" entry to the first key name. With several keys, which key is used
			// depends on the set's iteration order.
			if (values.containsKey("$key")) {
				String key = keyNames.iterator().next();
				values.put(key, values.remove("$key"));
			}
			if (emptyToNull) {
				// Adds null for every missing key.
				keyNames.forEach(k -> values.putIfAbsent(k, null));
			}
			// Keeps only key names and copies the result, since filterKeys returns a live view of
			// the working map.
			return new HashMap<>(Maps.filterKeys(values, keyNames::contains));
		}

		@Override
		public String toString() {
			// Builds the cached segment on first call, so printing has the same effect as calling
			// segment().
			return segment().toJson();
		}
	}

}
