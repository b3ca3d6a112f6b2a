/*
 * Rewrites a CDS model held as Jackson JSON trees so that every draft-enabled entity gets a
 * companion entity named with a "_drafts" suffix. Callers register entities through processEntity,
 * then call adaptDraftEntities once, after entityObjects holds the whole model, because both steps
 * read and change the shared draftEntities and entityObjects maps. The first pass gives each
 * association to a draft-enabled target a twin association aimed at that target's drafts entity.
 * The second pass deep-copies each registered entity, retargets its compositions, associations and
 * admin-data link, strips sibling and key details, and stores the copy. The active entity's
 * SiblingEntity is then pointed at the drafts entity and split into a user-restricted association
 * and an unsecured one.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DraftAdapter {

	private static final String DRAFTS_SUFFIX_ENTITY = "_drafts";
	private static final String DRAFTS_SUFFIX_TABLE = "_DRAFTS";
	public static final String IS_ACTIVE_ENTITY = "IsActiveEntity";
	private static final String HAS_ACTIVE_ENTITY = "HasActiveEntity";
	private static final String HAS_DRAFT_ENTITY = "HasDraftEntity";
	private static final String SIBLING_ENTITY = "SiblingEntity";
	private static final String SIBLING_ENTITY_UNSECURED = "SiblingEntity_unsecured";
	private static final String DRAFT_ADMINISTRATIVE_DATA = "DraftAdministrativeData";
	private static final String ADMINISTRATIVE_DATA_TABLE = "DRAFT.DraftAdministrativeData";
	private static final String DRAFT_UUID = "DraftAdministrativeData_DraftUUID";
	/**
	 * Shared mapper used here only to create new array and object nodes.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private final boolean adaptDrafts;
	private final Map<String, JsonNode> entityObjects;
	private final Map<String, JsonNode> serviceObjects;
	/**
	 * Insertion order is kept, so drafts copies are created in the order entities were registered.
	 */
	private final Map<String, JsonNode> draftEntities = Maps.newLinkedHashMap();

	public DraftAdapter(boolean adaptDrafts, Map<String, JsonNode> entityObjects, Map<String, JsonNode> serviceObjects) {
		this.adaptDrafts = adaptDrafts;
		this.entityObjects = entityObjects;
		this.serviceObjects = serviceObjects;
	}

	/**
	 * Does nothing when adaptDrafts is false. A second call with the same name replaces the node
	 * registered earlier.
	 */
	public void processEntity(String name, JsonNode object) {
		if (adaptDrafts && isDraftEnabled(object)) {
			draftEntities.put(name, object);
		}
	}

	public void adaptDraftEntities() {
		if (adaptDrafts) {
			// This pass only changes nodes in place and adds no map entries, so iterating
			// entityObjects here is allowed; drafts entities are added only in the loop below.
			entityObjects.forEach((name, entityNode) -> {
				addAssociationsToDraftEntities(entityNode, name);
				// Matches names like "S.DraftAdministrativeData" where "S" is a known service, and
				// marks them auto-exposed and read-only.
				if (isDraftAdminDataEntity(name)) {
					addAccessControlAnnotations(entityNode);
				}
			});
			for (Map.Entry<String, JsonNode> entry : draftEntities.entrySet()) {
				JsonNode object = entry.getValue();
				String name = entry.getKey();
				// The deep copy keeps later edits off the active entity; the active node is
				// changed separately by removeDraftFieldsAndChangeSibling.
				ObjectNode copy = (ObjectNode) object.deepCopy();
				changeCompositionTargets(copy);
				changeAssociations(copy, name);
				// For example, "MY_BOOKS" becomes "MY_BOOKS_DRAFTS".
				if (copy.has("@cds.persistence.name")) {
					copy.put("@cds.persistence.name", copy.get("@cds.persistence.name").asText() + DRAFTS_SUFFIX_TABLE);
				}
				// Drops the active entity's query and projection, so the drafts copy keeps only
				// its element definitions.
				copy.remove("query");
				copy.remove("projection");
				removeSiblingActiveEntityCondition(copy);
				removeActiveEntityKeyQualifier(copy);
				adaptDraftAdministrativeData(copy);
				// The copy is stored under the entity name plus "_drafts", e.g. "S.Books" becomes
				// "S.Books_drafts".
				entityObjects.put(getDraftsEntity(name), copy);
				// The active entity is edited after the copy is taken, so its sibling changes
				// never reach the drafts copy.
				removeDraftFieldsAndChangeSibling(object);
				removeLocalizedFromElements(copy);
				removeCascadeAnnotationsFromAssociations(copy);
			}
		}
	}

	/**
	 * DraftAdministrativeData is skipped because adaptDraftAdministrativeData has just set its
	 * cascade flag; compositions are not touched, so they keep their cascade annotations.
	 */
	private void removeCascadeAnnotationsFromAssociations(ObjectNode object) {
		if (object.has("elements")) {
			ObjectNode elements = (ObjectNode) object.findValue("elements");
			elements.fields().forEachRemaining(e -> {
				if(!"DraftAdministrativeData".equals(e.getKey()) && e.getValue().has("type") && "cds.Association".equals(e.getValue().get("type").asText())) {
					((ObjectNode)e.getValue()).remove("@cascade.all");
					((ObjectNode)e.getValue()).remove("@cascade.update");
					((ObjectNode)e.getValue()).remove("@cascade.insert");
					((ObjectNode)e.getValue()).remove("@cascade.delete");
				}
			});
		}
	}

	/**
	 * For "S.DraftAdministrativeData" the index is positive and "S" is looked up in
	 * serviceObjects. An index of 0 or -1 gives false, so a bare ".DraftAdministrativeData" never
	 * matches.
	 */
	private boolean isDraftAdminDataEntity(String name) {
		int draftAdminDataIndex = name.lastIndexOf("." + DRAFT_ADMINISTRATIVE_DATA);
		if(draftAdminDataIndex > 0) {
			String serviceName = name.substring(0, draftAdminDataIndex);
			return serviceObjects.get(serviceName) != null;
		}
		return false;
	}

	private void addAccessControlAnnotations(JsonNode entityNode) {
		if(entityNode.isObject()) {
			ObjectNode entityObject = (ObjectNode) entityNode;
			entityObject.put("@cds.autoexposed", true);
			entityObject.put("@readonly", true);
		}
	}

	private void removeLocalizedFromElements(JsonNode object) {
		if (object.has("elements")) {
			ObjectNode elements = (ObjectNode) object.findValue("elements");
			elements.forEach(e -> {
				if (e.has("localized")) {
					ObjectNode o = (ObjectNode) e;
					o.remove("localized");
				}
			});
		}
	}

	private static boolean isDraftEnabled(JsonNode entity) {
		return entity.has("@odata.draft.enabled") && entity.get("@odata.draft.enabled").asBoolean(false) || entity.has("@Common.DraftNode.PreparationAction");
	}

	private void addAssociationsToDraftEntities(JsonNode entity, String name) {
		if (entity.has("elements")) {
			// Entries are copied to a list first, because addDraftAssociation adds elements to
			// this same "elements" object while the loop runs.
			List<Map.Entry<String, JsonNode>> elementEntries = new ArrayList<>(entity.get("elements").size());
			entity.get("elements").fields().forEachRemaining(elementEntries::add);
			elementEntries.forEach(e -> addDraftAssociation(entity, e.getKey(), e.getValue(), name));
		}
	}

	/**
	 * For example, element "author" with target "Authors", a draft-enabled entity, gets the twin
	 * "author_drafts" with target "Authors_drafts". SiblingEntity and associations already inside
	 * the draft document are left out.
	 */
	private void addDraftAssociation(JsonNode entity, String elementName, JsonNode element, String entityName) {
		if (isAssociation(element) && !SIBLING_ENTITY.equals(elementName)
			&& !isDraftEnabledAssociation(entity, entityName, element, elementName)) {
			String targetName = element.get("target").textValue();
			JsonNode target = entityObjects.get(targetName);
			if (isDraftEnabled(target)) {
				ObjectNode copy = (ObjectNode) element.deepCopy();
				copy.put("target", getDraftsEntity(copy.get("target").textValue()));
				String draftAssociationName = getDraftsEntity(elementName);
				// An existing on condition is reused with its refs renamed; otherwise a condition
				// is built from the foreign keys.
				if (copy.has("on") && copy.get("on").isArray()) {
					changeOnCondition(copy, elementName, draftAssociationName);
				} else {
					copy.set("on", onCondition(draftAssociationName, elementName, copy.get("keys")));
				}
				((ObjectNode) entity.get("elements")).set(draftAssociationName, copy);
			}
		}
	}

	/**
	 * Keys [{ref:["ID"]}] with names "author_drafts" and "author" give
	 * [{ref:["author_drafts","ID"]}, "=", {ref:["author_ID"]}]. Further keys are joined with
	 * "and", and the right side uses only the last ref segment.
	 */
	static ArrayNode onCondition(String draftAssociationName, String fieldName, JsonNode keys) {
		Iterator<JsonNode> elements = keys.elements();
		ArrayNode onCondition = mapper.<ArrayNode> createArrayNode();
		int index = 0;
		while(elements.hasNext()) {
			if (index > 0)
				onCondition.insert(index++, "and");
			Iterator<JsonNode> refSegments = elements.next().get("ref").elements();
			List<String> segments = StreamSupport.stream(Spliterators.spliteratorUnknownSize(refSegments, Spliterator.ORDERED),false).map(JsonNode::asText).collect(Collectors.toList());
			ObjectNode lhs = refNode(draftAssociationName, segments);
			ObjectNode rhs = refNode(fieldName + "_" + segments.get(segments.size()-1));
			onCondition.insert(index++, lhs);
			onCondition.insert(index++, "=");
			onCondition.insert(index++, rhs);
		}
		return onCondition;
	}

	/**
	 * Builds {ref:[firstSeg, ...additionalSegs]}, keeping the segments in order.
	 */
	static ObjectNode refNode(String firstSeg, List<String> additionalSegs) {
		String[] segments = new String[1 + additionalSegs.size()];
		segments[0] = firstSeg;
		for(int i=0; i<additionalSegs.size();i++)
			segments[i+1] = additionalSegs.get(i);
		return refNode(segments);
	}

	static ObjectNode refNode(String... segments) {
		ObjectNode refNode = mapper.createObjectNode();
		ArrayNode refArray = mapper.createArrayNode();
		for(int i = 0; i < segments.length; i++)
			refArray.insert(i, segments[i]);
		refNode.set("ref", refArray);
		return refNode;
	}

	private boolean isDraftEnabledAssociation(JsonNode entity, String entityName, JsonNode association,
			String associationName) {
		if (association.has("@odata.draft.enabled")) {
			return association.get("@odata.draft.enabled").asBoolean(false);
		}
		return isBacklinkAssociationInDraftDocument(association, associationName, entityName)
				|| isForwardAssociationInDraftDocument(entity, association);
	}

	private boolean isForwardAssociationInDraftDocument(JsonNode entity, JsonNode element) {
		String targetName = element.get("target").textValue();
		AtomicBoolean compositionWithSameTarget = new AtomicBoolean(false);
		forCompositions(entity, (composition, compositionName) -> {
			String compositionTarget = composition.get("target").asText();
			// A composition aimed at either the target itself or its "_drafts" form counts as a
			// match.
			if (compositionTarget.equals(targetName) || compositionTarget.equals(getDraftsEntity(targetName))) {
				compositionWithSameTarget.set(true);
			}
		});
		return compositionWithSameTarget.get();
	}

	private boolean isAssociation(JsonNode node) {
		return node.has("type") && "cds.Association".equals(node.get("type").textValue());
	}

	/**
	 * Only whole ref segments equal to fieldName are replaced, so ["author","ID"] becomes
	 * ["author_drafts","ID"], while a segment such as "author_ID" is left unchanged.
	 */
	private void changeOnCondition(ObjectNode copy, String fieldName, String draftAssociationName) {
		ArrayNode onCopy = (ArrayNode) copy.get("on");
		for (int j = 0; j < onCopy.size(); j++) {
			if (onCopy.get(j).has("ref") && onCopy.get(j).get("ref").isArray()) {
				ArrayNode refCopy = (ArrayNode) onCopy.get(j).get("ref");
				for (int i = 0; i < refCopy.size(); i++) {
					if (fieldName.equals(refCopy.get(i).asText())) {
						refCopy.remove(i);
						refCopy.insert(i, draftAssociationName);
					}
				}
			}
		}
	}

	private void changeCompositionTargets(JsonNode entity) {
		forCompositions(entity, (composition, compositionName) -> {
			String compositionTarget = composition.get("target").asText();
			// Redirected only when the target was registered in draftEntities, not merely when it
			// carries draft annotations.
			if (draftEntities.containsKey(compositionTarget)) {
				composition.put("target", getDraftsEntity(compositionTarget));
			}
		});
	}

	/**
	 * In the drafts copy, associations judged part of the draft document are retargeted to the
	 * drafts entity when their target is draft-enabled. Other associations keep their active
	 * targets.
	 */
	private void changeAssociations(JsonNode entity, String name) {
		if (entity.has("elements")) {
			entity.get("elements").fields().forEachRemaining(entry -> {
				String elementName = entry.getKey();
				JsonNode element = entry.getValue();
				if (element.has("type")) {
					String type = element.get("type").asText();
					if ("cds.Association".equals(type)) {
						if (isDraftEnabledAssociation(entity, name, element, elementName)) {
							String targetEntityName = element.get("target").asText();
							JsonNode targetEntity = entityObjects.get(targetEntityName);
							if (isDraftEnabled(targetEntity)) {
								((ObjectNode) element).put("target", getDraftsEntity(targetEntityName));
							}
						}
					}
				}
			});
		}
	}

	/**
	 * True when the association's target is a registered draft parent that composes this entity,
	 * and either side's on condition links the other back through $self.
	 */
	private boolean isBacklinkAssociationInDraftDocument(JsonNode association, String associationName,
			String entityName) {
		AtomicBoolean result = new AtomicBoolean(false);
		if (association.has("target")) {
			String target = association.get("target").asText();
			if (draftEntities.containsKey(target)) {
				JsonNode parent = draftEntities.get(target);
				forCompositions(parent, (composition, compositionName) -> {
					String compositionTarget = composition.get("target").asText();
					if (compositionTarget.equals(entityName) && (hasBacklinkOnCondition(composition, compositionName, associationName)
							|| hasBacklinkOnCondition(association, associationName, compositionName))) {
						result.set(true);
					}
				});
			}
		}
		return result.get();
	}

	/**
	 * With partnerName "items" and assocName "parent", on [{ref:["items","parent"]}, "=",
	 * {ref:["$self"]}] gives true. Any condition not exactly three elements long gives false.
	 */
	private static boolean hasBacklinkOnCondition(JsonNode partner, String partnerName, String assocName) {
		JsonNode onCondition = partner.get("on");
		if (onCondition != null && onCondition.size() == 3) {
			JsonNode left = onCondition.get(0).get("ref");
			JsonNode operator = onCondition.get(1);
			JsonNode right = onCondition.get(2).get("ref");
			return left != null && left.size() == 2 && left.get(0).asText().equals(partnerName)
					&& left.get(1).asText().equals(assocName) && operator.asText().equals("=") && right != null
					&& right.size() == 1 && right.get(0).asText().equals("$self");
		}
		return false;
	}

	private static String getDraftsEntity(String entity) {
		return entity + DRAFTS_SUFFIX_ENTITY;
	}

	private void adaptDraftAdministrativeData(ObjectNode entity) {
		ObjectNode adminData = (ObjectNode) entity.findValue(DRAFT_ADMINISTRATIVE_DATA);
		if(adminData != null && adminData.has("target")) {
			adminData.put("target", ADMINISTRATIVE_DATA_TABLE);
			if(entity.has("@odata.draft.enabled") && entity.get("@odata.draft.enabled").asBoolean()) {
				adminData.put("@cascade.all", true);
			} else {
				adminData.put("@cascade.update", true);
			}
		}
	}

	/**
	 * Removes the key flag so that IsActiveEntity is not part of the drafts entity's key.
	 */
	private void removeActiveEntityKeyQualifier(ObjectNode entity) {
		ObjectNode activeEntity = (ObjectNode) entity.findValue(IS_ACTIVE_ENTITY);
		if (activeEntity != null) {
			activeEntity.remove("key");
		}
	}

	/**
	 * Calls the processor only for elements typed cds.Composition, and does nothing when there are
	 * no elements; the processor may change the composition node.
	 */
	private void forCompositions(JsonNode entity, CompositionProcessor processor) {
		JsonNode elements = entity.get("elements");
		if (elements != null) {
			elements.fields().forEachRemaining(entry -> {
				String elementName = entry.getKey();
				JsonNode element = entry.getValue();
				JsonNode type = element.get("type");
				if (type != null && "cds.Composition".equals(type.asText())) {
					processor.process((ObjectNode) element, elementName);
				}
			});
		}
	}

	@FunctionalInterface
	private interface CompositionProcessor {
		void process(ObjectNode composition, String compositionName);
	}

	private void removeSiblingActiveEntityCondition(ObjectNode entity) {
		JsonNode sibling = entity.findValue(SIBLING_ENTITY);
		if (sibling != null) {
			JsonNode on = sibling.findValue("on");
			if (on != null) {
				// Given [{ref:["SiblingEntity","ID"]}, "=", {ref:["ID"]}, "and",
				// {ref:["SiblingEntity","IsActiveEntity"]}, "!=", {ref:["IsActiveEntity"]}], this
				// leaves [{ref:["SiblingEntity","ID"]}, "=", {ref:["ID"]}, "and"].
				removeActiveEntityCondition(on);
				// Walks to the last element so that iter.remove() below removes exactly that
				// element.
				Iterator<JsonNode> iter = on.elements();
				JsonNode node = null;
				while (iter.hasNext())
					node = iter.next();
				// drop a logical operator left dangling at the end of the condition
				if (node != null && node.isTextual())
					iter.remove();
			}
		}
	}

	/**
	 * Each operand whose ref names IsActiveEntity is removed along with the element after it,
	 * normally its operator. A final operand has nothing after it and is removed alone.
	 */
	private void removeActiveEntityCondition(JsonNode on) {
		Iterator<JsonNode> iter = on.elements();
		while (iter.hasNext()) {
			JsonNode ref = iter.next().findValue("ref");
			if (ref != null && contains(ref, IS_ACTIVE_ENTITY)) {
				iter.remove();
				if (iter.hasNext()) {
					iter.next();
					iter.remove();
				}
			}
		}
	}

	/**
	 * Only textual segments are compared, and they must match exactly.
	 */
	private static boolean contains(JsonNode ref, String searched) {
		Iterator<JsonNode> iter = ref.elements();
		while (iter.hasNext()) {
			JsonNode current = iter.next();
			if (current.isTextual() && searched.equals(current.asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the active entity. SiblingEntity is retargeted to the drafts entity and stripped of
	 * IsActiveEntity comparisons; a copy becomes SiblingEntity_unsecured, and the original gets a
	 * user restriction.
	 */
	private void removeDraftFieldsAndChangeSibling(JsonNode object) {
		if (object.has("elements")) {
			ObjectNode elements = (ObjectNode) object.findValue("elements");
			if (elements.has(SIBLING_ENTITY)) {
				ObjectNode sibling = (ObjectNode) elements.get(SIBLING_ENTITY);
				if (sibling.has("target") && sibling.get("target").isTextual()) {
					String target = sibling.get("target").asText();
					sibling.put("target", getDraftsEntity(target));
					removeSiblingActiveEntityCondition(elements);
				}

				// Copied before addSecurityConstraint runs, so the unsecured variant never
				// receives the user restriction.
				ObjectNode unsecuredSibling = sibling.deepCopy();

				addSecurityConstraint(sibling);

				changeReferences(unsecuredSibling);

				elements.set(SIBLING_ENTITY_UNSECURED, unsecuredSibling);
			}
		}
	}

	/**
	 * Renames "SiblingEntity" ref segments to "SiblingEntity_unsecured", so the copied condition
	 * refers to the copied association and not to the restricted one.
	 */
	private void changeReferences(ObjectNode unsecuredSibling) {
		if (unsecuredSibling.findValue("on") != null && unsecuredSibling.findValue("on").isArray()) {
			ArrayNode on = (ArrayNode)unsecuredSibling.findValue("on");

			on.forEach(node -> {
				if (node.has("ref") && node.get("ref").isArray()) {
					ArrayNode ref = (ArrayNode)node.get("ref");
					for (int i = 0; i < ref.size(); i++) {
						if (ref.get(i).isTextual() && ref.get(i).asText().equals(SIBLING_ENTITY)) {
							ref.remove(i);
							ref.insert(i, SIBLING_ENTITY_UNSECURED);
						}
					}
				}
			});
		}
	}

	/**
	 * Appends "and", the sibling's draft UUID ref, a subquery text fragment, the $user.id ref and
	 * the closing text. This limits the sibling to drafts with no creator or created by the
	 * current user.
	 */
	private void addSecurityConstraint(ObjectNode sibling)
	{
		if (sibling.findValue("on") != null && sibling.findValue("on").isArray()) {
			ArrayNode on =  (ArrayNode)sibling.findValue("on");

			on.add("and");

			ArrayNode refUuid = mapper.createArrayNode();
			refUuid.add(SIBLING_ENTITY);
			refUuid.add(DRAFT_UUID);
			on.add(createRefNode(refUuid));

			on.add("IN (SELECT DraftUUID FROM DRAFT_DraftAdministrativeData where CreatedByUser is null or");

			ArrayNode userIdRef = mapper.createArrayNode();
			userIdRef.add("$user");
			userIdRef.add("id");
			on.add(createRefNode(userIdRef));

			on.add("= CreatedByUser)");
		}
	}

	private ObjectNode createRefNode(ArrayNode ref) {
		ObjectNode node = mapper.createObjectNode();

		node.set("ref", ref);

		return node;
	}

	/**
	 * True only for the three draft flag elements; DraftAdministrativeData and the sibling
	 * associations return false.
	 */
	public static boolean isDraftElement(String element) {
		return IS_ACTIVE_ENTITY.equals(element) || HAS_ACTIVE_ENTITY.equals(element)
				|| HAS_DRAFT_ENTITY.equals(element);
	}
}
