package com.sap.cds;

import com.sap.cds.impl.ProxyCreator;

import java.util.Map;

/**
 * Typed access to data maps through accessor interfaces.
 */
public interface Struct {

	/**
	 * Gives typed access to the data; changes through the accessor write through to the map.
	 */
	@SuppressWarnings("unchecked")
	static Accessor access(Map<String, ?> data) {
		// Keeps the given map itself, not a copy, so writes through the proxy change the caller's
		// map.
		return new Accessor((Map<String, Object>) data);
	}

	/**
	 * Creates a proxy of an accessor interface over a map.
	 */
	interface ProxyFactory {

		<T> T proxy(Map<String, Object> map, Class<T> proxyInterface);

	}

	/**
	 * Typed access to one data map.
	 */
	final class Accessor {

		/**
		 * One proxy factory shared by all accessors.
		 */
		private static final ProxyFactory FACTORY = new ProxyCreator();

		private final Map<String, Object> data;

		private Accessor(Map<String, Object> data) {
			this.data = data;
		}

		public <T> T as(Class<T> type) {
			return FACTORY.proxy(data, type);
		}

	}

}
