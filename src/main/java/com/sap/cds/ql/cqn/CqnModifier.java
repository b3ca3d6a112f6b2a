package com.sap.cds.ql.cqn;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;

import java.time.temporal.Temporal;

/**
 * A {@link Modifier} specialization that hands each literal over as its plain value together with its CDS type, so
 * that the literal can be modified via {@link #literal(Object, String)}.
 */
public interface CqnModifier extends Modifier {

	@Override
	default CqnValue literal(CqnLiteral<?> literal) {
		// Unpacks the literal into its plain value and its CDS type, with null when there is no
		// type.
		return literal(literal.value(), literal.type().orElse(null));
	}

	/**
	 * Implement this method if you want to modify the literal.
	 * 
	 * @param value   the value of the literal
	 * @param cdsType the CDS type, or <code>null</code>
	 * @return the value that will be put into the {@link CqnStatement}
	 */
	default Value<?> literal(Object value, String cdsType) {
		// Rebuilds a literal of the same value and type, so the default leaves the statement
		// unchanged.
		return CQL.val(value).type(cdsType);
	}

	default Value<?> literal(String val, String cdsType) {
		// The typed overloads all forward to the Object variant, so overriding that one method
		// covers every literal kind.
		return literal((Object) val, cdsType);
	}

	default Value<?> literal(Number number, String cdsType) {
		return literal((Object) number, cdsType);
	}

	default Value<?> literal(Boolean bool, String cdsType) {
		return literal((Object) bool, cdsType);
	}

	default Value<?> literal(Temporal temporal, String cdsType) {
		return literal((Object) temporal, cdsType);
	}

}
