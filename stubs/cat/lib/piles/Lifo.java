/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): Lifo, a plain stack.
 */
package cat.lib.piles;

import java.util.ArrayList;

public class Lifo {
	private final ArrayList<Object> items = new ArrayList<Object>();

	public void push(Object o) {
		items.add(o);
	}

	public Object pop() {
		return items.remove(items.size() - 1);
	}

	public Object peek() {
		return items.get(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}
}
