package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;
import com.sap.cds.util.CdsModelUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Reads the join condition and the foreign key elements of an association.
 */
public class AssociationAnalyzer {

	/**
	 * Joins path segments into flat foreign key names, such as author_ID.
	 */
	private static final String UNDERSCORE = "_";

	/**
	 * A managed association gives the conjunction of {@code assoc.k = assoc_k} over its keys, with
	 * nested keys as {@code a.b.ID = a_b_ID}. An unmanaged one gives its on condition, where a
	 * backlink comparison {@code assoc.back = $self} to a managed association {@code back} of the
	 * target is expanded to {@code assoc.back_k = k} over the keys of {@code back}.
	 */
	public CqnPredicate getOnCondition(CdsElement association) {
		CdsAssociationType type = association.getType().as(CdsAssociationType.class);
		Optional<CqnPredicate> on = type.onCondition();
		// No on condition means managed: compare each key path with its flattened foreign key,
		// e.g. author.ID = author_ID.
		if (!on.isPresent()) {
			return fkCondition(association, path -> ElementRefImpl.element(path.toArray(new String[0])),
					path -> String.join(UNDERSCORE, path));
		}
		return ExpressionVisitor.copy(on.get(), new Modifier() {
			@Override
			public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
				// $self may stand on either side; other is the opposite operand, or null when
				// neither side is $self.
				Value<?> other = isSelf(rhs) ? lhs : isSelf(lhs) ? rhs : null;
				// Only equality with a ref is rewritten; any other comparison, and a ref that is
				// no backlink, is copied unchanged.
				if (op == CqnComparisonPredicate.Operator.EQ && other != null && other.isRef()) {
					return backlink(type, other.asRef()).orElseGet(() -> Modifier.super.comparison(lhs, op, rhs));
				}
				return Modifier.super.comparison(lhs, op, rhs);
			}
		});
	}

	private static boolean isSelf(Value<?> val) {
		// Only the bare one-segment $self counts, not a longer path starting with it.
		return val.isRef() && val.asRef().segments().size() == 1
				&& CdsConstants.$SELF.equals(val.asRef().firstSegment());
	}

	private static Optional<Predicate> backlink(CdsAssociationType type, CqnElementRef ref) {
		// Only two-segment refs such as assoc.back qualify, and only when the target entity is
		// known.
		if (ref.segments().size() != 2 || type.getTarget() == null) {
			return Optional.empty();
		}
		String assoc = ref.firstSegment();
		// back must be an association of the target without an on condition; its key path [back,
		// ID] gives assoc.back_ID = ID.
		return type.getTarget().findElement(ref.lastSegment())
				.filter(back -> back.getType().isAssociation()
						&& !back.getType().as(CdsAssociationType.class).onCondition().isPresent())
				.map(back -> (Predicate) fkCondition(back,
						path -> ElementRefImpl.element(assoc, String.join(UNDERSCORE, path)),
						path -> String.join(UNDERSCORE, path.subList(1, path.size()))));
	}

	/**
	 * One {@code target = fk} comparison per key path of the managed association, such as
	 * [author, ID], joined with AND.
	 */
	private static CqnPredicate fkCondition(CdsElement managed, Function<List<String>, ElementRef<Object>> target,
			Function<List<String>, String> fk) {
		// For key path [author, ID] the default functions give author.ID = author_ID.
		return CdsModelUtils.resolveManagedToOneAssociationMapping(managed)
				.flatMap(m -> m.values().stream())
				.map(path -> (CqnPredicate) target.apply(path).eq(ElementRefImpl.element(fk.apply(path))))
				.collect(Conjunction.and());
	}

	/**
	 * @return the target elements named by the explicit keys of a managed association; empty for
	 *         unmanaged ones and for managed ones without explicit keys
	 */
	public static Stream<CdsElement> refElements(CdsElement association) {
		return association.getType().as(CdsAssociationType.class).keys();
	}

}
