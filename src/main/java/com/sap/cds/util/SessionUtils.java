package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Resolves refs to session variables, such as {@code $user.id} or {@code $now}, against a
 * {@link SessionContext}.
 */
public class SessionUtils {

	private SessionUtils() {
	}

	/**
	 * @return the session variable the ref names; empty if it names none or if ctx is null
	 */
	public static Optional<SessionContextVariable> getSessionParameter(CqnElementRef ref, SessionContext ctx) {
		// A null context gives empty even for a known variable name.
		if (ctx == null) {
			return Optional.empty();
		}
		Supplier<?> value;
		// The segment ids are joined with dots, so the ref ["$user", "id"] matches "$user.id".
		switch (ref.segments().stream().map(CqnReference.Segment::id).collect(Collectors.joining("."))) {
		case CdsConstants.$NOW:
			// Method references bind ctx, so the value is read on each get call, not here.
			value = ctx::getNow;
			break;
		case "$at.from":
			value = ctx::getValidFrom;
			break;
		case "$at.to":
			value = ctx::getValidTo;
			break;
		// "$user" and "$user.id" both resolve to the user id.
		case CdsConstants.$USER:
		case "$user.id":
			value = ctx::getUserId;
			break;
		case CdsConstants.$USER_LOCALE:
			value = () -> LocaleUtils.getLocaleString(ctx.getLocale());
			break;
		case CdsConstants.$USER_TENANT:
			value = ctx::getTenant;
			break;
		default:
			return Optional.empty();
		}
		return Optional.of(new SessionContextVariable(value));
	}

	/**
	 * A session variable bound to a context; its value is read when the supplier is called.
	 */
	public static class SessionContextVariable {

		private final Supplier<?> valueSupplier;

		private SessionContextVariable(Supplier<?> valueSupplier) {
			this.valueSupplier = valueSupplier;
		}

		public Supplier<?> getValueSupplier() {
			return valueSupplier;
		}
	}

}
