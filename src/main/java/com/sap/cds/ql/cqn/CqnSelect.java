package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * A <code>SELECT</code> statement, which may also be the source of another query.
 */
public interface CqnSelect extends CqnStatement, CqnSource {

	/**
	 * @return the source of this query
	 */
	CqnSource from();

	/**
	 * @return the select list items
	 */
	List<CqnSelectListItem> items();

	/**
	 * @return the names of the elements excluded from the result
	 */
	List<String> excluding();

	boolean isDistinct();

	boolean hasInlineCount();

	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnValue> groupBy();

	Optional<CqnPredicate> having();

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
	 * @return true if this query has a limit
	 */
	default boolean hasLimit() {
		// A top of 0 still counts as a limit. For example, top -1 and skip 0 give false, and top
		// -1 and skip 10 give true.
		return top() >= 0 || skip() > 0;
	}

	Optional<CqnLimit> limit();

	Optional<CqnLock> getLock();

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// Items, where, having, orderBy and the source are not traversed here; visitors descend
		// themselves.
		visitor.visit(this);
	}

}
