/*
 * Checks that the CQN parser reads each statement kind back into a builder that writes the
 * identical JSON string. The parsed statements answer questions about their parts and can be built
 * on further. Malformed input throws CqnSyntaxException. Expected and actual are compared as exact
 * strings, so the key order in the expected text must be the order the writer uses.
 */
package com.sap.cds.ql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;

class CqnParserImplTest {

	/** Writes ' as ", so that the CQN below stays readable. */
	private static String cqn(String json) {
		// Every single quote is replaced, including any inside values, so the CQN here contains
		// none inside values.
		return json.replace('\'', '"');
	}

	@Test
	void parsedStatementsAreWrittenAsTheyWereReadAndCanBeUsed() {
		// The where has no parentheses: and binds tighter than or, so it parses to an or of three
		// parts whose first part is the and of the stock and descr conditions.
		String select = cqn("{'SELECT':{'from':{'ref':['my.bookshop.Books']},"
				+ "'columns':[{'ref':['title']},{'ref':['stock'],'as':'s'},{'ref':['author'],'expand':[{'ref':['name']}]}],"
				+ "'where':[{'ref':['stock']},'>',{'val':5},'and',{'ref':['descr']},'is','not',{'val':null},"
				+ "'or',{'ref':['ID']},'in',{'list':[{'val':1},{'val':2}]},"
				+ "'or',{'func':'contains','args':[{'ref':['title']},{'val':'Wuth'}]}],"
				+ "'orderBy':[{'ref':['title'],'sort':'desc'}],'limit':{'rows':{'val':10},'offset':{'val':5}},"
				+ "'search':[{'val':'heights'}]}}");
		String insert = cqn("{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1,'title':'Emma'}]}}");
		String upsert = cqn("{'UPSERT':{'into':{'ref':['my.bookshop.Authors']},'entries':[{'ID':1},{'ID':2,'name':'Poe'}]}}");
		String update = cqn("{'UPDATE':{'entity':{'ref':['my.bookshop.Books']},'data':{'stock':3},"
				+ "'where':[{'ref':['ID']},'=',{'val':1}]}}");
		String delete = cqn("{'DELETE':{'from':{'ref':[{'id':'my.bookshop.Authors','where':[{'ref':['ID']},'=',{'val':1}]},'books']},"
				+ "'where':[{'ref':['stock']},'<',{'val':1}]}}");

		Select<?> s = Select.cqn(select);
		Insert i = Insert.cqn(insert);
		Update<?> u = Update.cqn(update);
		Delete<?> d = Delete.cqn(delete);
		// Exact string equality, so whitespace and key order must match what the writer produces.
		assertEquals(select, s.toJson());
		assertEquals(insert, i.toJson());
		assertEquals(upsert, Upsert.cqn(upsert).toJson());
		assertEquals(update, u.toJson());
		assertEquals(delete, d.toJson());

		// usable, not just written again
		assertEquals("my.bookshop.Books", s.ref().firstSegment());
		// Read as (stock > 5 and descr is not null) or ID in (1, 2) or contains(title, 'Wuth'):
		// one OR node with three predicates.
		CqnConnectivePredicate or = (CqnConnectivePredicate) s.where().get();
		assertEquals(CqnConnectivePredicate.Operator.OR, or.operator());
		assertEquals(3, or.predicates().size());
		assertEquals(CqnConnectivePredicate.Operator.AND, ((CqnConnectivePredicate) or.predicates().get(0)).operator());
		assertEquals(3, s.items().size());
		// top and skip come from the rows and offset of limit.
		assertEquals(10, s.top());
		assertEquals(5, s.skip());
		assertEquals(cqn("[{'val':'heights'}]"), s.search().get().toJson());
		assertEquals(Map.of("ID", 1, "title", "Emma"), i.entries().get(0));
		assertEquals(Map.of("stock", 3), u.data());
		assertEquals(CqnComparisonPredicate.Operator.EQ, ((CqnComparisonPredicate) u.where().get()).operator());
		// targetSegment is the last segment of the from path, books, after the filtered Authors
		// segment.
		assertEquals("books", d.ref().targetSegment().id());
		// and it builds on
		assertEquals(2, s.limit(2).top());
		// a plain column with an alias, as CQL.plain("X").as("p") writes it
		String plain = cqn("{'SELECT':{'from':{'ref':['B']},'columns':[{'xpr':['X'],'as':'p'}]}}");
		// The alias sits next to the xpr in the same object, and the parser keeps it there.
		assertEquals(plain, Select.cqn(plain).toJson());
	}

	/**
	 * The first string below is passed without cqn(), so its single quotes alone make it invalid
	 * JSON.
	 */
	@Test
	void malformedInputGivesSyntaxException() {
		// invalid JSON, a limit without rows, a token of no known kind, a token left over
		assertThrows(CqnSyntaxException.class, () -> Select.cqn("{'SELECT':{'from':{'ref':['X']}}"));
		// offset is given without rows.
		assertThrows(CqnSyntaxException.class,
				() -> Select.cqn(cqn("{'SELECT':{'from':{'ref':['X']},'limit':{'offset':{'val':3}}}}")));
		// A bare 5 is not an object token such as val or ref.
		assertThrows(CqnSyntaxException.class,
				() -> Delete.cqn(cqn("{'DELETE':{'from':{'ref':['X']},'where':[{'ref':['a']},'=',5]}}")));
		// 'xor' is left over after a complete comparison.
		assertThrows(CqnSyntaxException.class,
				() -> Update.cqn(cqn("{'UPDATE':{'entity':{'ref':['X']},'data':{},'where':[{'ref':['a']},'=',{'val':1},'xor']}}")));
	}

}
