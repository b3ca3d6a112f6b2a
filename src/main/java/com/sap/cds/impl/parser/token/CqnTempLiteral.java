package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.util.CdsTypeUtils;

import java.time.temporal.Temporal;

/**
 * Date, time or timestamp literal, written as ISO text with its literal kind. The supertypes are
 * raw for the same reason as in CqnNumLiteral.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CqnTempLiteral<T> extends LiteralImpl implements CqnTemporalLiteral {

	public CqnTempLiteral(Temporal value, boolean isConstant) {
		super(value, isConstant);
	}

	@Override
	public Temporal value() {
		// The cast holds because the constructor only takes a Temporal.
		return (Temporal) super.value();
	}

	@Override
	protected Jsonizer json() {
		// The kind follows the value's Java class, so a date and a timestamp are written with
		// different kinds.
		String kind = CdsTypeUtils.cdsTypeShortName(CdsTypeUtils.cdsType(val.getClass()).cdsName());
		return Jsonizer.object("val", val).put("literal", kind);
	}

}
