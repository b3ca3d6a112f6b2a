/*
 * Typed reference to a structured type; its root and target segments are the first and last
 * entries of its segment list.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.List;

public interface StructuredTypeRef extends CqnStructuredTypeRef {

	@Override
	List<RefSegment> segments();

	StructuredTypeRef as(String alias);

	@Override
	default RefSegment rootSegment() {
		return segments().get(0);
	}

	@Override
	default RefSegment targetSegment() {
		return segments().get(segments().size() - 1);
	}
}
