package com.sap.cds.reflect;

/**
 * An arrayed type ("many" / "array of").
 */
public interface CdsArrayedType extends CdsType {
	/**
	 * Returns the type of the items.
	 * 
	 * @return the items type
	 */
	<T extends CdsType> T getItemsType();

	/**
	 * Always true, so callers can test this before converting the type with as.
	 */
	@Override
	default boolean isArrayed() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
