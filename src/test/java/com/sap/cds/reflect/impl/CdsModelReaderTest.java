/*
 * Checks CdsModelReader and the model it returns. It navigates services, entities, elements,
 * associations, enums, actions and projections of the bookshop CSN in /model.json. It also covers
 * draft adaptation, how get and find differ for unknown names, element lookup by dotted path,
 * reading doc texts only on request, and merging several CSN documents. Several reads take the
 * same text with different flags, and each result must follow its own flags rather than reuse an
 * earlier result.
 */
package com.sap.cds.reflect.impl;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEnumType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsOperationNotFoundException;
import com.sap.cds.reflect.CdsParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CdsModelReaderTest {

	/**
	 * Reads the CSN resource as UTF-8 text for the read overloads that take a string. The stream
	 * is closed after reading.
	 */
	private static String csn() throws IOException {
		try (InputStream is = CdsModelReaderTest.class.getResourceAsStream("/model.json")) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void readAndNavigateModel() {
		// This stream overload is called without the draft or doc flags.
		CdsModel model = CdsModelReader.read(CdsModelReaderTest.class.getResourceAsStream("/model.json"));

		assertEquals("1.0", model.getVersion());
		// Annotation names are looked up with their leading @.
		assertEquals("/browse", model.getService("CatalogService").getAnnotationValue("@path", null));
		CdsEntity books = model.getEntity("my.bookshop.Books");
		// Key elements are collected in element order, and ID is the only key of Books.
		assertEquals(List.of("ID"), books.elements().filter(CdsElement::isKey).map(CdsElement::getName).collect(toList()));
		assertEquals("Title", books.getElement("title").getAnnotationValue("@title", null));

		// The result of getType is assigned to the expected type without a cast, through generic
		// inference.
		CdsAssociationType author = books.getElement("author").getType();
		assertEquals("my.bookshop.Authors", author.getTarget().getQualifiedName());
		// Cardinality max is a string, so to-many is written as * rather than a number.
		assertEquals("1", author.getCardinality().getTargetMax());
		CdsAssociationType booksOfAuthor = model.getEntity("my.bookshop.Authors").getElement("books").getType();
		assertTrue(booksOfAuthor.isComposition());
		assertEquals("*", booksOfAuthor.getCardinality().getTargetMax());
		assertTrue(booksOfAuthor.onCondition().isPresent());

		// enumerals is keyed by the enumeral name, and value is the stored value, F for Fiction.
		CdsEnumType<String> genre = books.getElement("genre").getType();
		assertEquals("F", genre.enumerals().get("Fiction").value());

		CdsAction order = books.getAction("order");
		assertEquals(List.of("quantity"), order.parameters().map(CdsParameter::getName).collect(toList()));
		// returnType is an Optional, and isSimpleType checks its base type.
		assertTrue(order.returnType().get().isSimpleType(CdsBaseType.INTEGER));

		// A projection exposes its query, and the first segment of its from ref names the
		// projected entity.
		assertEquals("my.bookshop.Books",
				model.getEntity("CatalogService.Books").query().get().from().asRef().firstSegment());
	}

	@Test
	void draftAdaptationAddsDraftsEntity() throws IOException {
		// true turns on draft adaptation, which here adds CatalogService.Orders_drafts next to
		// CatalogService.Orders.
		CdsModel model = CdsModelReader.read(csn(), true);

		CdsEntity drafts = model.getEntity("CatalogService.Orders_drafts");
		assertEquals(List.of("ID"), drafts.elements().filter(CdsElement::isKey).map(CdsElement::getName).collect(toList()));
		// The drafts entity gets HasActiveEntity and HasDraftEntity, and an association to
		// DRAFT.DraftAdministrativeData.
		assertTrue(drafts.findElement("HasActiveEntity").isPresent());
		assertTrue(drafts.findElement("HasDraftEntity").isPresent());
		CdsAssociationType adminData = drafts.getElement("DraftAdministrativeData").getType();
		assertEquals("DRAFT.DraftAdministrativeData", adminData.getTarget().getQualifiedName());
		// SiblingEntity links the two versions both ways, from draft to active and back. Its on
		// condition joins them on ID.
		CdsAssociationType sibling = drafts.getElement("SiblingEntity").getType();
		assertEquals("CatalogService.Orders", sibling.getTarget().getQualifiedName());
		assertEquals("[{\"ref\":[\"SiblingEntity\",\"ID\"]},\"=\",{\"ref\":[\"ID\"]}]", sibling.onCondition().get().toJson());

		CdsEntity active = model.getEntity("CatalogService.Orders");
		// IsActiveEntity is a key of the active entity.
		assertTrue(active.getElement("IsActiveEntity").isKey());
		CdsAssociationType activeSibling = active.getElement("SiblingEntity").getType();
		assertEquals("CatalogService.Orders_drafts", activeSibling.getTarget().getQualifiedName());
		assertTrue(active.findElement("SiblingEntity_unsecured").isPresent());

		// the draft flag is part of the cache: the same text without adaptation has no drafts
		assertFalse(CdsModelReader.read(csn(), false).findEntity("CatalogService.Orders_drafts").isPresent());
	}

	@Test
	void unknownNamesThrowOnGetAndAreEmptyOnFind() {
		CdsModel model = CdsModelReader.read(CdsModelReaderTest.class.getResourceAsStream("/model.json"));
		CdsEntity books = model.getEntity("my.bookshop.Books");

		// get throws when the name is missing and also when it names a definition of another kind.
		// CatalogService is a service and Genre is not a structured type.
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("my.bookshop.Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("CatalogService"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getService("my.bookshop.Books"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getType("my.bookshop.Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getAction("my.bookshop.countBooks"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getFunction("my.bookshop.submitOrder"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEvent("my.bookshop.Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getStructuredType("my.bookshop.Genre"));
		// Element and operation lookups throw their own exception types. getFunction("order")
		// throws because order is an action.
		assertThrows(CdsElementNotFoundException.class, () -> books.getElement("nope"));
		assertThrows(CdsOperationNotFoundException.class, () -> books.getAction("nope"));
		assertThrows(CdsOperationNotFoundException.class, () -> books.getFunction("order"));

		// find returns Optional.empty() for these same cases instead of throwing.
		assertEquals(Optional.empty(), model.findEntity("my.bookshop.Nope"));
		assertEquals(Optional.empty(), model.findAction("my.bookshop.countBooks"));
		assertEquals(Optional.empty(), books.findElement("nope"));
		assertEquals(Optional.empty(), books.findAction("nope"));
		// a definition without kind cannot be read, whichever entry point is used
		assertThrows(CdsException.class, () -> CdsModelReader.read("{\"definitions\":{\"X\":{}}}", false));
	}

	@Test
	void elementsAreFoundByPath() {
		CdsModel model = CdsModelReader.read(CdsModelReaderTest.class.getResourceAsStream("/model.json"));
		CdsEntity authors = model.getEntity("my.bookshop.Authors");

		// The dotted path walks into the address struct. The element found is declared by
		// my.bookshop.Address, not by Authors.
		CdsElement city = authors.getElement("address.city");
		assertEquals("city", city.getName());
		assertEquals("my.bookshop.Address", city.getDeclaringType().getQualifiedName());
		// Paths also follow associations: author.name reaches name in the target entity.
		assertEquals("name", model.getEntity("my.bookshop.Books").getElement("author.name").getName());
		// find gives empty for a path whose last step is missing, while get throws for name.first,
		// where name has no element first.
		assertEquals(Optional.empty(), authors.findElement("address.zip"));
		assertThrows(CdsElementNotFoundException.class, () -> authors.getElement("name.first"));
	}

	@Test
	void docCommentsAreReadOnlyWhenAsked() throws IOException {
		String csn = csn();
		// The third argument decides whether doc texts are kept, and false leaves getDoc empty.
		CdsModel withoutDocs = CdsModelReader.read(csn, false, false);
		assertEquals(Optional.empty(), withoutDocs.getEntity("my.bookshop.Books").getElement("title").getDoc());

		// same text, now with docs: must not come from the cache of the read above
		CdsModel withDocs = CdsModelReader.read(csn, false, true);
		// Reads the same text again with docs on. The docs must come from this read, not from the
		// earlier read without them.
		assertEquals(Optional.of("The title of the book"), withDocs.getEntity("my.bookshop.Books").getElement("title").getDoc());
		assertEquals(Optional.of("The city"), withDocs.getEntity("my.bookshop.Authors").getElement("address.city").getDoc());
		// Docs are read for events as well as for entities.
		assertEquals(Optional.of("The city"), withDocs.getEvent("my.bookshop.AddressChanged").getElement("city").getDoc());

		// a model without any type definition: the flag of this parse decides, not an earlier one
		String noTypes = "{\"definitions\":{\"E\":{\"kind\":\"entity\",\"elements\":{\"a\":{\"type\":\"cds.String\",\"doc\":\"A\"}}}}}";
		// The same text is read with docs and then without. The second read must not return the
		// docs of the first.
		assertEquals(Optional.of("A"), CdsModelReader.read(noTypes, false, true).getEntity("E").getElement("a").getDoc());
		assertEquals(Optional.empty(), CdsModelReader.read(noTypes, false, false).getEntity("E").getElement("a").getDoc());
		String event = "{\"definitions\":{\"Ev\":{\"kind\":\"event\",\"doc\":\"D\",\"elements\":{\"a\":{\"type\":\"cds.String\"}}}}}";
		// With docs off, the doc of the event itself is dropped, not only the docs of its
		// elements.
		assertEquals(Optional.empty(), CdsModelReader.read(event, false, false).getEvent("Ev").getDoc());
	}

	@Test
	void laterDocumentsAddAndReplaceDefinitions() throws IOException {
		String other = "{\"definitions\":{\"my.bookshop.Genre\":{\"kind\":\"type\",\"type\":\"cds.Integer\"},"
				+ "\"E\":{\"kind\":\"entity\",\"elements\":{\"a\":{\"type\":\"cds.String\"}}}}}";
		// Documents are merged in list order. A later definition with the same name replaces the
		// earlier one, so Genre is no longer an enum, and new names such as E are added.
		CdsModel model = CdsModelReader.read(Arrays.asList(csn(), other), false, false);

		assertTrue(model.findEntity("my.bookshop.Books").isPresent());
		assertTrue(model.findEntity("E").isPresent());
		assertFalse(model.getType("my.bookshop.Genre").isEnum());
		// The second document sets no version, so the first document's version remains.
		assertEquals("1.0", model.getVersion());
	}
}
