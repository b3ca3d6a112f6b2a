/*
 * Tests building results from row streams and lists with row and inline counts, typed views of
 * rows through interfaces that extend Map, path access on rows, and lazy rows that query a data
 * store on first access. In the typed interfaces a getter name gives the key unless @CdsName sets
 * it. Nested maps and lists come back as typed views, and writes through a view go to the
 * underlying map.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.Select;

class ResultImplTest {

	interface Author extends Map<String, Object> {
		// without the annotation getID would read "iD"
		@CdsName("ID")
		Integer getID();

		@CdsName("name")
		String fullName();

		@CdsName("ID")
		Author setID(Integer id);

		Address getAddress();

		List<Book> getBooks();
	}

	interface Address extends Map<String, Object> {
		String getCity();
	}

	interface Book extends Map<String, Object> {
		String getTitle();
	}

	interface Novel extends Book {
	}

	/**
	 * Builds a mutable author map with a nested address map, the shape the typed Author view
	 * reads.
	 */
	private static Map<String, Object> author(int id, String name, String city) {
		Map<String, Object> address = new HashMap<>();
		address.put("city", city);
		Map<String, Object> author = new HashMap<>();
		author.put("ID", id);
		author.put("name", name);
		author.put("address", address);
		return author;
	}

	@Test
	void resultOfTwoRows() {
		// One batch of two rows; rowCount takes one count per batch.
		ResultBuilder builder = new ResultImpl.Factory().create();
		Result result = builder.rows(Stream.of(author(1, "Poe", "Boston"), author(2, "Kafka", "Prague")))
				.rowCount(new long[] { 2 }).result();
		Row second = result.list().get(1);
		assertEquals("Prague", second.getPath("address.city"));
		Author author = second.as(Author.class);
		assertEquals(2, author.getID());
		assertEquals("Kafka", author.fullName());
		assertEquals("Prague", author.getAddress().getCity());
		// With two rows, single() throws instead of choosing one.
		assertThrows(NonUniqueResultException.class, result::single);
		assertEquals(2, result.rowCount());
	}

	@Test
	void resultAccessAndCounts() {
		// With no inline count set, inlineCount is -1, while an empty result has rowCount 0.
		Result empty = new ResultImpl().result();
		assertThrows(EmptyResultException.class, empty::single);
		assertFalse(empty.first().isPresent());
		assertEquals(-1, empty.inlineCount());
		assertEquals(0, empty.rowCount());

		Result one = new ResultImpl().rows(List.of(author(1, "Poe", "Boston"))).inlineCount(42).result();
		assertEquals("Poe", one.single(Author.class).fullName());
		assertEquals(1, one.first(Author.class).get().getID());
		// stream() is called twice and both times yields the row.
		assertEquals(1, one.stream().count());
		assertEquals(1, one.stream().count());
		assertEquals("Boston", one.listOf(Author.class).get(0).getAddress().getCity());
		assertEquals(42, one.inlineCount());
		assertTrue(one.toJson().startsWith("[{") && one.toJson().contains("\"address\":{\"city\":\"Boston\"}"));

		// Three batches with update counts 3, 0 and 4 sum to rowCount 7. rowCount(1) is the second
		// batch's count, and that batch's row is empty although data was given.
		ResultBuilder updates = new ResultImpl().addUpdatedRows(3, Map.of("ID", 1)).addUpdatedRows(0, Map.of("ID", 2))
				.addUpdatedRows(4, Map.of("ID", 3));
		Result counts = updates.result();
		assertEquals(7, counts.rowCount());
		assertEquals(3, counts.batchCount());
		assertEquals(0, counts.rowCount(1));
		assertTrue(counts.list().get(1).isEmpty());
		assertEquals(3, counts.list().get(2).get("ID"));
	}

	@Test
	void rowPathAccess() {
		// putPath creates the missing address map and returns the previous value null; the nested
		// map is then read back as a Row.
		Row row = RowImpl.row(new HashMap<>());
		assertNull(row.putPath("address.city", "Rome"));
		assertTrue(row.containsPath("address.city"));
		assertFalse(row.containsPath("address.street"));
		assertEquals("Rome", ((Row) row.get("address")).getPath("city"));
		// putPathIfAbsent keeps "Rome" and returns it. After removePath the address map is empty,
		// and the key "address" is removed as well.
		assertEquals("Rome", row.putPathIfAbsent("address.city", "Milan"));
		assertEquals("x", row.getPathOrDefault("address.street", "x"));
		assertEquals("Rome", row.removePath("address.city"));
		assertFalse(row.containsKey("address"));
	}

	@Test
	void accessPlainMapWithListsAndSetters() {
		Map<String, Object> data = author(1, "Poe", "Boston");
		List<Map<String, Object>> books = new ArrayList<>();
		books.add(new HashMap<>(Map.of("title", "Raven")));
		data.put("books", books);
		// Struct.access wraps the plain map without copying, so adding a typed Book through
		// getBooks appends to the books list itself.
		Author author = Struct.access(data).as(Author.class);
		assertEquals("Raven", author.getBooks().get(0).getTitle());
		Book added = Struct.access(new HashMap<>(Map.of("title", "Eldorado"))).as(Book.class);
		author.getBooks().add(added);
		assertEquals("Eldorado", books.get(1).get("title"));
		assertEquals("Eldorado", author.getBooks().get(1).getTitle());
		// Novel inherits getTitle from Book, so the inherited getter reads the same key.
		assertEquals("Eldorado", Struct.access(books.get(1)).as(Novel.class).getTitle());
		assertEquals(author, author.setID(5));
		assertEquals(5, data.get("ID"));
		assertEquals("Poe", author.get("name"));
	}

	@Test
	void lazyRowLoadsOnFirstAccess() {
		List<Integer> calls = new ArrayList<>();
		// Counts the queries run. lazyRow runs none until data is first read, and the three reads
		// that follow share one load.
		CdsDataStore store = query -> {
			calls.add(1);
			return new ResultImpl().rows(List.of(author(1, "Poe", "Boston"))).result();
		};
		LazyRowImpl lazy = LazyRowImpl.lazyRow(store, Select.from("my.bookshop.Authors"));
		assertFalse(lazy.isLoaded());
		assertEquals(0, calls.size());
		assertEquals("Boston", lazy.getPath("address.city"));
		assertEquals("Poe", lazy.get("name"));
		assertEquals("Poe", lazy.as(Author.class).fullName());
		assertTrue(lazy.isLoaded());
		assertEquals(1, calls.size());

		CdsDataStore two = query -> new ResultImpl().rows(List.of(author(1, "a", "b"), author(2, "c", "d"))).result();
		// The stores here ignore the query, so null is accepted. Two rows make the first read
		// throw NonUniqueResultException, and no rows make loadData return null.
		assertThrows(NonUniqueResultException.class, () -> LazyRowImpl.lazyRow(two, null).getPath("ID"));
		CdsDataStore none = query -> new ResultImpl().result();
		assertNull(LazyRowImpl.lazyRow(none, null).loadData());
	}

}
