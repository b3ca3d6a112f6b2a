package com.sap.cds;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Map;

/**
 * Converts, generates and validates the values of (deep) data along its structured type.
 */
public interface CdsDataProcessor {

	/**
	 * Passed to validators for keys that are missing in the data; compare by identity.
	 */
	Object ABSENT = new Object();

	static CdsDataProcessor create() {
		return DataProcessor.create();
	}

	/**
	 * Replaces the values of matching elements by the converted values.
	 */
	CdsDataProcessor addConverter(Filter filter, Converter converter);

	/**
	 * Sets generated values for matching elements whose value is null or missing.
	 */
	CdsDataProcessor addGenerator(Filter filter, Generator generator);

	/**
	 * Validates the values of matching elements; the mode selects which values.
	 */
	CdsDataProcessor addValidator(Filter filter, Validator validator, Mode mode);

	/**
	 * Applies the registered converters, generators and validators to one entry of the given type.
	 */
	void process(Map<String, Object> entry, CdsStructuredType entryType);

	/**
	 * Same as the single-entry form, for each entry of the iterable in turn.
	 */
	void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType);

	/**
	 * Selects the elements a converter, generator or validator applies to.
	 */
	@FunctionalInterface
	interface Filter {

		/**
		 * Called with the path to the element, the element and the type to match against.
		 */
		boolean test(Path path, CdsElement element, CdsType type);

		/**
		 * Uses the element's own declared type as the type to test.
		 */
		default boolean test(Path path, CdsElement element) {
			return test(path, element, element.getType());
		}

	}

	/**
	 * REMOVE is a plain new Object(), so only a reference to this same constant matches it.
	 */
	@FunctionalInterface
	interface Converter {

		/**
		 * Returned by a converter to remove the key or list item.
		 */
		Object REMOVE = new Object();

		Object convert(Path path, CdsElement element, Object value);

	}

	/**
	 * A generator only runs for a null value or a missing key, never for a present one.
	 */
	@FunctionalInterface
	interface Generator {

		/**
		 * Called when the value is null; isNull is true for an explicit null and false for a
		 * missing key.
		 */
		Object generate(Path path, CdsElement element, boolean isNull);

	}

	/**
	 * Compare the value with ABSENT by identity to tell a missing key from an explicit null.
	 */
	@FunctionalInterface
	interface Validator {

		/**
		 * The value may be {@link CdsDataProcessor#ABSENT}.
		 */
		void validate(Path path, CdsElement element, Object value);

	}

	/**
	 * Which values a validator is called with.
	 */
	enum Mode {
		/**
		 * All values; a missing key is passed as ABSENT.
		 */
		DECLARED,
		/**
		 * Present values that are not null.
		 */
		NOT_NULL,
		/**
		 * Null values and missing keys; a missing key is passed as ABSENT.
		 */
		NULL
	}

}
