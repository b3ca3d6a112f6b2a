package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A select list of a path: an inline or an expand.
 */
public interface CqnSelectList extends CqnSelectListItem {

	/**
	 * @return the path of this select list
	 */
	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	/**
	 * @return the alias of the path or, without one, its last segment
	 */
	default String displayName() {
		// orElse evaluates lastSegment() even when an alias is present, so the ref must have at
		// least one segment.
		return ref().alias().orElse(ref().lastSegment());
	}

	@Override
	default boolean isSelectList() {
		return true;
	}

	@Override
	default CqnSelectList asSelectList() {
		return this;
	}

}
