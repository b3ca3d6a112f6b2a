/*
 * Turns a CQN JSON string into a Select query. The constructor parses the string once and keeps
 * only its "SELECT" object. parse() then reads each clause from that object through small readers
 * and passes the results to a SelectBuilder. Values and predicates are handed to TokenParser,
 * ExpressionParser and SearchParser. Columns recurse through createSelectListItem and
 * createSelectList, and expand lists reuse the limit and orderBy readers on their own node.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.SelectList;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SelectParser {

	/**
	 * Lock clauses appear as keys of the SELECT object, named by the CSN form of each lock mode.
	 */
	private static final String FOR_UPDATE = CqnLock.Mode.EXCLUSIVE.csn();
	private static final String FOR_SHARE_LOCK = CqnLock.Mode.SHARED.csn();

	private final JsonNode selectNode;

	private SelectParser(String cqn) {
		// Every reader below looks up its clause in this SELECT object only.
		selectNode = JsonParser.parseJson(cqn).get("SELECT");
	}

	public static SelectParser of(String cqn) {
		return new SelectParser(cqn);
	}
	
	public static Select<StructuredTypeImpl> parse(String cqn) {
		return of(cqn).parse();
	}

	/**
	 * Each call starts a fresh SelectBuilder from the same node, so parse() can be called more
	 * than once.
	 */
	public Select<StructuredTypeImpl> parse() {
		SelectBuilder<StructuredTypeImpl> select = SelectBuilder.from(from());
		select.distinct(distinct());
		select.count(count());

		select.columns(columns());
		select.excluding(excluding());
		select.where(where());
		select.search(search());
		select.orderBy(orderBy());

		// The builder's limit is set only when a "limit" key exists; otherwise its own defaults
		// stay.
		limit(selectNode).ifPresent(l -> select.limit(l.top, l.skip));

		select.having(having());
		select.groupBy(groupBy());

		select.lockSelectedRows(lock());

		return select;
	}

	protected CqnSource from() {
		return TokenParser.source(selectNode.get("from"));
	}

	private List<CqnValue> groupBy() {
		// Jackson's withArray returns the existing array or adds an empty one, so a missing
		// groupBy yields an empty list.
		final ArrayNode arrayNode = (ArrayNode) selectNode.withArray("groupBy");
		final List<CqnValue> tokens = Lists.newArrayList();
		for (final JsonNode node : arrayNode) {
			tokens.add(TokenParser.parseValue(node));
		}
		return tokens;
	}

	/**
	 * Takes the node as a parameter so it serves both the top-level SELECT and expand items.
	 * "rows" is required and "offset" is optional: rows 10 with offset 20 gives top 10, skip 20,
	 * and rows 10 alone gives top 10, skip 0.
	 */
	private Optional<Limit> limit(JsonNode node) {
		if (!node.has("limit")) {
			return Optional.empty();
		}

		JsonNode limitNode = node.get("limit");

		if (!limitNode.has("rows")) {
			throw new CqnSyntaxException("Unsupported limit syntax, 'rows' is mandatory");
		}

		Limit limit = new Limit();
		CqnNumericLiteral<?> rows = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("rows"));
		limit.top = rows.value().longValue();

		if (limitNode.has("offset")) {
			CqnNumericLiteral<?> offset = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("offset"));
			limit.skip = offset.value().longValue();
		}

		return Optional.of(limit);
	}

	private boolean distinct() {
		return readBoolean("distinct");
	}

	private boolean count() {
		return readBoolean("count");
	}

	/**
	 * An absent field reads as false; otherwise Jackson's asBoolean decides the value.
	 */
	private boolean readBoolean(String fieldName) {
		JsonNode node = selectNode.get(fieldName);
		try {
			if (node == null) {
				return false;
			}
			return node.asBoolean();
		} catch (IllegalArgumentException e) {
			throw new CqnSyntaxException("Unsupported syntax for Boolean value'" + node.toString() + "'", e);
		}
	}

	private List<CqnSortSpecification> orderBy() {
		return orderBy((ArrayNode) selectNode.withArray("orderBy"));
	}

    /**
     * Static so createSelectList can apply it to an expand node's own orderBy array. Absent "sort"
     * or "nulls" keys are passed as null to Order.valueOf.
     */
    private static List<CqnSortSpecification> orderBy(ArrayNode arrayNode) {
		List<CqnSortSpecification> orderBy = new ArrayList<>();
		for (JsonNode node : arrayNode) {
			CqnValue value = TokenParser.parseValue(node);
			String sort = node.has("sort") ? node.get("sort").asText() : null;
			String nulls = node.has("nulls") ? node.get("nulls").asText() : null;
			orderBy.add(SortSpecificationImpl.sort(value, CqnSortSpecification.Order.valueOf(sort, nulls)));
		}
		return orderBy;
	}

	private Stream<CqnSelectListItem> columns() {
		final ArrayNode cols = (ArrayNode) selectNode.withArray("columns");
		return StreamSupport.stream(cols.spliterator(), false)
				.map(this::createSelectListItem);
	}

	/**
	 * Checks run in order: a ref with "inline" or "expand" becomes a nested list, the plain string
	 * "*" becomes a star, and anything else, including a ref with neither key, is parsed as a
	 * value.
	 */
	private CqnSelectListItem createSelectListItem(JsonNode node) {
		if (node.has("ref")) {
			if (node.has("inline")) {
				return createSelectList(SelectList.Type.INLINE, node);
			} else if (node.has("expand")) {
				return createSelectList(SelectList.Type.EXPAND, node);
			}
		}
		if (node.getNodeType() == JsonNodeType.STRING && "*".equals(node.asText())) {
			return CQL.star();
		}
		return selectListValue(node);
	}

	private SelectList createSelectList(SelectList.Type type, JsonNode node) {
		StructuredTypeRef prefix = TokenParser.ref(node);
		final SelectList selectList = SelectList.create(prefix, type);

		ArrayNode itemsNode = (ArrayNode) node.get(type.toString());
		// An item list holding only "*" selects all elements instead of adding a star item.
		if (itemsNode.size() == 1 && itemsNode.get(0).asText().equals("*")) {
			selectList.all();
		} else {
			// first fill in the data, to get a list of tokens
			for (JsonNode sli : itemsNode) {
				// Recursion lets inline and expand lists nest to any depth.
				CqnSelectListItem selectListItem = createSelectListItem(sli);
				selectList.items(selectListItem);
			}
		}

		// add additional expand only modifiers
		if (type == SelectList.Type.EXPAND) {
			// Only expand lists take limit and orderBy, and this cast relies on SelectList.create
			// returning an ExpandBuilder for the EXPAND type.
			limit(node).ifPresent(l -> ((ExpandBuilder) selectList).limit(l.top, l.skip));

			if (node.has("orderBy")) {
				List<CqnSortSpecification> order = SelectParser.orderBy((ArrayNode) node.get("orderBy"));
				((ExpandBuilder) selectList).orderBy(order);
			}
		}

		return selectList;
	}

	/**
	 * If TokenParser already returns a select list value, it is used as is; otherwise the value is
	 * wrapped and any alias found on the node is applied.
	 */
	private static CqnSelectListValue selectListValue(JsonNode node) {
		CqnValue val = TokenParser.parseValue(node);
		if (val instanceof CqnSelectListValue) {
			return (CqnSelectListValue) val;
		}

		SelectListValueBuilder slv = SelectListValueBuilder.select(val);
		TokenParser.alias(node, slv::as);

		return slv.build();
	}

	private List<String> excluding() {
		final ArrayNode cols = (ArrayNode) selectNode.withArray("excluding");
		final List<String> columns = Lists.newArrayList();
		for (final JsonNode node : cols) {
			columns.add(node.asText());
		}
		return columns;
	}

	private CqnPredicate where() {
		final JsonNode where = selectNode.get("where");
		return ExpressionParser.parsePredicate(where);
	}

	private CqnPredicate having() {
		final JsonNode having = selectNode.get("having");
		return ExpressionParser.parsePredicate(having);
	}

	private CqnPredicate search() {
		final JsonNode search = selectNode.get("search");
		return SearchParser.parseSearchExpression(search);
	}

	private CqnLock lock() {
		// The exclusive key is checked first, so it wins when both lock keys are present; null
		// means no lock.
		if (selectNode.has(FOR_UPDATE)) {
			return lock(CqnLock.Mode.EXCLUSIVE, selectNode.get(FOR_UPDATE));
		} else if (selectNode.has(FOR_SHARE_LOCK)) {
			return lock(CqnLock.Mode.SHARED, selectNode.get(FOR_SHARE_LOCK));
		}
		return null;
	}

	/**
	 * A "wait" entry is read as an int and stored with the mode; without it the lock carries only
	 * the mode.
	 */
	private CqnLock lock(CqnLock.Mode mode, JsonNode node) {
		if (node.has("wait")) {
			return new LockImpl(mode, node.get("wait").asInt());
		} else {
			return new LockImpl(mode);
		}
	}

	private static class Limit {
		/**
		 * skip keeps its default of 0 when no offset is given.
		 */
		long top, skip;
	}

}
