package com.sap.cds.reflect;

import java.util.Locale;

import com.sap.cds.CdsException;

/**
 * Thrown when an entity has no bound action or function of the given name.
 */
public class CdsOperationNotFoundException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsOperationNotFoundException(CdsKind kind, String name, CdsEntity entity) {
		// E.g. "No action with name 'cancel' in entity 'my.Orders'".
		super("No " + kind.name().toLowerCase(Locale.US) + " with name '" + name + "' in entity '"
				+ entity.getQualifiedName() + "'");
	}
}
