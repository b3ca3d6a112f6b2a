/*
 * Turns the CSN JSON of an association or composition element into a type builder. read walks the
 * object's properties once, collecting the target entity, target aspect, on-condition, cardinality
 * and key references. It skips annotations and reports unknown properties to the issue collector,
 * which is static and so shared by every reader. Afterwards it fills in a default cardinality if
 * none was given. It returns an unmanaged builder when an on-condition exists, and a managed
 * builder carrying the key references otherwise.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsAssociationType.Cardinality;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CdsAssociationReader {

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsAssociationReader.class);

	private final CdsModelBuilder model;
	private final StructuredTypeResolver structResolver;

	public CdsAssociationReader(CdsModelBuilder model, StructuredTypeResolver structResolver) {
		this.model = model;
		this.structResolver = structResolver;
	}

	public CdsTypeBuilder<? extends CdsAssociationType> read(String path, JsonNode csn) {
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isComposition = false;
		CdsEntityBuilder target = null;
		CdsTypeBuilder<?> targetAspect = null;
		CqnPredicate on = null;
		Cardinality cardinality = null;
		// LinkedHashSet keeps the key references in the order they appear in the CSN.
		Set<CqnElementRef> keyElements = new LinkedHashSet<>();

		while (fields.hasNext()) {
			String property = fields.next().getKey();
			
			if(CdsAnnotationReader.isAnnotation(property)) {
				continue;
			}
			
			JsonNode value = csn.get(property);
			switch (property) {
			case "type":
				isComposition = value.asText().equals("cds.Composition");
				break;
			case "target":
				target = model.getEntity(value.asText());
				break;
			case "targetAspect":
				// A target aspect is either an inline object with "elements", read as an anonymous
				// aspect, or a text value naming an aspect that the model resolves.
				if(value.has("elements"))
					targetAspect = readTargetAspect(path, value);
				else
					targetAspect = model.getAspect(value.asText());
				break;
			case "cardinality":
				// isComposition here reflects only a "type" property met earlier in the object's
				// field order; if "cardinality" comes first, the source default is computed as for
				// a plain association.
				cardinality = readCardinality(path, csn.get(property), isComposition);
				break;
			case "on":
				on = ExpressionParser.parsePredicate(value.toString());
				break;
			
			// "kind" falls through to the key loop, but a text node has no children, so a plain
			// "kind" value adds no references.
			case "kind":
			case "keys":

				for (JsonNode n : value) {
					CqnElementRef ref = TokenParser.elementRef(n);
					keyElements.add(ref);
					
					// A key given as a path is kept and reported as unsupported; resolving it
					// later through keys() throws.
					if(ref.segments().size() > 1)
						issueCollector.unsupported(path,
								"The association '%s' has a path as key '%s'." 
								, path
								, ref
						);
				}
				break;

			case "key":
			case "notNull":
				// don't log, we will infer this property
				break;
				
			default:
				issueCollector.unrecognized(path,
						"The association '%s' contains an unrecognized property '%s'.", path, property);
			}
		}

		// if cardinality is not set,
		if (cardinality == null) {
			// default target cardinality is 0..1
			// default source cardinality is 1 for a composition and * for an association
			String srcMax = isComposition ? "1" : "*";
			cardinality = CdsAssociationTypeBuilder.CardinalityImpl.create(srcMax, "0", "1");
		}

		// When an on-condition is present, any key references collected above are dropped, because
		// the unmanaged factory stores an empty key set.
		if (on != null) {
			return CdsAssociationTypeBuilder.unmanaged(CdsAnnotationReader.read(csn), target, cardinality, isComposition, on, targetAspect);
		} else {
			return CdsAssociationTypeBuilder.managed(CdsAnnotationReader.read(csn), target, keyElements, cardinality, isComposition, targetAspect);
		}
	}

	/**
	 * put adds "kind":"aspect" to the given node in place, so the association's own CSN also
	 * carries it afterwards; the cast requires an object node, which holds whenever "elements" is
	 * present.
	 */
	private CdsTypeBuilder<?> readTargetAspect(String typeName, JsonNode elementValue) {
		ObjectNode modifiedJsonNode = ((ObjectNode)elementValue).put("kind", "aspect");
		return CdsModelReader.readType(typeName, new ObjectMapper().convertValue(modifiedJsonNode, JsonNode.class), model, structResolver);
	}

	/**
	 * Target min defaults to "0" and target max to "1", and every value is read with asText. If no
	 * "src" is given, source max becomes "1" for a composition or a to-many target, and "*"
	 * otherwise. Example: {"max":"*"} on an association gives "1", "0", "*", and {} gives "*",
	 * "0", "1".
	 */
	private static Cardinality readCardinality(String path, JsonNode csn, boolean isComposition) {

		String sourceMax = null;
		String targetMin = "0";
		String targetMax = "1";

		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			switch (property) {
			case "max":
				targetMax = csn.get(property).asText();
				break;
			case "src":
				sourceMax = csn.get(property).asText();
				break;
			case "min":
				targetMin = csn.get(property).asText();
				break;
			default:
				issueCollector.unrecognized(path,
						"The association has a cardinality specification with an unrecognized property '%s'",
						property);
			}
		}

		// TODO proper default value handling
		if (sourceMax == null) {
			if (isComposition || targetMax.equals("*"))
				sourceMax = "1";
			else
				sourceMax = "*";
		}
			

		return CdsAssociationTypeBuilder.CardinalityImpl.create(sourceMax, targetMin, targetMax);
	}
}
