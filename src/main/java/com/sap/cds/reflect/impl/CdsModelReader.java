package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.NameResolver;
import com.sap.cds.util.StructuredTypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads CSN JSON into a CdsModel. Each distinct input text is parsed once per draft mode and doc
 * flag while the resulting model stays referenced; later reads of the same text return the cached
 * model.
 */
public class CdsModelReader implements CdsModel.Reader {

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsModelReader.class);
	private static final ObjectMapper jackson = new ObjectMapper();
	/**
	 * Guava's goodFastHash is seeded per JVM instance, so these hashes only work as in-memory
	 * cache keys and cannot be stored or compared across runs.
	 */
	private static final HashFunction hasher = Hashing.goodFastHash(160);
	/**
	 * Holds at most five models, and an entry is dropped once no caller references its model, so
	 * reading the same text again after that parses it anew.
	 */
	private static final Cache<HashCode, CdsModel> nonDraftModels = CacheBuilder.newBuilder().weakValues().maximumSize(5)
			.build();
	/**
	 * Draft-adapted models get their own cache, so the same CSN text yields a different model
	 * depending on adaptDraftEntities.
	 */
	private static final Cache<HashCode, CdsModel> draftModels = CacheBuilder.newBuilder().weakValues().maximumSize(5)
			.build();
	private final CdsModelBuilder cdsModel;

	/**
	 * Static and shared by every reader: parseNodes sets it, and the static readType,
	 * CdsStructuredTypeReader.readElementList and CdsUnboundActionAndFunctionReader.readParameterList
	 * read it, so it holds the flag of the most recent parse. Parses run one at a time, so a
	 * parse never reads the flag of another.
	 */
	static boolean readDocs = false;

	public CdsModelReader() {
		this.cdsModel = CdsModelBuilder.create();
	}

	private NameResolver nameResolver;
	private StructuredTypeResolver structResolver;

	

	/**
	 * Builds a cds model from a JSON model
	 * 
	 * @param is
	 *            JSON model input stream.
	 * @return the CDS model
	 */
	public static CdsModel read(InputStream is) {
		return read(is, false);
	}
	
	@Override
	public CdsModel readCsn(InputStream is) {
		return read(is);
	}

	@Override
	public CdsModel readCsn(String csn) {
		return read(csn, false);
	}

	/**
	 * The stream is read fully as UTF-8 and closed here. Any failure, including one from parsing,
	 * is rethrown wrapped in a CdsException.
	 */
	public static CdsModel read(InputStream is, boolean adaptDraftEntities) {
		if (is == null) {
			throw new CdsException(
				"Cannot read CDS model: InputStream must not be null");
		}
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			return read(CharStreams.toString(reader), adaptDraftEntities);
		} catch (Exception e) {
			throw new CdsException("Cannot read CDS model: ", e);
		}
	}

	public static CdsModel read(InputStream is, boolean adaptDraftEntities, boolean readDoc) {
		if (is == null) {
			throw new CdsException(
				"Cannot read CDS model: InputStream must not be null");
		}
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			return read(CharStreams.toString(reader), adaptDraftEntities, readDoc);
		} catch (Exception e) {
			throw new CdsException("Cannot read CDS model: ", e);
		}
	}

	/**
	 * Builds a cds model from a JSON model
	 * 
	 * @param csn
	 *            JSON model as string
	 * @param adaptDraftEntities
	 *            if entities should be adapted to draft
	 * @return the CDS model
	 */
	public static CdsModel read(String csn, boolean adaptDraftEntities) {
		return read(csn, adaptDraftEntities, false);
	}
	/**
	 * Builds a cds model from a JSON model
	 * 
	 * @param jObject
	 *            JsonNode model object
	 * @return the CDS model
	 */
	public static CdsModel read(JsonNode jObject) {
		return read(jObject, false);
	}

	/**
	 * Builds a cds model from a JSON model
	 * 
	 * @param jObject
	 *            JsonNode model object
	 * @param adaptDraftEntities
	 *            if entities should be adapted to draft
	 * @return the CDS model
	 */
	public static CdsModel read(JsonNode jObject, boolean adaptDraftEntities) {
		// The node is serialized back to text so that it goes through the same hash-keyed cache as
		// string input; on a cache miss it is parsed again.
		return read(jObject.toString(), adaptDraftEntities, false);
	}

	/**
	 * Builds a cds model from a JSON model
	 *
	 * @param jObject
	 *            JsonNode model object
	 * @param adaptDraftEntities
	 *            if entities should be adapted to draft
	 * @param readDocs
	 * 			  if documentation comments should be read
	 * @return the CDS model
	 */
	public static CdsModel read(JsonNode jObject, boolean adaptDraftEntities, boolean readDocs) {
		return read(jObject.toString(), adaptDraftEntities, readDocs);
	}

	/**
	 * Builds a cds model from a JSON model
	 *
	 * @param csn
	 *            JSON model as string
	 * @param adaptDraftEntities
	 * 			  adapt draft entities
	 * @param readDocs
	 * 			  if documentation comments should be read
	 * @return the CDS model
	 */
	public static CdsModel read(String csn, boolean adaptDraftEntities, boolean readDocs) {
		return read(Collections.singletonList(csn), adaptDraftEntities, readDocs);
	}

	/**
	 * Builds a cds model from a JSON model
	 *
	 * @param csnList
	 *            multiple JSON models as strings
	 * @param adaptDraftEntities
	 * 			  adapt draft entities
	 * @param readDocs
	 * 			  if documentation comments should be read
	 * @return the CDS model
	 */
	public static CdsModel read(List<String> csnList, boolean adaptDraftEntities, boolean readDocs) {
		return readCached(csnList, adaptDraftEntities, readDocs);
	}

	private static CdsModel readCached(List<String> csnList, boolean adaptDraftEntities, boolean readDocs) {
		// The key is the hash of the readDocs flag followed by all documents joined with no
		// separator. The order of the documents changes the key, but where one document ends and
		// the next begins does not.
		HashCode hash = hasher.hashString(readDocs + csnList.stream().collect(Collectors.joining()), StandardCharsets.UTF_8);
		Cache<HashCode, CdsModel> cache = (adaptDraftEntities) ? draftModels : nonDraftModels;
		try {
			// The loader runs only when the key is absent; a failed load leaves nothing cached, so
			// the next call tries again.
			return cache.get(hash, () -> CdsModelReader.parse(csnList, adaptDraftEntities, readDocs));
		} catch (ExecutionException | UncheckedExecutionException e) {
			throw new CdsException("Cannot load CDS model: ", e);
		}
	}

	private static synchronized CdsModel parse(List<String> csnList, boolean adaptDraftEntities, boolean readDocs) {
		try {
			List<JsonNode> jObjects = new ArrayList<>();
			for(String csn: csnList) {
				jObjects.add(jackson.readTree(csn));
			}
			// A fresh reader per parse keeps builders and resolvers from leaking between models.
			return new CdsModelReader().parseNodes(jObjects, adaptDraftEntities, readDocs);
		} catch (Exception e) {
			throw new CdsException("Cannot parse CDS model: ", e);
		}
	}
	
	/**
	 * A missing node becomes an empty object, so a document without "definitions" contributes no
	 * definitions instead of failing.
	 */
	private static JsonNode asObject(JsonNode element) {
		if( element != null )
			return element;
		return new ObjectNode(null);
	}

	private CdsModel parseNodes(List<JsonNode> csnList, boolean adaptDraftEntities, boolean readDocComments) {
		readDocs = readDocComments;
		Set<String> qualifiedDefinitionNames = new HashSet<>();
		Map<String, JsonNode> typeObjects = new HashMap<>();
		Map<String, JsonNode> contextObjects = new HashMap<>();
		Map<String, JsonNode> serviceObjects = new HashMap<>();
		Map<String, JsonNode> entityObjects = new HashMap<>();
		Map<String, JsonNode> actionObjects = new HashMap<>();
		Map<String, JsonNode> functionObjects = new HashMap<>();
		Map<String, JsonNode> eventObjects = new HashMap<>();
		Map<String, JsonNode> structuredObjects = new HashMap<>();
		DraftAdapter draftAdapter = new DraftAdapter(adaptDraftEntities, entityObjects, serviceObjects);
		// Definitions from later documents replace earlier ones with the same name.
		for(JsonNode csn: csnList) {
			JsonNode definitions = asObject(csn.get("definitions"));
			Iterator<Map.Entry<String, JsonNode>> fields = definitions.fields();
			while (fields.hasNext()) {
				String name = fields.next().getKey();

				JsonNode object = definitions.get(name);
				// Every definition must carry "kind"; without it this throws, and parse wraps the
				// error in a CdsException.
				String kind = object.get("kind").asText();
				switch (kind) {
				case "context":
					contextObjects.put(name, object);
					break;
				case "service":
					serviceObjects.put(name, object);
					break;
				case "entity":
					entityObjects.put(name, object);
					// The draft adapter only collects entities here; the adaptation itself runs
					// once all documents are in.
					draftAdapter.processEntity(name, object);
					break;
				case "event":
					eventObjects.put(name,object);
					break;
				case "type":
				case "aspect":
					// Aspects are handled as types; whether it's a simple or a structured type
					// is decided later when the type definition is read
					typeObjects.put(name, object);
					break;
				case "action":
					actionObjects.put(name, object);
					break;
				case "function":
					functionObjects.put(name, object);
					break;
				default:
					issueCollector.unrecognized(name,
						"The CDS model contains a definition with name '%s' that has an unrecognized type '%s'.", name,
						kind);
				}
			}
		}

		// Services and contexts are left out of this set; services go to the name resolver
		// separately.
		qualifiedDefinitionNames.addAll(entityObjects.keySet());
		qualifiedDefinitionNames.addAll(eventObjects.keySet());
		qualifiedDefinitionNames.addAll(typeObjects.keySet());
		qualifiedDefinitionNames.addAll(actionObjects.keySet());
		qualifiedDefinitionNames.addAll(functionObjects.keySet());


		nameResolver = new NameResolver(qualifiedDefinitionNames, serviceObjects.keySet());

		// Runs after the name resolver exists and before any entity or service is read.
		draftAdapter.adaptDraftEntities();

		// Meta info comes from the first document only; an empty list fails here.
		readMetaInfo(csnList.get(0));

		readEntities(entityObjects);
		readServices(serviceObjects);

		readUnboundActions(actionObjects);
		readUnboundFunctions(functionObjects);
		
		// create all type definitions first
		readTypes(typeObjects);

		// read all annotations
		readAnnotations(contextObjects);

		// create resolver for struct types
		structuredObjects.putAll(entityObjects);
		// Later puts win, so a type shares a name with an entity or event only at the cost of the
		// entity or event node.
		structuredObjects.putAll(eventObjects);
		structuredObjects.putAll(typeObjects);
		structResolver = new StructuredTypeResolver(structuredObjects);

		// Events are read only after the struct resolver exists, because their reader needs it.
		readEvents(eventObjects);

		// Elements, items and parameters are attached only after every entity, type, action and
		// function is registered. This way references resolve regardless of the order in which
		// definitions appear.
		addElementsToTypes(typeObjects);
		addTypesToArrayedTypes(typeObjects);
		// Parameters look up their types through cdsModel::findType, which is why all types must
		// already be registered.
		addElementsAndParamsToEntities(entityObjects);

		addElementsToUnboundActions(actionObjects);
		addElementsToUnboundFunctions(functionObjects);
		addElementsToBoundActions(entityObjects);
		addElementsToBoundFunctions(entityObjects);

		return cdsModel.build();
	}

	private void readMetaInfo(JsonNode csn) {

		if(csn.has("version")) {
			JsonNode version = asObject(csn.get("version"));
			// A "version" object is expected to contain "csn"; without it this throws.
			cdsModel.addMeta("version", version.get("csn").asText());
		}

		if(csn.has("meta")) {
			JsonNode meta = asObject(csn.get("meta"));
			meta.fields().forEachRemaining(e -> {
				Object value;
				try {
					// Each meta value is converted to plain Java maps, lists, strings and numbers;
					// if that fails, its JSON text is kept.
					value = jackson.readValue(e.getValue().toString(), TypeFactory.unknownType());
				} catch (IOException e1) {
					// fallback to string value
					value = e.getValue().toString();
				}
				cdsModel.addMeta(e.getKey(),value);
			});
		}
	}

	// entities
	private void readEntities(Map<String, JsonNode> entityObjects) {
		entityObjects.forEach((qualifiedName, o) -> {
			CdsEntityBuilder entity = CdsEntityReader.read(nameResolver.getDefinitionName(qualifiedName), qualifiedName,
					o, readDocs);
			cdsModel.addEntity(entity);
		});
	}

	// services
	private void readServices(Map<String, JsonNode> serviceDefs) {
		for (Map.Entry<String, JsonNode> entry : serviceDefs.entrySet()) {
			CdsServiceBuilder service = new CdsServiceBuilder(CdsAnnotationReader.read(entry.getValue()),
					entry.getKey());
			cdsModel.addService(service);
		}
	}

	// type definitions
	private void readTypes(Map<String, JsonNode> typeObjects) {
		for (Map.Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			CdsTypeBuilder<?> type = readTypeDefinition(entry.getKey(), entry.getValue(), typeObjects);
			cdsModel.addType(entry.getKey(), type);
		}
	}

	/**
	 * Checked in this order: "elements", then "items", then "type". Structured and arrayed types
	 * are created empty and completed later by addElementsToTypes and addTypesToArrayedTypes.
	 */
	private CdsTypeBuilder<?> readTypeDefinition(String path, JsonNode csn, Map<String, JsonNode> typeDefs) {
		if (csn.has("elements")) {
			return CdsStructuredTypeReader.readWithoutElements(path, nameResolver.getDefinitionName(path), csn, readDocs);
		} else if (csn.has("items")) {
			return CdsArrayedTypeReader.readWithoutType(path, nameResolver.getDefinitionName(path), csn);
		} else {
			// check if the type is a redefinition of an existing type
			JsonNode typeName = csn.get("type");
			if (typeName != null) {
				String type = typeName.asText();
				if (type.equals("cds.Association") || type.equals("cds.Composition")) {
					// No struct resolver exists yet at this step, so none is passed.
					return new CdsAssociationReader(cdsModel, null).read(path, csn);
				} else if (type.startsWith("cds.")) {
					return CdsSimpleTypeReader.read(path, nameResolver.getDefinitionName(path), csn);
				} else if (typeDefs.containsKey(type)) {
					// NOTE: This recursion could be optimized by not reading redefined types
					// A type defined as another model type is read from that definition, under
					// that definition's path; readTypes still registers the result under the
					// original name.
					return readTypeDefinition(type, typeDefs.get(type), typeDefs);
				}
			}
		}
		// Reached when there is no "type", or when it names neither a "cds." builtin nor a type
		// collected from the model.
		throw new CdsException("Failed to read type " + path);
	}

	// CDS specific annotations for contexts
	private void readAnnotations(Map<String, JsonNode> contextObjects) {
		contextObjects.forEach((key, value) -> cdsModel.addAnnotations(key, CdsAnnotationReader.read(value)));
	}

	// elements for structured types
	private void addElementsToTypes(Map<String, JsonNode> typeObjects) {
		for (Map.Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			// The raw Optional cast only widens the generic type; nothing is checked at runtime.
			Optional<CdsTypeBuilder<?>> typeDefinition = (Optional<CdsTypeBuilder<?>>) (Optional) cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();
				if (type.isStructured()) {
					CdsStructuredTypeBuilder<?> structuredType = (CdsStructuredTypeBuilder<?>) type;
					List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader.readElementList(entry.getKey(), entry.getValue(),
						cdsModel,structResolver);
					structuredType.addElements(elements);
				}
			}
		}
	}

	// types for arrayed types
	private void addTypesToArrayedTypes(Map<String, JsonNode> typeObjects) {
		for (Map.Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsTypeBuilder<?>> typeDefinition = (Optional<CdsTypeBuilder<?>>) (Optional) cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();
				if (type.isArrayed()) {
					CdsArrayedTypeBuilder arrayedType = (CdsArrayedTypeBuilder) type;
					JsonNode itemsTypeJSON = entry.getValue().get("items");
					// A named items type that is already registered is reused; otherwise the items
					// are read inline with an empty path.
					CdsTypeBuilder<?> itemsType = findType(itemsTypeJSON, cdsModel).orElseGet(() -> readType("",
							itemsTypeJSON, cdsModel, structResolver));
					arrayedType.setItemsType(itemsType);
				}
			}
		}
	}

	private void readEvents(Map<String, JsonNode> eventObjects) {
		for(Map.Entry<String, JsonNode> entry: eventObjects.entrySet()) {
			CdsEventBuilder event = CdsEventReader.read(entry.getKey(), nameResolver.getDefinitionName(entry.getKey()), entry.getValue(), cdsModel, structResolver);
			cdsModel.addEvent(event);
		}

	}

	// elements and params for entities
	private void addElementsAndParamsToEntities(Map<String, JsonNode> entityObjects) {

		for (Map.Entry<String, JsonNode> entry : entityObjects.entrySet()) {
			cdsModel.findEntity(entry.getKey()).ifPresent(entity -> {
				List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader.readElementList(entry.getKey(), entry.getValue(), cdsModel,
					structResolver);
				entity.addElements(elements);
				List<CdsParameter> params = CdsEntityReader.CdsParameterReader.read(entity.getQualifiedName(), entry.getValue(),cdsModel::findType);
				entity.addParams(params);
			});
		}
	}

	// action params and return types for bound actions
	private void addElementsToBoundActions(Map<String, JsonNode> entityObjects) {

		// Only entities with at least one bound action. The action node is found under the
		// entity's "actions" member, keyed by the action's qualified name.
		Stream<CdsEntityBuilder> boundedActionEntities = cdsModel.concreteEntities()
				.filter(e -> e.actions().findFirst().isPresent());

		boundedActionEntities.forEach(e -> {
			e.actions().forEach(a -> {
				JsonNode actionNode = entityObjects.get(e.getQualifiedName()).get("actions")
						.get(a.getQualifiedName());
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(a.getQualifiedName(),
						actionNode, cdsModel, structResolver);
				a.addParameters(params);
				a.setReturnType(
						CdsUnboundActionAndFunctionReader.readReturnType(actionNode, cdsModel, structResolver));
			});
		});
	}

	// function params and return types for bound functions
	private void addElementsToBoundFunctions(Map<String, JsonNode> entityObjects) {

		Stream<CdsEntityBuilder> boundedFunctionEntities = cdsModel.concreteEntities()
				.filter(e -> e.functions().findFirst().isPresent());

		boundedFunctionEntities.forEach(e -> {
			e.functions().forEach(f -> {
				// Bound functions are looked up in the same "actions" member as bound actions.
				JsonNode functionNode = entityObjects.get(e.getQualifiedName()).get("actions")
						.get(f.getQualifiedName());
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(f.getQualifiedName(),
						functionNode, cdsModel, structResolver);
				f.addParameters(params);
				f.setReturnType(
						CdsUnboundActionAndFunctionReader.readReturnType(functionNode, cdsModel, structResolver));
			});
		});
	}

	// parameters for unbound actions
	private void addElementsToUnboundActions(Map<String, JsonNode> actionObjects) {
		for(Map.Entry<String, JsonNode> entry: actionObjects.entrySet()) {
			Optional<CdsActionBuilder> actionOptional = cdsModel.findAction(entry.getKey());
			if(actionOptional.isPresent()) {
				CdsActionBuilder action = actionOptional.get();
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(entry.getKey(), entry.getValue(), cdsModel,
					structResolver);
				action.addParameters(params);
				action.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel, structResolver));
			}
		}
	}

	// parameters for unbound functions
	private void addElementsToUnboundFunctions(Map<String, JsonNode> functionObjects) {
		for(Map.Entry<String, JsonNode> entry: functionObjects.entrySet()) {
			Optional<CdsFunctionBuilder> functionOptional = cdsModel.findFunction(entry.getKey());
			if(functionOptional.isPresent()) {
				CdsFunctionBuilder function = functionOptional.get();
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(entry.getKey(), entry.getValue(), cdsModel,
					structResolver);
				function.addParameters(params);
				function.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel, structResolver));
			}
		}
	}

	private void readUnboundActions(Map<String, JsonNode> actionDefs) {
		for(Map.Entry<String, JsonNode> entry: actionDefs.entrySet()) {
			CdsActionBuilder action = CdsUnboundActionAndFunctionReader.readAction(entry.getKey(), nameResolver.getDefinitionName(entry.getKey()), entry.getValue(), readDocs);
			cdsModel.addAction(action);
		}
	}

	private void readUnboundFunctions(Map<String, JsonNode> functionDefs) {
		for(Map.Entry<String, JsonNode> entry: functionDefs.entrySet()) {
			CdsFunctionBuilder function = CdsUnboundActionAndFunctionReader.readFunction(entry.getKey(), nameResolver.getDefinitionName(entry.getKey()), entry.getValue(), readDocs);
			cdsModel.addFunction(function);
		}
	}

	/**
	 * Resolves an element's type in this order: "elements" or "payload" (structured), "items"
	 * (arrayed), association or composition, a "cds." builtin, then a "ref" followed through the
	 * struct resolver. Anything else becomes a simple type named after the path.
	 */
	public static CdsTypeBuilder<?> readType(String pathToElement, JsonNode csn, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		if (csn.has("elements") || csn.has("payload")) {
			return CdsStructuredTypeReader.read("", csn, model, structResolver, readDocs);
		} else if (csn.has("items")) {
			return CdsArrayedTypeReader.read(pathToElement, csn, model, structResolver);
		}

		JsonNode typeName = csn.get("type");
		if (typeName != null) {
			String type = typeName.asText();
			if (type.equals("cds.Association") || type.equals("cds.Composition")) {
				return new CdsAssociationReader(model, structResolver).read(pathToElement, csn);
			} else if (type.startsWith("cds.")) {
				return CdsSimpleTypeReader.read(pathToElement, "", csn);
			} else if (typeName.has("ref")) {
				ArrayNode refNode = (ArrayNode) typeName.withArray("ref");
				// An empty ref names no element, so it is rejected before being handed to the
				// resolver.
				if (refNode.size() == 0)
					throw new CdsException("Empty ref object encoutered for Element " + pathToElement);
				JsonNode elementCsn = structResolver.getElementNode(refNode);
				// The referenced element's named type is reused if registered; otherwise the
				// element is read recursively.
				return findType(elementCsn, model).orElseGet(() -> readType(pathToElement, elementCsn, model, structResolver));
			}
		}
		return CdsSimpleTypeReader.read(pathToElement, pathToElement, csn);
	}

	
	/**
	 * Only plain type names are looked up. A missing "type" or a "ref" type gives an empty result,
	 * and csn itself must be non-null.
	 */
	public static Optional<CdsTypeBuilder<?>> findType(JsonNode csn, CdsModelBuilder model) {
		JsonNode typeName = csn.get("type");
		if (typeName != null && !typeName.has("ref")) {
			return (Optional<CdsTypeBuilder<?>>) (Optional) model.findType(typeName.asText());
		}
		return Optional.empty();
	}
}
