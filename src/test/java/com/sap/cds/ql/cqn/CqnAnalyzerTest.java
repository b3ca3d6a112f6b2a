/*
 * Checks what CqnAnalyzer reads from statements, using the bookshop model loaded once from
 * /model.json. It covers the root and target entities of a path, the keys and values that equality
 * conditions fix, whether a select only counts, and which elements the columns resolve to. One
 * analyzer is created from the model and shared by all tests. Values come only from conditions
 * joined by and. An or or a negated condition gives none, and two conflicting values for one key
 * leave that key null.
 */
package com.sap.cds.ql.cqn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class CqnAnalyzerTest {

	static CdsModel model;
	static CqnAnalyzer analyzer;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream is = CqnAnalyzerTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
		// The analyzer is created from the model, so it must come after the model is read.
		analyzer = CqnAnalyzer.create(model);
	}

	@Test
	void analyzeSelectAlongAssociationPath() {
		// The filter on the Authors segment gives rootKeys, and the where clause gives targetKeys
		// of the books segment at the end of the path.
		CqnSelect select = Select.from("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books"))
				.where(b -> b.get("ID").eq(2));
		AnalysisResult result = analyzer.analyze(select);
		assertEquals("my.bookshop.Authors", result.rootEntity().getQualifiedName());
		assertEquals("my.bookshop.Books", result.targetEntity().getQualifiedName());
		assertEquals(Map.of("ID", 1), result.rootKeys());
		assertEquals(Map.of("ID", 2), result.targetKeys());
		// a bare reference is analyzed alike
		CqnStructuredTypeRef ref = CQL.entity("my.bookshop.Authors").filter(CQL.get("ID").eq(1)).asRef();
		// asRef turns the filtered entity into a structured type ref, which analyze accepts
		// directly. With a single segment, that filter belongs to the target.
		assertEquals(Map.of("ID", 1), analyzer.analyze(ref).targetKeys());
	}

	@Test
	void updateDeleteCountAndRefItems() {
		CqnUpdate update = Update.entity("my.bookshop.Books").data("title", "x").where(b -> b.get("ID").eq(3));
		assertEquals(Map.of("ID", 3), analyzer.analyze(update).targetKeys());
		// targetKeys holds only key elements, here ID, while targetValues also holds title.
		CqnDelete delete = Delete.from("my.bookshop.Books").where(b -> b.get("ID").eq(4).and(b.get("title").eq("t")));
		AnalysisResult del = analyzer.analyze(delete);
		assertEquals(Map.of("ID", 4), del.targetKeys());
		assertEquals(Map.of("ID", 4, "title", "t"), del.targetValues());
		// byId filters by $key, which stands for the single key
		assertEquals(Map.of("ID", 9), analyzer.analyze(Delete.from("my.bookshop.Books").byId(9)).targetKeys());

		// A column of count or countDistinct makes a count query whatever its alias, while a plain
		// element column does not.
		assertTrue(analyzer.isCountQuery(Select.from("my.bookshop.Books").columns(CQL.count().as("c"))));
		assertFalse(analyzer.isCountQuery(Select.from("my.bookshop.Books").columns(b -> b.get("ID"))));
		assertTrue(analyzer.isCountQuery(Select.from("my.bookshop.Books").columns(CQL.countDistinct(CQL.get("ID")).as("c"))));


		// the projection renames title to name; the item resolves to the projection's element and
		// has the title of the underlying entity as origin
		List<ResolvedRefItem> items = new ArrayList<>();
		// The resolved items are gathered with forEach into a list, so they can be counted and
		// indexed.
		analyzer.resolveRefItems(Select.from("CatalogService.Books").columns(b -> b.get("name")))
				.forEach(items::add);
		assertEquals(1, items.size());
		assertEquals("name", items.get(0).element().getName());
		assertEquals("title", items.get(0).origin().get().element().getName());
		// without columns the star is resolved against the entity, structs flattened, no associations
		List<String> names = new ArrayList<>();
		analyzer.resolveRefItems(Select.from("my.bookshop.Authors"))
				.forEach(i -> names.add(i.displayName() + ":" + i.element().getName()));
		// The list is compared in order, so the items follow the element order of Authors.
		assertEquals(List.of("ID:ID", "name:name", "address.street:street", "address.city:city"), names);
	}

	@Test
	void whereValuesUnderOrNotAndConflicts() {
		AnalysisResult or = analyzer.analyze(
				Select.from("my.bookshop.Books").where(b -> b.get("ID").eq(1).or(b.get("ID").eq(2))));
		// ID = 1 or ID = 2 fixes no single value, so the map is empty.
		assertEquals(Map.of(), or.targetValues());
		Map<String, Object> keys = analyzer
				.analyze(Select.from("my.bookshop.Books").where(b -> b.get("ID").eq(1).and(b.get("ID").eq(2))))
				.targetKeys();
		// ID = 1 and ID = 2 conflict, and the key stays in the map with a null value. Map.of
		// rejects nulls, so size and get are checked instead.
		assertEquals(1, keys.size());
		assertEquals(null, keys.get("ID"));
		AnalysisResult in = analyzer.analyze(Select.from("my.bookshop.Books").where(b -> b.get("ID").in(5)));
		// in with a single value counts as equality.
		assertEquals(Map.of("ID", 5), in.targetKeys());
		AnalysisResult not = analyzer.analyze(Select.from("my.bookshop.Books")
				.where(b -> b.get("title").eq("t").and(CQL.not(b.get("title").eq("t")))));
		// The same title condition, both plain and under not, yields no value at all.
		assertEquals(Map.of(), not.targetValues());
		// the target's own filter and the where clause both give values
		AnalysisResult both = analyzer.analyze(Select.from("my.bookshop.Books", b -> b.filter(b.get("ID").eq(7)))
				.where(b -> b.get("title").eq("t")));
		assertEquals(Map.of("ID", 7, "title", "t"), both.targetValues());
		assertEquals(Map.of("ID", 7), both.targetKeys());
		// reverse starts at the target, so its first item is Books itself.
		assertEquals("my.bookshop.Books", both.reverse().next().entity().getQualifiedName());
	}

}
