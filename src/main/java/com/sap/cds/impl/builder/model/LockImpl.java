/*
 * Holds a lock mode and an optional timeout, which is null when the lock is built without one.
 * Only the timeout is written to JSON. The mode is not part of the output, so two locks that
 * differ only in mode write the same JSON.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnLock;

import java.util.Optional;

/**
 * Row lock of a select; written as {"wait":timeout}, or {} without a timeout.
 */
public class LockImpl implements CqnLock {

	private final Mode mode;
	private final Integer timeout;

	public LockImpl(Mode mode) {
		this.mode = mode;
		this.timeout = null;
	}

	public LockImpl(Mode mode, int timeout) {
		this.mode = mode;
		this.timeout = timeout;
	}

	@Override
	public Mode mode() {
		return mode;
	}

	@Override
	public Optional<Integer> timeout() {
		return Optional.ofNullable(timeout);
	}

	@Override
	public String toJson() {
		return timeout != null ? Jsonizer.object("wait", timeout).toJson() : "{}";
	}

	@Override
	public String toString() {
		return toJson();
	}

}
