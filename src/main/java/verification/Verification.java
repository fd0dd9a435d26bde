/*
 * Turns a failed check into a SecurityException, so fail never returns.
 */
package verification;

public final class Verification {
	public static void fail(String message) {
		throw new SecurityException(message);
	}
}
