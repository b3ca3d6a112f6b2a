/*
 * Tests a data processor that walks nested entity data against the bookshop model, applying
 * converters, validators, generators and actions to the elements their filters select. Converters
 * write results back into the given maps. Validators only observe values, as chosen by a mode.
 * Generators fill in values, and actions see each entry with its type. The tests also check which
 * associations and compositions are followed for insert and update, and whether children are
 * visited before or after their parent.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.CdsDataProcessor.Converter;
import com.sap.cds.CdsDataProcessor.Mode;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class DataProcessorTest {

	static CdsEntity authors;
	static CdsEntity books;

	/**
	 * The model is read once for the class, so the static entities are shared by every test.
	 */
	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = DataProcessorTest.class.getResourceAsStream("/model.json")) {
			CdsModel model = CdsModelReader.read(is);
			authors = model.getEntity("my.bookshop.Authors");
			books = model.getEntity("my.bookshop.Books");
		}
	}

	/**
	 * Builds a mutable HashMap from alternating keys and values, so map("ID", 1, "name", "Poe")
	 * gives {ID=1, name=Poe}; unlike Map.of it accepts null values, which map("ID", null) needs,
	 * and the processor can write into it.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void convertAndValidateNestedData() {
		Map<String, Object> book = map("ID", 2, "title", "raven", "price", 7);
		// The books list is a mutable copy holding the same book instance, so the converted title
		// can be read back from book.
		Map<String, Object> author = map("ID", 1, "name", "Poe", "books", new ArrayList<>(List.of(book)));
		List<String> validated = new ArrayList<>();
		// The converter upper-cases title; the validator records root type, target element, value
		// and the path as a CQN ref, and NOT_NULL lets only the non-null price 7 reach it.
		CdsDataProcessor.create()
				.addConverter((p, e, t) -> e.getName().equals("title"), (p, e, v) -> ((String) v).toUpperCase())
				.addValidator((p, e, t) -> e.getName().equals("price"), (p, e, v) -> validated.add(
						p.root().type().getName() + "/" + p.target().element().getName() + "/" + v + p.toRef().toJson()), Mode.NOT_NULL)
				.process(author, authors);
		assertEquals("RAVEN", book.get("title"));
		// the path to the value names each entry by its keys
		assertEquals(List.of("Authors/books/7{\"ref\":[{\"id\":\"my.bookshop.Authors\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]},"
				+ "{\"id\":\"books\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":2}]}]}"), validated);
		// reading the keys of a path leaves the entry as it is
		Map<String, Object> keyless = map("title", "t");
		// The entry has no ID key, yet target().keys() reports the declared key ID as null.
		CdsDataProcessor.create().addValidator((p, e, t) -> e.getName().equals("title"),
				(p, e, v) -> assertEquals(map("ID", null), p.target().keys()), Mode.NOT_NULL).process(keyless, books);
		assertEquals(map("title", "t"), keyless);
	}

	@Test
	void cascadeAndDepthFirst() {
		// the managed association author is not cascaded on insert, but walked without a cascade type
		Map<String, Object> book = map("ID", 1, "author", map("ID", 5, "name", "poe"));
		// On insert the author association is not cascaded, so its name stays "poe"; the default
		// processor below does walk it and writes "X".
		DataProcessor.create().forInsert().addConverter((p, e, t) -> e.getName().equals("name"), (p, e, v) -> "X")
				.process(book, books);
		assertEquals("poe", ((Map<?, ?>) book.get("author")).get("name"));
		DataProcessor.create().addConverter((p, e, t) -> e.getName().equals("name"), (p, e, v) -> "X")
				.process(book, books);
		assertEquals("X", ((Map<?, ?>) book.get("author")).get("name"));

		// compositions are cascaded on insert and update; structs always; depth first visits children first
		Map<String, Object> author = map("ID", 1, "address", map("city", "c"), "books", List.of(map("ID", 2)));
		List<String> order = new ArrayList<>();
		// The default order is parent first, so Authors comes before its struct Address and its
		// composition Books.
		DataProcessor.create().forUpdate().action((type, entry) -> order.add(type.getName())).process(author, authors);
		assertEquals(List.of("Authors", "Address", "Books"), order);
		order.clear();
		DataProcessor.create().forInsert().withDepthFirst().action((type, entry) -> order.add(type.getName()))
				.process(author, authors);
		assertEquals(List.of("Address", "Books", "Authors"), order);
	}

	@Test
	void validatorModesGeneratorsAndRemove() {
		// The entries give an explicit null, a missing key and "x": DECLARED sees all three with
		// ABSENT for the missing one, NOT_NULL sees only "x", and NULL sees null and ABSENT.
		// Arrays.asList is used because List.of rejects nulls.
		for (Mode mode : Mode.values()) {
			List<Object> seen = new ArrayList<>();
			List<Map<String, Object>> entries = List.of(map("name", null), map(), map("name", "x"));
			DataProcessor.create().addValidator((p, e, t) -> e.getName().equals("name"), (p, e, v) -> seen.add(v), mode)
					.process(entries, authors);
			Object absent = CdsDataProcessor.ABSENT;
			Map<Mode, List<Object>> expected = Map.of(Mode.DECLARED, Arrays.asList(null, absent, "x"),
					Mode.NOT_NULL, List.of("x"), Mode.NULL, Arrays.asList(null, absent));
			assertEquals(expected.get(mode), seen, mode.name());
		}

		// generators fill null and missing values only and tell them apart
		List<Map<String, Object>> entries = List.of(map("ID", null), map(), map("ID", 3));
		// A generator is called with isNull true for an explicit null (-1) and false for a missing
		// key (-2); the existing 3 is kept.
		DataProcessor.create().addGenerator((p, e, t) -> e.getName().equals("ID"), (p, e, isNull) -> isNull ? -1 : -2)
				.process(entries, authors);
		assertEquals(List.of(-1, -2, 3), List.of(entries.get(0).get("ID"), entries.get(1).get("ID"), entries.get(2).get("ID")));

		// REMOVE drops a key, or an item of a list value
		Map<String, Object> book = map("descr", "d", "tags", new ArrayList<>(List.of("a", "", "b")));
		// REMOVE drops the descr key, and for the arrayed tags it removes the "" item from the
		// list, which is why tags is a mutable ArrayList.
		DataProcessor.create()
				.addConverter((p, e, t) -> e.getName().equals("descr") || t.isArrayed(),
						(p, e, v) -> "".equals(v) || "d".equals(v) ? Converter.REMOVE : v)
				.process(book, books);
		assertFalse(book.containsKey("descr"));
		assertEquals(List.of("a", "b"), book.get("tags"));
	}

}
