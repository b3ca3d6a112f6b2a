/*
 * Wraps a byte array as a literal. json() writes it as hex text from encodeHex, tagged with
 * literal kind x.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.util.CdsTypeUtils;

/**
 * Binary literal, written as hex text with the literal kind "x".
 */
public class CqnBinLiteral extends LiteralImpl<byte[]> {

	public CqnBinLiteral(byte[] value, boolean isConstant) {
		super(value, isConstant);
	}

	/**
	 * The cast selects the visitor's CqnLiteral overload.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit((CqnLiteral<?>) this);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", CdsTypeUtils.encodeHex(val)).put("literal", "x");
	}

}
