package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Struct data parser for JSON Strings.
 */
public class StructDataParser {

	/**
	 * One shared mapper, used only to read values of elements that have no CDS type.
	 */
	private static final JsonMapper jackson = new JsonMapper();

	private final CdsStructuredType rootType;

	private StructDataParser(CdsStructuredType type) {
		this.rootType = type;
	}

	/**
	 * Creates a new parser instance for the given root type.
	 * 
	 * @param type the root type to use
	 * @return the new parser
	 */
	public static StructDataParser create(CdsStructuredType type) {
		return new StructDataParser(type);
	}

	/**
	 * Parses the given JSON String into a List of CDS data.
	 * <p>
	 * 
	 * @param itemType  The type of the array elements
	 * @param jsonArray The JSON String
	 * @return The parsed data.
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public static List<?> parseArrayOf(CdsType itemType, String jsonArray) {
		// REJECTING is the default mode for every overload without an Include argument.
		return parseArrayOf(itemType, jsonArray, Include.REJECTING);
	}

	/**
	 * Parses the given JSON String into a List of CDS data.
	 * 
	 * @param itemType  The type of the array elements
	 * @param jsonArray The JSON String
	 * @param incl      The include mode
	 * @return The parsed data.
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public static List<?> parseArrayOf(CdsType itemType, String jsonArray, Include incl) {
		// Types that are neither simple nor structured, such as arrayed or association types, are
		// not accepted as item types here.
		if (itemType.isSimple()) {
			return parseArrayOf(itemType.as(CdsSimpleType.class), jsonArray, incl);
		} else if (itemType.isStructured()) {
			return parseArrayOf(itemType.as(CdsStructuredType.class), jsonArray, incl);
		}
		throw new IllegalArgumentException("Cannot parser array of type " + itemType);
	}

	/**
	 * Parses the given JSON String into a List of simple data.
	 * 
	 * @param <T>       The java type to be used
	 * @param itemType  The CDS simple type of the array elements
	 * @param jsonArray The JSON String
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public static <T> List<T> parseArrayOf(CdsSimpleType itemType, String jsonArray) {
		return parseArrayOf(itemType, jsonArray, Include.REJECTING);
	}

	/**
	 * Parses the given JSON String into a List of simple data.
	 * 
	 * @param <T>       The java type to be used
	 * @param itemType  The CDS simple type of the array elements
	 * @param jsonArray The JSON String
	 * @param incl      The include mode
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> parseArrayOf(CdsSimpleType itemType, String jsonArray, Include incl) {
		// A null string yields null, not an empty list, while a null node in arrayToList yields an
		// empty list.
		if (jsonArray != null) {
			// The input must be a JSON array; an object or scalar fails the cast with
			// ClassCastException.
			ArrayNode data = (ArrayNode) JsonParser.parseJson(jsonArray);
			return (List<T>) arrayToList(data, itemType, incl);
		} else {
			return null;
		}
	}

	/**
	 * Parses the given JSON String into a List of structured data.
	 * <p>
	 * 
	 * @param itemType  The CDS structured type of the array elements
	 * @param jsonArray The JSON String
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray) {
		return parseArrayOf(itemType, jsonArray, Include.REJECTING);
	}

	/**
	 * Parses the given JSON String into a List of structured data.
	 * 
	 * @param itemType  The CDS structured type of the array elements
	 * @param jsonArray The JSON String
	 * @param incl      The include mode
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray, Include incl) {
		if (jsonArray != null) {
			ArrayNode data = (ArrayNode) JsonParser.parseJson(jsonArray);
			return arrayToList(data, itemType, incl);
		} else {
			return null;
		}
	}

	/**
	 * Parses the given JSON String into a List of structured data using the parsers configured root type.
	 * 
	 * @param jsonArray The JSON String
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public List<Map<String, Object>> parseArray(String jsonArray) {
		return parseArray(jsonArray, Include.REJECTING);
	}

	/**
	 * Parses the given JSON String into a List of structured data using the parsers configured root type.
	 * 
	 * @param jsonArray The JSON String
	 * @param incl      The include mode
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public List<Map<String, Object>> parseArray(String jsonArray, Include incl) {
		return parseArrayOf(rootType, jsonArray, incl);
	}

	/**
	 * Parses the given JSON String into a Map of structured data using the parsers configured root type.
	 * 
	 * @param jsonObject The JSON String
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public Map<String, Object> parseObject(String jsonObject) {
		return parseObject(jsonObject, Include.REJECTING);
	}

	/**
	 * Parses the given JSON String into a Map of structured data using the parsers configured root type.
	 * 
	 * @param jsonObject The JSON String
	 * @param incl       The include mode
	 * @return The parsed data
	 * @throws CdsDataException when the given data is not compatible with the
	 *                          underlying model.
	 */
	public Map<String, Object> parseObject(String jsonObject, Include incl) {
		// Unlike the array parsers this has no null check on the input string.
		return objectToMap(JsonParser.parseJson(jsonObject), rootType, incl);
	}

	private static List<Map<String, Object>> arrayToList(JsonNode array, CdsStructuredType type, Include incl) {
		if (array != null) {
			return StreamSupport.stream(array.spliterator(), false)
					.map(o -> objectToMap(o, type, incl)).collect(Collectors.toList());
		} else {
			// Reached when a to-many association or nested array value is missing from its node.
			return Collections.emptyList();
		}
	}

	private static List<Object> arrayToList(JsonNode array, CdsSimpleType type, Include incl) {
		List<Object> data = new ArrayList<>();
		if (array != null) {
			array.forEach(entry -> data.add(convertValue(entry, type, incl)));
		}
		return data;
	}

	/**
	 * The map is sized to the JSON field count; under IGNORING fewer entries may be added.
	 */
	private static Map<String, Object> objectToMap(JsonNode object, CdsStructuredType type, Include incl) {
		if (object == null) {
			return null;
		}
		Map<String, Object> data = new HashMap<>(object.size());
		object.fields().forEachRemaining(entry -> {
			String element = entry.getKey();
			try {
				// findElement gives null for names not in the type, which the include mode then
				// decides about.
				CdsType cdsType = type.findElement(element).<CdsType>map(CdsElement::getType).orElse(null);
				switch (incl) {
				case GENERIC:
					data.put(element, convertValue(entry.getValue(), cdsType, incl));
					break;
				case REJECTING:
					// REJECTING fails on the first unknown element; entries already converted are
					// discarded with the map.
					if (cdsType == null) {
						throw new CdsElementNotFoundException(element, type);
					}
					data.put(element, convertValue(entry.getValue(), cdsType, incl));
					break;
				case IGNORING:
					if (cdsType != null) {
						data.put(element, convertValue(entry.getValue(), cdsType, incl));
					}
					break;
				}
			} catch (CdsDataException e) {
				// Wraps nested failures with the qualified type and element, so deep errors read
				// as a chain like Books:author, then Authors:name.
				throw new CdsDataException("Cannot parse value for " + type.getQualifiedName() + ":" + element, e);
			}
		});
		return data;
	}

	private static Object convertValue(JsonNode val, CdsType type, Include incl) {
		// A JSON null is returned as null for every type, before any type checks.
		if (val.isNull()) {
			return null;
		} else if (type == null) {
			try {
				// Untyped values are read back into plain Java values such as maps, lists, strings
				// and numbers; the cause of a failure is not kept.
				return jackson.readValue(val.toString(), TypeFactory.unknownType());
			} catch (Exception e) {
				throw new UnsupportedOperationException("Cannot parse value '" + val + "' for undefined type.");
			}
		} else if (type.isSimple() && val.isValueNode()) {
			// Scalar nodes are converted from their text form, so the number 5 is parsed from "5"
			// by the simple type's parser.
			return CdsTypeUtils.parse(type.as(CdsSimpleType.class).getType(), val.asText());
		} else if (type.isAssociation()) {
			CdsAssociationType assoc = type.as(CdsAssociationType.class);
			CdsEntity target = assoc.getTarget();
			// Only a target max of exactly "1" yields a single map; any other value, such as "*",
			// is parsed as a list.
			if (assoc.getCardinality().getTargetMax().equals("1")) {
				return objectToMap(val, target, incl);
			} else {
				return arrayToList(val, target, incl);
			}
		} else if (type.isStructured() && val.isObject()) {
			return objectToMap(val, type.as(CdsStructuredType.class), incl);
		} else if (type.isArrayed() && val.isArray()) {
			CdsType itemType = type.as(CdsArrayedType.class).getItemsType();
			if (itemType.isStructured()) {
				return arrayToList(val, itemType.as(CdsStructuredType.class), incl);
			} else if (itemType.isSimple()) {
				return arrayToList(val, itemType.as(CdsSimpleType.class), incl);
			}
		}
		// A node whose shape does not match the type, such as an object for a simple type, ends
		// here with UnsupportedOperationException, not CdsDataException, so it is not wrapped with
		// the element name.
		throw new UnsupportedOperationException("Cannot parse " + type + " value: " + val);
	}

	/**
	 * The include mode.
	 */
	public enum Include {
		/** include properties without CDS definitions as generically parsed values */
		GENERIC,
		/** reject properties without CDS definitions */
		REJECTING,
		/** ignore properties without CDS definitions */
		IGNORING
	}

}
