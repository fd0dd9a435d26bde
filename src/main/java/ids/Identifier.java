package ids;

/** Names a key type by its type URL; equal URLs give equal identifiers. */
public record Identifier(String typeUrl) {
}
