/*
 * Two concurrent maps: parser index to parser, and key class to serializer. Entries can be added
 * while lookups run.
 */
package serialization;

import app.security.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class SerializationRegistry {
	public final Map<ParserIndex, Function<KeySerialization, Key>> parsers = new ConcurrentHashMap<>();
	public final Map<Class<? extends Key>, Function<Key, KeySerialization>> serializers = new ConcurrentHashMap<>();
}
