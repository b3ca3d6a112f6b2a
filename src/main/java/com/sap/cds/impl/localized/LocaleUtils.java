package com.sap.cds.impl.localized;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

/**
 * Static helpers for naming localized entity views and for deciding when a locale-aware collate
 * clause must be added to a statement.
 */
public class LocaleUtils {

	private final static String LOCALIZED_PREFIX = "localized";

	private LocaleUtils() {
	}

	public static String localizedEntityName(CdsEntity entity) {
		return LOCALIZED_PREFIX + "." + entity.getQualifiedName();
	}

	public static String localizedEntityName(String entity) {
		return LOCALIZED_PREFIX + "." + entity;
	}

	public static String localizedEntityName(String entity, Locale locale) {
		// Only the language takes part in the name, so "de_DE" and "de_AT" both give
		// "localized.de.<entity>"; the language goes before the entity name, unlike the
		// one-argument forms.
		return LOCALIZED_PREFIX + "." + locale.getLanguage() + "." + entity;
	}

	public static boolean isLocalizedEntityName(String entity) {
		// The trailing dot is part of the test, so a name like "localizedFoo" is not treated as
		// localized.
		return entity.startsWith(LOCALIZED_PREFIX + ".");
	}

	/**
	 * Returns the string representation of this {@code Locale} object by constructing a {@code String} by
	 * concatenating the following object elements:
	 *
	 * <ul>
	 * <li>the result of calling {@linkplain Locale#getLanguage()}</li>
	 * <li>if not empty: "_"</li>
	 * <li>the result of calling {@linkplain Locale#getCountry()}</li>
	 * <li>if not empty: "_"</li>
	 * <li>the result of calling {@linkplain Locale#getExtension(char) Locale.getExtension(char)} with
	 * the {@code 'x'} argument (if the result is not empty)</li>
	 * </ul>
	 *
	 * Note: if the result of calling {@linkplain Locale#getVariant()} is not null/empty, it is ignored.
	 *
	 * @param locale the given locale
	 *
	 * @return the string representation of this {@code Locale} object
	 */
	public static String getLocaleString(Locale locale) {
		// A null locale gives null rather than an empty string, so callers must handle null.
		if (locale != null) {
			String localeStr = locale.getLanguage();
			String country = locale.getCountry();
			if (!country.isEmpty()) {
				localeStr += "_" + country;
			}

			// Only the private-use 'x' extension is appended; for example language "en", country
			// "US", extension "abc" gives "en_US_abc".
			String extension = locale.getExtension('x');
			if ((extension != null) && !extension.isEmpty()) {
				localeStr += "_" + extension;
			}
			return localeStr;
		}
		return null;
	}

	/**
	 * Checks if the given entity is annotated with <code>@cds.localized</code>.
	 *
	 * @param entity
	 *                 the entity to check
	 * @return <code>true</code> if <code>@cds.localized</code> (explicitly or implicitly) evaluates to
	 *         <code>true</code>
	 */
	public static boolean isLocalized(CdsEntity entity) {
		Optional<CdsAnnotation<Boolean>> annotation = entity.findAnnotation("cds.localized");
		// An explicit false annotation wins over any localized elements; without it the entity
		// counts as localized only if some concrete non-association element is localized.
		if (annotation.isPresent() && Boolean.FALSE.equals(annotation.get().getValue())) {
			return false;
		}
		return entity.concreteNonAssociationElements().anyMatch(CdsElement::isLocalized);
	}

	/**
	 * Checks if the entity identified by the given target type, has @localized elements matching the elements in
	 * the given elementRefs.
	 *
	 * @param targetType
	 *                        the type of the target /bound entity
	 * @param elementRefs
	 *                        the bound elements to check
	 * @return <code>true</code> if at least one of the element refs matches a @localized element of the target /
	 *             bound entity.
	 */
	public static boolean hasLocalizedElements(CdsStructuredType targetType, Collection<CqnElementRef> elementRefs) {
		// An empty collection gives false. Each ref is resolved against targetType, so every ref
		// must name an element of that type.
		return elementRefs.stream().map(ref -> CdsModelUtils.element(targetType, ref)).anyMatch(CdsElement::isLocalized);
	}

	private static boolean hasWhereGroupByOrHavingClause(CqnStatement statement) {
		// has where clause?
		final boolean hasWhereClause;
		if (statement.isSelect()) {
			hasWhereClause = statement.asSelect().where().isPresent();
		} else if (statement.isUpdate()) {
			hasWhereClause = statement.asUpdate().where().isPresent();
		} else if (statement.isDelete()) {
			hasWhereClause = statement.asDelete().where().isPresent();
		} else {
			hasWhereClause = false;
		}

		final boolean hasGroupByClause;
		final boolean hasHavingClause;
		if (statement.isSelect()) {
			hasGroupByClause = (statement.asSelect().groupBy() != null) && !statement.asSelect().groupBy().isEmpty();
			hasHavingClause = statement.asSelect().having().isPresent();
		} else {
			hasGroupByClause = false;
			hasHavingClause = false;
		}

		// has infix filter in any ref segment
		final boolean hasInfixFilter;
		// For a select this reads the ref only when the source is a ref; the other statement kinds
		// are read through their own ref.
		if (statement.isSelect() && statement.asSelect().from().isRef() || !statement.isSelect()) {
			hasInfixFilter = statement.ref().segments().stream()
					.anyMatch(segment -> segment.filter().isPresent());
		} else {
			hasInfixFilter = false;
		}

		if (hasWhereClause || hasGroupByClause || hasHavingClause || hasInfixFilter) {
			return true;
		}
		// A select over a subquery is checked recursively, so a filter or grouping in any nested
		// source also calls for a collate clause.
		if (statement.isSelect() && statement.asSelect().from().isSelect()) {
			return hasWhereGroupByOrHavingClause(statement.asSelect().from().asSelect());
		}
		return false;
	}

	private static boolean hasSortSpecWithStringElement(CdsModel model, CqnStatement statement) {
		if (!statement.isSelect()) {
			return false;
		}

		final CdsStructuredType targetType = CqnStatementUtils.targetType(model, statement.asSelect());
		StringTypedSortSpecVisitor visitor = new StringTypedSortSpecVisitor(targetType);
		// Only string-typed element refs in the order by count; sorting by expressions over other
		// types does not set the flag.
		statement.asSelect().orderBy().forEach(s -> s.accept(visitor));
		return visitor.hasFoundStringTypedSortSpec();
	}

	/**
	 * Checks if a collate clause is needed to get the rows sorted according to the given locale.
	 * <p/>
	 * A collate clause is needed if:
	 * <ul>
	 * <li>a filter is applied</li>
	 * <li>a group by is applied</li>
	 * <li>a having is applied</li>
	 * <li>the result is sorted by element of type string</li>
	 * </ul>
	 *
	 * @param statement
	 *                       the query statement
	 * @param locale
	 *                       the given locale to check
	 * @return <code>true</code> if a collate clause is needed
	 */
	public static boolean collateClauseIsNeeded(CdsModel model, CqnStatement statement, Locale locale) {
		// Without a locale no collation can be chosen, so no collate clause is needed.
		if (locale != null) {
			return hasWhereGroupByOrHavingClause(statement) || hasSortSpecWithStringElement(model, statement);
		}
		return false;
	}

	/**
	 * Records whether any sort specification refers to an element of simple type String in the
	 * target type.
	 */
	private static class StringTypedSortSpecVisitor implements CqnVisitor {

		public boolean hasFoundStringTypedSortSpec() {
			return foundStringTypedSortSpec;
		}

		private final CdsStructuredType targetType;
		private boolean foundStringTypedSortSpec = false;

		public StringTypedSortSpecVisitor(CdsStructuredType targetType) {
			this.targetType = targetType;
		}

		@Override
		public void visit(CqnSortSpecification sortSpec) {
			sortSpec.value().accept(new CqnVisitor() {
				@Override
				public void visit(CqnElementRef elementRef) {
					// Once a string element is found, later refs are skipped so the flag cannot be
					// reset to false.
					if (!foundStringTypedSortSpec) {
						CdsElement element = CdsModelUtils.element(targetType, elementRef);
						foundStringTypedSortSpec = element.getType().isSimpleType(CdsBaseType.STRING);
					}
				}
			});
		}
	}
}
