package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A bound or unbound action.
 */
public interface CdsAction extends CdsDefinition {
	Stream<CdsParameter> parameters();

	/**
	 * Returns the return type.
	 * 
	 * @return the return type, or an empty Optional if the action returns nothing
	 */
	Optional<CdsType> returnType();

	@Override
	default CdsKind getKind() {
		return CdsKind.ACTION;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		// A leaf for visitors: parameters and the return type are not traversed.
		visitor.visit(this);
	}
}
