/*
 * Checks the CQN JSON written for predicates and values built through CQL. Boolean literal
 * predicates fold away when they are combined with and, or and not. Typed literals are written as
 * text with a literal kind, and parameters as refs with a param flag. A statement parsed from its
 * own JSON writes the same CQN. The last test nests a token and a row inside a row and checks both
 * are written as JSON objects.
 */
package com.sap.cds.impl.parser.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.JSONizable;
import com.sap.cds.impl.RowImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnValue;

class TokenJsonTest {

	/**
	 * Expected CQN for a = 1. AB takes the connective, and or or, through %s.
	 */
	private static final String A = "[{'ref':['a']},'=',{'val':1}]";
	private static final String AB = "[{'ref':['a']},'=',{'val':1},'%s',{'ref':['b']},'=',{'val':2}]";

	/** Expected CQN is written with single quotes. */
	private static void check(String expected, JSONizable actual) {
		// The comparison is on exact text, so key order and spacing in the expected string must
		// match toJson output.
		assertEquals(expected.replace('\'', '"'), actual.toJson());
	}

	@Test
	void booleanLiteralsFold() {
		// A boolean value is cast to Predicate, and that is what lets the folds below keep or drop
		// the other operand.
		Predicate t = (Predicate) CQL.val(true);
		Predicate f = (Predicate) CQL.val(false);
		Predicate a = CQL.get("a").eq(1);
		Predicate b = CQL.get("b").eq(2);

		// Folds traced: not true gives false, true and a gives a, a and false gives false, a or
		// true gives true, false or a gives a. With two other operands the literal drops out and a
		// and b are joined by the same connective.
		check("{'val':false}", CQL.not(t));
		check("{'val':true}", f.not());
		check(A, CQL.and(t, a));
		check("{'val':false}", CQL.and(a, f));
		check("{'val':true}", CQL.or(a, t));
		check(A, CQL.or(f, a));
		check(A, t.and(a));
		check(String.format(AB, "and"), t.and(a, b));
		check("{'val':false}", f.and(a, b));
		check(String.format(AB, "or"), f.or(a, b));
		check("{'val':true}", t.or(a));
		// A boolean compared with eq is an operand, not a predicate to fold, so it stays a plain
		// val.
		check("[{'ref':['x']},'=',{'val':true}]", CQL.get("x").eq(true));
	}

	@Test
	void literalParameterAndPlainJson() {
		// Strings, longs and doubles are written as bare JSON values. BigDecimal keeps its scale
		// as the text 1.50 with literal number. Dates, times and instants are written as ISO text,
		// and bytes as hex text with literal x.
		List<CqnValue> values = List.of(CQL.val("s"), CQL.val(7L), CQL.val(1.5), CQL.val(new BigDecimal("1.50")),
				CQL.val(LocalDate.of(2024, 2, 29)), CQL.val(LocalTime.of(10, 11, 12)),
				CQL.val(Instant.parse("2024-02-29T10:11:12Z")), CQL.val(new byte[] { 1, (byte) 0xAB }),
				CQL.val(1).type("cds.Decimal"), CQL.param("name"), CQL.param(1));
		String json = "{'SELECT':{'from':{'ref':['E']},'where':[{'ref':['x']},'in',{'list':["
				+ "{'val':'s'},{'val':7},{'val':1.5},{'val':'1.50','literal':'number'},"
				+ "{'val':'2024-02-29','literal':'date'},{'val':'10:11:12','literal':'time'},"
				+ "{'val':'2024-02-29T10:11:12Z','literal':'timestamp'},{'val':'01AB','literal':'x'},"
				+ "{'val':1,'cast':{'type':'cds.Decimal'}},{'ref':['name'],'param':true},{'ref':['1'],'param':true}]}]}}";
		// The in list keeps the order of values, which the exact text comparison relies on.
		Select<?> select = Select.from("E").where(w -> CQL.in(w.get("x"), values));
		check(json, select);
		// the parser reads the same CQN back
		check(json, Select.cqn(select.toJson()));

		// A parameter without a name gets ? as its ref. A numbered one uses the number as text, as
		// '1' shows above.
		check("{'ref':['?'],'param':true}", CQL.param());
		check("{'ref':['p'],'param':true,'cast':{'type':'cds.String'}}", CQL.param("p").type("cds.String"));
		// plain writes its text as a bare JSON string. Once it has a type it is wrapped in an xpr,
		// so the cast has an object to sit on.
		check("'x'", CQL.plain("x"));
		check("{'xpr':['x'],'cast':{'type':'cds.Integer'}}", CQL.plain("x").type("cds.Integer"));
	}

	@Test
	void tokenInsideDataKeepsTheCycleCheckOfTheOuterCall() {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("v", CQL.val(1));
		row.put("w", RowImpl.row(Map.of("x", 1)));
		// One call on the outer row writes the token under v as its CQN object and the row under w
		// as a plain object. Key order follows the LinkedHashMap.
		assertEquals("{\"v\":{\"val\":1},\"w\":{\"x\":1}}", Jsonizer.json(RowImpl.row(row)));
	}

}
