/*
 * Builds query results: the setters fill in the row type, rows, per-batch row counts and an inline
 * count, and result() wraps the current values in a MaterializedResult that answers every read
 * from memory. Each incoming map is wrapped as a Row through RowImpl.row. The counts array gives
 * both the rowCount() total and batchCount(). from() turns a MaterializedResult back into a
 * builder so it can be extended, and the nested Factory returns a fresh builder on each create().
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ResultImpl extends ResultBuilder {

	private CdsStructuredType rowType;
	private List<Row> rows = new ArrayList<>(0);
	/**
	 * One entry per batch; it starts empty, so until counts are set or added, batchCount() is 0
	 * and rowCount() sums to 0.
	 */
	private long[] rowCounts = new long[0];
	/**
	 * Stays -1 until inlineCount is set, and result() passes it on unchanged.
	 */
	private long inlineCount = -1;

	/**
	 * Only a MaterializedResult can be reopened. Its rows are copied into a new list, so rows
	 * added to the builder leave the source's row list untouched, while the counts array is taken
	 * by reference.
	 */
	public static ResultImpl from(Result result) {
		if (result instanceof MaterializedResult) {
			ResultImpl builder = new ResultImpl();
			MaterializedResult r = (MaterializedResult) result;
			builder.rowType = r.rowType;
			builder.rows = new ArrayList<>();
			r.rows.forEach(builder.rows::add);
			builder.rowCounts = r.rowCounts;
			builder.inlineCount = r.inlineCount;
			return builder;
		} else {
			// Every other Result implementation is rejected, and a null argument fails with
			// NullPointerException at getClass().
			throw new UnsupportedOperationException(
					"Result builder not yet supported for type: " + result.getClass().getName());
		}
	}

	public ResultImpl rows(List<? extends Map<String, ?>> rows) {
		return rows(rows.stream());
	}

	@Override
	public ResultImpl rowType(CdsStructuredType rowType) {
		this.rowType = rowType;
		return this;
	}

	@Override
	public ResultImpl rows(Stream<? extends Map<String, ?>> rows) {
		// Each map becomes a Row, and maps that are already rows are reused as they are.
		this.rows = rows.map(RowImpl::row).collect(Collectors.toList());
		return this;
	}

	@Override
	public ResultImpl rowCount(long[] rc) {
		// The array is copied, so later changes to the caller's array don't alter the stored
		// counts.
		this.rowCounts = Arrays.copyOf(rc, rc.length);
		return this;
	}

	@Override
	public ResultImpl inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Result result() {
		return new MaterializedResult(rowType, rows, rowCounts, inlineCount);
	}

	/**
	 * Total over all batches, e.g. {2, 0, 3} gives 5; an empty array gives 0.
	 */
	private static long countRows(long[] counts) {
		return Arrays.stream(counts).sum();
	}

	private static class MaterializedResult implements Result {

		private final CdsStructuredType rowType;
		private final Iterable<Row> rows;
		private final long[] rowCounts;
		private final long inlineCount;

		public MaterializedResult(CdsStructuredType rowType, Iterable<Row> rows, long[] rowCounts, long inlineCount) {
			this.rowType = rowType;
			this.rows = rows;
			this.rowCounts = rowCounts;
			this.inlineCount = inlineCount;
		}

		@Override
		public CdsStructuredType rowType() {
			return rowType;
		}

		@Override
		public String toJson() {
			return Jsonizer.json(rows);
		}

		@Override
		public String toString() {
			return toJson();
		}

		@Override
		public Iterator<Row> iterator() {
			return rows.iterator();
		}

		@Override
		public Row single() {
			Iterator<Row> iterator = iterator();
			if (!iterator.hasNext()) {
				throw new EmptyResultException("Result is empty");
			} else {
				Row row = iterator.next();
				if (iterator.hasNext()) {
					throw new NonUniqueResultException("Result contains more than one row");
				} else {
					return row;
				}
			}
		}

		@Override
		public <T> T single(Class<T> type) {
			return single().as(type);
		}

		@Override
		public Optional<Row> first() {
			return stream().findFirst();
		}

		@Override
		public <T> Optional<T> first(Class<T> type) {
			return stream().findFirst().map(row -> row.as(type));
		}

		@Override
		public Stream<Row> stream() {
			return StreamSupport.stream(rows.spliterator(), false);
		}

		@Override
		public <T> Stream<T> streamOf(Class<T> type) {
			return stream().map(row -> row.as(type));
		}

		@Override
		public List<Row> list() {
			return Lists.newArrayList(rows.iterator());
		}

		@Override
		public <T> List<T> listOf(Class<T> type) {
			return streamOf(type).collect(Collectors.toList());
		}

		@Override
		public long rowCount() {
			return ResultImpl.countRows(rowCounts);
		}

		@Override
		public long rowCount(int batch) {
			// batch is a zero-based index into the counts, and an index out of range throws
			// ArrayIndexOutOfBoundsException.
			return rowCounts[batch];
		}

		@Override
		public int batchCount() {
			return rowCounts.length;
		}

		@Override
		public long inlineCount() {
			return inlineCount;
		}

	}

	@Override
	public ResultBuilder addUpdatedRows(long updateCount, Map<String, ?> updateData) {
		int length = rowCounts.length;
		long[] newCounts = new long[length + 1];
		System.arraycopy(rowCounts, 0, newCounts, 0, length);
		newCounts[length] = updateCount;
		rowCounts = newCounts;
		if (updateCount == 0L) {
			updateData = new HashMap<>();
		}
		rows.add(RowImpl.row(updateData));
		return this;
	}

	public static class Factory implements ResultBuilder.Factory {

		@Override
		public ResultBuilder create() {
			// Each call returns a new builder with no state shared with earlier ones.
			return new ResultImpl();
		}

	}
}
