package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.ql.cqn.CqnPlain;

import java.util.Collections;

/**
 * A plain (unquoted) CQN token such as an operator or a keyword, written as a JSON string.
 */
public class CqnPlainImpl extends AbstractValue<Object> implements CqnPlain {

	/**
	 * Shared operator tokens; plain(String) always creates a new instance, because type() changes
	 * the instance it is called on.
	 */
	public static final CqnPlainImpl AND = new CqnPlainImpl("and");
	public static final CqnPlainImpl OR = new CqnPlainImpl("or");
	public static final CqnPlainImpl NOT = new CqnPlainImpl("not");
	/**
	 * The parser inserts LPAREN and RPAREN around inlined xpr tokens; tokens are matched by text,
	 * not by identity.
	 */
	public static final CqnPlainImpl LPAREN = new CqnPlainImpl("(");
	public static final CqnPlainImpl RPAREN = new CqnPlainImpl(")");

	private final String plain;

	/**
	 * Private, so instances come only from the shared constants or plain(String).
	 */
	private CqnPlainImpl(String plain) {
		this.plain = plain;
	}

	public static CqnPlainImpl plain(String plain) {
		return new CqnPlainImpl(plain);
	}

	@Override
	public String plain() {
		return plain;
	}

	@Override
	public String toJson() {
		// A typed plain needs an object to carry the cast.
		return type().isPresent() ? super.toJson() : Jsonizer.json(plain);
	}

	@Override
	protected Jsonizer json() {
		// Used only for a typed plain: {"xpr":[plain]} is the object to which the base class adds
		// the cast.
		return Jsonizer.object("xpr", Collections.singletonList(plain));
	}

}
