// Stand-in for Flutter's Android embedding (the reply to a method call); not Flutter's code.
package calls;

/**
 * Has no error reply, unlike Flutter's Result, which also offers error.
 */
public interface CallResult {
    void reply(Object result);

    void notImplemented();
}
