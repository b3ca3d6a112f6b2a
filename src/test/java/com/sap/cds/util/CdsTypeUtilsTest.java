/*
 * Checks value conversion by CDS base type: StructDataParser reads JSON into maps typed per
 * element, CdsTypeUtils.parse converts text by base type, and instant, localDate, timestamp and
 * dateTime convert Java temporal values. The expected results fix the accepted text forms,
 * trimming, lower-casing of UUIDs, shifting offsets to UTC and truncation of fractional seconds.
 * They also fix which inputs must fail, with CdsDataException for bad text and
 * IllegalArgumentException for an unsupported Java type.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class CdsTypeUtilsTest {

	static CdsModel model;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = CdsTypeUtilsTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	@Test
	void dataIsParsedByTheElementsBaseType() {
		// price arrives as a JSON string and becomes a BigDecimal with its scale kept, 12.50;
		// published becomes a LocalDate, as 2020-02-29 is a valid leap day.
		assertEquals(Map.of("ID", 7, "price", new BigDecimal("12.50"), "published", LocalDate.of(2020, 2, 29), "title", "T"),
				parse("my.bookshop.Books", "{\"ID\": 7, \"price\": \"12.50\", \"published\": \"2020-02-29\", \"title\": \"T\"}"));
		// The UUID text is trimmed and lower-cased; the Boolean IsActiveEntity takes X as true.
		assertEquals(Map.of("ID", "0a1b2c3d-0000-0000-0000-00000000abcd", "IsActiveEntity", true),
				parse("CatalogService.Orders", "{\"ID\": \" 0A1B2C3D-0000-0000-0000-00000000ABCD \", \"IsActiveEntity\": \"X\"}"));
		// 11:15:30 at +01:00 is shifted to 10:15:30 UTC.
		assertEquals(Map.of("createdAt", Instant.parse("2020-02-29T10:15:30Z")),
				parse("my.bookshop.Comments", "{\"createdAt\": \"2020-02-29T11:15:30+01:00\"}"));
	}

	@Test
	void textFormsAndParseErrors() {
		// Surrounding blanks are trimmed; 1 and TRUE give true, while an unknown word such as yes
		// gives false rather than an error.
		assertEquals(true, CdsTypeUtils.parse(CdsBaseType.BOOLEAN, " 1 "));
		assertEquals(true, CdsTypeUtils.parse(CdsBaseType.BOOLEAN, "TRUE"));
		assertEquals(false, CdsTypeUtils.parse(CdsBaseType.BOOLEAN, "yes"));
		// INTEGER64 text becomes a Long, so 42L is expected, not an Integer.
		assertEquals(42L, CdsTypeUtils.parse(CdsBaseType.INTEGER64, " 42 "));
		// date and time separated by a space are read in UTC
		assertEquals(Instant.parse("2020-02-29T10:15:30Z"), CdsTypeUtils.parse(CdsBaseType.TIMESTAMP, "2020-02-29 10:15:30"));
		// Hex digits are read in pairs regardless of case: 0a then 1B give bytes 0x0a and 0x1b;
		// encodeHex writes upper case.
		assertArrayEquals(new byte[] { 0x0a, 0x1b }, (byte[]) CdsTypeUtils.parse(CdsBaseType.BINARY, "0a1B"));
		assertEquals("0A1B", CdsTypeUtils.encodeHex(new byte[] { 0x0a, 0x1b }));
		// A null type returns the text unchanged, and null text returns null.
		assertEquals("x", CdsTypeUtils.parse(null, "x"));
		assertNull(CdsTypeUtils.parse(CdsBaseType.INTEGER, null));

		// An integer type rejects a fractional part.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parse(CdsBaseType.INTEGER, "1.5"));
		// February 30 is rejected even in a leap year.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parse(CdsBaseType.DATE, "2020-02-30"));
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parse(CdsBaseType.TIMESTAMP, "2020-02-29 25:00"));
		// A timestamp needs a time part; a date alone fails.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parse(CdsBaseType.TIMESTAMP, "2020-02-29"));
		// An odd number of hex digits cannot form whole bytes.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parse(CdsBaseType.BINARY, "0a1"));
	}

	@Test
	void javaValuesConvertToTemporalTypes() {
		Instant instant = Instant.parse("2020-02-29T23:30:00.123456789Z");
		// 00:30 on March 1 at +01:00 is 23:30 UTC on February 29, with all nine fraction digits
		// kept.
		assertEquals(instant, CdsTypeUtils.instant("cds.Timestamp", ZonedDateTime.parse("2020-03-01T00:30:00.123456789+01:00")));
		// A java.util.Date holds only milliseconds, so .123456789 comes back as .123.
		assertEquals(Instant.parse("2020-02-29T23:30:00.123Z"), CdsTypeUtils.instant("cds.Timestamp", Date.from(instant)));
		// A Long is not accepted as a timestamp source.
		assertThrows(IllegalArgumentException.class, () -> CdsTypeUtils.instant("cds.Timestamp", 1L));

		// a java.util.Date gives its calendar date in UTC
		assertEquals(LocalDate.of(2020, 2, 29), CdsTypeUtils.localDate(Date.from(instant)));
		// A java.sql.Date gives the same calendar date it was created from.
		assertEquals(LocalDate.of(2020, 2, 29), CdsTypeUtils.localDate(java.sql.Date.valueOf("2020-02-29")));
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.localDate(1L));

		// the precision truncates the fraction of a second, also before 1970
		assertEquals(Instant.parse("2020-02-29T23:30:00.123Z"), CdsTypeUtils.timestamp(instant, 3));
		// The text is parsed first and then truncated to seven digits, .1234567.
		assertEquals(Instant.parse("2020-02-29T23:30:00.1234567Z"), CdsTypeUtils.timestamp("2020-02-29T23:30:00.123456789Z", 7));
		// Before 1970 the epoch seconds are negative, yet .987 at precision 1 still becomes .9
		// within the same second.
		assertEquals(Instant.parse("1969-12-31T23:59:59.9Z"), CdsTypeUtils.timestamp(Instant.parse("1969-12-31T23:59:59.987Z"), 1));
		// dateTime drops the whole fraction of a second.
		assertEquals(Instant.parse("2020-02-29T23:30:00Z"), CdsTypeUtils.dateTime(instant));
	}

	private static Map<String, Object> parse(String entity, String json) {
		// Builds a parser for the entity's element types and parses one JSON object into a map.
		return StructDataParser.create(model.getEntity(entity)).parseObject(json);
	}
}
