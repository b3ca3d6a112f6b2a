/*
 * Checks the CQN JSON that the fluent statement builders write, both for plain entity names and
 * for typed interfaces that extend StructuredType. Expected and actual CQN are compared as Jackson
 * trees, so object key order may differ but nesting and array order must match. One test copies a
 * select through a Modifier that swaps a ref and a literal. It checks that the source statement is
 * unchanged and that copying an upsert keeps its delete-and-insert flag.
 */
package com.sap.cds.ql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.JSONizable;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.XsertBuilder.UpsertBuilder;

class QueryBuilderTest {

	/**
	 * CdsName gives the name written into from. Authors has no CdsName and is reached only through
	 * author, so its name is never needed.
	 */
	@CdsName("my.bookshop.Books")
	interface Books extends StructuredType<Books> {
		ElementRef<String> title();

		ElementRef<BigDecimal> price();

		/**
		 * An association method returns the target interface, so author().name() becomes a
		 * two-segment ref.
		 */
		Authors author();

		/**
		 * The filter overload writes its predicate as a where inside the author path segment.
		 */
		Authors author(Function<Authors, CqnPredicate> filter);
	}

	interface Authors extends StructuredType<Authors> {
		ElementRef<String> name();

		Books books();
	}

	/** Expected CQN is written with single quotes; trees are compared, so key order is free. */
	static void assertJson(String expected, JSONizable actual) {
		try {
			// JsonNode trees compare by value. The third argument puts the actual JSON in the
			// failure message.
			ObjectMapper mapper = new ObjectMapper();
			assertEquals(mapper.readTree(expected.replace('\'', '"')), mapper.readTree(actual.toJson()),
					actual.toJson());
		} catch (java.io.IOException e) {
			// A parse error in either string fails the test, with the IOException as cause.
			throw new AssertionError(e);
		}
	}

	@Test
	void statementsBuiltFluentlyWriteCqn() {
		Select<?> select = Select.from("my.bookshop.Books")
				.columns(b -> b.get("ID"), b -> b.get("title").as("name"), b -> b.to("author").expand("name"))
				.where(b -> b.get("price").gt(10).and(b.get("title").startsWith("A")).or(b.get("descr").isNull())
						.and(CQL.not(b.get("genre").in("X", "Y")), b.get("ID").between(1, 5),
								b.get("author_ID").eq(CQL.param("author"))))
				.orderBy(b -> b.get("title").desc()).limit(10, 5);
		// The or group is parenthesized because it becomes an operand of the outer and. between is
		// parenthesized too, since its own and would otherwise read as a connective. limit(10, 5)
		// writes rows 10 and offset 5.
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},"
				+ "'columns':[{'ref':['ID']},{'ref':['title'],'as':'name'},{'ref':['author'],'expand':[{'ref':['name']}]}],"
				+ "'where':['(',{'ref':['price']},'>',{'val':10},'and',"
				+ "{'func':'startswith','args':[{'ref':['title']},{'val':'A'}]},'or',{'ref':['descr']},'is',{'val':null},')',"
				+ "'and','not',{'ref':['genre']},'in',{'list':[{'val':'X'},{'val':'Y'}]},"
				+ "'and','(',{'ref':['ID']},'between',{'val':1},'and',{'val':5},')',"
				+ "'and',{'ref':['author_ID']},'=',{'ref':['author'],'param':true}],"
				+ "'orderBy':[{'ref':['title'],'sort':'desc'}],'limit':{'rows':{'val':10},'offset':{'val':5}}}}", select);
		// toString of a statement gives the same CQN JSON as toJson.
		assertEquals(select.toJson(), select.toString());

		// Map.of has no fixed key order, which is why the comparison is made on trees.
		assertJson("{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':1,'title':'T'},{'ID':2}]}}",
				Insert.into("my.bookshop.Books").entries(List.of(Map.of("ID", 1, "title", "T"), Map.of("ID", 2))));
		// Chained entry calls fill a single entry rather than adding one entry per call.
		assertJson("{'INSERT':{'into':{'ref':['my.bookshop.Books']},'entries':[{'ID':3,'title':'U'}]}}",
				Insert.into("my.bookshop.Books").entry("ID", 3).entry("title", "U"));
		assertJson("{'UPDATE':{'entity':{'ref':['my.bookshop.Books']},'data':{'price':9.5,'title':'V'},"
				+ "'where':[{'ref':['ID']},'=',{'val':1}]}}",
				Update.entity("my.bookshop.Books").data("price", 9.5).data("title", "V").where(b -> b.get("ID").eq(1)));
		// anyMatch along to-many books is written as EXISTS over a ref whose segment carries the
		// filter as its where.
		assertJson("{'DELETE':{'from':{'ref':['my.bookshop.Authors']},'where':[{'xpr':['EXISTS',"
				+ "{'ref':[{'id':'books','where':[{'ref':['price']},'<',{'val':5}]}]}]}]}}",
				Delete.from("my.bookshop.Authors").where(a -> a.to("books").anyMatch(b -> b.get("price").lt(5))));
	}

	@Test
	void typedEntityInterfaceNavigatesElementsAndAssociations() {
		// expand() with no arguments is written as '*'. BigDecimal.TEN is written as the text '10'
		// with literal number, unlike the int 10 in the previous test, which is a bare number.
		Select<Books> select = Select.from(Books.class).columns(b -> b.title(), b -> b.author().expand())
				.where(b -> b.price().lt(BigDecimal.TEN).and(b.author().name().eq("Poe")));
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},"
				+ "'columns':[{'ref':['title']},{'ref':['author'],'expand':['*']}],"
				+ "'where':[{'ref':['price']},'<',{'val':'10','literal':'number'},'and',{'ref':['author','name']},'=',{'val':'Poe'}]}}",
				select);
		// The filter lambda becomes the where of the author segment. books() adds a further
		// segment, so the select reads the books of the filtered authors.
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books',"
				+ "{'id':'author','where':[{'ref':['name']},'=',{'val':'Poe'}]},'books']}}}",
				Select.from(Books.class, b -> b.author(a -> a.name().eq("Poe")).books()));
		// orderBy on an expand is written inside that column, not on the statement.
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'columns':[{'ref':['author'],'expand':['*'],"
				+ "'orderBy':[{'ref':['name'],'sort':'desc'}]}]}}",
				Select.from(Books.class).columns(b -> b.author().expand().orderBy(a -> a.name().desc())));
	}

	@Test
	void copyThroughModifierReplacesRefAndLiteral() {
		Select<?> select = Select.from("my.bookshop.Books").columns("ID", "title")
				.where(b -> b.get("title").eq("Poe").and(b.get("price").gt(10))).orderBy(b -> b.get("title").asc());
		// Saved so the test can check that neither copy changes the source select.
		String original = select.toJson();
		Modifier modifier = new Modifier() {
			@Override
			public Value<?> ref(ElementRef<?> ref) {
				// Matching on lastSegment replaces title wherever it occurs, in columns, where and
				// orderBy. Returning ref unchanged keeps every other ref.
				return "title".equals(ref.lastSegment()) ? CQL.get("descr") : ref;
			}

			@Override
			public CqnValue literal(CqnLiteral<?> literal) {
				// Only the string Poe equals the check, so the literal 10 is returned unchanged.
				return "Poe".equals(literal.value()) ? CQL.val("Twain") : literal;
			}
		};

		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'columns':[{'ref':['ID']},{'ref':['descr']}],"
				+ "'where':[{'ref':['descr']},'=',{'val':'Twain'},'and',{'ref':['price']},'>',{'val':10}],"
				+ "'orderBy':[{'ref':['descr'],'sort':'asc'}]}}", CQL.copy(select, modifier));
		// copy also accepts a bare predicate taken from the where clause.
		assertJson("[{'ref':['descr']},'=',{'val':'Twain'},'and',{'ref':['price']},'>',{'val':10}]",
				CQL.copy(select.where().get(), modifier));
		assertEquals(original, select.toJson());
		assertEquals(original, Select.copy(select).toJson());
		// a copied upsert keeps its delete-and-insert flag
		Upsert upsert = UpsertBuilder.upsert(StructuredTypeImpl.structuredType("my.bookshop.Books"));
		// The cast shows that copy returns an UpsertBuilder. byDeleteAndInsert on the copy must
		// match the source's flag, false here.
		assertFalse(((UpsertBuilder) CQL.copy(upsert)).byDeleteAndInsert());
	}

}
