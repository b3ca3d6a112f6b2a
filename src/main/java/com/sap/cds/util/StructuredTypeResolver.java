package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.CdsException;

import java.util.Map;

/**
 * Resolves CSN type refs such as {@code {"ref": ["Books", "author", "name"]}} to the CSN node of
 * the element they point to.
 */
public class StructuredTypeResolver {

	private final Map<String, JsonNode> definitions;

	/**
	 * @param structuredDefinitions CSN nodes of entities, events and types by qualified name
	 */
	public StructuredTypeResolver(Map<String, JsonNode> structuredDefinitions) {
		this.definitions = structuredDefinitions;
	}

	/**
	 * The first id names a definition, each further id an element of the previous one. An element
	 * without own elements is followed through its type.
	 *
	 * @param ref the non-empty ref array
	 * @return the CSN node of the referenced element
	 * @throws CdsException if a definition or element is not found
	 */
	public JsonNode getElementNode(ArrayNode ref) {
		JsonNode node = definition(ref.get(0).asText(), ref);
		for (int i = 1; i < ref.size(); i++) {
			// Each further id is looked up among the elements of the node reached so far, after
			// following its type.
			node = elements(node, ref).get(ref.get(i).asText());
			if (node == null) {
				throw notFound(ref);
			}
		}
		return node;
	}

	private JsonNode elements(JsonNode node, ArrayNode ref) {
		// Follows the type chain until a node with elements is found. A type given as a ref is
		// resolved recursively through getElementNode. A plain type name is looked up in the
		// definitions.
		while (!node.has("elements")) {
			JsonNode type = node.get("type");
			if (type == null) {
				throw notFound(ref);
			}
			node = type.has("ref") ? getElementNode((ArrayNode) type.get("ref")) : definition(type.asText(), ref);
		}
		return node.get("elements");
	}

	private JsonNode definition(String name, ArrayNode ref) {
		JsonNode node = definitions.get(name);
		if (node == null) {
			throw notFound(ref);
		}
		return node;
	}

	private static CdsException notFound(ArrayNode ref) {
		// The message names the whole ref, not the segment that failed.
		return new CdsException("Cannot resolve type ref " + ref);
	}

}
