/*
 * A select list item that inlines a path. It redeclares unfold without a default, so each
 * implementation must supply it; unfold receives a function from a path's segments to its target's
 * element names. accept visits only the inline, not its items.
 */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An inline of a path in a select list.
 */
public interface CqnInline extends CqnSelectList {

	@Override
	Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements);

	@Override
	default boolean isInline() {
		return true;
	}

	@Override
	default CqnInline asInline() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
