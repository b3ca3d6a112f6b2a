package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * An update statement.
 */
public interface CqnUpdate extends CqnStatement {

	/**
	 * Empty when no where predicate is set.
	 */
	Optional<CqnPredicate> where();

	/**
	 * @return the first entry of update data
	 */
	Map<String, Object> data();

	/**
	 * @return the entries of update data
	 */
	List<Map<String, Object>> entries();

	/**
	 * @return the names of the elements set by the entries
	 */
	Stream<String> elements();

	@Override
	default boolean isUpdate() {
		return true;
	}

	/**
	 * Returns itself as an update; call this after isUpdate.
	 */
	@Override
	default CqnUpdate asUpdate() {
		return this;
	}

}
