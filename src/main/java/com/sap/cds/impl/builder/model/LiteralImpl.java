/*
 * Builds typed CQN literal values. The static val and constant factories pick a concrete literal
 * class from the runtime type of the value. The shared base keeps the value, a CDS base type
 * derived from its Java class, and a constant flag. value() turns a UUID-typed string back into a
 * UUID, is() settles comparisons the literal can decide alone, and type() lets an explicit type
 * name replace the derived one.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBinLiteral;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.CqnTempLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.time.temporal.Temporal;
import java.util.Optional;

public abstract class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	protected final T val;
	protected CdsBaseType cdsType;

	private final boolean isConstant;

	protected LiteralImpl(T value, boolean isConstant) {
		this.val = value;
		// Dereferences value, so a null value fails here with NullPointerException; the val
		// factory checks for null before any constructor is reached.
		this.cdsType = CdsTypeUtils.cdsType(value.getClass());
		this.isConstant = isConstant;
	}

	public static <T> Literal<T> val(T val, boolean isConstant) {

		if (val == null) {
			throw new IllegalArgumentException("Literal value must not be null.");
		}
		// The first matching branch wins: an Integer is a Number and becomes a CqnNumLiteral.
		// Booleans go through CqnBoolLiteral.valueOf, which takes no constant flag.
		if (val instanceof String) {
			return (Literal<T>) new CqnStrLiteral((String) val, isConstant);
		} else if (val instanceof Number) {
			return new CqnNumLiteral<>((Number) val, isConstant);
		} else if (val instanceof Boolean) {
			return (Literal<T>) CqnBoolLiteral.valueOf((Boolean) val);
		} else if (val instanceof Temporal) {
			return new CqnTempLiteral<>((Temporal) val, isConstant);
		} else if (val instanceof byte[]) {
			return (Literal<T>) new CqnBinLiteral((byte[]) val, isConstant);
		} else {
			// Any other type is rejected, for example a java.util.UUID instance or a Character.
			throw new CqnSyntaxException("unexpected literal type: " + val.getClass());
		}
	}

	/**
	 * val and constant differ only in the isConstant flag they pass on.
	 */
	public static <T> Literal<T> val(T val) {
		return val(val, false);
	}

	public static <T> Literal<T> constant(T val) {
		return val(val, true);
	}

	@Override
	public boolean isConstant() {
		return isConstant;
	}

	@Override
	public T value() {

		// if a literal is of 'uuid' typed, the result data type expected from the valuer
		// is a java.util.UUID instance although we keep a string representation internally
		if (cdsType == CdsBaseType.UUID) {
			return (T) CdsTypeUtils.parseUuid(val);
		}

		return val;
	}

	@Override
	public Predicate is(T t) {
		// Null always yields FALSE because a literal never holds null. An equal value yields TRUE
		// without building a comparison: val(5).is(5) gives TRUE, while val(5).is(6) builds a
		// comparison through super.is.
		if (CqnNull.isNull(t)) {
			return CqnBoolLiteral.FALSE;
		} else if (t.equals(val)) { // no need for 'Value.is()'
			return CqnBoolLiteral.TRUE;
		} else {
			return super.is(t);
		}
	}

	@Override
	public Predicate is(Value<T> t) {
		if (CqnNull.isNull(t)) {
			return CqnBoolLiteral.FALSE;
		} else if (t.isLiteral() && t.asLiteral().value().equals(val)) {
			return CqnBoolLiteral.TRUE;
		} else {
			return super.is(t);
		}
	}

	@Override
	public Value<?> type(String type) {
		// Does nothing when the name equals the derived type's name, so no explicit type is
		// recorded in that case. Otherwise it records the name and re-derives cdsType from it, and
		// null clears cdsType.
		if (cdsType == null || !cdsType.cdsName().equals(type)) {
			super.type(type);
			// must be cdsType(String)
			cdsType = type != null ? CdsBaseType.cdsType(type) : null;
		}

		return this;
	}

	@Override
	public Optional<String> type() {
		// Falls back to the derived CDS name when no explicit type was set; a type reset to null
		// gives none.
		return Optional.ofNullable(super.type().orElseGet(() -> cdsType != null ? cdsType.cdsName() : null));
	}

	@Override
	protected Jsonizer json() {
		// Serializes value() rather than val, so a UUID-typed literal is written from the parsed
		// UUID.
		return Jsonizer.object("val", value());
	}

}
