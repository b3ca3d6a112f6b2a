package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The rows returned by a query or the counts of an update, in batches.
 */
public interface Result extends Iterable<Row>, JSONizable {

	CdsStructuredType rowType();

	@Override
	Iterator<Row> iterator();

	/**
	 * The only row; throws EmptyResultException for no row and NonUniqueResultException for more
	 * than one.
	 */
	Row single();

	<T> T single(Class<T> type);

	Optional<Row> first();

	<T> Optional<T> first(Class<T> type);

	Stream<Row> stream();

	<T> Stream<T> streamOf(Class<T> type);

	List<Row> list();

	<T> List<T> listOf(Class<T> type);

	/**
	 * The row count summed over all batches.
	 */
	long rowCount();

	/**
	 * The row count of one batch; rowCount() is the sum over all batches.
	 */
	long rowCount(int batch);

	/**
	 * Each addUpdatedRows call on a ResultBuilder appends one batch.
	 */
	int batchCount();

	/**
	 * The inline count, or -1 when it is not set.
	 */
	long inlineCount();

}
