package com.sap.cds.impl.parser.token;

import com.sap.cds.JSONizable;

/**
 * Base for JSON-serializable objects; the string form is the JSON.
 */
public abstract class AbstractJSONizable implements JSONizable {

	@Override
	public String toString() {
		// Subclasses only implement toJson; toString always follows it.
		return toJson();
	}

}
