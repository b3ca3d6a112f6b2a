package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Join of two sources, written as {"join":type,"args":[left,right],"on":[...]}.
 */
public class Join implements CqnJoin, Source<StructuredTypeImpl> {

	private final Type type;
	private final CqnSource left;
	private final CqnSource right;
	private final CqnPredicate on;

	public Join(Type type, CqnSource left, CqnSource right, CqnPredicate on) {
		this.type = type;
		this.left = left;
		this.right = right;
		this.on = on;
	}

	@Override
	public Type type() {
		return type;
	}

	@Override
	public CqnSource left() {
		return left;
	}

	@Override
	public CqnSource right() {
		return right;
	}

	@Override
	public Optional<CqnPredicate> on() {
		return Optional.ofNullable(on);
	}

	@Override
	public StructuredTypeImpl getType() {
		return StructuredTypeImpl.builder();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
		on().ifPresent(p -> p.accept(visitor));
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("join", type.name().toLowerCase(Locale.ROOT))
				.put("args", Arrays.asList(left, right));
		on().ifPresent(p -> p.tokens().forEach(cqn.array("on")::addPOJO));
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
