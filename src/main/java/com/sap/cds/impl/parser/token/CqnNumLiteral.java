package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

import java.math.BigDecimal;

/**
 * Numeric literal. The supertypes are raw because LiteralImpl.val creates it for an unbounded
 * type parameter while CqnNumericLiteral is bounded by Number.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CqnNumLiteral<T> extends LiteralImpl implements CqnNumericLiteral {

	public CqnNumLiteral(Number value, boolean isConstant) {
		super(value, isConstant);
	}

	@Override
	public Number value() {
		// The cast holds because the constructor only takes a Number.
		return (Number) super.value();
	}

	@Override
	protected Jsonizer json() {
		if (val instanceof BigDecimal) {
			// as text, so it is read back as a decimal with all its digits, not as a double
			return Jsonizer.object("val", val.toString()).put("literal", "number");
		}
		// Numbers other than BigDecimal use the base literal form.
		return super.json();
	}

}
