package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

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

	@Deprecated
	Kind getKind();

	/**
	 * The two statement kinds this interface covers, as its doc lists.
	 */
	enum Kind {
		INSERT, UPSERT
	}

}
