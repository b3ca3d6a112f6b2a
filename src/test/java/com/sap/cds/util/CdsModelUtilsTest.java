/*
 * Checks the model helpers in CdsModelUtils against a bookshop model and against a small model
 * built inline from JSON text. The bookshop model is read once from the classpath resource
 * /model.json into a shared static field before any test runs, and the element helper looks names
 * up in it, so both tests depend on that load. The first test covers to-many and managed to-one
 * detection, key names, reverse associations and ref resolution. The second covers the cascade
 * rules and the compiler version taken from the model metadata.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.reflect.impl.CdsVersion;
import com.sap.cds.util.CdsModelUtils.CascadeType;

class CdsModelUtilsTest {

	static CdsModel model;

	@BeforeAll
	static void readModel() throws Exception {
		// Try-with-resources closes the resource stream once the reader has consumed it.
		try (InputStream is = CdsModelUtilsTest.class.getResourceAsStream("/model.json")) {
			model = CdsModelReader.read(is);
		}
	}

	@Test
	void associationsKeysAndPaths() {
		CdsElement books = element("my.bookshop.Authors", "books");
		CdsElement author = element("my.bookshop.Books", "author");
		// SiblingEntity is the unmanaged case: managedToOne is expected false for it, yet
		// assocKeys still derives ID from its on condition.
		CdsElement sibling = element("CatalogService.Orders", "SiblingEntity");

		assertTrue(CdsModelUtils.isToMany(books.getType()));
		assertFalse(CdsModelUtils.isToMany(author.getType()));
		assertTrue(CdsModelUtils.managedToOne(author.getType()));
		assertFalse(CdsModelUtils.managedToOne(sibling.getType()));

		assertEquals(Set.of("ID"), CdsModelUtils.targetKeys(author));
		// Orders is a draft-enabled entity here, so IsActiveEntity counts as a key next to ID.
		assertEquals(Set.of("ID", "IsActiveEntity"), CdsModelUtils.keyNames(model.getEntity("CatalogService.Orders")));
		// an unmanaged association takes its keys from the on condition
		assertEquals(Set.of("ID"), CdsModelUtils.assocKeys(sibling));

		// to-many, or an on condition that covers the source keys, makes a reverse association
		assertTrue(CdsModelUtils.isReverseAssociation(books));
		assertTrue(CdsModelUtils.isReverseAssociation(sibling));
		// author is a managed to-one whose foreign key sits on Books, so neither reverse condition
		// holds.
		assertFalse(CdsModelUtils.isReverseAssociation(author));

		// The ref starts at Authors with an ID filter and navigates books; entity resolves the
		// target of the last segment, Books, and the filter does not change the result.
		assertEquals("my.bookshop.Books", CdsModelUtils.entity(model,
				Select.from("my.bookshop.Authors", a -> a.filter(a.get("ID").eq(1)).to("books")).ref()).getQualifiedName());
		// $self.author is resolved on Books with the $self prefix skipped, returning the same
		// author element.
		assertEquals(author, CdsModelUtils.element(model.getEntity("my.bookshop.Books"), CQL.get("$self.author")));
	}

	@Test
	void cascadingAndCompilerVersion() {
		// compositions cascade unless annotated otherwise, associations only when annotated
		assertTrue(CdsModelUtils.isCascading(CascadeType.DELETE, element("my.bookshop.Authors", "books")));
		assertFalse(CdsModelUtils.isCascading(CascadeType.DELETE, element("my.bookshop.Books", "author")));
		// The bookshop model's metadata is expected to yield version 2.11.4.0.
		assertEquals(new CdsVersion(2, 11, 4, 0), CdsModelUtils.compilerVersion(model));

		// The creator string carries no numeric version; entity A has a composition with
		// @cascade.delete false and a key association with @cascade.all true.
		CdsModel other = CdsModelReader.read("""
				{ "meta": { "creator": "CDS Compiler vnext" }, "definitions": { "A": { "kind": "entity", "elements": {
				  "ID": { "key": true, "type": "cds.Integer" },
				  "parts": { "type": "cds.Composition", "target": "A", "keys": [ { "ref": [ "ID" ] } ], "@cascade.delete": false },
				  "next": { "key": true, "type": "cds.Association", "target": "A", "keys": [ { "ref": [ "ID" ] } ], "@cascade.all": true } } } } }
				""", false);
		// A creator without a readable version falls back to 1.0.0.0.
		assertEquals(new CdsVersion(1, 0, 0, 0), CdsModelUtils.compilerVersion(other));
		// @cascade.delete false turns off delete for the composition only; INSERT still cascades
		// as the composition default.
		assertFalse(CdsModelUtils.isCascading(CascadeType.DELETE, other.getEntity("A").getElement("parts")));
		assertTrue(CdsModelUtils.isCascading(CascadeType.INSERT, other.getEntity("A").getElement("parts")));
		// @cascade.all true on a plain association enables every cascade type, shown here with
		// UPDATE.
		assertTrue(CdsModelUtils.isCascading(CascadeType.UPDATE, other.getEntity("A").getElement("next")));
		// a key association counts with its foreign key names
		assertEquals(Set.of("ID", "next_ID"), CdsModelUtils.keyNames(other.getEntity("A")));
	}

	/**
	 * Resolves in the shared static model, so it is usable only after readModel has run.
	 */
	private static CdsElement element(String entity, String element) {
		return model.getEntity(entity).getElement(element);
	}
}
