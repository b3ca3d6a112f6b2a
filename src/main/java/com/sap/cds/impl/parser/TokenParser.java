/*
 * Turns Jackson JSON nodes in CQN form into token, value, reference, function and join objects.
 * parse switches on the node kind: strings become plain tokens or the null token, and objects
 * become a nested SELECT via SelectParser, a join, or a value via parseValue. Values with a "cast"
 * type get that type set on them, and tagged literals are converted to the matching CDS base type
 * through CdsTypeUtils. Join sources recurse through source, which accepts refs, joins and
 * sub-selects. All methods are static, and the only shared state is the logger.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.Join;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the Json representation of CQN tokens into CqnToken instances
 *
 */
public class TokenParser {

	private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);
	public static final String INVALID_CQN = "invalid CQN: ";

	private TokenParser() {
		// nothing to do
	}

	public static CqnToken parse(JsonNode node) {
		switch (node.getNodeType()) {
		case STRING:
			String plain = node.asText();
			// The text null in any letter case becomes the null token rather than a plain token.
			if ("null".equalsIgnoreCase(plain))
				return CqnNull.getInstance();
			return CqnPlainImpl.plain(plain);
		case OBJECT:
			if (node.has("SELECT"))
				return SelectParser.parse(node.toString());
			if (node.has("join"))
				return join(node);
			return parseValue(node);
		default:
			throw new CqnSyntaxException(INVALID_CQN + node);
		}
	}

	/**
	 * Keys are tested in a fixed order, so a node with param true and a ref becomes a parameter,
	 * not an element ref; the unchecked casts mean the caller's T must fit what the node holds.
	 */
	static <T extends CqnValue> T parseValue(JsonNode node) {
		if (isParam(node))
			return (T) param(node);
		if (node.has("ref"))
			return (T) elementRef(node);
		if (node.has("val"))
			return (T) value(node);
		if (node.has("xpr"))
			return (T) xpr(node);
		if (node.has("func"))
			return (T) func(node);
		if (node.has("list"))
			return (T) list(node);
		if (node.getNodeType() == JsonNodeType.STRING)
			return (T) CqnPlainImpl.plain(node.asText());
		throw new CqnSyntaxException(INVALID_CQN + node);
	}

	private static boolean isParam(JsonNode node) {
		// booleanValue yields false for a non-boolean node, so only a JSON true marks a parameter.
		return node.has("param") && node.get("param").booleanValue();
	}

	private static CqnParameter param(JsonNode objNode) {
		// The parameter name is the first entry of the node's ref array, so that array must have
		// at least one entry.
		return CqnParam.param(objNode.get("ref").get(0).asText());
	}

	private static CqnValue value(JsonNode node) {
		Value<?> literal;

		if (node.has("literal")) {
			literal = literalTypeVal(node);
		} else {
			literal = jsonTypeVal(node);
		}
		// A cast type is set on the value after it is built, whether it came from a literal tag or
		// from the plain JSON kind.
		type(node, literal::type);
		return literal;
	}

	private static void type(JsonNode node, Consumer<String> c) {
		if (node.has("cast")) {
			JsonNode cast = node.get("cast");
			if (cast.has("type"))
				c.accept(cast.get("type").asText());
		}
	}

	/**
	 * Each entry goes through parseValue, so entries must be value objects or strings; order is
	 * kept.
	 */
	public static CqnValue list(JsonNode objNode) {
		ArrayNode jsonArray = (ArrayNode) objNode.get("list");

		List<CqnValue> values = new ArrayList<>(jsonArray.size());
		for (JsonNode node : jsonArray) {
			values.add(parseValue(node));
		}
		return ListValue.of(values);
	}

	/**
	 * The literal kind follows the JSON kind: {"val": 5} gives a numeric literal from numberValue,
	 * {"val": true} a boolean one, and {"val": null} the null token; arrays and objects are
	 * rejected.
	 */
	private static Value<?> jsonTypeVal(JsonNode node) {
		JsonNode value = node.get("val");
		switch (value.getNodeType()) {
		case STRING:
			return LiteralImpl.val(value.asText());
		case NUMBER:
			return LiteralImpl.val(value.numberValue());
		case BOOLEAN:
			return LiteralImpl.val(value.asBoolean());
		case NULL:
			return CqnNull.getInstance();
		default:
			throw new CqnSyntaxException(INVALID_CQN + value);
		}
	}

	private static Value<?> literalTypeVal(JsonNode node) {
		String literalType = node.get("literal").asText();
		JsonNode value = node.get("val");

		// Tagged values are converted to the named base type, for example
		// {"literal":"number","val":"1.5"} is parsed as DECIMAL; an unknown tag throws.
		switch (literalType) {
		case "timestamp":
			return LiteralImpl.val(value(value, CdsBaseType.TIMESTAMP));
		case "time":
			return LiteralImpl.val(value(value, CdsBaseType.TIME));
		case "date":
			return LiteralImpl.val(value(value, CdsBaseType.DATE));
		case "number":
			return LiteralImpl.val(value(value, CdsBaseType.DECIMAL));
		case "x":
		case "hex":
			return LiteralImpl.val(value(value, CdsBaseType.BINARY));
		case "boolean":
		case "string":
			// Boolean and string tags are built from the JSON kind, then the short name of the
			// type the literal carries must equal the tag, otherwise a CqnSyntaxException names
			// the value and tag.
			Value<?> jsonTypeVal = jsonTypeVal(node);
			checkTypeCompatibility(jsonTypeVal.asLiteral(), literalType, value.asText());
			return jsonTypeVal;
		case "null":
			// The null tag takes the JSON kind with no type check.
			return jsonTypeVal(node);
		default:
			throw new CqnSyntaxException("Invalid CQN literal type: " + literalType);
		}
	}

	private static void checkTypeCompatibility(CqnLiteral<?> cqnLiteral, String literalType, String value) {
		// A literal without a CDS type cannot be checked, so it fails here.
		String type = cqnLiteral.type().orElseThrow(() -> new CqnSyntaxException("CDS type not set for: " + cqnLiteral));
		if (!literalType.equals(CdsTypeUtils.cdsTypeShortName(type))) {
			throw new CqnSyntaxException(MessageFormat.format("Value {0} cannot be converted to type {1}", value, literalType));
		}
	}

	public static CqnFunc func(JsonNode node) {
		String name = node.get("func").asText();
		CqnFunc func = null;
		if (node.has("args")) {
			JsonNode argsNode = node.get("args");
			if (argsNode.isArray()) {
				ArrayNode jsonArray = (ArrayNode) argsNode;
				CqnValue[] args = new CqnValue[jsonArray.size()];
				int i = 0;
				for (JsonNode arg : jsonArray) {
					args[i] = parseValue(arg);
					i++;
				}
				// Locale.US lower-casing makes the name match case-insensitive and independent of
				// the default locale; the three containment cases read args[0] and args[1], so
				// they need at least two arguments.
				switch (name.toLowerCase(Locale.US)) {
				case "startswith":
					func = ContainmentTest.startsWith(args[0], args[1]);
					break;
				case "contains":
					if (args.length < 3) {
						func = ContainmentTest.contains(args[0], args[1]);
					} else {
						// A third argument must be a boolean literal, for example args [ref, "x",
						// true] gives a case-insensitive contains.
						boolean caseInsensitive = args[2].asLiteral().asBoolean().value();
						func = ContainmentTest.contains(args[0], args[1], caseInsensitive);
					}
					break;
				case "endswith":
					func = ContainmentTest.endsWith(args[0], args[1]);
					break;
				default:
					func = ScalarFunctionCall.create(name, args);
				}
			} else {
				// Arguments that are not an array are dropped, and the call is built with no
				// arguments.
				logger.warn("Named parameters in function call {} are not supported", name);
				func = ScalarFunctionCall.create(name);
			}
		} else {
			func = ScalarFunctionCall.create(name);
		}

		// Only scalar function calls take a cast type; containment tests ignore it.
		if (func instanceof ScalarFunctionCall) {
			type(node, ((Value<?>) func)::type);
		}
		return func;
	}

	public static CqnExpression xpr(JsonNode node) {
		JsonNode xprNode = node.get("xpr");

		if (xprNode.isArray()) {
			return ExpressionParser.parseExpression((ArrayNode) xprNode);
		}
		throw new CqnSyntaxException("xpr must be an array");
	}

	/**
	 * Strings, numbers and booleans are converted from their text, so {"val": 12} with DECIMAL
	 * parses "12"; conversion errors are rethrown as syntax errors keeping the cause, and JSON
	 * null gives Java null.
	 */
	public static Object value(JsonNode value, CdsBaseType type) {
		switch (value.getNodeType()) {
		case STRING:
		case NUMBER:
		case BOOLEAN:
			try {
				return CdsTypeUtils.parse(type, value.asText());
			} catch (CdsDataException ex) {
				throw new CqnSyntaxException(ex.getMessage(), ex);
			}
		case NULL:
			return null;
		default:
			throw new CqnSyntaxException(INVALID_CQN + value);
		}
	}

	/**
	 * Parses the default value of a parameter; only simple types are supported.
	 *
	 * @param defValNode
	 * @param type
	 *            parameter type
	 */
	public static Object defaultValue(JsonNode defValNode, CdsType type) {
		if ((defValNode == null) || (type == null)) {
			return null;
		}

		JsonNode valNode = defValNode.get("val");
		// A simple type without a val yields null; any non-simple type throws, even when no val is
		// given.
		if (type.isSimple()) {
			if (valNode != null) {
				CdsBaseType cdsBaseType = type.as(CdsSimpleType.class).getType();
				return value(valNode, cdsBaseType);
			} else {
				return null;
			}
		}
		throw new CdsException("Default values in parameters are not supported for type: " + type.getQualifiedName());
	}

	public static StructuredTypeRef ref(JsonNode node) {
		StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments(node));
		alias(node, typeRef::as);
		return typeRef;
	}

	public static CqnElementRef elementRef(JsonNode node) {
		ElementRef<Object> elementRef = ElementRefImpl.element(segments(node));
		alias(node, elementRef::as);
		type(node, elementRef::type);
		return elementRef;
	}

	public static void alias(JsonNode node, Consumer<String> c) {
		if (node.has("as"))
			c.accept(node.get("as").asText());
	}

	/**
	 * Text entries become plain segments and object entries become segments with an id and an
	 * optional where filter; a node without ref is logged and its own text becomes the single
	 * segment.
	 */
	private static List<CqnReference.Segment> segments(final JsonNode objNode) {
		if (objNode.has("ref")) {
			List<CqnReference.Segment> refObjects = Lists.newArrayList();
			ArrayNode jsonArray = (ArrayNode) objNode.get("ref");

			for (JsonNode node : jsonArray) {
				if (node.isTextual()) {
					refObjects.add(RefSegmentImpl.refSegment(node.asText()));
				} else {
					refObjects.add(parseExpRefObject(node));
				}
			}

			return refObjects;
		} else {
			logger.warn("The ObjectNode is not a reference: {}", objNode);
			List<CqnReference.Segment> refObjects = Lists.newArrayList();
			refObjects.add(RefSegmentImpl.refSegment(objNode.asText()));
			return refObjects;
		}
	}

	/**
	 * Parses the JsonNode representing an expression segment of a ref.
	 *
	 * @param node
	 * @return a RefSegment initialized with identifier and filter
	 */
	private static CqnReference.Segment parseExpRefObject(JsonNode node) {
		RefSegment segment = RefSegmentImpl.refSegment(node.get("id").asText());
		if (node.has("where")) {
			segment.filter(ExpressionParser.parsePredicate(node.get("where")));
		}
		return segment;
	}

	/**
	 * args must be an array with at least two sources, of which only the first two are read;
	 * without "on" the join predicate stays null.
	 */
	public static CqnJoin join(JsonNode from) {
		CqnJoin.Type type = CqnJoin.Type.joinType(from.get("join").asText());
		ArrayNode args = (ArrayNode) from.get("args");
		CqnSource left = source(args.get(0));
		CqnSource right = source(args.get(1));
		CqnPredicate joinPredicate = null;

		if (from.has("on")) {
			joinPredicate = ExpressionParser.parsePredicate(from.get("on"));
		}
		return new Join(type, left, right, joinPredicate);
	}

	/**
	 * Keys are tested in the order ref, join, SELECT, so a node with ref is always read as a
	 * reference.
	 */
	static CqnSource source(JsonNode src) {
		if (src.has("ref")) {
			return ref(src);
		}
		if (src.has("join")) {
			return join(src);
		}
		if (src.has("SELECT")) {
			return SelectParser.parse(src.toString());
		}
		throw new CqnSyntaxException(INVALID_CQN + src);
	}
}
