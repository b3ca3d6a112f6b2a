package com.sap.cds.impl;

import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * A list view over a list of maps whose items are returned as proxies of the given interface.
 * Writes go through to the backing list.
 */
public class ProxyList<T> extends AbstractList<T> {

	private final List<Map<String, Object>> list;

	private final Class<T> type;

	public ProxyList(List<Map<String, Object>> list, Class<T> type) {
		this.list = list;
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		// Null items are returned as null, without a proxy.
		Map<String, Object> item = list.get(index);
		// Items that are already proxies are returned unchanged rather than wrapped again.
		if (item == null || item instanceof Proxy) {
			return (T) item;
		}
		// Wraps the backing map, so writes through the proxy change the list item.
		return ProxyCreator.createProxy(item, type);
	}

	@Override
	public T set(int index, T element) {
		// Read before replacing, so the returned value is the proxy of the old item.
		T previous = get(index);
		// Stores the element itself; a proxy goes into the backing list as it is.
		list.set(index, map(element));
		return previous;
	}

	@Override
	public void add(int index, T element) {
		list.add(index, map(element));
	}

	@Override
	public T remove(int index) {
		// Read before removing, so the removed item can still be returned as a proxy.
		T previous = get(index);
		list.remove(index);
		return previous;
	}

	@Override
	public int size() {
		return list.size();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object element) {
		// The item type is a Map subtype, so its proxies are maps as well.
		return (Map<String, Object>) element;
	}

}
