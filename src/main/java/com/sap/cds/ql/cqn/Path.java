package com.sap.cds.ql.cqn;

import java.util.Iterator;

/**
 * A resolved path: a chain of segments from root to target.
 */
public interface Path extends Iterable<ResolvedSegment> {

	/**
	 * @return an iterator from root to target
	 */
	@Override
	Iterator<ResolvedSegment> iterator();

	/**
	 * @return an iterator from target back to root
	 */
	Iterator<ResolvedSegment> reverse();

	/**
	 * The first segment the iterator yields; target() is the last.
	 */
	ResolvedSegment root();

	ResolvedSegment target();

	/**
	 * @return a reference to the target of this path
	 */
	CqnReference toRef();

}
