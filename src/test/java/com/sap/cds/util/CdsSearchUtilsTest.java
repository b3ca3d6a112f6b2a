/*
 * Checks how a free-text search on a Select becomes a where-clause predicate through
 * CdsSearchUtils. getSearchableElements picks element refs from annotations, a fallback to string
 * elements or the element list given with the search; searchToLikeExpression rebuilds the search
 * term tree as contains predicates over those refs; moveSearchToWhere clears the search and
 * combines the predicate with any existing where. The contains helper builds the expected
 * predicate for one element, and results are compared in JSON form since expected and actual
 * objects are built separately.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class CdsSearchUtilsTest {

	static CdsModel model;
	/**
	 * Books entity cached after the model is read, for the tests that search it.
	 */
	static CdsEntity books;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = CdsSearchUtilsTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
		books = model.getEntity("my.bookshop.Books");
	}

	@Test
	void searchBecomesContainsPredicatesInWhere() {
		// The where clause price > 10 already exists, so the search predicate must be and-ed with
		// it rather than replace it.
		Select<?> select = Select.from("my.bookshop.Books").where(b -> b.get("price").gt(10)).search("tolkien");

		Collection<CqnElementRef> elements = CdsSearchUtils.getSearchableElements(select, books);
		// author.name is reached through the author association, so searchable paths may cross an
		// association.
		assertEquals(Set.of("title", "descr", "author.name"), paths(elements));
		CdsSearchUtils.moveSearchToWhere(select,
				CdsSearchUtils.searchToLikeExpression(elements, select.search().get()));

		// After the move the select no longer carries a search.
		assertFalse(select.search().isPresent());
		Predicate anyContains = CQL.or(elements.stream().map(e -> contains(e, "tolkien")).collect(Collectors.toList()));
		// Expected where is price > 10 and the OR of one contains predicate per element, in the
		// order the elements collection yields them.
		assertEquals(CQL.and(CQL.get("price").gt(10), anyContains).toJson(), select.where().get().toJson());
	}

	@Test
	void searchableElementsByAnnotationsAndStringFallback() {
		// only an association is marked: the own string elements stay searchable
		assertEquals(Set.of("name", "author.name"), searchable("CatalogService.Books"));
		// @Search.defaultSearchElement marks an element, so the string fallback does not apply
		assertEquals(Set.of("DraftUUID"), searchable("CatalogService.DraftAdministrativeData"));
		// an explicit exclusion wins over the string fallback
		assertEquals(Set.of("text"), searchable("my.bookshop.Comments"));
		// Orders has no searchable element at all, giving an empty set.
		assertEquals(Set.of(), searchable("CatalogService.Orders"));
	}

	@Test
	void searchExpressionIsRebuiltOverTheSelectsElements() {
		// The term tree is (a and not b) or c; each has becomes a contains over every element, and
		// the and, not and or structure stays as it was.
		Select<?> select = Select.from("my.bookshop.Books")
				.search(t -> t.has("a").and(t.has("b").not()).or(t.has("c")), List.of("author.name"));

		// elements named by the select replace the annotated ones
		Collection<CqnElementRef> elements = CdsSearchUtils.getSearchableElements(select, books);
		assertEquals(Set.of("author.name"), paths(elements));
		CqnPredicate like = CdsSearchUtils.searchToLikeExpression(elements, select.search().get());

		CqnElementRef name = CQL.get("author.name");
		Predicate expected = CQL.or(CQL.and(contains(name, "a"), CQL.not(contains(name, "b"))), contains(name, "c"));
		assertEquals(expected.toJson(), like.toJson());

		// without a where clause the predicate becomes the where clause
		CdsSearchUtils.moveSearchToWhere(select, like);
		assertEquals(expected.toJson(), select.where().get().toJson());

		// nothing to search in: no row matches
		assertSame(CqnBoolLiteral.FALSE, CdsSearchUtils.searchToLikeExpression(List.of(), expected));
	}

	private static Predicate contains(CqnElementRef e, String term) {
		// Expected form for one element: a not-null check on a new ref built from the same
		// segments, and-ed with contains(e, term) with the flag set to true.
		return CQL.and(CQL.get(e.segments()).isNotNull(), CQL.contains(e, CQL.val(term), true));
	}

	private static Set<String> searchable(String entity) {
		return paths(CdsSearchUtils.searchableElementRefs(model.getEntity(entity)));
	}

	/**
	 * Joins each ref's segment ids with dots, so author.name stands for a two-segment ref; a Set
	 * ignores order and duplicates in the comparison.
	 */
	private static Set<String> paths(Collection<CqnElementRef> refs) {
		return refs.stream()
				.map(r -> r.segments().stream().map(CqnReference.Segment::id).collect(Collectors.joining(".")))
				.collect(Collectors.toSet());
	}
}
