/*
 * Finds a name's last dot; "a.b.c" gives 3.
 */
package text;

public final class Strings {
    /** The index of the last dot in the name, or -1 when it has none. */
    public static int lastDotIndex(String name) {
        return name.lastIndexOf('.');
    }
}
