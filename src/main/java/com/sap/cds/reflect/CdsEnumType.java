package com.sap.cds.reflect;

import java.util.Map;

/**
 * A simple type with enumerals.
 */
public interface CdsEnumType<T> extends CdsSimpleType {
	/**
	 * Returns the enumerals by name.
	 * 
	 * @return the enumerals
	 */
	Map<String, Enumeral<T>> enumerals();

	/**
	 * Always true; an enum is also a simple type, so isSimple holds as well.
	 */
	@Override
	default boolean isEnum() {
		return true;
	}

	/**
	 * An enumeral: a name and its value.
	 */
	interface Enumeral<T> extends CdsAnnotatable {
		String name();

		T value();
	}
}
