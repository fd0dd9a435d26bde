package serialization;

import ids.Identifier;

/** Finds a parser by the serialization class it reads and the key type's identifier. */
public record ParserIndex(Class<?> serializationClass, Identifier identifier) {
}
