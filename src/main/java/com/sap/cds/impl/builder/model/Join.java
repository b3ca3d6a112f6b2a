/*
 * Represents a join of two sources with an optional on condition. Visiting walks the left source,
 * then the right source, then the condition if there is one. Writing yields the lowercased join
 * type, the two sources as args and, when a condition is set, its tokens as the on array.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Locale;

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
	public StructuredTypeImpl getType() {
		return StructuredTypeImpl.builder();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
		if (on != null) {
			on.accept(visitor);
		}
	}

	@Override
	public String toJson() {
		// Locale.ROOT keeps the lowercased join type the same under any default locale.
		Jsonizer cqn = Jsonizer.object("join", type.name().toLowerCase(Locale.ROOT))
				.put("args", Arrays.asList(left, right));
		if (on != null) {
			on.tokens().forEach(cqn.array("on")::addPOJO);
		}
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
