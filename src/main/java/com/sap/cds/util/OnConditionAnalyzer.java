/*
 * Reads an association's on condition as a set of equalities and pairs each foreign key side with
 * the key side it equals. fkMapping walks the condition with a visitor that accepts only '='
 * comparisons joined by 'and', and hands each pair to a callback. The public methods differ only
 * in that callback. One builds a name mapping, two build value maps resolved from a source object,
 * session variables or literals, and one builds a pk-to-fk name map used to rewrite a predicate.
 * reverse flips which side of each comparison counts as the foreign key.
 */
package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Analyzes an assoc on condition.
 */
public class OnConditionAnalyzer {

	/**
	 * A reference whose first segment equals this name is taken as pointing into the association
	 * target.
	 */
	private final String associationName;
	private final boolean reverse;
	private final CqnPredicate on;
	private SessionContext sessionContext;

	public OnConditionAnalyzer(String associationName, CqnPredicate on, boolean reverse, SessionContext sessionContext) {
		this.associationName = associationName;
		this.reverse = reverse;
		this.on = on;
		this.sessionContext = sessionContext;
	}

	public OnConditionAnalyzer(String associationName, CqnPredicate on, boolean reverse) {
		this(associationName, on, reverse, SessionContext.create());
	}

	public OnConditionAnalyzer(CdsElement association, boolean reverse, SessionContext sessionContext) {
		this(association.getName(), onCondition(association), reverse, sessionContext);
	}

	public OnConditionAnalyzer(CdsElement association, boolean reverse) {
		this(association.getName(), onCondition(association), reverse);
	}

	private static CqnPredicate onCondition(CdsElement association) {
		return new AssociationAnalyzer().getOnCondition(association);
	}


	/**
	 * Returns fk mapping without leading association name. If fk is not a
	 * reference the mapping is omitted.
	 *
	 * @return fk names to pk values
	 */
	public Map<String, CqnValue> getFkMapping() {
		// The TreeMap keeps the fk names sorted. Segments equal to the association name are
		// dropped, so author.ID with association author yields the key ID; the remaining segments
		// of longer references are joined by dots.
		Map<String, CqnValue> mapping = new TreeMap<>();
		fkMapping((fk, pk) -> {
			if (fk.isRef()) {
				String key = ((CqnReference) fk).segments().stream()
						.map(s -> s.id())
						.filter(s -> !associationName.equals(s))
						.collect(Collectors.joining("."));
				mapping.put(key, pk);
			}
		});
		return mapping;
	}

	private void fkMapping(BiConsumer<CqnValue, CqnValue> consumer) {
		CqnVisitor visitor = new CqnVisitor() {

			@Override
			public void visit(CqnComparisonPredicate cmp) {
				// Any operator other than equality, and any 'or' or negation met by the visitor,
				// makes the condition unsupported, because only a conjunction of equalities pairs
				// fk names with values.
				if (!cmp.operator().equals(CqnComparisonPredicate.Operator.EQ)) {
					throw new UnsupportedOperationException("expecting comparison predicate \"=\"");
				}

				CqnValue lhs = cmp.left();
				CqnValue rhs = cmp.right();
				// With reverse false, in author.ID = author_ID the right side is not a target ref,
				// so the right side author_ID becomes the fk and author.ID the pk; reverse true
				// swaps the two roles.
				if (isRefToTarget(rhs) ^ reverse) {
					consumer.accept(lhs, rhs);
				} else {
					consumer.accept(rhs, lhs);
				}
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {
				if (connective.operator() != CqnConnectivePredicate.Operator.AND) {
					throw new UnsupportedOperationException("expecting 'and' operator");
				}
			}

			@Override
			public void visit(CqnNegation neg) {
				throw new UnsupportedOperationException("expecting 'and' operator");
			}
		};

		on.accept(visitor);
	}

	/**
	 * Returns fk names and values according to assoc mapping. Referenced pk
	 * values are taken from the provided {@code sourceObject}, session variables
	 * and literals are resolved directly.
	 *
	 * @param sourceObject the pk values
	 * @return mapping fk -> value
	 */
	public Map<String, Object> getFkValues(Map<String, Object> sourceObject) {
		Map<String, Object> fkValues = new HashMap<>();
		fkMapping((fk, pk) -> {
			addMapping(sourceObject, sessionContext, fkValues, fk, pk);
		});
		return fkValues;
	}

	/**
	 * Maps the fk names of this association's on condition to the values of the
	 * pk side, resolved without a source object.
	 */
	public Map<String, Object> getParentPkValues() {
		// Resolved against an empty map, element ref pk sides that are not session parameters map
		// to null, while literal pk sides yield their value.
		Map<String, Object> pkValues = new HashMap<>();
		fkMapping((fk, pk) -> {
			addMapping(Collections.emptyMap(), null, pkValues, fk, pk);
		});
		return pkValues;
	}

	/**
	 * Rewrites parent predicate referencing parent side of the on condition into
	 * child predicate referencing child side of on condition.
	 */
	public CqnPredicate getTargetPredicate(CqnPredicate predicate) {
		Map<String, String> pkToFkMap = new HashMap<>();
		// IsActiveEntity is seeded to map to itself, so a predicate on it is carried over under
		// the same name.
		pkToFkMap.put("IsActiveEntity", "IsActiveEntity");
		fkMapping((fk, pk) -> {
			addMapping(pkToFkMap, (CqnElementRef) pk, (CqnElementRef) fk);
		});
		return ExpressionVisitor.copy(predicate, new Modifier() {
			@Override
			public Value<?> ref(ElementRef<?> ref) {
				// Each element ref is replaced by the fk element whose pk name matches its last
				// segment. With author_ID = author.ID, a parent predicate on ID becomes one on
				// author_ID.
				return ElementRefImpl.element(pkToFkMap.get(ref.lastSegment()));
			}
		});
	}

	private static void addMapping(Map<String, Object> sourceObject, SessionContext sessionContext,
			Map<String, Object> fkValues, CqnToken fkSide, CqnToken pkSide) {
		// Fk sides that are not element refs, such as literals, carry no fk name and are skipped;
		// the key stored is only the last segment of the fk ref.
		if (!(fkSide instanceof CqnElementRef)) {
			return;
		}

		String fk = ref(fkSide).lastSegment();
		Object value = val(sourceObject, sessionContext, pkSide);
		fkValues.put(fk, value);
	}

	private void addMapping(Map<String, String> pkToFk, CqnElementRef pkSide, CqnElementRef fkSide) {
		pkToFk.put(pkSide.lastSegment(), fkSide.lastSegment());
	}

	private static Object val(Map<String, Object> sourceObject, SessionContext sessionContext, CqnToken token) {
		if (token instanceof CqnElementRef) {
			CqnElementRef elRef = ref(token);
			Optional<SessionUtils.SessionContextVariable> sessionParameter = SessionUtils.getSessionParameter(elRef,
					sessionContext);
			// A session variable on the pk side takes precedence over the source object, and its
			// value is taken from the supplier when the mapping is built.
			if(sessionParameter.isPresent()) {
				return sessionParameter.get().getValueSupplier().get();
			}
			String pk = elRef.lastSegment();
			return sourceObject.get(pk);
		}

		if (token instanceof CqnLiteral) {
			return literal(token).value();
		}

		// Pk sides other than element refs and literals cannot be turned into a value.
		throw new UnsupportedOperationException();
	}

	private boolean isRefToTarget(CqnValue token) {
		if (!(token instanceof CqnElementRef)) {
			return false;
		}

		CqnElementRef ref = ref(token);
		return associationName.equals(ref.firstSegment());
	}

	@SuppressWarnings("unchecked")
	private static CqnLiteral<Object> literal(CqnToken token) {
		return (CqnLiteral<Object>) token;
	}

	private static CqnElementRef ref(CqnToken token) {
		return (CqnElementRef) token;
	}

}
