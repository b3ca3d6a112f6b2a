/*
 * Checks that StructDataParser turns JSON text into maps and lists whose values have the Java
 * types the CDS model gives each element. The bookshop model is read once from the test resource
 * /model.json into static fields before any test runs, and the tests share it. One test builds a
 * small model inline instead. The tests cover nested structs and compositions, associations,
 * arrayed elements, the default, IGNORING and GENERIC handling of elements the type does not
 * declare, and how a bad value deep in the data is reported as a chain of causes.
 */
package com.sap.cds.impl.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.StructDataParser.Include;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsModelReader;

class StructDataParserTest {

	static CdsModel model;
	static CdsEntity authors;

	@BeforeAll
	static void readModel() throws Exception {
		// The leading slash looks the resource up from the classpath root, and try-with-resources
		// closes the stream once the model is read.
		try (InputStream is = StructDataParserTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
		authors = model.getEntity("my.bookshop.Authors");
	}

	@Test
	@SuppressWarnings("unchecked")
	void parseObjectWithDateDecimalAndComposition() {
		// The test expects typed values: the date text becomes a LocalDate, the number 12.5 a
		// BigDecimal, and the integer ID an Integer. That is why assertEquals(1, ...) passes.
		Map<String, Object> author = StructDataParser.create(authors).parseObject(
				"{\"ID\":1,\"address\":{\"city\":\"Boston\"},\"books\":[{\"ID\":2,\"published\":\"2020-01-31\",\"price\":12.5}]}");
		assertEquals(1, author.get("ID"));
		assertEquals("Boston", ((Map<String, Object>) author.get("address")).get("city"));
		Map<String, Object> book = ((List<Map<String, Object>>) author.get("books")).get(0);
		assertEquals(LocalDate.of(2020, 1, 31), book.get("published"));
		// BigDecimal.equals also compares scale, so the parsed value must be 12.5 with scale 1,
		// not 12.50.
		assertEquals(new BigDecimal("12.5"), book.get("price"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void associationsArraysAndIncludeModes() {
		CdsEntity books = model.getEntity("my.bookshop.Books");
		List<Map<String, Object>> list = StructDataParser.create(books)
				.parseArray("[{\"author\":{\"ID\":5,\"name\":\"Poe\"},\"tags\":[\"a\",\"b\"],\"descr\":null}]");
		assertEquals(5, ((Map<String, Object>) list.get(0).get("author")).get("ID"));
		assertEquals(List.of("a", "b"), list.get(0).get("tags"));
		assertNull(list.get(0).get("descr"));
		// parseArrayOf takes a simple item type as well as an entity. For an entity, each array
		// item becomes a map.
		CdsType itemType = books.getElement("tags").getType().as(CdsArrayedType.class).getItemsType();
		assertEquals(List.of("x"), StructDataParser.parseArrayOf(itemType, "[\"x\"]"));
		assertEquals(2, StructDataParser.parseArrayOf(books, "[{\"ID\":2}]").get(0).get("ID"));

		String json = "{\"ID\":1,\"extra\":{\"a\":[1]}}";
		StructDataParser parser = StructDataParser.create(authors);
		// By default an element that Authors does not declare, here extra, throws. IGNORING drops
		// it, and GENERIC keeps its JSON value as plain maps and lists.
		assertThrows(CdsElementNotFoundException.class, () -> parser.parseObject(json));
		assertFalse(parser.parseObject(json, Include.IGNORING).containsKey("extra"));
		assertEquals(Map.of("a", List.of(1)), parser.parseObject(json, Include.GENERIC).get("extra"));

		// a bad value deep down names the path of elements that lead to it
		CdsDataException e = assertThrows(CdsDataException.class,
				() -> parser.parseObject("{\"books\":[{\"ID\":\"x\"}]}"));
		// Each nesting level adds one link to the cause chain: the outer message names books of
		// Authors, and its cause names ID of Books, where "x" could not be read as the ID value.
		assertEquals("Cannot parse value for my.bookshop.Authors:books", e.getMessage());
		assertEquals("Cannot parse value for my.bookshop.Books:ID", e.getCause().getMessage());
	}

	@Test
	void timesTimestampsAndBinaries() {
		// A definition of kind type with elements is enough to get a structured type, so no entity
		// is needed.
		CdsModel m = CdsModelReader.read("{\"definitions\":{\"T\":{\"kind\":\"type\",\"elements\":{"
				+ "\"t\":{\"type\":\"cds.Time\"},\"ts\":{\"type\":\"cds.Timestamp\"},\"b\":{\"type\":\"cds.Binary\"}}}}}",
				false);
		CdsStructuredType t = m.getStructuredType("T");
		Map<String, Object> data = StructDataParser.create(t)
				.parseObject("{\"t\":\"10:15:30\",\"ts\":\"2020-01-31T10:15:30.123Z\",\"b\":\"0aff\"}");
		assertEquals(LocalTime.of(10, 15, 30), data.get("t"));
		assertEquals(Instant.parse("2020-01-31T10:15:30.123Z"), data.get("ts"));
		// assertArrayEquals compares contents, because arrays use identity equals. The binary is
		// given as hex text with two digits per byte.
		assertArrayEquals(new byte[] { 10, -1 }, (byte[]) data.get("b"));
	}

}
