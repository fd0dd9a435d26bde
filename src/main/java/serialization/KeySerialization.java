package serialization;

import ids.Identifier;

/** A key in its serialized form: the key proto, its output prefix type and its type's identifier. */
public final class KeySerialization {
	public final Object proto;
	public final Identifier identifier;

	public KeySerialization(Object proto, int outputPrefixType, Identifier identifier) {
		this.proto = proto;
		this.identifier = identifier;
	}
}
