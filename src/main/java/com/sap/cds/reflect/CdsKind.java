package com.sap.cds.reflect;

/**
 * The kinds of CDS definitions.
 */
public enum CdsKind {
	/**
	 * Not-found messages show these names lowercased with Locale.US, e.g. "entity" or "action".
	 */
	ENTITY, ASPECT, TYPE, SERVICE, ACTION, FUNCTION, EVENT
}
