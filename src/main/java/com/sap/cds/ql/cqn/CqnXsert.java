package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * An insert or upsert statement.
 * 
 * @see CqnInsert
 * @see CqnUpsert
 */
public interface CqnXsert extends CqnStatement {

	/**
	 * @return the entries to be written
	 */
	List<Map<String, Object>> entries();

	/**
	 * @return the names of the elements set by the entries
	 */
	Stream<String> elements();

	@Deprecated
	Kind getKind();

	enum Kind {
		INSERT, UPSERT
	}

}
