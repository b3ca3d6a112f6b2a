/*
 * Reads one element's CSN into an element builder. It first removes and converts "default", then
 * resolves the type. A type found by reference through findType is used as is; otherwise the
 * inline type is read. Next it scans the remaining properties for the key, virtual, not-null,
 * localized and doc values, skipping annotations and type-related properties that other readers
 * handle. Any other property is reported as unrecognized.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.Map;

public class CdsElementReader {

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsElementReader.class);

	private final String pathToElement;
	private final String elementName;
	private final CdsModelBuilder model;

	private final boolean readDocs;

	public CdsElementReader(String pathToElement, String elementName, CdsModelBuilder model, boolean readDocComments)
	{
		this.pathToElement = pathToElement;
		this.elementName = elementName;
		this.model = model;
		this.readDocs = readDocComments;
	}

	public CdsElementBuilder<?> read(JsonNode csn, StructuredTypeResolver structResolver)
	{
		// remove changes the caller's node, so "default" is no longer present when the type is
		// read or when the property loop below runs.
		JsonNode defaultVal = ((ObjectNode)csn).remove("default");
		Object defaultValue = CdsSimpleTypeReader.defaultValue(defaultVal);
	
		// The type is resolved before the flags are scanned, and the raw cast lets either source
		// fit the wildcard builder.
		CdsTypeBuilder<?> type = (CdsTypeBuilder)
				CdsModelReader.findType(csn, model)
				.orElseGet(
						() -> CdsModelReader.readType(pathToElement, csn, model, structResolver)  );
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();

		boolean isKey = false;
		boolean isVirtual = false;
		boolean isLocalized = false;
		boolean notNull = false;
		String doc = null;
		
		while (fields.hasNext())
		{
			String property = fields.next().getKey();
			
			if(CdsAnnotationReader.isAnnotation(property)) {
				continue;
			}
			
			switch (property)
			{
			case "items":
			case "type":
			case "length":
			case "precision":
			case "scale":
			case "origin": // we can ignore the origin, as type and annotations are delivered anyway
			case "enum":
			case "cds.localized":
			case "elements":
			case "indexNo":
			case "$inferred":
			case "value":
			case "on":
			case "target":
			case "targetAspect":
			case "cardinality":
			// These are consumed by the type or association readers, so they are passed over
			// without a warning.
			case "keys":
				// these properties are already read somewhere else
				break;
				
			case "localized":
				isLocalized = csn.get(property).asBoolean();
				break;

			case "key":
				isKey = csn.get(property).asBoolean();
				break;
			case "virtual":
				isVirtual = csn.get(property).asBoolean();
				break;
			case "notNull":
				notNull = csn.get(property).asBoolean();
				break;
			
			case "doc":
				// When doc reading is off, the doc stays null even if the CSN has one.
				if (readDocs)
					doc = csn.get(property).asText();
				break;
			
			default: 
				issueCollector.unrecognized(pathToElement,
						"The element '%s' contains an unrecognized property '%s'.", pathToElement, property);
			}
		}

		return new CdsElementBuilder<>(
				CdsAnnotationReader.read(csn),
				elementName,
				type, 
				isKey,
				isVirtual, 
				notNull,
				isLocalized,
				defaultValue,
				doc);
	}
}
