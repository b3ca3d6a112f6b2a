package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds a {@link Result}.
 */
public abstract class ResultBuilder {

	public abstract ResultBuilder rowType(CdsStructuredType rowType);

	/**
	 * Replaces the rows.
	 */
	public abstract ResultBuilder rows(Stream<? extends Map<String, ?>> rows);

	/**
	 * One count per batch, read back through rowCount(int).
	 */
	public abstract ResultBuilder rowCount(long[] rowCounts);

	/**
	 * Result.inlineCount() returns -1 when this is never called.
	 */
	public abstract ResultBuilder inlineCount(long inlineCount);

	/**
	 * Appends a batch with the given update count and data.
	 */
	public abstract ResultBuilder addUpdatedRows(long updateCount, Map<String, ?> updateData);

	/**
	 * Call last, after the rows and counts are set.
	 */
	public abstract Result result();

	/**
	 * Creates result builders.
	 */
	public interface Factory {

		ResultBuilder create();

	}

}
