package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * A segment of a reference, resolved against a model.
 */
public interface ResolvedSegment {

	CqnReference.Segment segment();

	/**
	 * @return the structured type this segment points to
	 */
	CdsStructuredType type();

	/**
	 * @return the element of this segment, or null for a root segment
	 */
	CdsElement element();

	/**
	 * @return the values given for elements of the type
	 */
	Map<String, Object> values();

	/**
	 * @return the values given for the key elements of the type
	 */
	Map<String, Object> keys();

	/**
	 * @return the key values, including values of non-key elements that identify an entry
	 */
	Map<String, Object> keyValues();

	/**
	 * @return the type of this segment as entity
	 */
	default CdsEntity entity() {
		// No entity check is made here; call this only when the segment's type is an entity.
		return type().as(CdsEntity.class);
	}

}
