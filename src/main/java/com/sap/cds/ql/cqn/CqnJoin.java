package com.sap.cds.ql.cqn;

import java.util.Locale;

/**
 * A join of two sources.
 */
public interface CqnJoin extends CqnSource {

	@Override
	default boolean isJoin() {
		return true;
	}

	enum Type {
		INNER, LEFT, RIGHT, FULL;

		/**
		 * Gives the type for a CQN join value such as "inner" or "left".
		 * 
		 * @param cqnJoin the CQN join value
		 * @return the join type
		 */
		public static Type joinType(String cqnJoin) {
			// Matching ignores case via Locale.ROOT. An unknown value throws
			// IllegalArgumentException, and null throws NullPointerException.
			return valueOf(cqnJoin.toUpperCase(Locale.ROOT));
		}
	}

}
