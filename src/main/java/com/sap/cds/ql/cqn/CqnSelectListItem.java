package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.ql.Selectable;

/**
 * An item of a select list: a value, a star, an inline or an expand.
 */
public interface CqnSelectListItem extends CqnToken, Selectable {

	/**
	 * All is... flags default to false; each subtype overrides the ones that apply to it.
	 */
	default boolean isValue() {
		return false;
	}

	default boolean isRef() {
		return false;
	}

	default boolean isStar() {
		return false;
	}

	default boolean isSelectList() {
		return false;
	}

	default boolean isExpand() {
		return false;
	}

	default boolean isInline() {
		return false;
	}

	/**
	 * Each as... method throws ClassCastException unless a subtype overrides it; check the
	 * matching is... method first.
	 */
	default CqnSelectListValue asValue() {
		throw new ClassCastException("Cannot cast to " + CqnSelectListValue.class.getSimpleName());
	}

	default CqnElementRef asRef() {
		throw new ClassCastException("Cannot cast to " + CqnElementRef.class.getSimpleName());
	}

	default CqnSelectList asSelectList() {
		throw new ClassCastException("Cannot cast to " + CqnSelectList.class.getSimpleName());
	}

	default CqnExpand asExpand() {
		throw new ClassCastException("Cannot cast to " + CqnExpand.class.getSimpleName());
	}

	default CqnInline asInline() {
		throw new ClassCastException("Cannot cast to " + CqnInline.class.getSimpleName());
	}

	/**
	 * This item as select list value, if it is one.
	 * 
	 * @return a stream of this value, or an empty stream
	 */
	default Stream<CqnSelectListValue> ofValue() {
		// Guarded by isValue, so asValue does not throw here.
		return isValue() ? Stream.of(asValue()) : Stream.empty();
	}

	/**
	 * Unfolds this item into the items it stands for. Only an inline is unfolded.
	 * 
	 * @param prefixToAllElements gives the names of all elements of the target of a path
	 * @return the unfolded items
	 */
	default Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		// Every item except an inline stands for itself; prefixToAllElements is not used.
		return Stream.of(this);
	}

	@Deprecated
	default CqnToken token() {
		return this;
	}

}
