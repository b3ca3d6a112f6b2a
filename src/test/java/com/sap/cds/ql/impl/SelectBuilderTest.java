/*
 * Checks that optional select clauses built fluently are written under their own JSON keys. It
 * also checks that parsing that JSON writes the same text, so the writer and parser agree on every
 * key used.
 */
package com.sap.cds.ql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;

class SelectBuilderTest {

	/** Each optional clause goes under its own key, and the parser reads it back from there. */
	@Test
	void optionalClausesWriteTheKeysTheParserReads() {
		Select<?> grouped = Select.from("E").distinct().inlineCount()
				.columns(e -> e.get("g"), e -> CQL.count().as("n"), e -> e.to("a").inline("x"))
				.excluding("z").groupBy("g").having(e -> CQL.count().gt(1L)).search("poe")
				.orderBy(e -> e.get("g").ascNullsLast()).lock(3);
		// count() is written as COUNT cast to cds.Integer64. inlineCount becomes count true, and
		// lock(3) becomes forUpdate with wait 3.
		String json = ("{'SELECT':{'from':{'ref':['E']},'distinct':true,'count':true,"
				+ "'columns':[{'ref':['g']},{'func':'COUNT','args':[],'cast':{'type':'cds.Integer64'},'as':'n'},"
				+ "{'ref':['a'],'inline':[{'ref':['x']}]}],'excluding':['z'],'groupBy':[{'ref':['g']}],"
				+ "'having':[{'func':'COUNT','args':[],'cast':{'type':'cds.Integer64'}},'>',{'val':1}],"
				+ "'orderBy':[{'ref':['g'],'sort':'asc','nulls':'last'}],'search':[{'val':'poe'}],'forUpdate':{'wait':3}}}")
				.replace('\'', '"');
		assertEquals(json, grouped.toJson());
		assertEquals(json, Select.cqn(json).toJson());

		// A shared lock without a wait is written as an empty forShareLock object, and the parser
		// reads that form back.
		String shared = "{\"SELECT\":{\"from\":{\"ref\":[\"E\"]},\"forShareLock\":{}}}";
		assertEquals(shared, Select.from("E").lock(CqnLock.Mode.SHARED).toJson());
		assertEquals(shared, Select.cqn(shared).toJson());
	}

}
