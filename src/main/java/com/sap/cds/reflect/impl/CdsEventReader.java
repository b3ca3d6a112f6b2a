/*
 * Reads an event's CSN node into a CdsEventBuilder with annotations, an optional query and a doc
 * comment when CdsModelReader.readDocs is set. A type key turns the event into a delegation to
 * that type, and no elements are read; otherwise the elements are read from the node.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

public class CdsEventReader {
	private CdsEventReader() {
	}

	public static CdsEventBuilder read(String qualifiedName, String name, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		CdsEventBuilder event = CdsEventBuilder.create(CdsAnnotationReader.read(csn), qualifiedName, name,
				getQuery(csn), CdsModelReader.readDocs ? CdsModelUtils.getDoc(csn) : null);

		// event can be just a delegation to another type
		if (csn.has("type")) {
			event.addDelegationType(csn.get("type").asText());
			return event;
		} else {
			event.addElements(CdsStructuredTypeReader.readElementList(qualifiedName, csn, model, structResolver));
		}
		return event;
	}

	private static String getQuery(JsonNode csn) {
		String query = null;
		if (csn.has("query")) {
			// Unlike the entity reader, this does not look at a projection key.
			query = csn.get("query").toString();
		}
		return query;
	}
}
