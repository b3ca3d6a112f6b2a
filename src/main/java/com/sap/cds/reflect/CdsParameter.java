package com.sap.cds.reflect;

import java.util.Optional;

/**
 * Parameter
 * <p>
 * 
 * <pre>
 * def {
 *      kind          : String enum {
 *                              action;
 *                              parameter
 *                         };
 *      name          : String;
 *      **type**        : FQN;
 *      default?      : Expression;      
 * }
 * </pre>
 */
public interface CdsParameter extends CdsAnnotatable {
	String getName();

	/**
	 * Returns the type of this parameter.
	 *
	 * @return the type of this parameter
	 */
	CdsType getType();

	Optional<Object> getDefaultValue();

	/**
	 * Double dispatch: calls the CdsVisitor.visit overload for CdsParameter.
	 */
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
