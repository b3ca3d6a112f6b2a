package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Builder to create immutable CDS model instance.
 */
public class CdsModelBuilder {

	// following children are supported as children, and not another "model"
	private final Map<String, CdsEntityBuilder> entities = new HashMap<>();
	private final Map<String, CdsServiceBuilder> services = new HashMap<>();
	private final Map<String, CdsActionBuilder> actions = new HashMap<>();
	private final Map<String, CdsFunctionBuilder> functions = new HashMap<>();
	private final Map<String, CdsEventBuilder> events = new HashMap<>();
	private final Map<String, CdsTypeBuilder<?>> types = new HashMap<>();

	private final Map<String, Object> meta = new HashMap<>();

	private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations = new HashMap<>();

	// not instantiated other than by static create methods
	private CdsModelBuilder() {
	}

	/**
	 * Creates a new builder.
	 * 
	 * @return new instance
	 */
	public static CdsModelBuilder create() {
		return new CdsModelBuilder();
	}

	/**
	 * Returns all concrete entities, meaning all that are not annotated with
	 * {@literal abstract:true}.
	 * 
	 * @return stream of all concrete entities.
	 */
	public Stream<CdsEntityBuilder> concreteEntities() {
		// Abstract entities stay in entities() and are only filtered out here.
		return entities().filter(e -> !e.isAbstract());
	}

	/**
	 * Add annotations directly on model level, outside any namespace blocks.
	 * 
	 * @param key         context namespace
	 * @param annotations list of annotations
	 */
	void addAnnotations(String key, Collection<CdsAnnotation<?>> annotations) {
		// A second call with the same key replaces the earlier annotations instead of merging
		// them.
		contextAnnotations.put(key, annotations);
	}

	/**
	 * Returns a type identified by the given qualified name.
	 * 
	 * @param qualifiedName
	 * @return optional type, empty optional if no type with the given qualified
	 *         name is found.
	 */
	public Optional<CdsTypeBuilder<? extends CdsType>> findType(String qualifiedName) {
		// Types are checked before entities, so a name registered in both maps resolves to the
		// type builder.
		CdsTypeBuilder<?> type = types.get(qualifiedName);
		if (type != null) {
			return Optional.of(type);
		}
		return Optional.ofNullable(entities.get(qualifiedName));
	}

	/**
	 * Returns all entities of the model.
	 * 
	 * @return stream of entities
	 */
	public Stream<CdsEntityBuilder> entities() {
		return entities.values().stream();
	}

	/**
	 * Returns the entity identified by the given qualified name.
	 * 
	 * @param qualifiedName
	 * @return optional entity, empty of if no such entity exists
	 */
	public Optional<CdsEntityBuilder> findEntity(String qualifiedName) {
		return Optional.ofNullable(entities.get(qualifiedName));
	}

	/**
	 * Returns the entity identified by the given qualified name. Throws
	 * {@link CdsDefinitionNotFoundException} if no such entity exists.
	 * 
	 * @param qualifiedName
	 * @return entity, never null or empty optional
	 * @throws CdsDefinitionNotFoundException in case if entity with given qualified
	 *                                        name does not exist
	 */
	public CdsEntityBuilder getEntity(String qualifiedName) {
		// The exception supplier is created eagerly, but the exception itself is only constructed
		// when the entity is absent.
		return findEntity(qualifiedName).orElseThrow(notFound(CdsKind.ENTITY, qualifiedName));
	}

	/**
	 * Returns the type registered under the given qualified name.
	 * 
	 * @param qualifiedName
	 * @return optional type, empty if no such type exists
	 */
	public Optional<CdsTypeBuilder<?>> findAspect(String qualifiedName) {
		// Only the types map is searched, so entities are never returned as aspects.
		return Optional.ofNullable(types.get(qualifiedName));
	}

	/**
	 * Returns the type registered under the given qualified name. Throws
	 * {@link CdsDefinitionNotFoundException} if no such type exists.
	 * 
	 * @param qualifiedName
	 * @return type, never null
	 * @throws CdsDefinitionNotFoundException in case if no type with the given
	 *                                        qualified name exists
	 */
	public CdsTypeBuilder<?> getAspect(String qualifiedName) {
		return findAspect(qualifiedName).orElseThrow(notFound(CdsKind.ASPECT, qualifiedName));
	}

	/**
	 * Returns the action identified by the given qualified name.
	 * 
	 * @param qualifiedName
	 * @return optional action, empty if no such action exists.
	 */
	public Optional<CdsActionBuilder> findAction(String qualifiedName) {
		return Optional.ofNullable(actions.get(qualifiedName));
	}

	/**
	 * Returns the function identified by the given qualified name.
	 * 
	 * @param qualifiedName
	 * @return optional function, empty if no such function exists.
	 */
	public Optional<CdsFunctionBuilder> findFunction(String qualifiedName) {
		return Optional.ofNullable(functions.get(qualifiedName));
	}

	/**
	 * Gets meta property identified by given key
	 * 
	 * @param key
	 * @return value of the property or null
	 */
	@SuppressWarnings("unchecked")
	public <T> T getMeta(String key) {
		// The unchecked cast means a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) meta.get(key);
	}

	void addType(String key, CdsTypeBuilder<?> type) {
		types.put(key, type);
	}

	void addEntity(CdsEntityBuilder entity) {
		// The entity is keyed by its own qualified name. Use the two-argument form to register it
		// under a different key.
		this.addEntity(entity.qualifiedName, entity);
	}

	void addEntity(String key, CdsEntityBuilder entity) {
		entities.put(key, entity);
	}

	void addEvent(CdsEventBuilder event) {
		this.addEvent(event.getQualifiedName(), event);
	}

	void addEvent(String key, CdsEventBuilder event) {
		events.put(key, event);
	}

	public void addService(CdsServiceBuilder service) {
		this.addService(service.getQualifiedName(), service);
	}

	void addService(String key, CdsServiceBuilder service) {
		services.put(key, service);
	}

	void addFunction(CdsFunctionBuilder function) {
		this.addFunction(function.getQualifiedName(), function);
	}

	void addFunction(String key, CdsFunctionBuilder function) {
		functions.put(key, function);
	}

	void addAction(CdsActionBuilder action) {
		this.addAction(action.getQualifiedName(), action);
	}

	void addAction(String key, CdsActionBuilder action) {
		actions.put(key, action);
	}

	void addMeta(String key, Object value) {
		meta.put(key, value);
	}

	void addMeta(Map<String, Object> meta) {
		// Entries with existing keys are overwritten, and the rest are kept.
		this.meta.putAll(meta);
	}

	/**
	 * The shared not-found factory keeps the exception type and message form identical across all
	 * get methods.
	 */
	private static Supplier<CdsDefinitionNotFoundException> notFound(CdsKind kind, String qualifiedName) {
		return () -> new CdsDefinitionNotFoundException(kind, qualifiedName);
	}

	/**
	 * Create the actual model instance based on builder content.
	 * 
	 * @return new immutable model instance
	 */
	public CdsModel build() {
		// Entities, types, actions and functions are built here, before the model instance exists,
		// so their builds cannot reach the model.
		Map<String, CdsEntity> immutableEntities = buildDefinitions(entities);
		Map<String, CdsType> immutableTypes = buildTypes(types);
		Map<String, CdsAction> immutableActions = buildDefinitions(actions);
		Map<String, CdsFunction> immutableFunctions = buildDefinitions(functions);
		// Services and events are passed as builders, not built here, because their build needs
		// the model instance, which exists only inside the constructor.
		return new CdsModelImpl(immutableEntities, services, immutableActions, immutableFunctions, events,
				immutableTypes,
				meta, contextAnnotations);
	}

	private static <T extends CdsDefinition> Map<String, T> buildDefinitions(
			Map<String, ? extends CdsDefinitionBuilder<T>> builders) {

		final Map<String, T> definitions = new HashMap<>();
		builders.forEach((n, b) -> {
			// Builders that report themselves as ignored are left out of the built model entirely.
			// Entries are keyed by the map key, which need not equal the builder's qualified name.
			if (!b.toBeIgnored(b.getQualifiedName())) {
				definitions.put(n, b.build());
			}
		});

		return definitions;
	}

	private static Map<String, CdsType> buildTypes(Map<String, CdsTypeBuilder<?>> builders) {
		final Map<String, CdsType> types = new HashMap<>();
		builders.forEach((n, b) -> {
			if (!b.toBeIgnored(b.getQualifiedName())) {
				types.put(n, b.build());
			}
		});
		return types;
	}

	private static class CdsModelImpl implements CdsModel {

		private final Map<String, CdsDefinition> definitions = new HashMap<>();
		private final Map<String, Object> meta;
		private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations;

		private CdsModelImpl(Map<String, CdsEntity> entities, Map<String, CdsServiceBuilder> servicesBuilders,
				Map<String, CdsAction> actions, Map<String, CdsFunction> functions,
				Map<String, CdsEventBuilder> eventBuilders, Map<String, CdsType> types,
				Map<String, Object> meta,
				Map<String, Collection<CdsAnnotation<?>>> contextAnnotations) {

			// All kinds share one map keyed by qualified name, so the order of these puts decides
			// which definition wins on a clash: a later kind replaces an earlier one, and types,
			// put last, win over everything.
			definitions.putAll(entities);

			// Services are built with this model, and at this point the map holds only entities.
			// Anything a service build looks up through the model sees entities but no actions,
			// functions, events or types yet.
			definitions.putAll(buildServices(servicesBuilders));
			definitions.putAll(actions);
			definitions.putAll(functions);
			// Events are built after entities, services, actions and functions are in the map, but
			// before types. Moving this line changes what an event build can resolve through the
			// model.
			definitions.putAll(buildEvents(eventBuilders));
			definitions.putAll(types);
			this.meta = meta;
			this.contextAnnotations = contextAnnotations;
		}

		private Map<String, CdsService> buildServices(Map<String, CdsServiceBuilder> services) {

			final Map<String, CdsService> immutableServices = new HashMap<>();
			services.forEach((name, sb) -> {

				immutableServices.put(name, sb.build(this));
			});

			return immutableServices;
		}

		private Map<String, CdsEvent> buildEvents(Map<String, CdsEventBuilder> builders) {
			final Map<String, CdsEvent> immutableEvents = new HashMap<>();
			builders.forEach((name, eb) -> {
				immutableEvents.put(name, eb.build(this));
			});
			return immutableEvents;
		}

		@Override
		public Stream<CdsAnnotation<?>> annotations(String namespace) {
			// An unknown namespace yields an empty stream rather than null.
			return contextAnnotations.getOrDefault(namespace, Collections.emptyList()).stream();
		}

		@Override
		public Stream<CdsService> services() {
			return streamAs(CdsModelImpl::isService, CdsService.class);
		}

		@Override
		public CdsService getService(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isService, CdsService.class, CdsKind.SERVICE);
		}

		@Override
		public Optional<CdsService> findService(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isService, CdsService.class);
		}

		@Override
		public Stream<com.sap.cds.reflect.CdsType> types() {
			return streamAs(CdsModelImpl::isType, CdsType.class);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends com.sap.cds.reflect.CdsType> T getType(String qualifiedName) {
			return (T) getAs(qualifiedName, CdsModelImpl::isType, CdsType.class, CdsKind.TYPE);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends CdsType> Optional<T> findType(String qualifiedName) {
			return (Optional<T>) findAs(qualifiedName, CdsModelImpl::isType, CdsType.class);
		}

		@Override
		public Stream<CdsEntity> entities() {
			return streamAs(CdsModelImpl::isEntity, CdsEntity.class);
		}

		@Override
		public CdsEntity getEntity(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isEntity, CdsEntity.class, CdsKind.ENTITY);
		}

		@Override
		public Optional<CdsEntity> findEntity(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isEntity, CdsEntity.class);
		}

		@Override
		public Optional<CdsAction> findAction(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isAction, CdsAction.class);
		}

		@Override
		public Stream<CdsAction> actions() {
			return streamAs(CdsModelImpl::isAction, CdsAction.class);
		}

		@Override
		public CdsAction getAction(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isAction, CdsAction.class, CdsKind.ACTION);
		}

		@Override
		public Optional<CdsFunction> findFunction(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isFunction, CdsFunction.class);
		}

		@Override
		public Stream<CdsFunction> functions() {
			return streamAs(CdsModelImpl::isFunction, CdsFunction.class);
		}

		@Override
		public CdsFunction getFunction(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isFunction, CdsFunction.class, CdsKind.FUNCTION);
		}

		@Override
		public Stream<CdsEvent> events() {
			return streamAs(CdsModelImpl::isEvent, CdsEvent.class);
		}

		@Override
		public com.sap.cds.reflect.CdsEvent getEvent(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isEvent, CdsEvent.class, CdsKind.EVENT);
		}

		@Override
		public Optional<CdsEvent> findEvent(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isEvent, CdsEvent.class);
		}

		@Override
		public Stream<CdsStructuredType> structuredTypes() {
			return streamAs(CdsModelImpl::isStructuredType, CdsStructuredType.class);
		}

		@Override
		public CdsStructuredType getStructuredType(String qualifiedName) {
			// A missing structured type is reported as TYPE even when an entity or event was
			// expected.
			return getAs(qualifiedName, CdsModelImpl::isStructuredType, CdsStructuredType.class, CdsKind.TYPE);
		}

		@Override
		public Optional<CdsStructuredType> findStructuredType(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isStructuredType, CdsStructuredType.class);
		}

		@Override
		public Stream<CdsStructuredType> aspects() {
			return streamAs(CdsModelImpl::isAspect, CdsStructuredType.class);
		}

		@Override
		public CdsStructuredType getAspect(String qualifiedName) {
			// A missing aspect is reported with kind TYPE, whereas the builder's getAspect reports
			// ASPECT.
			return getAs(qualifiedName, CdsModelImpl::isAspect, CdsStructuredType.class, CdsKind.TYPE);
		}

		@Override
		public Optional<CdsStructuredType> findAspect(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isAspect, CdsStructuredType.class);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getMeta(String key) {
			return (T) meta.get(key);
		}

		@Override
		public String getVersion() {
			// This returns null when no "version" meta entry was added.
			return getMeta("version");
		}

		private static boolean isService(CdsDefinition def) {
			return def.getKind() == CdsKind.SERVICE;
		}

		private static boolean isEvent(CdsDefinition def) {
			return def.getKind() == CdsKind.EVENT;
		}

		private static boolean isEntity(CdsDefinition def) {
			return def.getKind() == CdsKind.ENTITY;
		}

		private static boolean isAction(CdsDefinition def) {
			return def.getKind() == CdsKind.ACTION;
		}

		private static boolean isFunction(CdsDefinition def) {
			return def.getKind() == CdsKind.FUNCTION;
		}

		/**
		 * Aspects count as types here, so types(), getType and findType also return aspects.
		 */
		private static boolean isType(CdsDefinition def) {
			return def.getKind() == CdsKind.TYPE || def.getKind() == CdsKind.ASPECT;
		}

		private static boolean isAspect(CdsDefinition def) {
			return def.getKind() == CdsKind.ASPECT;
		}

		private static boolean isStructuredType(CdsDefinition def) {
			CdsKind kind = def.getKind();
			// Events, entities and aspects always count as structured. Plain types count only when
			// they report themselves as structured, and the cast is reached only for kind TYPE.
			return kind == CdsKind.EVENT || kind == CdsKind.ENTITY || kind == CdsKind.ASPECT
					|| (kind == CdsKind.TYPE && ((CdsType) def).isStructured());
		}

		private <T extends CdsDefinition> T getAs(String qualifiedName, Predicate<CdsDefinition> filter,
				Class<T> clazz, CdsKind kind) {
			return findAs(qualifiedName, filter, clazz).orElseThrow(notFound(kind, qualifiedName));
		}

		private <T extends CdsDefinition> Optional<T> findAs(String qualifiedName, Predicate<CdsDefinition> filter,
				Class<T> clazz) {
			// A name found under a different kind gives an empty result, not an error. For
			// example, findEntity on a service name returns empty.
			return findDefinition(qualifiedName).filter(filter).map(def -> def.as(clazz));
		}

		private <T extends CdsDefinition> Stream<T> streamAs(Predicate<CdsDefinition> filter, Class<T> clazz) {
			// This is a fresh stream over the shared map on each call, with no defined order.
			return definitions.values().stream().filter(filter).map(def -> def.as(clazz));
		}

		private Optional<CdsDefinition> findDefinition(String qualifiedName) {
			return definitions.containsKey(qualifiedName) ? Optional.of(definitions.get(qualifiedName))
					: Optional.empty();
		}

	}
}
