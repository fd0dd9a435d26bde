/*
 * Renders bytes as text, one transformed piece per byte with the separator between pieces. With
 * Transforms kind 5, the bytes {1, -1} and ":" give "01:ff", and an empty array gives "".
 */
package collections;

import transforms.Transforms;

public final class ArraysExt {
	/**
	 * Joins the transformed bytes with the separator. The mask tells which further arguments were
	 * left at their defaults (no prefix, postfix or limit); only those defaults are offered.
	 */
	public static String joinToString(byte[] bytes, String separator, Transforms transform, int mask) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(transform.apply(bytes[i]));
		}
		return builder.toString();
	}
}
