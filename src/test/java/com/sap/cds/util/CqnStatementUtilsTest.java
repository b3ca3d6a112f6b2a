/*
 * Checks the statement rewrites in CqnStatementUtils and NestedStructsResolver against the
 * bookshop model: star and expand resolution, count queries, predicate simplification, key
 * handling, batch parameter binding, virtual elements, inline unfolding and row types. Four
 * entities are cached once after the model is read and shared by all tests. Results are mostly
 * compared as JSON text, using cols to join a select's items and names to print a row type with
 * nested structs in brackets, so expected strings depend on item order and on the aliases each
 * rewrite assigns. Several asserts use assertSame to require that a statement needing no rewrite
 * comes back as the same instance.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.CdsModelReader;

class CqnStatementUtilsTest {

	static CdsModel model;
	static CdsEntity books;
	static CdsEntity authors;
	static CdsEntity orders;
	static CdsEntity reviews;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = CqnStatementUtilsTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
		books = model.getEntity("my.bookshop.Books");
		authors = model.getEntity("my.bookshop.Authors");
		orders = model.getEntity("CatalogService.Orders");
		reviews = model.getEntity("my.bookshop.Reviews");
	}

	/**
	 * Joins the toString of each item with commas and no brackets; the expected strings treat that
	 * as the item's JSON form.
	 */
	private static String cols(CqnSelect select) {
		return select.items().stream().map(Object::toString).collect(Collectors.joining(","));
	}

	/**
	 * Recurses into structured types, printing a struct as its name followed by its own bracketed
	 * list, for example address[street,city]; other elements print their name only.
	 */
	private static String names(CdsStructuredType type) {
		return type.elements().map(e -> e.getType().isStructured()
				? e.getName() + names(e.getType().as(CdsStructuredType.class)) : e.getName())
				.collect(Collectors.joining(",", "[", "]"));
	}

	@Test
	void resolveStar() {
		// structs are flattened, to-many and virtual elements left out
		assertEquals("{\"ref\":[\"ID\"],\"as\":\"ID\"},{\"ref\":[\"name\"],\"as\":\"name\"},"
				+ "{\"ref\":[\"address\",\"street\"],\"as\":\"address.street\"},"
				+ "{\"ref\":[\"address\",\"city\"],\"as\":\"address.city\"}",
				cols(CqnStatementUtils.resolveStar(Select.from(authors), authors)));
		// Reviews also has helpful and note, which are virtual in the last tests, so the star
		// leaves them out.
		assertEquals("{\"ref\":[\"ID\"],\"as\":\"ID\"},{\"ref\":[\"rating\"],\"as\":\"rating\"}",
				cols(CqnStatementUtils.resolveStar(Select.from(reviews), reviews)));
		// excluded names dropped, managed to-one association with includeAssocs, other items appended
		CqnSelect s = Select.from(books).columns(b -> CQL.val(1).as("one"), b -> b._all()).excluding("descr",
				"tags", "published", "genre", "price");
		assertEquals("{\"ref\":[\"ID\"],\"as\":\"ID\"},{\"ref\":[\"title\"],\"as\":\"title\"},"
				+ "{\"ref\":[\"author\"],\"as\":\"author\"},{\"ref\":[\"author_ID\"],\"as\":\"author_ID\"},"
				+ "{\"val\":1,\"as\":\"one\"}", cols(CqnStatementUtils.resolveStar(s, books, true)));
		// Without a star there is nothing to resolve, so the same select instance must be
		// returned.
		CqnSelect noStar = Select.from(books).columns("ID");
		assertSame(noStar, CqnStatementUtils.resolveStar(noStar, books));
	}

	@Test
	void resolveExpands() {
		// to-one expands become inlines with path aliases, nested ones with the full path
		CqnSelect s = Select.from(orders).columns(o -> o.get("ID"), o -> o.to("SiblingEntity").expand(
				CQL.get("amount"), CQL.to("DraftAdministrativeData").as("d").expand("InProcessByUser")));
		assertEquals("{\"ref\":[\"ID\"]},{\"ref\":[\"SiblingEntity\"],\"inline\":["
				+ "{\"ref\":[\"amount\"],\"as\":\"SiblingEntity.amount\"},{\"ref\":[\"DraftAdministrativeData\"],"
				+ "\"inline\":[{\"ref\":[\"InProcessByUser\"],\"as\":\"SiblingEntity.d.InProcessByUser\"}]}]}",
				cols(CqnStatementUtils.resolveExpands(s, orders, false)));
		// an expand star on a to-one association is resolved, structs flattened
		s = Select.from(books).columns(b -> b.to("author").expand());
		assertEquals("{\"ref\":[\"author\"],\"inline\":[{\"ref\":[\"ID\"],\"as\":\"author.ID\"},"
				+ "{\"ref\":[\"name\"],\"as\":\"author.name\"},{\"ref\":[\"address\",\"street\"],\"as\":\"author.address.street\"},"
				+ "{\"ref\":[\"address\",\"city\"],\"as\":\"author.address.city\"}]}",
				cols(CqnStatementUtils.resolveExpands(s, books, false)));
		// to-many expands and to-one expands of literals only stay; expand * gives one expand per association
		s = Select.from(authors).columns(a -> a.to("books").expand("title"));
		// A to-many expand cannot be inlined, so the columns are unchanged.
		assertEquals(cols(s), cols(CqnStatementUtils.resolveExpands(s, authors, false)));
		// A to-one expand holding only a literal is kept as an expand.
		s = Select.from(books).columns(b -> b.to("author").expand(CQL.val(1).as("x")));
		assertEquals(cols(s), cols(CqnStatementUtils.resolveExpands(s, books, false)));
		// The expand without a path becomes books with expand *, while ID stays as given.
		s = Select.from(authors).columns(a -> a.get("ID"), a -> a.expand());
		assertEquals("{\"ref\":[\"ID\"]},{\"ref\":[\"books\"],\"expand\":[\"*\"]}",
				cols(CqnStatementUtils.resolveExpands(s, authors, false)));
	}

	@Test
	void countQueries() {
		// The Update becomes a Select over the same entity that keeps only its where and has a
		// single COUNT(*) column cast to Integer64 and aliased count; the update data is dropped.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"func\":\"COUNT\","
				+ "\"args\":[\"*\"],\"cast\":{\"type\":\"cds.Integer64\"},\"as\":\"count\"}],"
				+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}",
				CqnStatementUtils.countAllQuery(Update.entity(books).data("title", "x").where(b -> b.get("ID").eq(1)))
						.toJson());
		// where kept, order by and limit dropped; distinct keeps the columns
		CqnSelect inline = CqnStatementUtils.inlineCountQuery(
				Select.from(books).columns("title").where(b -> b.get("ID").gt(1)).orderBy("title").limit(10));
		CqnSelect inner = inline.from().asSelect();
		assertEquals("[{\"ref\":[\"ID\"]},\">\",{\"val\":1}]", inner.where().get().toJson());
		assertEquals(false, inner.toJson().contains("orderBy") || inner.toJson().contains("limit"));
		// Without distinct the selected values do not affect the row count, so the inner columns
		// are replaced by a single item named one.
		assertEquals("[one]", inner.items().stream().map(i -> i.asValue().displayName()).toList().toString());
		// The outer select holds only the Count.ALL item.
		assertEquals(List.of(CqnStatementUtils.Count.ALL).toString(), inline.items().toString());
		// With distinct the count depends on the selected values, so title and the distinct flag
		// stay in the subquery.
		inner = CqnStatementUtils.inlineCountQuery(Select.from(books).columns("title").distinct()).from().asSelect();
		assertEquals("true,{\"ref\":[\"title\"]}", inner.isDistinct() + "," + cols(inner));
	}

	@Test
	void simplify() {
		// a key cannot be null: ID IS NULL is false and drops out of the OR; double negation removed
		CqnSelect s = Select.from(books)
				.where(b -> b.get("ID").isNull().or(b.get("title").isNull()).and(b.get("price").gt(1).not().not()));
		// Expected result: title is null and price > 1.
		assertEquals("[{\"ref\":[\"title\"]},\"is\",{\"val\":null},\"and\",{\"ref\":[\"price\"]},\">\",{\"val\":1}]",
				CqnStatementUtils.simplify(books, s).where().get().toJson());
		CqnSelect noWhere = Select.from(books);
		// Without a where clause there is nothing to simplify, and the same instance comes back.
		assertSame(noWhere, CqnStatementUtils.simplify(books, noWhere));
		// nested ANDs and ORs are flattened
		assertEquals("[{\"ref\":[\"a\"]},\"=\",{\"val\":1},\"and\",{\"ref\":[\"b\"]},\"=\",{\"val\":2},\"and\",\"(\","
				+ "{\"ref\":[\"c\"]},\"=\",{\"val\":3},\"or\",{\"ref\":[\"d\"]},\"=\",{\"val\":4},\"or\",{\"ref\":[\"e\"]},\"=\",{\"val\":5},\")\"]",
				CqnStatementUtils.simplifyPredicate(CQL.and(CQL.and(CQL.get("a").eq(1), CQL.get("b").eq(2)),
						CQL.or(CQL.get("c").eq(3), CQL.or(CQL.get("d").eq(4), CQL.get("e").eq(5))))).toJson());
	}

	@Test
	void keysToWhere() {
		// byId(5) is turned into the condition ID = 5 on the single key.
		assertEquals("[{\"ref\":[\"ID\"]},\"=\",{\"val\":5}]",
				CqnStatementUtils.resolveKeyPlaceholder(books, Select.from(books).byId(5)).where().get().toJson());
		// byId needs exactly one key
		assertThrows(CqnValidationException.class,
				() -> CqnStatementUtils.resolveKeyPlaceholder(orders, Select.from(orders).byId(5)));

		// A mutable map is passed because key values are moved out of the update's data.
		Map<String, Object> data = new HashMap<>(Map.of("ID", 5, "title", "T"));
		Update<?> update = Update.entity(books).data(data);
		// With false the key value 5 goes as a literal into a new where clause, and the data keeps
		// only title.
		CqnStatementUtils.moveKeyValuesToWhere(books, update, false);
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"my.bookshop.Books\"]},\"data\":{\"title\":\"T\"},"
				+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":5}]}}", update.toJson());
		// with parameters; an existing where is kept in front
		update = Update.entity(books).data(data).where(b -> b.get("price").gt(3));
		// With true the key becomes a parameter ref named ID instead of its value, and-ed after
		// the existing price filter.
		assertEquals("[{\"ref\":[\"price\"]},\">\",{\"val\":3},\"and\",{\"ref\":[\"ID\"]},\"=\",{\"ref\":[\"ID\"],\"param\":true}]",
				CqnStatementUtils.extractTargetFilter(books, update, true).toJson());
		// The key is again removed from the update data.
		assertEquals("{title=T}", update.data().toString());
	}

	@Test
	void batchSelectBindsTheParametersWhereTheyStand() {
		List<Map<String, Object>> sets = List.of(Map.of("id", 1), Map.of("id", 2));
		CqnSelect inWhere = Select.from(books).where(b -> b.get("ID").eq(CQL.param("id")));
		// The condition is repeated once per parameter set with its value bound, and the copies
		// are or-ed: ID = 1 or ID = 2.
		assertEquals("[{\"ref\":[\"ID\"]},\"=\",{\"val\":1},\"or\",{\"ref\":[\"ID\"]},\"=\",{\"val\":2}]",
				CqnStatementUtils.batchSelect(inWhere, sets).where().get().toJson());
		// parameters in a segment filter leave a plain where clause as it is
		CqnSelect inFilter = Select.from(books, b -> b.filter(b.get("ID").eq(CQL.param("id")))).where(b -> b.get("price").gt(3));
		// The or-ed copies go into the filter of the target segment, where the parameter stands.
		CqnSelect batch = CqnStatementUtils.batchSelect(inFilter, sets);
		assertEquals("[{\"ref\":[\"price\"]},\">\",{\"val\":3}]", batch.where().get().toJson());
		assertEquals("[{\"ref\":[\"ID\"]},\"=\",{\"val\":1},\"or\",{\"ref\":[\"ID\"]},\"=\",{\"val\":2}]",
				batch.ref().targetSegment().filter().get().toJson());
	}

	@Test
	void virtualElements() {
		// helpful and note are virtual in Reviews, while ID and rating are stored elements.
		CqnSelect s = Select.from(reviews).columns("ID", "helpful", "note").groupBy("note", "rating")
				.orderBy("helpful", "rating");
		// Virtual refs are dropped from columns, groupBy and orderBy alike, leaving ID, rating and
		// rating.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Reviews\"]},\"columns\":[{\"ref\":[\"ID\"]}],"
				+ "\"groupBy\":[{\"ref\":[\"rating\"]}],\"orderBy\":[{\"ref\":[\"rating\"],\"sort\":\"asc\"}]}}",
				CqnStatementUtils.removeVirtualElements(s, reviews).toJson());
		// a virtual element with a default becomes that value, one without is dropped
		assertEquals("{\"ref\":[\"ID\"]},{\"val\":0,\"as\":\"helpful\"}",
				cols(CqnStatementUtils.resolveVirtualElements(s, reviews)));
		// A select with no virtual element comes back as the same instance.
		CqnSelect plain = Select.from(reviews).columns("ID");
		assertSame(plain, CqnStatementUtils.resolveVirtualElements(plain, reviews));
	}

	@Test
	void unfoldInline() {
		CqnSelect s = Select.from(books).columns(b -> b.get("ID"), b -> b.to("author").inline(CQL.star()));
		// Each author element becomes a ref prefixed with author; address stays one ref here and
		// is not split into street and city.
		assertEquals("{\"ref\":[\"ID\"]},{\"ref\":[\"author\",\"ID\"]},{\"ref\":[\"author\",\"name\"]},"
				+ "{\"ref\":[\"author\",\"address\"]}", cols(CqnStatementUtils.unfoldInline(s, books)));
		// unfolding again prefixes function arguments once, as the inline's own items stay
		CqnSelect f = Select.from(books).columns(b -> b.to("author").inline(CQL.func("upper", CQL.get("name")).as("n")));
		// The result is discarded; this call and the next one on the same f must both leave
		// author.name, not author.author.name.
		CqnStatementUtils.unfoldInline(f, books);
		assertEquals("{\"func\":\"upper\",\"args\":[{\"ref\":[\"author\",\"name\"]}],\"as\":\"n\"}",
				cols(CqnStatementUtils.unfoldInline(f, books)));
	}

	@Test
	void rowType() {
		// A plain select has the entity itself as its row type.
		assertSame(books, CqnStatementUtils.rowType(model, Select.from(books)));
		// targetType gives the entity even when columns are restricted.
		assertSame(books, CqnStatementUtils.targetType(model, Select.from(books).columns("ID")));
		// aliases rename, to-one expands give structs, to-many expands arrays, inlines add elements
		assertEquals("[ID,t,author[name],address[street,city]]", names(CqnStatementUtils.rowType(model,
				Select.from(books).columns(b -> b.get("ID"), b -> b.get("title").as("t"),
						b -> b.to("author").expand("name"), b -> b.to("author").inline("address")))));
		CdsStructuredType type = CqnStatementUtils.rowType(model,
				Select.from(authors).columns(a -> a.to("books").expand("title")));
		// A to-many expand gives an arrayed element.
		assertEquals(true, type.getElement("books").getType().isArrayed());
		// excludes are left out of a star, also with no columns or a subquery source
		assertEquals("[ID,title,author_ID,author]", names(CqnStatementUtils.rowType(model,
				Select.from(books).excluding("descr", "genre", "price", "published", "tags"))));
		// With a subquery source the row type comes from the inner columns ID and title.
		assertEquals("[ID,title]", names(CqnStatementUtils.rowType(model, Select.from(Select.from(books).columns("ID", "title")))));
	}

	@Test
	void nestedStructs() {
		// address aliased a is flattened with the prefix a, the address expand gives address.city,
		// and the address expanded under books.author is flattened inside that nested expand.
		CqnSelect s = Select.from(authors).columns(a -> a.get("address").as("a"), a -> a.to("address").expand("city"),
				a -> a.to("books").expand(CQL.get("title"), CQL.to("author").expand("address")));
		assertEquals("{\"ref\":[\"address\",\"street\"],\"as\":\"a.street\"},{\"ref\":[\"address\",\"city\"],\"as\":\"a.city\"},"
				+ "{\"ref\":[\"address\",\"city\"],\"as\":\"address.city\"},{\"ref\":[\"books\"],\"expand\":[{\"ref\":[\"title\"]},"
				+ "{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"address\",\"street\"],\"as\":\"address.street\"},"
				+ "{\"ref\":[\"address\",\"city\"],\"as\":\"address.city\"}]}]}",
				cols(new NestedStructsResolver(s, authors).resolve(false)));
		// an expand star on a struct gives all its elements
		assertEquals("{\"ref\":[\"address\",\"street\"],\"as\":\"address.street\"},{\"ref\":[\"address\",\"city\"],\"as\":\"address.city\"}",
				cols(new NestedStructsResolver(Select.from(authors).columns(a -> a.to("address").expand()), authors).resolve(false)));
	}

}
