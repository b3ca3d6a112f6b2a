package com.sap.cds.ql.cqn;

import java.util.Optional;

import com.sap.cds.JSONizable;

/**
 * The lock clause of a query.
 */
public interface CqnLock extends JSONizable {

	Mode mode();

	/**
	 * @return the time in seconds to wait for the lock, if set
	 */
	Optional<Integer> timeout();

	enum Mode {
		/**
		 * Each mode keeps its CQN key; for example, EXCLUSIVE maps to forUpdate.
		 */
		EXCLUSIVE("forUpdate"), SHARED("forShareLock");

		private final String csn;

		Mode(String csn) {
			this.csn = csn;
		}

		/**
		 * @return the key of the lock clause in CQN
		 */
		public String csn() {
			return csn;
		}
	}

}
