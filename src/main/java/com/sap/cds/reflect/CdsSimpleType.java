package com.sap.cds.reflect;

/**
 * A type of a CDS base type.
 */
public interface CdsSimpleType extends CdsType {
	/**
	 * Returns the base type.
	 * 
	 * @return the base type, or null if the type is undefined
	 */
	CdsBaseType getType();

	@Override
	default boolean isSimple() {
		return true;
	}

	@Override
	default boolean isSimpleType(CdsBaseType baseType) {
		// An undefined type has a null base type, so only isSimpleType(null) is true for it.
		return getType() == baseType;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
