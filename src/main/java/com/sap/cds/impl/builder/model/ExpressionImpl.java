/*
 * Static helpers that build predicates: AND-joined equality checks from a map, a filter using a
 * parameter per element, a key lookup, and a search predicate. bindValues makes one copy of a
 * predicate for each value set, with every parameter replaced by that set's value, and ORs the
 * copies together.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ExpressionImpl {

	private ExpressionImpl() {
	}

	public static Predicate byParams(Collection<String> elementRefs) {
		// Maps each name to a parameter of the same name. Collectors.toMap throws
		// IllegalStateException if the collection holds a name twice.
		return matching(elementRefs.stream().collect(Collectors.toMap(p -> p, p -> CQL.param(p))));
	}

	public static Predicate matching(Map<String, ?> values) {
		List<Predicate> preds = new ArrayList<>();
		values.forEach((k, v) -> {
			// List and Map values are skipped without error. If every value is skipped, join
			// returns null.
			if (isSimple(v)) {
				preds.add(ElementRefImpl.<Object> parse(k).eq(v));
			}
		});
		return join(preds);
	}

	public static CqnPredicate bindValues(Optional<CqnPredicate> predicate, Iterable<Map<String, Object>> valueSets) {
		// An empty Optional gives null. An empty valueSets gives FALSE from the disjunction
		// collector, and a single set gives just its bound copy.
		return predicate.map(pred -> StreamSupport.stream(valueSets.spliterator(), false)
				.map(v -> bindValues(v, pred))
				.collect(Disjunction.or())
				).orElse(null);
	}

	private static CqnPredicate bindValues(Map<String, Object> values, CqnPredicate predicate) {
		return ExpressionVisitor.copy(predicate, new Modifier() {
			@Override
			public Value<?> parameter(String name, String cdsType) {
				// A parameter name missing from the map is bound as val(null).
				return CQL.val(values.get(name));
			}
		});
	}

	private static boolean isSimple(Object v) {
		return !(v instanceof List) && !(v instanceof Map);
	}

	public static SearchPredicate search(String searchTerm) {
		return new SearchPredicate(searchTerm);
	}
	public static Predicate byId(Object idValue) {
		return ElementRefImpl.<Object> key().eq(idValue);
	}
	@SuppressWarnings("unchecked")
	public static <T extends CqnPredicate> T join(List<T> preds) {
		// No predicates give null, one is returned as is, and two or more are wrapped in one flat
		// Conjunction.
		if (preds.size() == 1) {
			return preds.get(0);
		}
		if (preds.size() > 1) {
			return (T) new Conjunction(preds);
		}
		return null;
	}
}
