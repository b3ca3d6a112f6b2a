package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnNullValue;

/**
 * The CQN null value; a single shared instance, so it can be compared by identity.
 */
public class CqnNull extends AbstractValue<Object> implements CqnNullValue {

	public static final CqnNull NULL = new CqnNull();

	private CqnNull() {
	}

	public static CqnNull getInstance() {
		return NULL;
	}

	/**
	 * True for Java null and for CQN null values.
	 */
	public static boolean isNull(Object o) {
		// True for any CqnNullValue, not only the shared instance.
		return o == null || o instanceof CqnNullValue;
	}

	@Override
	public Value<?> type(String cdsType) {
		// the shared instance stays untyped
		return this;
	}

	@Override
	protected Jsonizer json() {
		// The cast selects the Object overload, so the value is written as JSON null.
		return Jsonizer.object("val", (Object) null);
	}

}
