/*
 * String literal that adds the CqnStringLiteral type, which the search parser requires, to
 * inherited literal behaviour.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnStringLiteral;

public class CqnStrLiteral extends LiteralImpl<String> implements CqnStringLiteral {

	public CqnStrLiteral(String value, boolean isConstant) {
		super(value, isConstant);
	}

}
