/*
 * Describes the expansion of an association inside a select list, with its own alias, paging and
 * ordering. Ordering takes sort-spec strings, a list, one to five functions, or varargs of
 * functions. Each function maps the expanded type to a sort specification. The
 * CqnSortSpecification varargs form wraps its array into a list and reuses the list overload.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public interface Expand<T extends StructuredType<?>> extends CqnExpand, CqnSelectListItem {

	@Override
	StructuredTypeRef ref();

	default Expand<T> limit(long top) {
		// Skip defaults to 0, so limit(10) keeps the first ten expanded rows.
		return limit(top, 0);
	}

	Expand<T> limit(long top, long skip);

	Expand<T> orderBy(String... sortSpecs);

	Expand<T> orderBy(List<CqnSortSpecification> sortSpecs);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sortSpec1);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sortSpec1, Function<T, CqnSortSpecification> sortSpec2);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sortSpec1, Function<T, CqnSortSpecification> sortSpec2,
			Function<T, CqnSortSpecification> sortSpec3);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sortSpec1, Function<T, CqnSortSpecification> sortSpec2,
			Function<T, CqnSortSpecification> sortSpec3, Function<T, CqnSortSpecification> sortSpec4);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sortSpec1, Function<T, CqnSortSpecification> sortSpec2,
			Function<T, CqnSortSpecification> sortSpec3, Function<T, CqnSortSpecification> sortSpec4,
            Function<T, CqnSortSpecification> sortSpec5);

	Expand<T> orderBy(@SuppressWarnings("unchecked") Function<T, CqnSortSpecification>... sortSpecs);

	default Expand<T> orderBy(CqnSortSpecification... sortSpec) {
		return orderBy(Arrays.asList(sortSpec));
	}

	Expand<T> as(String alias);

	@Override
	default void accept(CqnVisitor visitor) {
		// Delegates explicitly to the accept default inherited from CqnExpand, so visitors see
		// this item as an expand.
		CqnExpand.super.accept(visitor);
	}
}
