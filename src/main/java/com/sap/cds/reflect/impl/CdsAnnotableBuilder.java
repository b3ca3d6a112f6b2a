package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of all builders of annotatable model parts. The annotations are copied into a mutable list,
 * so more can be added after construction.
 */
public abstract class CdsAnnotableBuilder<T> {

	/**
	 * Stored without the "@", because annotation names are kept without it.
	 */
	private static final String IGNORE = CdsAnnotatableImpl.removeAt(CdsConstants.ANNOTATION_RUNTIME_IGNORE);

	protected final List<CdsAnnotation<?>> annotations;

	protected CdsAnnotableBuilder(List<CdsAnnotation<?>> annotations) {
		// Copies the list, so the caller's list may be immutable and is never changed.
		this.annotations = new ArrayList<>(annotations);
	}

	public void annotation(CdsAnnotation<?> annotation) {
		annotations.add(annotation);
	}

	/**
	 * True when the built part is annotated with {@code @calm.runtime.ignore: true}. The path may be
	 * null; subclasses use it.
	 */
	boolean toBeIgnored(String path) {
		// Only the Boolean true ignores the part; the string "true" or any other value does not.
		return annotations.stream().anyMatch(a -> a.getName().equals(IGNORE) && Boolean.TRUE.equals(a.getValue()));
	}
}
