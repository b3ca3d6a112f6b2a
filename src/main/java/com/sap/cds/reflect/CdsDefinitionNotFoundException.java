package com.sap.cds.reflect;

import java.util.Locale;

import com.sap.cds.CdsException;

/**
 * Thrown when the model has no definition of the given kind and qualified name.
 */
public class CdsDefinitionNotFoundException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsDefinitionNotFoundException(CdsKind kind, String qualifiedName) {
		// Locale.US lowercases the kind the same way whatever the default locale is, e.g.
		// "entity".
		super("No " + kind.name().toLowerCase(Locale.US) + " with name '" + qualifiedName + "' found in the model");
	}
}
