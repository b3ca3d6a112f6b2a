/*
 * Creates action and function builders from CSN with their annotations and an optional doc
 * comment, and separately reads their parameter lists and return types. A parameter or return type
 * reuses a type the model builder already knows, found via CdsModelReader.findType; otherwise a
 * new type is read.
 */
package com.sap.cds.reflect.impl;

import static com.sap.cds.reflect.impl.reader.model.CdsConstants.DEFAULT;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.PARAMS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.RETURNS;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads actions and functions; parameters and return types are read once all types are known.
 */
public class CdsUnboundActionAndFunctionReader {

	private CdsUnboundActionAndFunctionReader() {
	}

	public static CdsActionBuilder readAction(String qualifiedName, String name, JsonNode csn, boolean readDocComments) {
		return new CdsActionBuilder(CdsAnnotationReader.read(csn), qualifiedName, name,
				readDocComments ? CdsModelUtils.getDoc(csn) : null);
	}

	public static CdsFunctionBuilder readFunction(String qualifiedName, String name, JsonNode csn,
			boolean readDocComments) {
		return new CdsFunctionBuilder(CdsAnnotationReader.read(csn), qualifiedName, name,
				readDocComments ? CdsModelUtils.getDoc(csn) : null);
	}

	/**
	 * Doc comments are read when the parse in progress (CdsModelReader.parseNodes) asked for them.
	 */
	public static List<CdsParameterBuilder> readParameterList(String qualifiedName, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		List<CdsParameterBuilder> params = new ArrayList<>();
		// No "params" gives an empty list; parameter order follows the CSN.
		if (csn.has(PARAMS)) {
			csn.get(PARAMS).fields().forEachRemaining(e -> {
				String paramName = e.getKey();
				JsonNode p = e.getValue();
				// An inline parameter type is named after its owner, e.g. parameter "p" of
				// "srv.act" gets the qualified name "srv.act.p".
				CdsTypeBuilder<?> type = CdsModelReader.findType(p, model).orElseGet(
						() -> CdsModelReader.readType(qualifiedName + "." + paramName, p, model, structResolver));
				// The default is passed as a function of the type, so TokenParser parses the
				// "default" node against whatever type the builder supplies.
				params.add(new CdsParameterBuilder(CdsAnnotationReader.read(p), paramName, type,
						t -> TokenParser.defaultValue(p.get(DEFAULT), t),
						CdsModelReader.readDocs ? CdsModelUtils.getDoc(p) : null));
			});
		}
		return params;
	}

	/**
	 * Returns null when csn has no "returns".
	 */
	public static CdsTypeBuilder<?> readReturnType(JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		JsonNode returns = csn.get(RETURNS);
		if (returns == null) {
			return null;
		}
		return CdsModelReader.findType(returns, model)
				.orElseGet(() -> CdsModelReader.readType("", returns, model, structResolver));
	}
}
