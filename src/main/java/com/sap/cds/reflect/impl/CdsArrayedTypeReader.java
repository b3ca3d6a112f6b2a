/*
 * Creates arrayed type builders from model JSON, either with the item type resolved now or with it
 * left to be set later.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.util.StructuredTypeResolver;

public class CdsArrayedTypeReader {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static CdsArrayedTypeBuilder read(String qualifiedName, JsonNode csn, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		JsonNode items = csn.get("items");
		// The items node is first looked up as a known type in the model. Only if none is found is
		// it read as an inline type under the array's own qualified name.
		CdsTypeBuilder<?> type = (CdsTypeBuilder) CdsModelReader.findType(items, model).orElseGet(() -> CdsModelReader.readType(qualifiedName, items, model, structResolver));

		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(csn), qualifiedName, "", type);
	}

	public static CdsArrayedTypeBuilder readWithoutType(String qualifiedName, String name, JsonNode csn) {
		// items type is not set here
		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(csn), qualifiedName, name);
	}
	
}
