/*
 * Builds structured type builders from CSN. Types and aspects are first created without elements
 * and get their elements later, while inline structures are read with their elements in one step.
 * Element lists are read in CSN order, each through a CdsElementReader that shares the model
 * builder and the struct resolver.
 */
package com.sap.cds.reflect.impl;

import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ASPECT;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ELEMENTS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.KIND;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.PAYLOAD;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.ArrayList;
import java.util.List;

public class CdsStructuredTypeReader {

	private CdsStructuredTypeReader() {
	}

	/**
	 * Reads a type or aspect definition; its elements are added later.
	 */
	public static CdsStructuredTypeBuilder<CdsStructuredType> readWithoutElements(String qualifiedName, String name,
			JsonNode csn, boolean readDocComments) {
		// Only a "kind" equal to the ASPECT constant makes an aspect; any other value, or a
		// missing kind, gives a plain TYPE.
		CdsKind kind = csn.has(KIND) && csn.get(KIND).asText().equals(ASPECT) ? CdsKind.ASPECT : CdsKind.TYPE;
		return new CdsStructuredTypeBuilder<>(CdsAnnotationReader.read(csn), qualifiedName, name, kind,
				readDocComments ? CdsModelUtils.getDoc(csn) : null);
	}

	/**
	 * Reads an inline structure together with its elements.
	 */
	public static CdsStructuredTypeBuilder<CdsStructuredType> read(String qualifiedName, JsonNode csn,
			CdsModelBuilder model, StructuredTypeResolver structResolver, boolean readDocComments) {
		// An inline structure has no separate short name, so its qualified name serves as both.
		CdsStructuredTypeBuilder<CdsStructuredType> type = readWithoutElements(qualifiedName, qualifiedName, csn,
				readDocComments);
		type.addElements(readElementList(qualifiedName, csn, model, structResolver));
		return type;
	}

	/**
	 * Reads the "elements" of csn in order, or those of its "payload". Doc comments are read when
	 * the parse in progress (CdsModelReader.parseNodes) asked for them.
	 */
	public static List<CdsElementBuilder<?>> readElementList(String qualifiedName, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		JsonNode elements = csn.get(ELEMENTS);
		// Without "elements", the "payload" is used instead: its nested "elements" if present,
		// otherwise the payload object itself as the element map.
		if (elements == null && csn.has(PAYLOAD)) {
			JsonNode payload = csn.get(PAYLOAD);
			elements = payload.has(ELEMENTS) ? payload.get(ELEMENTS) : payload;
		}
		List<CdsElementBuilder<?>> list = new ArrayList<>();
		if (elements != null) {
			// Each element's qualified name is the owner's name, a dot and the key; when no
			// elements node exists, the list stays empty.
			elements.fields().forEachRemaining(e -> list.add(new CdsElementReader(qualifiedName + "." + e.getKey(),
					e.getKey(), model, CdsModelReader.readDocs).read(e.getValue(), structResolver)));
		}
		return list;
	}
}
