package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * An expand of a path in a select list.
 */
public interface CqnExpand extends CqnSelectList {

	List<CqnSortSpecification> orderBy();

	/**
	 * @return the maximum number of rows, or a negative number if there is none
	 */
	long top();

	/**
	 * @return the number of rows to skip, 0 by default
	 */
	long skip();

	/**
	 * Checks whether a top or skip is set.
	 * 
	 * @return true if this expand has a limit
	 */
	default boolean hasLimit() {
		// A top of 0 still counts as a limit. For example, top -1 and skip 0 give false, while top
		// 0 gives true.
		return top() >= 0 || skip() > 0;
	}

	@Deprecated
	Optional<CqnLimit> limit();

	Optional<String> alias();

	@Override
	default boolean isExpand() {
		return true;
	}

	@Override
	default CqnExpand asExpand() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// Items, orderBy and the ref are not traversed here.
		visitor.visit(this);
	}

}
