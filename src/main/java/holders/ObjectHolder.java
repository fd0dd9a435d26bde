/*
 * A mutable box for one object; everyone holding the box sees each write.
 */
package holders;

public final class ObjectHolder {
    public Object value;
}
