/*
 * Carries a key proto and its type's Identifier to the registry, which picks a parser by that
 * identifier.
 */
package serialization;

import ids.Identifier;

import proto.KeyProto;

/** A key in its serialized form: the key proto, its output prefix type and its type's identifier. */
public final class KeySerialization {
	public final KeyProto proto;
	public final Identifier identifier;

	public KeySerialization(KeyProto proto, int outputPrefixType, Identifier identifier) {
		this.proto = proto;
		this.identifier = identifier;
	}
}
