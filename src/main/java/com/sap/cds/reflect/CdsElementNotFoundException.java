package com.sap.cds.reflect;

import com.sap.cds.CdsException;

/**
 * Thrown when a structured type has no element of the given name.
 */
public class CdsElementNotFoundException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsElementNotFoundException(String elementName, CdsStructuredType type) {
		// The name may be a dotted path and is shown as given, e.g. 'author.name'.
		super("No element with name '" + elementName + "' in '" + type.getQualifiedName() + "'");
	}
}
