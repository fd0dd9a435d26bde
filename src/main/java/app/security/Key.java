package app.security;

/**
 * A key that CryptoHelper.parseKeyset returns and serializeKeyset writes; a parser registered in
 * serialization.KeyRegistry gives each key type its own subclass.
 */
public abstract class Key {
}
