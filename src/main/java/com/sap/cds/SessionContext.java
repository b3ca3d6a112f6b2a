package com.sap.cds;

import java.time.Instant;
import java.util.Locale;

/**
 * The values that session variables such as {@code $user.id}, {@code $now} or {@code $at.from}
 * resolve to.
 */
public interface SessionContext {

	/**
	 * @return the id of the current user ({@code $user.id}), or null if unknown
	 */
	String getUserId();

	/**
	 * @return the locale of the current user ({@code $user.locale})
	 */
	Locale getLocale();

	/**
	 * @return the tenant of the current user ({@code $user.tenant}), or null if unknown
	 */
	String getTenant();

	/**
	 * @return the current time of the session ({@code $now})
	 */
	Instant getNow();

	/**
	 * @return the start of the validity period ({@code $at.from})
	 */
	Instant getValidFrom();

	/**
	 * @return the end of the validity period ({@code $at.to})
	 */
	Instant getValidTo();

	/**
	 * Creates a context without user and tenant, with the default locale, whose time and validity
	 * period are fixed to the moment of creation.
	 *
	 * @return the session context
	 */
	static SessionContext create() {
		// Captured once, so getNow, getValidFrom and getValidTo all return this same instant on
		// every call.
		Instant now = Instant.now();
		// Read at creation; later changes to the default locale don't reach this context.
		Locale locale = Locale.getDefault();
		return new SessionContext() {

			@Override
			public String getUserId() {
				return null;
			}

			@Override
			public Locale getLocale() {
				return locale;
			}

			@Override
			public String getTenant() {
				return null;
			}

			@Override
			public Instant getNow() {
				return now;
			}

			@Override
			public Instant getValidFrom() {
				return now;
			}

			@Override
			public Instant getValidTo() {
				return now;
			}
		};
	}

}
