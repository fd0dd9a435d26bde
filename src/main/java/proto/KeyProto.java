/*
 * Wraps a parsed Tink KeyData so callers see only its type URL and its encoding. parseFrom rejects
 * bytes that aren't a valid KeyData with InvalidProtocolBufferException. toByteArray re-encodes,
 * and the tests expect that to reproduce the parsed bytes.
 */
package proto;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

/** A key proto, read and written through Tink's KeyData. */
public final class KeyProto {
	private final KeyData data;

	private KeyProto(KeyData data) {
		this.data = data;
	}

	public static KeyProto parseFrom(byte[] bytes, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
		return new KeyProto(KeyData.parseFrom(bytes, registry));
	}

	public String getTypeUrl() {
		return data.getTypeUrl();
	}

	public byte[] toByteArray() {
		return data.toByteArray();
	}
}
