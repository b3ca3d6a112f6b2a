/*
 * Represents the boolean literals true and false as values that can also act as query predicates,
 * using only the two shared instances TRUE and FALSE. Combining them with not, and or or is
 * simplified at build time: the literal's own value decides whether the other operands are
 * dropped, returned as they are, or joined into a conjunction or disjunction.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral, Predicate {

	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);
	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);

	private final boolean bool;

	private CqnBoolLiteral(boolean bool) {
		super(bool, false);
		this.bool = bool;
	}

	/**
	 * Returns one of the two shared instances, because the private constructor is used only for
	 * TRUE and FALSE, so an identity comparison with those constants holds.
	 */
	public static CqnBoolLiteral valueOf(boolean val) {
		return val ? TRUE : FALSE;
	}

	@Override
	public Predicate not() {
		return bool ? FALSE : TRUE;
	}

	@Override
	public Predicate and(CqnPredicate other, CqnPredicate... more) {
		// false AND anything is false, so the operands are ignored; true AND x reduces to x
		// itself, and true AND x, y reduces to the conjunction of x and y.
		if (!bool)
			return FALSE; // not other !!!
		if (more.length == 0)
			return (Predicate) other;
		return (Predicate) Stream.concat(Stream.of(other), Stream.of(more)).collect(Conjunction.and());
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		if (bool)
			return TRUE; // not other !!!
		if (more.length == 0)
			return (Predicate) other;
		return (Predicate) list(other, more).stream().collect(Disjunction.or());
	}

	@Override
	public Value<Boolean> type(String cdsType) {
		return this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		CqnBooleanLiteral.super.accept(visitor);
	}

	private static List<CqnPredicate> list(CqnPredicate other, CqnPredicate... more) {
		List<CqnPredicate> predicates = new ArrayList<>(more.length + 1);
		predicates.add(other);
		predicates.addAll(Arrays.asList(more));
		return predicates;
	}

}
