/*
 * One shared registry, reached through instance, turns key serializations into keys and back. Each
 * lookup reads whatever SerializationRegistry registryRef holds at that moment. It throws
 * GeneralSecurityException when nothing is registered for the serialization or key.
 */
package serialization;

import app.security.Key;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class KeyRegistry {
	public static final KeyRegistry instance = new KeyRegistry();

	public final AtomicReference<SerializationRegistry> registryRef = new AtomicReference<>(new SerializationRegistry());

	public Key parseKey(KeySerialization serialization) throws GeneralSecurityException {
		// The lookup uses a fresh ParserIndex. Being a record, it matches a registered index with
		// the same class and an equal identifier.
		Function<KeySerialization, Key> parser = registryRef.get().parsers.get(new ParserIndex(KeySerialization.class, serialization.identifier));
		if (parser == null) {
			throw new GeneralSecurityException("No key parser for " + serialization.identifier.typeUrl());
		}
		return parser.apply(serialization);
	}

	public KeySerialization serializeKey(Key key) throws GeneralSecurityException {
		// The lookup goes by the key's exact runtime class, so a subclass of a registered key
		// class finds nothing.
		Function<Key, KeySerialization> serializer = registryRef.get().serializers.get(key.getClass());
		if (serializer == null) {
			throw new GeneralSecurityException("No key serializer for " + key.getClass().getName());
		}
		return serializer.apply(key);
	}
}
