/*
 * Keeps a serialization exactly as it arrived; the tests expect writing it back to give the same
 * bytes.
 */
package serialization;

import app.security.Key;

/** A key of a type with no registered parser: it keeps its serialization as it came. */
public final class LegacyKey extends Key {
	public final KeySerialization serialization;

	public LegacyKey(KeySerialization serialization) {
		this.serialization = serialization;
	}
}
