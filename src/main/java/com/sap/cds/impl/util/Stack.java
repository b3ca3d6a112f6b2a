package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * LIFO stack that can also pop several elements at once, returned in the order they were pushed.
 */
public class Stack<T> {

	private final List<T> elements = new ArrayList<>();

	public void push(T t) {
		elements.add(t);
	}

	public T pop() {
		// Popping an empty stack throws IndexOutOfBoundsException.
		return elements.remove(elements.size() - 1);
	}

	/**
	 * Removes the top n elements; the oldest of them comes first in the returned list.
	 */
	public List<T> pop(int n) {
		// Push a, b, c then pop(2) gives [b, c]; pop(0) gives an empty list, and n beyond the size
		// throws.
		List<T> top = elements.subList(elements.size() - n, elements.size());
		List<T> popped = new ArrayList<>(top);
		// The copy is taken first; clearing the view then removes the elements from the stack.
		top.clear();
		return popped;
	}

}
