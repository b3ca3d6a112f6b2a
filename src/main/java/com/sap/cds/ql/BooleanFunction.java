package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.reflect.CdsBaseType;

import java.util.Optional;

/**
 * A call of a function that returns a boolean and is used as a predicate.
 */
public interface BooleanFunction extends Predicate, CqnFunc {

	/**
	 * A boolean function is typed as CDS boolean.
	 */
	@Override
	default Optional<String> type() {
		// Every implementation reports the CDS boolean type unless it overrides this.
		return Optional.of(CdsBaseType.BOOLEAN.cdsName());
	}

}
