/*
 * Tests the locale helpers against the bookshop model. Whether an entity or selected elements are
 * localized, localized entity names with and without a locale, the string form of a locale, and
 * which statements need a collate clause for a given locale.
 */
package com.sap.cds.impl.localized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class LocaleUtilsTest {

	static final String BOOKS = "my.bookshop.Books";
	static CdsModel model;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = LocaleUtilsTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	@Test
	void localizedBooksSortedByTitleNeedCollate() {
		CdsEntity books = model.getEntity(BOOKS);
		// Selects the localized title and the price, and sorts by title.
		CqnSelect select = Select.from(books).columns(b -> b.get("title"), b -> b.get("price")).orderBy(b -> b.get("title").asc());

		assertTrue(LocaleUtils.isLocalized(books));
		assertEquals("localized.my.bookshop.Books", LocaleUtils.localizedEntityName(books));
		assertTrue(LocaleUtils.hasLocalizedElements(books,
				select.items().stream().map(CqnSelectListItem::asRef).collect(Collectors.toList())));
		assertTrue(LocaleUtils.collateClauseIsNeeded(model, select, Locale.GERMANY));
		// Locale strings join language and country with an underscore.
		assertEquals("de_DE", LocaleUtils.getLocaleString(Locale.GERMANY));
	}

	@Test
	void localeStringsAndNames() {
		// A language alone gives "de"; a private-use extension is appended as "_abc", the variant
		// POSIX is left out, and null gives null.
		assertEquals("de", LocaleUtils.getLocaleString(Locale.GERMAN));
		assertEquals("en_US_abc", LocaleUtils.getLocaleString(Locale.forLanguageTag("en-US-x-abc")));
		assertEquals("de_DE", LocaleUtils.getLocaleString(new Locale("de", "DE", "POSIX")));
		assertNull(LocaleUtils.getLocaleString(null));

		// With a locale, its language sits between "localized." and the entity name.
		assertEquals("localized.de.my.bookshop.Books", LocaleUtils.localizedEntityName(BOOKS, Locale.GERMANY));
		assertTrue(LocaleUtils.isLocalizedEntityName("localized.my.bookshop.Books"));
		// The prefix must be followed by a dot to count.
		assertFalse(LocaleUtils.isLocalizedEntityName("localizedBooks"));

		assertFalse(LocaleUtils.isLocalized(model.getEntity("my.bookshop.Authors")));
		// price is not localized, so selecting it alone needs no localized elements.
		assertFalse(LocaleUtils.hasLocalizedElements(model.getEntity(BOOKS), List.of(CQL.get("price"))));
	}

	@Test
	void collateIsNeededForFiltersGroupingAndStringSorting() {
		// With no clauses or with a sort only on the numeric price, no collate clause is needed;
		// sorting by a string, filters, where, group by, having, a where in a subquery, and a
		// delete with where each need one.
		assertFalse(collate(Select.from(BOOKS)));
		assertFalse(collate(Select.from(BOOKS).orderBy("price")));
		assertTrue(collate(Select.from(BOOKS).orderBy("title", "price")));
		assertTrue(collate(Select.from("CatalogService.Books").orderBy("name")));
		assertTrue(collate(Select.from(BOOKS).where(b -> b.get("ID").eq(1))));
		assertTrue(collate(Select.from(BOOKS, b -> b.filter(b.get("ID").eq(1)))));
		assertTrue(collate(Select.from(BOOKS).groupBy("genre")));
		assertTrue(collate(Select.from(BOOKS).having(b -> b.get("genre").eq("F"))));
		assertTrue(collate(Select.from(Select.from(BOOKS).where(b -> b.get("ID").eq(1)))));
		assertFalse(collate(Update.entity(BOOKS).data("title", "x")));
		assertTrue(collate(Delete.from(BOOKS).where(b -> b.get("ID").eq(1))));
		// without a locale no collation applies
		assertFalse(LocaleUtils.collateClauseIsNeeded(model, Select.from(BOOKS).where(b -> b.get("ID").eq(1)), null));
	}

	/**
	 * Every case in the collate test uses the German locale, with language only.
	 */
	private static boolean collate(CqnStatement statement) {
		return LocaleUtils.collateClauseIsNeeded(model, statement, Locale.GERMAN);
	}
}
