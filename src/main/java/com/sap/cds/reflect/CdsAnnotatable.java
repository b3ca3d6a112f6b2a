package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Anything that can carry annotations.
 */
public interface CdsAnnotatable {
	Stream<CdsAnnotation<?>> annotations();

	/**
	 * Finds an annotation by name, given with or without the leading "@".
	 * 
	 * @param name the annotation name
	 * @return the annotation, or an empty Optional
	 */
	<T> Optional<CdsAnnotation<T>> findAnnotation(String name);

	/**
	 * Returns the doc comment, if any.
	 * 
	 * @return the doc comment
	 */
	default Optional<String> getDoc() {
		return Optional.empty();
	}

	/**
	 * Returns the value of the named annotation, or defaultValue if it is missing.
	 */
	default <T> T getAnnotationValue(String name, T defaultValue) {
		Optional<CdsAnnotation<T>> annotation = findAnnotation(name);
		// If the annotation is present but its value is null, Optional.map yields empty, so
		// defaultValue is returned in that case too.
		return annotation.map(CdsAnnotation::getValue).orElse(defaultValue);
	}
}
