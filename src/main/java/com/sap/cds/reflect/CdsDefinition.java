package com.sap.cds.reflect;

import java.util.function.Predicate;

public interface CdsDefinition extends CdsAnnotatable {
	void accept(CdsVisitor visitor);

	String getQualifiedName();

	String getName();

	/**
	 * Returns the namespace of this CdsDefinition.
	 * 
	 * @return the namespace
	 */
	String getQualifier();

	/**
	 * Returns the CdsKind of this CdsDefinition.
	 * 
	 * @return the kind
	 */
	CdsKind getKind();

	/**
	 * A null or empty namespace matches every definition; otherwise the trailing dot means "ns"
	 * matches "ns.X" and not "nsx.X" or "ns" itself.
	 */
	static Predicate<CdsDefinition> byNamespace(String namespace) {
		if (namespace == null || namespace.isEmpty()) {
			return d -> true;
		} else {
			return d -> d.getQualifiedName().startsWith(namespace + ".");
		}
	}

	/**
	 * Casts this {@link CdsDefinition} to the provided type.
	 * 
	 * @param type The type to cast to
	 * @return Instance of the provided {@link CdsDefinition} subtype.
	 */
	@SuppressWarnings("unchecked")
	default <T extends CdsDefinition> T as(Class<T> type) {
		// The cast is unchecked, so a wrong type fails later where the result is used, not here.
		return (T) this;
	}
}
