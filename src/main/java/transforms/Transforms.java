/*
 * Maps a byte to text according to kind. Any kind other than 5 throws on every call.
 */
package transforms;

/** A transform picked by kind: 5 turns a byte into two lowercase hex digits. */
public final class Transforms {
	private final int kind;

	public Transforms(int kind) {
		this.kind = kind;
	}

	public String apply(byte value) {
		if (kind != 5) {
			throw new UnsupportedOperationException("Transform " + kind);
		}
		// Masking with 255 stops sign extension: -1 becomes 255 and prints "ff" rather than
		// "ffffffff".
		return String.format("%02x", value & 255);
	}
}
