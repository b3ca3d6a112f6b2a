/*
 * Checks how association on conditions turn into foreign key data. PathExpressionResolver rewrites
 * an insert along a composition path, OnConditionAnalyzer derives foreign key mappings, values and
 * target predicates, and SessionUtils resolves $user, $at and $now variables against a
 * SessionContext. The context helper returns a fixed anonymous SessionContext whose now is
 * captured once, so expected createdAt values can be compared with getNow.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.SessionContext;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class OnConditionAnalyzerTest {

	static CdsModel model;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = OnConditionAnalyzerTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	@Test
	void insertAlongCompositionTakesParentKeyAndSessionValues() {
		SessionContext ctx = context("alice");
		// The path starts at comment 3 and follows replies, so the new entry becomes a reply to
		// comment 3.
		CqnInsert insert = Insert.into("my.bookshop.Comments", r -> r.filter(r.get("ID").eq(3)).to("replies"))
				.entry(Map.of("ID", 4, "text", "t"));

		CqnInsert resolved = PathExpressionResolver.resolvePath(model, insert, ctx);

		// replies leads back to Comments, so the resolved ref names that entity as its first
		// segment.
		assertEquals("my.bookshop.Comments", resolved.ref().firstSegment());
		// parent_ID 3 comes from the path filter, createdBy from the context user and createdAt
		// from the context's now; the given ID and text stay.
		assertEquals(Map.of("ID", 4, "text", "t", "parent_ID", 3, "createdBy", "alice", "createdAt", ctx.getNow()),
				resolved.entries().get(0));
	}

	@Test
	void fkMappingOfManagedAndBacklinkAssociations() {
		CdsElement author = element("my.bookshop.Books", "author");
		OnConditionAnalyzer forward = new OnConditionAnalyzer(author, false);
		// The managed association maps its foreign key author_ID to the path author.ID; compared
		// by toString, as the ref objects are built separately.
		assertEquals(Map.of("author_ID", CQL.get("author.ID")).toString(), forward.getFkMapping().toString());
		// Only the target key ID feeds the foreign key value; name is ignored.
		assertEquals(Map.of("author_ID", 5), forward.getFkValues(Map.of("ID", 5, "name", "n")));

		// the backlink books.author = $self reads as books.author_ID = ID
		OnConditionAnalyzer reverse = new OnConditionAnalyzer(element("my.bookshop.Authors", "books"), true);
		// Read in reverse, the source key ID 7 is written to author_ID on the target.
		assertEquals(Map.of("author_ID", 7), reverse.getFkValues(Map.of("ID", 7)));
		// ID is rewritten into author_ID, while IsActiveEntity, which the on condition does not
		// cover, stays as it is.
		assertEquals(CQL.get("author_ID").eq(5).and(CQL.get("IsActiveEntity").eq(true)).toJson(),
				reverse.getTargetPredicate(CQL.get("ID").eq(5).and(CQL.get("IsActiveEntity").eq(true))).toJson());
	}

	@Test
	void onlyConjunctionsOfEqualityAreSupported() {
		// Each of the three conditions departs from a conjunction of equalities in one way: an or,
		// a greater-than, a not.
		assertThrows(UnsupportedOperationException.class, () -> new OnConditionAnalyzer("a",
				CQL.get("a.x").eq(CQL.get("x")).or(CQL.get("a.y").eq(CQL.get("y"))), false).getFkMapping());
		assertThrows(UnsupportedOperationException.class,
				() -> new OnConditionAnalyzer("a", CQL.get("a.x").gt(CQL.get("x")), false).getFkMapping());
		assertThrows(UnsupportedOperationException.class,
				() -> new OnConditionAnalyzer("a", CQL.not(CQL.get("a.x").eq(CQL.get("x"))), false).getFkMapping());
	}

	@Test
	void sessionVariablesResolveAgainstTheContext() {
		SessionContext ctx = context("bob");
		assertEquals("bob", session("$user.id", ctx));
		// Locale.GERMANY is expected to come out as de_DE.
		assertEquals("de_DE", session("$user.locale", ctx));
		assertEquals("t1", session("$user.tenant", ctx));
		// $at.from and $at.to map to the context's valid-from and valid-to instants.
		assertEquals(Instant.EPOCH, session("$at.from", ctx));
		assertEquals(Instant.MAX, session("$at.to", ctx));
		// $user.name has no mapping and gives an empty Optional; with a null context even $now
		// gives none.
		assertTrue(SessionUtils.getSessionParameter(CQL.get("$user.name"), ctx).isEmpty());
		assertTrue(SessionUtils.getSessionParameter(CQL.get("$now"), null).isEmpty());
	}

	private static Object session(String ref, SessionContext ctx) {
		// Calls get on the Optional, so it is for variables expected to resolve; the value comes
		// from the parameter's supplier.
		return SessionUtils.getSessionParameter(CQL.get(ref), ctx).get().getValueSupplier().get();
	}

	private static CdsElement element(String entity, String element) {
		return model.getEntity(entity).getElement(element);
	}

	private static SessionContext context(String user) {
		// now is captured once from a default context, so getNow returns the same instant on every
		// call and createdAt can be compared exactly.
		Instant now = SessionContext.create().getNow();
		return new SessionContext() {
			public String getUserId() { return user; }
			public Locale getLocale() { return Locale.GERMANY; }
			public String getTenant() { return "t1"; }
			public Instant getNow() { return now; }
			public Instant getValidFrom() { return Instant.EPOCH; }
			public Instant getValidTo() { return Instant.MAX; }
		};
	}
}
