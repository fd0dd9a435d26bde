/*
 * A mutable box for one long, starting at zero and written in place.
 */
package holders;

public final class ValueHolder {
    public long value;
}
