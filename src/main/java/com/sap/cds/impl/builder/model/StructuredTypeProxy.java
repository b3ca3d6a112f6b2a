package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Typed view of a structured type: a dynamic proxy of an entity interface
 * {@code E extends StructuredType<E>}. The methods of StructuredType run on the wrapped type,
 * with results and lambda arguments of type E given as typed views. The interface's own methods
 * navigate: one returning an ElementRef gives that element, one returning a structured type gives
 * the association target, filtered by a Function argument if there is one. Element and entity
 * names are taken from {@link CdsName}, else from the method or interface name.
 */
public class StructuredTypeProxy implements InvocationHandler {

	private final StructuredType<?> type;
	private final Class<?> entityInterface;

	private StructuredTypeProxy(StructuredType<?> type, Class<?> entityInterface) {
		this.type = type;
		this.entityInterface = entityInterface;
	}

	public static <T extends StructuredType<T>> T create(Class<T> type) {
		CdsName name = type.getAnnotation(CdsName.class);
		return create(StructuredTypeImpl.structuredType(name != null ? name.value() : type.getSimpleName()), type);
	}

	@SuppressWarnings("unchecked")
	public static <T extends StructuredType<T>> T create(StructuredType<?> type, Class<T> entityInterface) {
		return (T) proxy(type, entityInterface);
	}

	/**
	 * The structured type wrapped by the proxy.
	 */
	public static StructuredType<?> entity(Proxy proxy) {
		// Throws ClassCastException if the proxy's handler is not a StructuredTypeProxy.
		return ((StructuredTypeProxy) Proxy.getInvocationHandler(proxy)).type;
	}

	private static Object proxy(StructuredType<?> type, Class<?> entityInterface) {
		// Unwrapping first means a proxy never wraps another proxy, so calls always reach the
		// untyped type directly.
		StructuredType<?> inner = type instanceof Proxy ? entity((Proxy) type) : type;
		return Proxy.newProxyInstance(entityInterface.getClassLoader(), new Class<?>[] { entityInterface },
				new StructuredTypeProxy(inner, entityInterface));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Equality is proxy identity; delegating would compare the wrapped type with the proxy.
		// hashCode and toString still go to the wrapped type.
		if (method.getDeclaringClass() == Object.class && method.getName().equals("equals")) {
			return proxy == args[0];
		}
		// Methods of StructuredType, its supertypes and Object run on the wrapped type; only the
		// entity interface's own methods reach the navigation below.
		if (method.getDeclaringClass().isInstance(type)) {
			return delegate(proxy, method, args);
		}
		CdsName annotation = method.getAnnotation(CdsName.class);
		String name = annotation != null ? annotation.value() : method.getName();
		if (ElementRef.class.isAssignableFrom(method.getReturnType())) {
			return type.get(name);
		}
		// Any other return type is taken as the entity interface of the association target.
		StructuredType target = (StructuredType) proxy(type.to(name), method.getReturnType());
		// Only the first argument is checked; args is null for a method without parameters.
		if (args != null && args[0] instanceof Function) {
			target.filter((Function) args[0]);
		}
		return target;
	}

	private Object delegate(Object proxy, Method method, Object[] args) throws Throwable {
		// Null stays null, so methods without parameters are invoked with no arguments.
		Object[] typedArgs = args == null ? null : Arrays.stream(args).map(this::typedArg).toArray();
		Object result;
		try {
			result = method.invoke(type, typedArgs);
		} catch (InvocationTargetException e) {
			// Rethrows the exception of the wrapped type, so callers see it rather than the
			// reflective wrapper.
			throw e.getCause();
		}
		// Fluent methods returning the wrapped type return the proxy, so a chain keeps the typed
		// view.
		if (result == type) {
			return proxy;
		}
		// an expand of E sorts by functions over E, so it is rebuilt on the typed view
		if (result instanceof ExpandBuilder) {
			ExpandBuilder<?> expand = (ExpandBuilder<?>) result;
			return ExpandBuilder.expand((StructuredType) proxy, expand.lazy()).items(expand.items());
		}
		// a result declared as E
		if (result instanceof StructuredType && !(result instanceof Proxy)
				&& method.getGenericReturnType() instanceof TypeVariable) {
			// Results of other declared types, such as refs or lists, are returned unchanged.
			return proxy((StructuredType<?>) result, entityInterface);
		}
		return result;
	}

	/**
	 * Functions over E, also inside lists, are applied to typed views.
	 */
	@SuppressWarnings("unchecked")
	private Object typedArg(Object arg) {
		if (arg instanceof Function) {
			Function<Object, ?> f = (Function<Object, ?>) arg;
			// The wrapped type passes its own untyped instance to the function; giving it a view
			// lets the lambda call the entity interface's methods. Views pass through unchanged.
			return (Function<Object, ?>) t -> f.apply(t instanceof StructuredType && !(t instanceof Proxy)
					? proxy((StructuredType<?>) t, entityInterface)
					: t);
		}
		if (arg instanceof List) {
			// Covers list arguments such as expand(List) items; the list is rebuilt, not changed.
			return ((List<?>) arg).stream().map(this::typedArg).collect(Collectors.toList());
		}
		return arg;
	}

}
