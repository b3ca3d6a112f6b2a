/*
 * Checks ProjectionResolver, which rewrites statements on the projection CatalogService.Books into
 * statements on my.bookshop.Books and renames the projection's element name to title. For selects,
 * transform maps result rows back to projection names and aliases. The tests cover each step:
 * resolveAliases strips aliases, resolveAll finishes the rewrite, and condition can stop it. They
 * also cover inserts, updates, deletes, infix filters and order by. Expectations are compared as
 * JSON strings, so the order of keys and columns matters.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.Result;
import com.sap.cds.impl.ResultImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class ProjectionResolverTest {

	/**
	 * Filled once by readModel and shared by every test.
	 */
	static CdsModel model;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = ProjectionResolverTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	/**
	 * Runs the full resolution and returns the JSON, for tests that never call transform.
	 */
	private static String resolved(CqnStatement statement) {
		return ProjectionResolver.create(model, statement).resolveAll().getResolvedStatement().toJson();
	}

	/**
	 * Builds a mutable map from alternating keys and values, so row("ID", 1, "title", "Poe") gives
	 * {ID=1, title=Poe}. Keys must be Strings, or the cast fails, and an odd argument count fails
	 * at kv[i + 1].
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	@Test
	void selectOnProjection() {
		CqnSelect query = Select.from("CatalogService.Books").columns("ID", "name").where(b -> b.get("name").eq("X"));
		ProjectionResolver<CqnSelect> resolver = ProjectionResolver.create(model, query).resolveAll();
		// Both the column name and the name in the where clause become title on the underlying
		// entity.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"ref\":[\"ID\"]},"
				+ "{\"ref\":[\"title\"]}],\"where\":[{\"ref\":[\"title\"]},\"=\",{\"val\":\"X\"}]}}",
				resolver.getResolvedStatement().toJson());
		List<Map<String, Object>> rows = List.of(row("ID", 101, "title", "Poe"));
		// transform renames title back to name in new rows, and the following check shows the
		// input rows stay as they were.
		assertEquals(List.of(row("ID", 101, "name", "Poe")), resolver.transform(rows));
		assertEquals(List.of(row("ID", 101, "title", "Poe")), rows);
	}

	@Test
	void aliasesStarAndResult() {
		// top-level aliases are removed first and given back by transform
		ProjectionResolver<CqnSelect> resolver = ProjectionResolver.create(model,
				(CqnSelect) Select.from("CatalogService.Books").columns(b -> b.get("name").as("n"), b -> b.to("author").expand(CQL.get("name").as("an"))))
				.resolveAliases();
		// Still on the projection, but the aliases n and an are gone, the one nested in the expand
		// too.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"CatalogService.Books\"]},\"columns\":[{\"ref\":[\"name\"]},"
				+ "{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"name\"]}]}]}}", resolver.getResolvedStatement().toJson());
		// Continues on the same resolver from the statement with its aliases removed.
		resolver.resolveAll();
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"ref\":[\"title\"]},"
				+ "{\"ref\":[\"author\"],\"expand\":[{\"ref\":[\"name\"]}]}]}}", resolver.getResolvedStatement().toJson());
		// Both aliases come back, an inside the nested author row.
		assertEquals(List.of(row("n", "Poe", "author", row("an", "E"))),
				resolver.transform(List.of(row("title", "Poe", "author", row("name", "E")))));

		// a star selects the projected elements; transform(Result) gives the projection's row type
		CqnSelect star = Select.from("CatalogService.Books");
		resolver = ProjectionResolver.create(model, star).resolveAll();
		// The star becomes explicit columns ID, title and price, and the association author gets
		// no column.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"ref\":[\"ID\"]},"
				+ "{\"ref\":[\"title\"]},{\"ref\":[\"price\"]}]}}", resolver.getResolvedStatement().toJson());
		// ResultImpl wraps plain rows so the Result overload of transform can be exercised.
		Result result = resolver.transform(new ResultImpl().rows(List.of(row("ID", 1, "title", "Poe"))).result());
		assertEquals(List.of(row("ID", 1, "name", "Poe")), result.list());
		// The row type lists every projection element in order, including price and author, which
		// the row lacked.
		assertEquals("ID,name,price,author",
				result.rowType().elements().map(e -> e.getName()).collect(Collectors.joining(",")));
		// The excluded name is renamed to title, while the star still expands to all three
		// columns.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"ref\":[\"ID\"]},"
				+ "{\"ref\":[\"title\"]},{\"ref\":[\"price\"]}],\"excluding\":[\"title\"]}}",
				resolved(Select.from("CatalogService.Books").excluding("name")));

		// no projection: the statement stays as it is, aliases too, and data is not renamed
		CqnSelect plain = Select.from("my.bookshop.Books").columns(b -> b.get("title").as("t"));
		resolver = ProjectionResolver.create(model, plain).resolveAll();
		// The JSON is unchanged, alias t included.
		assertEquals(plain.toJson(), resolver.getResolvedStatement().toJson());
		assertEquals(List.of(row("title", "Poe")), resolver.transform(List.of(row("title", "Poe"))));
		// a stop condition that holds at once leaves the statement unresolved
		assertEquals(star.toJson(), ProjectionResolver.create(model, star).condition((p, c) -> true).resolveAll()
				.getResolvedStatement().toJson());
	}

	@Test
	void dataStatementsAndPaths() {
		// Entry keys are renamed as well, so name becomes title in the inserted data.
		CqnInsert insert = Insert.into("CatalogService.Books").entry(row("ID", 1, "name", "Poe"));
		assertEquals("{\"INSERT\":{\"into\":{\"ref\":[\"my.bookshop.Books\"]},\"entries\":[{\"ID\":1,\"title\":\"Poe\"}]}}",
				resolved(insert));
		// Both the data key and the where reference are renamed.
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"my.bookshop.Books\"]},\"data\":{\"title\":\"Poe\"},"
				+ "\"where\":[{\"ref\":[\"title\"]},\"=\",{\"val\":\"x\"}]}}",
				resolved(Update.entity("CatalogService.Books").data("name", "Poe").where(b -> b.get("name").eq("x"))));
		assertEquals("{\"DELETE\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"where\":[{\"ref\":[\"title\"]},\"=\",{\"val\":\"x\"}]}}",
				resolved(Delete.from("CatalogService.Books").where(b -> b.get("name").eq("x"))));
		// infix filters of the path, also with paths in them, and order by are renamed as well
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[{\"id\":\"my.bookshop.Books\",\"where\":[{\"ref\":[\"title\"]},\"=\","
				+ "{\"val\":\"x\"},\"and\",{\"ref\":[\"author\",\"name\"]},\"=\",{\"val\":\"y\"}]},\"author\"]},\"columns\":[{\"ref\":[\"name\"]}]}}",
				resolved(Select.from("CatalogService.Books", b -> b.filter(b.get("name").eq("x").and(CQL.to("author").get("name").eq("y"))).to("author")).columns("name")));
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"columns\":[{\"ref\":[\"title\"]}],"
				+ "\"orderBy\":[{\"ref\":[\"title\"],\"sort\":\"asc\"}]}}",
				resolved(Select.from("CatalogService.Books").columns("name").orderBy("name")));
	}

}
