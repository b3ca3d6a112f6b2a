package com.sap.cds.ql.cqn;

import java.util.Optional;

import com.sap.cds.reflect.CdsElement;

/**
 * A select list reference, resolved against a model.
 */
public interface ResolvedRefItem {

	String displayName();

	CqnElementRef ref();

	/**
	 * The model element that ref() resolves to.
	 */
	CdsElement element();

	/**
	 * @return the item this item is derived from, if any
	 */
	Optional<ResolvedRefItem> origin();

}
