/*
 * Builds java.lang.reflect.Proxy instances of accessor interfaces that read and write a backing
 * Row. For each interface, a table from Method to Delegate is computed once and cached, so proxies
 * of the same interface share it. Getters read through getPath, setters write through putPath, and
 * getters returning map subtypes or lists of maps wrap their values in nested proxies on each
 * call. MapProxy looks up a delegate for the invoked method and otherwise calls the same method
 * reflectively on the row.
 */
package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsPath;
import com.sap.cds.ql.StructuredType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Creates a dynamic proxy over a map
 */
public class ProxyCreator implements Struct.ProxyFactory {

	/**
	 * Caches generic return types per method; proxyList reads them while building a mapping.
	 */
	private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();

	/**
	 * Shared across threads; the stored maps are immutable, so every MapProxy of an interface can
	 * use the same instance.
	 */
	private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING = new ConcurrentHashMap<>();

	private static final Method JSONIZABLE_TO_JSON;

	private static final Method EQUALS;

	static {
		// Both methods exist on the platform and library types, so failure here is treated as
		// impossible and raised as an AssertionError.
		try {
			JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new AssertionError("JSONizable::toJson must exist", e); //$NON-NLS-1$
		}
	}


	/**
	 * If not present yet but then computes and adds the value. Attention, the method is not atomic if computing the
	 * value fails or if it is slow!
	 *
	 * @param map the map
	 * @param key the key
	 * @param provider the provider
	 * @return the first non-<code>null</code> value associated with the given key (either existing or newly computed)
	 */
	private static <K, V> V createIfAbsentPreferGet(ConcurrentMap<K, V> map, K key, Function<? super K, ? extends V> provider) {
		// Under a race, two threads may both run the provider; putIfAbsent keeps the first stored
		// value and the other computed value is discarded, so all callers still get the same
		// instance.
		V result = map.get(key);
		if (result == null) {
			V created = provider.apply(key);
			result = map.putIfAbsent(key, created);
			if (result == null) {
				result = created;
			}
		}
		return result;
	}

	private static Type getGenericReturnType(Method method) {
		// compute method's return type or return existing
		return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, m -> m.getGenericReturnType());
	}

	@Override
	public <T> T proxy(Map<String, Object> map, Class<T> proxyInterface) {
		return createProxy(map, proxyInterface);
	}

	static <T> T createProxy(Map<String, Object> map, Class<T> proxyInterface) {
		// if absent computes mapping and adds else gets existing value
		return createProxy(map, proxyInterface,
				createIfAbsentPreferGet(CLASS_MAPPING, proxyInterface, ProxyCreator::createMapping));
	}

	static <T> T createProxy(Map<String, Object> map, Class<T> proxyInterface, Map<Method, Delegate> mapping) {
		// A Row is used as is; any other map is wrapped through RowImpl.row first.
		Row row = map instanceof Row ? (Row) map : RowImpl.row(map);
		return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class<?>[] { proxyInterface },
				new MapProxy(row, mapping));
	}

	static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
		// Methods of the interface and of its parent accessor interfaces get delegates; methods that
		// Row declares or inherits (Map, JSONizable) fall back to reflection on the row.
		ImmutableMap.Builder<Method, Delegate> delegates = Arrays.stream(type.getMethods())
				.filter(method -> !method.getDeclaringClass().isAssignableFrom(Row.class))
				.collect(ImmutableMap::builder,
						(builder, method) -> {
							// Methods that are neither ref, getters nor setters get no delegate
							// and are left to reflection in MapProxy.
							Delegate delegate = delegate(method);
							if (delegate != null) {
								builder.put(method, delegate);
							}
						},
						(b1, b2) -> b1.putAll(b2.build()));
		registerToJson(type, delegates);
		// Registered for every interface: a proxy equals itself, and otherwise the comparison is
		// passed on to the backing row.
		registerEquals(delegates);
		return delegates.build();
	}

	private static void registerToJson(Class<?> type, ImmutableMap.Builder<Method, Delegate> delegates) {
		if (JSONizable.class.isAssignableFrom(type)) {
			// Serializes the backing row through Jsonizer rather than calling a toJson method on
			// the row.
			delegates.put(JSONIZABLE_TO_JSON, (data, args, proxy) -> Jsonizer.json(data));
		}
	}

	private static void registerEquals(ImmutableMap.Builder<Method, Delegate> delegates) {
		delegates.put(EQUALS, (data, args, proxy) -> {
			Object other = args[0];
			if (proxy == other) {
				return true;
			} else {
				return data.equals(other);
			}
		});
	}

	private static Delegate delegate(Method method) {
		// Checked before the getter test, so a no-argument ref returns the row's ref wrapped in a
		// proxy of the method's declared return type.
		if ("ref".equals(method.getName()) && method.getParameterCount() == 0) {
			return (row, args, proxy) -> {
				@SuppressWarnings("unchecked")
				Class<StructuredType> type = (Class<StructuredType>) method.getReturnType();
				return StructuredTypeProxy.create(row.ref(), type);
			};
		} else if (isGetter(method)) {
			Delegate getter = getter(method);
			Class<?> type = method.getReturnType();
			// Only subtypes of Map get a nested proxy; a getter declared to return Map itself
			// gives the raw value.
			if (Map.class.isAssignableFrom(type) && !Map.class.equals(type)) {
				return proxyMap(getter, type);
			} else if (Collection.class.isAssignableFrom(type)) {
				return proxyList(method, getter);
			}
			return getter;
		} else if (isSetter(method)) {
			return setter(method);
		}
		// Null means no delegate is registered, which sends the call to reflection.
		return null;
	}

	private static Delegate getter(Method method) {
		// A CdsPath annotation takes precedence over CdsName and over the derived property name.
		String path = cdsPath(method);
		if (path != null) {
			return (data, args, proxy) -> data.getPath(path);
		}
		String name = cdsName(method);
		return (data, args, proxy) -> data.getPath(name);
	}

	private static Delegate setter(Method method) {
		String path = cdsPath(method);
		if (path != null) {
			return setter(path);
		}
		return setter(cdsName(method));
	}

	private static Delegate setter(String path) {
		return (data, args, proxy) -> {
			data.putPath(path, args[0]);
			// Returning the proxy lets setters whose return type is the interface be chained; for
			// void setters the value is ignored.
			return proxy;
		};
	}

	private static String cdsPath(Method method) {
		CdsPath annotation = method.getAnnotation(CdsPath.class);
		return annotation != null ? annotation.value() : null;
	}

	private static String cdsName(Method method) {
		CdsName annotation = method.getAnnotation(CdsName.class);
		return annotation != null ? annotation.value() : propertyName(method);
	}

	private static Delegate proxyMap(Delegate getter, Class<?> type) {
		return (data, args, proxy) -> {
			Object value = getter.invoke(data, args, proxy);
			// Null values and values that are already proxies pass through; anything else is
			// wrapped in a new proxy on every call.
			if (value != null && !(value instanceof Proxy)) {
				return createProxy((Map<String, Object>) value, type);
			}
			return value;
		};
	}

	private static Delegate proxyList(Method method, Delegate getter) {
		// For example, List<Item> with Item extending Map yields a ProxyList, List<String> yields
		// the plain getter, and a raw List fails when the mapping is built.
		Type returnType = getGenericReturnType(method);
		if (returnType instanceof ParameterizedType) {
			// Only the first type argument is inspected.
			Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
			if (type instanceof Class<?> && Map.class.isAssignableFrom((Class<?>) type)) {
				return (data, args, proxy) -> {
					Object list = getter.invoke(data, args, proxy);
					return list == null ? null : new ProxyList<>((List) list, (Class) type);
				};
			}
			return getter;
		}
		throw new CdsException(
				"Return type of accessor interface method " + method.getName() + " must be parameterized");
	}

	private static String propertyName(Method method) {
		String key = method.getName();
		// For example, "getFirstName" becomes "firstName", while "get" (length 3) and names such
		// as "isActive" stay unchanged.
		if (key.length() > 3 && (key.startsWith("set") || key.startsWith("get"))) {
			key = lowercaseFromThird(key);
		}
		return key;
	}

	private static String lowercaseFromThird(String s) {
		char[] chars = s.toCharArray();
		chars[3] = Character.toLowerCase(chars[3]);
		return new String(chars, 3, s.length() - 3);
	}

	private static boolean isGetter(Method method) {
		// Any method with no parameters and a non-void return counts, not only names starting with
		// get.
		return method.getParameterCount() == 0 && !method.getReturnType().equals(void.class);
	}

	private static boolean isSetter(Method method) {
		// Covers both void setters and fluent setters that return their own interface.
		return method.getParameterCount() == 1
				&& (method.getReturnType().equals(void.class) || method.getReturnType().equals(method.getDeclaringClass()));
	}

	@FunctionalInterface
	interface Delegate {
		/**
		 * Args is the argument array as passed by the proxy machinery, and proxy is the proxy
		 * instance on which the method was called.
		 */
		Object invoke(Row row, Object[] args, Object proxy);
	}

	private static class MapProxy implements InvocationHandler {
		private final Row row;

		private final Map<Method, Delegate> delegates;

		protected MapProxy(Row row, Map<Method, Delegate> delegates) {
			this.row = row;
			this.delegates = delegates;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Lookup is by Method equality, so the Method the proxy receives must match one
			// collected from getMethods or registered above.
			Delegate delegate = delegates.get(method);
			if (delegate != null) {
				return delegate.invoke(row, args, proxy);
			}
			// default to full reflection
			try {
				// Any failure is wrapped in CdsException, including exceptions thrown by the row's
				// own method, which arrive wrapped in InvocationTargetException.
				return method.invoke(row, args);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new CdsException("Failed to invoke method " + method.getName(), e);
			}
		}

	}

}
