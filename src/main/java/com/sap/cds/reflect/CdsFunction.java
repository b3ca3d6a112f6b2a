package com.sap.cds.reflect;

import java.util.stream.Stream;

/**
 * A bound or unbound function.
 */
public interface CdsFunction extends CdsDefinition {
	Stream<CdsParameter> parameters();

	/**
	 * Returns the return type.
	 * 
	 * @return the return type, or null if the function returns nothing
	 */
	CdsType getReturnType();

	/**
	 * Bound and unbound functions both report FUNCTION, so the kind does not tell them apart.
	 */
	@Override
	default CdsKind getKind() {
		return CdsKind.FUNCTION;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
