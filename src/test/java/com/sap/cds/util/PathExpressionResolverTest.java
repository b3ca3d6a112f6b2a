/*
 * Checks that PathExpressionResolver turns a statement whose target is a path, from a parent
 * entity with a key filter through an association, into a statement on the association's target
 * entity. The model is read once and shared by all tests. For inserts and upserts the test expects
 * the parent key to appear as a foreign key value in a new copy of each entry. For updates,
 * selects and deletes it expects an exists subquery over the original path, joined with "and" to
 * the statement's own where clause.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class PathExpressionResolverTest {

	static CdsModel model;

	/**
	 * Expected JSON of the path from author 1 along the books association, reused inside EXISTS.
	 */
	private static final String AUTHOR_1_BOOKS = "{\"ref\":[{\"id\":\"my.bookshop.Authors\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]},\"books\"]}";
	/**
	 * Start of the expected where clause: an exists subquery over the path, tied to the outer row
	 * by ID through $outer. The closing bracket is left off so each expectation can append further
	 * conditions or just "]".
	 */
	private static final String EXISTS = "[\"exists\",{\"SELECT\":{\"from\":" + AUTHOR_1_BOOKS
			+ ",\"where\":[{\"ref\":[\"$outer\",\"ID\"]},\"=\",{\"ref\":[\"ID\"]}]}}";

	@BeforeAll
	static void readModel() throws Exception {
		// Reads model.json from the test classpath root, and try-with-resources closes the stream.
		try (InputStream is = PathExpressionResolverTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	@Test
	void insertAlongPath() {
		// A mutable copy, so the check further down can show that resolving adds author_ID to a
		// new map rather than to the caller's entry.
		Map<String, Object> book = new HashMap<>(Map.of("ID", 5, "title", "T"));
		CqnInsert insert = Insert.into("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books")).entry(book);
		CqnInsert resolved = PathExpressionResolver.resolvePath(model, insert, null);
		assertEquals("my.bookshop.Books", resolved.ref().firstSegment());
		// author_ID takes the value 1 from the parent filter ID = 1.
		assertEquals(Map.of("ID", 5, "title", "T", "author_ID", 1), resolved.entries().get(0));
		assertEquals(Map.of("ID", 5, "title", "T"), book);
		// An upsert along the same path gets the same foreign key.
		assertEquals(Map.of("ID", 5, "title", "T", "author_ID", 1), PathExpressionResolver.resolvePath(model,
				Upsert.into("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books")).entry(book), null)
				.entries().get(0));
		CqnInsert plain = Insert.into("my.bookshop.Books").entry(book);
		// A statement without a path is expected back as the very same instance, not a copy.
		assertSame(plain, PathExpressionResolver.resolvePath(model, plain, null));
	}

	@Test
	void insertRejected() {
		Map<String, Object> book = Map.of("ID", 5);
		// no key filter on the parent, a forward association, an infix filter without path
		assertThrows(UnsupportedOperationException.class, () -> PathExpressionResolver.resolvePath(model,
				Insert.into("my.bookshop.Authors", a -> a.to("books")).entry(book), null));
		assertThrows(UnsupportedOperationException.class, () -> PathExpressionResolver.resolvePath(model,
				Insert.into("my.bookshop.Books", b -> b.filter(b.get("ID").eq(1)).to("author")).entry(book), null));
		assertThrows(UnsupportedOperationException.class, () -> PathExpressionResolver.resolvePath(model,
				Insert.into("my.bookshop.Books", b -> b.filter(b.get("ID").eq(1))).entry(book), null));
	}

	@Test
	void updateSelectDeleteAlongPath() {
		// The update's own condition price > 1 follows EXISTS after "and".
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"my.bookshop.Books\"]},\"data\":{\"title\":\"x\"},\"where\":"
				+ EXISTS + ",\"and\",{\"ref\":[\"price\"]},\">\",{\"val\":1}]}}",
				PathExpressionResolver.resolvePath(model, Update
						.entity("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books")).data("title", "x")
						.where(b -> b.get("price").gt(1))).toJson());
		// distinct, inline count, excluding, grouping, limit and lock are kept
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"distinct\":true,\"count\":true,\"columns\":[{\"ref\":[\"title\"]}],"
				+ "\"excluding\":[\"ID\"],\"where\":" + EXISTS + "],\"groupBy\":[{\"ref\":[\"title\"]}],\"orderBy\":[{\"ref\":[\"title\"],\"sort\":\"asc\"}],"
				+ "\"limit\":{\"rows\":{\"val\":5},\"offset\":{\"val\":10}},\"forUpdate\":{\"wait\":5}}}",
				PathExpressionResolver.resolvePath(model, Select
						.from("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books")).columns("title")
						.distinct().inlineCount().excluding("ID").groupBy("title").orderBy("title").limit(5, 10).lock(5)).toJson());
		// With no where clause of its own, the delete gets only the exists condition, closed by
		// "]".
		assertEquals("{\"DELETE\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},\"where\":" + EXISTS + "]}}",
				PathExpressionResolver.resolvePath(model,
						Delete.from("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books"))).toJson());
		// a single segment's infix filter becomes the where clause
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"my.bookshop.Books\"]},\"data\":{\"title\":\"x\"},"
				+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}",
				PathExpressionResolver.resolvePath(model,
						Update.entity("my.bookshop.Books", b -> b.filter(b.get("ID").eq(1))).data("title", "x")).toJson());
	}

}
