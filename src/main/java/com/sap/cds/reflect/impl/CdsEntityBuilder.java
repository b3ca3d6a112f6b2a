/*
 * Collects an entity's annotations, elements, bound actions, bound functions and parameters, then
 * turns them into a read-only CdsEntity. The static create parses a view's query text into a
 * CqnSelect. Actions and functions are kept as builders keyed by name and are built only when
 * build runs. build creates the entity once and caches it, so actions and functions added after
 * the first build are not copied into it.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperationNotFoundException;
import com.sap.cds.reflect.CdsParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsEntityBuilder extends CdsStructuredTypeBuilder<CdsEntity> {
	private static final Logger logger = LoggerFactory.getLogger(CdsEntityBuilder.class);
	private final boolean isAbstract;
	private final boolean isView;
	private final CqnSelect query;
	private final String name;
	private final String doc;

	/**
	 * Keyed by operation name, so adding a second builder with the same name replaces the first.
	 */
	private final Map<String, CdsActionBuilder> actions = new HashMap<>();
	private final Map<String, CdsFunctionBuilder> functions = new HashMap<>();
	/**
	 * Handed to the built entity as the same list object, so parameters added after build still
	 * appear in the entity's params().
	 */
	private final List<CdsParameter> params = new ArrayList<>();
	/**
	 * Cached result of build; null until the first call.
	 */
	private CdsEntityImpl impl;

	private CdsEntityBuilder(List<CdsAnnotation<?>> annotations, String name, String qualifiedName, boolean isAbstract,
			CqnSelect query, boolean isView, String doc) {
		super(annotations, qualifiedName, name, CdsKind.ENTITY, doc);
		this.isAbstract = isAbstract;
		this.query = query;
		this.isView = isView;
		this.name = name;
		this.doc = doc;
	}

	public static CdsEntityBuilder create(String name, String qualifiedName, List<CdsAnnotation<?>> annotations,
										  boolean isAbstract, String query, String doc) {
		CqnSelect select = null;
		// isView follows only from a query string being given, so a view whose query fails to
		// parse still reports isView true while query() is empty.
		boolean isView = query != null;
		if (isView) {
			try {
				select = Select.cqn(query);
			} catch (RuntimeException e) {
				// A query that Select.cqn rejects is only logged; the builder is still created,
				// with a null query.
				logger.warn(String.format("The view %s has an unrecognized query definition: %s - Detailed error message: %s", qualifiedName, query, e));
			}
		}
		return new CdsEntityBuilder(annotations, name, qualifiedName, isAbstract, select, isView, doc);
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public Stream<CdsActionBuilder> actions() {
		return actions.values().stream();
	}

	void addAction(CdsActionBuilder action) {
		actions.put(action.getName(), action);
	}

	void addActions(List<CdsActionBuilder> actions) {
		actions.forEach(this::addAction);
	}

	public Stream<CdsFunctionBuilder> functions() {
		return functions.values().stream();
	}

	void addFunction(CdsFunctionBuilder function) {
		functions.put(function.getName(), function);
	}

	void addFunctions(List<CdsFunctionBuilder> functions) {
		functions.forEach(this::addFunction);
	}

	void addParams(List<CdsParameter> params) {
		this.params.addAll(params);
	}

	@Override
	public CdsEntity build() {
		// Building once lets every caller share one entity instance; elements, actions and
		// functions are copied into it only on this first call.
		if (impl == null) {
			impl = new CdsEntityImpl(annotations, name, qualifiedName, isAbstract(), query, params, isView,doc);
			putElements(impl);
			actions.forEach((n, ab) -> {
				// The key is read again from the builder's getName(), the same value addAction
				// used, so the built map has the same keys as the builder map.
				impl.actions.put(ab.getName(), ab.build());
			});
			functions.forEach((n, fb) -> {
				impl.functions.put(fb.getName(), fb.build());
			});
		}
		return impl;
	}

	@Override
	boolean toBeIgnored(String path) {
		// Localized entity names are skipped in addition to whatever the parent already ignores.
		return super.toBeIgnored(path) || LocaleUtils.isLocalizedEntityName(path);
	}

	/**
	 * Read-only entity whose action and function maps are filled by the enclosing builder's build,
	 * which can reach these private fields.
	 */
	private static class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

		private final boolean isAbstract;
		private final boolean isView;
		private final CqnSelect query;
		private final List<CdsParameter> params;
		private final Map<String, CdsAction> actions = new HashMap<>();
		private final Map<String, CdsFunction> functions = new HashMap<>();

		private CdsEntityImpl(Collection<CdsAnnotation<?>> annotations, String name, String qualifiedName,
				boolean isAbstract, CqnSelect query, List<CdsParameter> params, boolean isView, String doc) {
			super(annotations, qualifiedName, name, doc);
			this.isAbstract = isAbstract;
			this.query = query;
			this.params = params;
			this.isView = isView;
		}

		@Override
		public boolean isAbstract() {
			return isAbstract;
		}

		@Override
		public boolean isView() {
			return isView;
		}

		@Override
		public boolean isProjection() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Optional<CqnSelect> query() {
			// Empty for entities that are not views and for views whose query failed to parse.
			return Optional.ofNullable(query);
		}

		@Override
		public Stream<CdsParameter> params() {
			return params.stream();
		}

		@Override
		public Stream<CdsAction> actions() {
			return actions.values().stream();
		}

		@Override
		public CdsAction getAction(String name) {
			// An unknown name throws CdsOperationNotFoundException with kind ACTION; findAction
			// gives an empty Optional instead.
			return findAction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.ACTION, name, this));
		}

		@Override
		public Optional<CdsAction> findAction(String name) {
			return Optional.ofNullable(actions.get(name));
		}

		@Override
		public Stream<CdsFunction> functions() {
			return functions.values().stream();
		}

		@Override
		public CdsFunction getFunction(String name) {
			// Same lookup as getAction, reporting kind FUNCTION when the name is missing.
			return findFunction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.FUNCTION, name, this));
		}

		@Override
		public Optional<CdsFunction> findFunction(String name) {
			return Optional.ofNullable(functions.get(name));
		}
	}

}
