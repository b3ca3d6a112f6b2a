package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

import com.sap.cds.JSONizable;

/**
 * A reference, given as a path of segments.
 */
public interface CqnReference extends CqnToken {

	/**
	 * The segments of this reference, from root to target.
	 * 
	 * @return the segments
	 */
	List<? extends Segment> segments();

	/**
	 * The alias of this reference.
	 * 
	 * @return the alias, if set
	 */
	Optional<String> alias();

	default Segment rootSegment() {
		// Throws IndexOutOfBoundsException when there are no segments.
		return segments().get(0);
	}

	default Segment targetSegment() {
		// With a single segment, root and target are the same segment. An empty list throws
		// IndexOutOfBoundsException.
		List<? extends Segment> segments = segments();
		return segments.get(segments.size() - 1);
	}

	/**
	 * @return the id of the root segment
	 */
	default String firstSegment() {
		return rootSegment().id();
	}

	/**
	 * @return the id of the target segment
	 */
	default String lastSegment() {
		return targetSegment().id();
	}

	/**
	 * A segment of a reference: an id with an optional filter.
	 */
	interface Segment extends JSONizable {

		String id();

		Optional<CqnPredicate> filter();

	}

}
