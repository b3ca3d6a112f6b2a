/*
 * Element reference usable as a typed value. Its root and target segments are the first and last
 * entries of segments(), so for a one-segment path both are the same segment.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

import java.util.List;

public interface ElementRef<T> extends Value<T>, CqnElementRef {

	@Override
	List<RefSegment> segments();

	@Override
	ElementRef<T> as(String alias);

	@Override
	default RefSegment rootSegment() {
		return segments().get(0);
	}

	@Override
	default RefSegment targetSegment() {
		return segments().get(segments().size() - 1);
	}

}
