package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

/**
 * A modifiable segment of a reference; the setters change this segment and return it.
 */
public interface RefSegment extends CqnReference.Segment {

	/**
	 * Changes this segment in place, so every ref holding it sees the new id.
	 */
	RefSegment id(String id);

	/**
	 * Sets the filter of this segment; null removes it.
	 */
	RefSegment filter(CqnPredicate filter);

}
