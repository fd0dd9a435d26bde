/*
 * Collects items into a set that drops duplicates but keeps the order they were first seen in.
 */
package collections;

import java.util.LinkedHashSet;
import java.util.Set;

public final class IterablesExt {
	public static <T> Set<T> toSet(Iterable<T> items) {
		Set<T> set = new LinkedHashSet<>();
		for (T item : items) {
			set.add(item);
		}
		return set;
	}
}
