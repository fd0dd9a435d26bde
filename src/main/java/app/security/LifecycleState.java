/*
 * Represents lifecycle states as constant tagged values whose text form is the stored value when
 * kind is 0.
 */
package app.security;

public final class LifecycleState {
    /**
     * All three constants use kind 0 with a String value, so toString returns their names. Any
     * other kind falls back to Object.toString.
     */
    public static final LifecycleState enabled = new LifecycleState(0, "ENABLED");
    public static final LifecycleState disabled = new LifecycleState(0, "DISABLED");
    public static final LifecycleState destroyed = new LifecycleState(0, "DESTROYED");

    public final int kind;
    public final Object value;

    public LifecycleState(int kind, Object value) {
        super();
        this.kind = kind;
        this.value = value;
    }

    @Override
    public String toString() {
        // Kind 0 carries its name as the value
        switch (kind) {
            case 0:
                return (String) this.value;
            default:
                return super.toString();
        }
    }
}
