package com.sap.cds.ql;

/**
 * Parses CQN JSON strings into statements.
 */
public interface CqnParser {

	/**
	 * Each method expects the JSON of the matching statement kind.
	 */
	Select<StructuredType<?>> select(String cqn);

	Insert insert(String cqn);

	Upsert upsert(String cqn);

	Update<StructuredType<?>> update(String cqn);

	Delete<StructuredType<?>> delete(String cqn);

}
