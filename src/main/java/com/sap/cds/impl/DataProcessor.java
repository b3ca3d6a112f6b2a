package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Default implementation of {@link CdsDataProcessor}.
 */
public class DataProcessor implements CdsDataProcessor {

	/**
	 * Actions run in the order they were added, once per level of data, before or after that
	 * level's children depending on depthFirst.
	 */
	private final List<Action> actions = new ArrayList<>();

	/**
	 * When this is null (neither forInsert nor forUpdate was called), every structured or list
	 * element is descended into, associations included.
	 */
	private CdsModelUtils.CascadeType cascadeType;
	private boolean depthFirst;

	public static DataProcessor create() {
		return new DataProcessor();
	}

	/**
	 * Acts as if these entries are meant to be inserted
	 *
	 * @return this for chaining
	 */
	public DataProcessor forInsert() {
		this.cascadeType = CdsModelUtils.CascadeType.INSERT;
		return this;
	}

	/**
	 * Acts as if these entries are meant to be updated
	 *
	 * @return this for chaining
	 */
	public DataProcessor forUpdate() {
		this.cascadeType = CdsModelUtils.CascadeType.UPDATE;
		return this;
	}

	/**
	 * Traverse the data depth-first i.e. the deepest entries first.
	 * <p>
	 * Depth-last (the default) traverses the root entries first.
	 *
	 * @return this for chaining
	 */
	public DataProcessor withDepthFirst() {
		this.depthFirst = true;
		return this;
	}

	/**
	 * Specifies an action to be performed on a per entry basis. Actions are traversed in the order of their
	 * declaration.
	 *
	 * @param action the action
	 * @return this for chaining
	 */
	public CdsDataProcessor action(Action action) {
		actions.add(action);
		return this;
	}

	public DataProcessor action(BiConsumer<CdsStructuredType, Map<String, Object>> action) {
		actions.add(new Action() {
			@Override
			public void entry(Path path, CdsElement containingElement, CdsStructuredType entityType, Map<String, Object> entry) {
				action.accept(entityType, entry);
			}
		});
		return this;
	}

	public DataProcessor bulkAction(BiConsumer<CdsStructuredType, Iterable<Map<String, Object>>> action) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement containingElement, CdsStructuredType entityType, Iterable<Map<String, Object>> entries) {
				action.accept(entityType, entries);
			}
		});
		return this;
	}

	/**
	 * Converter action to computes a new value for entries.
	 * <p>
	 * The converted value is determined by the specified {@link Converter converter} for every pair of entry and
	 * matching {@link CdsElement} and replaces the value of the entry for this element.
	 * <p>
	 * Matching is determined by the {@link Filter} which is applied to each (entry's) element.
	 *
	 * @param filter the filter which matches the single value entries
	 * @param valConverter the value converter
	 *
	 * @return this for chaining
	 */
	@Override
	public DataProcessor addConverter(Filter filter, Converter valConverter) {
		actions.add(new Action() {
			@Override
			public void entries(Path parentPath, CdsElement parentElement, CdsStructuredType entityType, Iterable<Map<String, Object>> entries) {
				// Only keys that are present in the entry are converted, so an absent element
				// stays absent. The filter is tested with the path to the entry type and with each
				// element's own type.
				forAllEntries((element, entry) -> {
					if (entry.containsKey(element.getName())) {
						Path path = path(parentPath, parentElement, entityType, entry);
						String name = element.getName();
						Object value = entry.get(name);
						convert(path, element, entry, name, value, valConverter);
					}
				}, path(parentPath, parentElement, entityType), entries, entityType, filter);
			}

			private void convert(Path path, CdsElement element, Map<String, Object> entry, String name, Object value,
					Converter converter) {
				// A list value is converted item by item in place, so the list must support set
				// and remove. REMOVE drops only that item, not the key.
				if (value instanceof List) {
					List<Object> list = (List<Object>) value;

					ListIterator<Object> iterator = list.listIterator();
					while (iterator.hasNext()) {
						Object val = converter.convert(path, element, iterator.next());
						// REMOVE is a sentinel and is matched by identity, not by equals.
						if (val == Converter.REMOVE) {
							iterator.remove();
						} else {
							iterator.set(val);
						}
					}
				} else {
					Object val = converter.convert(path, element, entry.get(name));
					if (val == Converter.REMOVE) {
						entry.remove(name);
					} else {
						entry.put(name, val);
					}
				}
			}

			@Override
			public void array(Path entryPath, CdsElement element, CdsSimpleType type, List<Object> items) {
				// Items of an arrayed simple element are replaced by index, so the list size stays
				// the same.
				if (filter.test(entryPath, element, type)) {
					for (int i = 0; i < items.size(); i++) {
						items.set(i, valConverter.convert(entryPath, element, items.get(i)));
					}
				}
			}
		});
		return this;
	}


	/**
	 * Generator step to set a new value for declared entries which have no value set.
	 * <p>
	 * The new value is set for an element of an entry if the existing value of the entry for that element is
	 * <code>null</code>. The value to be set is the return of the specified {@link Generator generator}.
	 * <p>
	 * The filter is applied to determine which element of an entry are relevant for generating and setting a new value.
	 *
	 * @param filter the filter which matches the single value entries
	 * @param valGenerator the value generator
	 *
	 * @return this for chaining
	 */
	@Override
	public DataProcessor addGenerator(Filter filter, Generator valGenerator) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				// Only concrete, non-association elements can get generated values. The filter
				// sees a path that carries no entry data.
				type
					.concreteNonAssociationElements()
					.filter(e -> filter.test(path(path, element, type), e))
					.forEach(e -> entries
						.forEach(entry -> {
							String name = e.getName();

							// generate if entry has no value for element
							if (entry.get(name) == null) {
								entry.put(
										name,
										valGenerator.generate(path(path, element, type, entry), e, entry.containsKey(name)));
							}
						}));
			}
		});

		return this;
	}

	/**
	 * Validator step to validate all entries.
	 * <p>
	 * The operation {@link Mode mode} indicates which values of the matching elements of the entry are validated.
	 * <p>
	 * The validation rule to be applied is the specified {@link Validator validator}.
	 *
	 * @param filter the filter which matches the elements of the entry subject to validation
	 * @param validator the Validator which actually performs validation for a match
	 * @param mode determines which entries are subject to validation
	 *
	 * @return this for chaining
	 */
	@Override
	public DataProcessor addValidator(Filter filter, Validator validator, Mode mode) {
		actions.add(new Action() {
			// The mode is resolved to a handler once per action, not once per entry.
			final Handler handler = validationHandler(mode);

			@Override
			public void entries(Path parentPath, CdsElement parentElement, CdsStructuredType entityType, Iterable<Map<String, Object>> entries) {
				forAllEntries((element, entry) -> {
					Path path = path(parentPath, parentElement, entityType, entry);
					// The handler decides whether validate runs at all. A list value is validated
					// one item at a time.
					handler.apply(
						entry,
						element.getName(),
						value -> validate(path, element, value, validator));
				}, path(parentPath, parentElement, entityType), entries, entityType, filter);
			}

			private void validate(Path path, CdsElement element, Object value, Validator validator) {
				if (value instanceof List) {
					((List<Object>) value).forEach(v -> validator.validate(path, element, v));
				} else {
					validator.validate(path, element, value);
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				if (filter.test(path, element, type)) {
					items.forEach(value -> validator.validate(path, element, value));
				}
			}
		});
		return this;
	}

	/**
	 * DECLARED always validates and passes ABSENT for a missing key. NOT_NULL validates only
	 * present non-null values. NULL validates only null or missing values, passing ABSENT for
	 * missing. Any other mode validates present keys, even when the value is null.
	 */
	private static Handler validationHandler(Mode mode) {
		final Handler handler;
		switch (mode) {
			case DECLARED:
				handler = (map, key, consumer) -> {
					Object value = map.getOrDefault(key, ABSENT);
					consumer.accept(value);
				};
				break;
			case NOT_NULL:
				handler = (map, key, consumer) -> {
					Object value = map.get(key);
					if (value != null) {
						consumer.accept(value);
					}
				};
				break;
			case NULL:
				handler = (map, key, consumer) -> {
					Object value = map.getOrDefault(key, ABSENT);
					if (value == null || value == ABSENT) {
						consumer.accept(value);
					}
				};
				break;
			default:
				handler = (map, key, consumer) -> {
					if (map.containsKey(key)) {
						consumer.accept(map.get(key));
					}
				};
		}
		return handler;
	}

	/**
	 * The path is extended with an empty map because no entry is known at this level. Paths must
	 * be PathImpl instances, as every path built in this class is.
	 */
	private static Path path(Path path, CdsElement e, CdsStructuredType type) {
		return ((PathImpl) path).append(e, type, new HashMap<>());
	}

	private static Path path(Path path, CdsElement e, CdsStructuredType type, Map<String, Object> entry) {
		return ((PathImpl) path).append(e, type, entry);
	}

	/**
	 * Loops over elements first, then entries. With 2 matching elements and 3 entries the handler
	 * runs 6 times, grouped by element.
	 */
	private static void forAllEntries(BiConsumer<CdsElement, Map<String, Object>> handler, Path parentPath, Iterable<Map<String, Object>> entries,
			CdsStructuredType type, Filter filter) {
		type
			.elements()
			.filter(e -> filter.test(parentPath, e, e.getType()))
			.forEach(element -> entries
					.forEach(entry -> handler.accept(element, entry)));
	}

	/**
	 * Processes the specified entry and the deep data as specified by it's target type and also applies the functional
	 * actions on all entries.
	 *
	 * @param entry the entry as a Map in Map
	 * @param entryType the target type of the entity data
	 */
	@Override
	public void process(Map<String, Object> entry, CdsStructuredType entryType) {
		process(Arrays.asList(entry), entryType);
	}

	/**
	 * Processes the specified entries and the deep data as specified by it's target type and also applies the functional
	 * actions on all entries.
	 *
	 * @param entries the entries as a list of Map in Map
	 * @param entryType the target type of the entity data
	 */
	@Override
	public void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType) {
		if (entryType == null) {
			throw new IllegalArgumentException("Entry type must not be null");
		}
		// The root path starts empty, and the root entries have no containing element.
		Path path = new PathImpl(new LinkedList<>());
		executeAndTraverse(() -> performActions(path, null, entryType, (Iterable<Map<String, Object>>) entries),
				() -> traverseEntries(path, null, entryType, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
		actions.stream().forEach(a -> a.entries(path, element, type, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		actions.stream().forEach(a -> a.entry(path, element, type, entry));
	}

	private void performActions(Path path, CdsElement element, CdsSimpleType type, List<Object> entries) {
		for (Action action : actions) {
			action.array(path, element, type, entries);
		}
	}

	/**
	 * Descends into the list and map values of the entries whose elements are to be cascaded.
	 */
	private void traverseEntries(Path path, CdsElement element, CdsStructuredType struct, Iterable<? extends Map<String, Object>> entries) {
		// Only List and Map values are descended into, and only when the key names an element of
		// struct that passes cascade. Unknown keys and scalar values are skipped.
		entries.forEach(entry -> entry.forEach((key, value) -> {
			if (value instanceof List) {
				struct.findElement(key)
						.filter(this::cascade)
						.ifPresent(e -> traverseMany(path(path, element, struct, entry), e, (List<?>) value));
			} else if (value instanceof Map) {
				struct.findElement(key)
						.filter(this::cascade)
						.ifPresent(e -> traverseOne(path(path, element, struct, entry), e, (Map<String, Object>) value));
			}
		}));
	}

	/**
	 * Structured elements and compositions-free elements are always followed. Associations are
	 * followed only when CdsModelUtils.isCascading allows it for the selected cascade type.
	 */
	private boolean cascade(CdsElement e) {
		return cascadeType == null || !e.getType().isAssociation() || CdsModelUtils.isCascading(cascadeType, e);
	}

	private void traverseOne(Path pathToValue, CdsElement element, Map<String, Object> entry) {
		CdsStructuredType struct = struct(element);
		executeAndTraverse(() -> performActions(pathToValue, element, struct, entry),
				() -> traverseEntries(pathToValue, element, struct, Arrays.asList(entry)));
	}

	/**
	 * An arrayed element of a simple item type is handed to the array actions and not traversed
	 * further. Anything else is treated as a list of structured maps.
	 */
	private void traverseMany(Path pathToValue, CdsElement element, List<?> entries) {
		CdsType type = type(element);
		if (type.isSimple()) {
			performActions(pathToValue, element, type.as(CdsSimpleType.class), (List<Object>) entries);
		} else {
			CdsStructuredType struct = type.as(CdsStructuredType.class);
			List<Map<String, Object>> structEntries = (List<Map<String, Object>>) entries;
			executeAndTraverse(() -> performActions(pathToValue, element, struct, structEntries),
					() -> traverseEntries(pathToValue, element, struct, structEntries));
		}
	}

	/**
	 * With depthFirst, the children's actions run before the parent's, so for root → child the
	 * child is processed first. By default the parent runs first, and its changes are visible when
	 * the children are traversed.
	 */
	private void executeAndTraverse(Runnable execution, Runnable traversal) {
		if (depthFirst) {
			traversal.run();
			execution.run();
		} else {
			execution.run();
			traversal.run();
		}
	}

	/**
	 * An association resolves to its target entity; any other element must be structured.
	 */
	private static CdsStructuredType struct(CdsElement element) {
		CdsType type = element.getType();
		if (type.isAssociation()) {
			return type.as(CdsAssociationType.class).getTarget();
		}
		return type.as(CdsStructuredType.class);
	}

	/**
	 * Arrayed elements resolve to their item type; all others go through struct.
	 */
	private static CdsType type(CdsElement element) {
		CdsType type = element.getType();
		if (type.isArrayed()) {
			return type.as(CdsArrayedType.class).getItemsType();
		}
		return struct(element);
	}

	@FunctionalInterface
	private static interface Handler {
		void apply(Map<String, Object> map, String key, Consumer<Object> consumer);
	}

	/**
	 * The default entry and entries call each other, so an implementation must override at least
	 * one of them or the call recurses until the stack overflows. The default array does nothing.
	 */
	public static interface Action {
		default void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
			entries(path, element, type, Lists.newArrayList(entry));
		}

		default void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
			entries.forEach(entry -> entry(path, element, type, entry));
		}

		default void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		}
	}

}
