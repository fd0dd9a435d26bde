/*
 * Builds a key type's Identifier from its type URL, so equal URLs give equal map keys.
 */
package serialization;

import ids.Identifier;

public final class Identifiers {
	public static Identifier toIdentifier(String typeUrl) {
		return new Identifier(typeUrl);
	}
}
