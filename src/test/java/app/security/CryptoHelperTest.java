/*
 * Robolectric tests for CryptoHelper's static helpers: the Poly1305 tag, keyset parsing and
 * writing through KeyRegistry, log tags, layout attribute reading, and a few list and array
 * utilities. The keyset test adds its entries to the live shared registry.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Log;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import layout.LayoutProperties;

import org.fenvenor.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import serialization.Identifiers;
import serialization.KeyRegistry;
import serialization.KeySerialization;
import serialization.LegacyKey;
import serialization.ParserIndex;
import serialization.SerializationRegistry;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {
	private static final HexFormat HEX = HexFormat.of();

	/**
	 * The tag must match a fixed expected value. An empty message gives the key's last 16 bytes,
	 * because Poly1305 adds that half to an accumulator that stays zero. A 31-byte key is refused.
	 */
	@Test
	public void poly1305GivesTheRfc8439TagAndRejectsOtherKeyLengths() {
		byte[] key = HEX.parseHex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
		byte[] tag = CryptoHelper.computePoly1305(key, "Cryptographic Forum Research Group".getBytes());
		assertEquals("a8061dc1305136c6c22b8baf0c0127a9", HEX.formatHex(tag));
		assertArrayEquals(Arrays.copyOfRange(key, 16, 32), CryptoHelper.computePoly1305(key, new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> CryptoHelper.computePoly1305(new byte[31], new byte[1]));
	}

	/**
	 * A key class the test registers itself. It keeps its serialization so a serializer can hand
	 * it back unchanged.
	 */
	private static final class RegisteredKey extends Key {
		final KeySerialization serialization;

		RegisteredKey(KeySerialization serialization) {
			this.serialization = serialization;
		}
	}

	/**
	 * Encodes a KeyData with the given type URL and a fixed three-byte symmetric value. Equal URLs
	 * give equal bytes, which the round-trip checks rely on.
	 */
	private static byte[] keyData(String typeUrl) {
		return KeyData.newBuilder().setTypeUrl(typeUrl).setValue(ByteString.copyFrom(new byte[]{1, 2, 3}))
				.setKeyMaterialType(KeyData.KeyMaterialType.SYMMETRIC).build().toByteArray();
	}

	@Test
	public void keysetsRoundTripThroughTheRegistryOrAsLegacyKeys() throws Exception {
		// No parser knows this URL, so parsing yields a LegacyKey, and writing it back must
		// reproduce the input bytes.
		byte[] legacy = keyData("type.googleapis.com/test.Unregistered");
		assertTrue(CryptoHelper.parseKeyset(legacy) instanceof LegacyKey);
		assertArrayEquals(legacy, CryptoHelper.serializeKeyset(CryptoHelper.parseKeyset(legacy)));

		String typeUrl = "type.googleapis.com/test.Registered";
		// This is the shared registry itself, so the entries put below are seen by CryptoHelper's
		// lookups.
		SerializationRegistry registry = KeyRegistry.instance.registryRef.get();
		registry.parsers.put(new ParserIndex(KeySerialization.class, Identifiers.toIdentifier(typeUrl)), RegisteredKey::new);
		// With only a parser registered, parsing works but writing fails, because serializeKey
		// finds no serializer for RegisteredKey.
		assertThrows(GeneralSecurityException.class, () -> CryptoHelper.serializeKeyset(CryptoHelper.parseKeyset(keyData(typeUrl))));
		registry.serializers.put(RegisteredKey.class, key -> ((RegisteredKey) key).serialization);
		Key key = CryptoHelper.parseKeyset(keyData(typeUrl));
		assertTrue(key instanceof RegisteredKey);
		assertArrayEquals(keyData(typeUrl), CryptoHelper.serializeKeyset(key));

		// The proto is null, but the missing parser is reported before anything touches it.
		KeySerialization unparsable = new KeySerialization(null, 0, Identifiers.toIdentifier("type.googleapis.com/test.None"));
		assertThrows(GeneralSecurityException.class, () -> KeyRegistry.instance.parseKey(unparsable));
		// A single byte that isn't a valid proto must fail with exactly this message.
		GeneralSecurityException notProto = assertThrows(GeneralSecurityException.class, () -> CryptoHelper.parseKeyset(new byte[]{(byte) 0xff}));
		assertEquals("Failed to parse proto", notProto.getMessage());
	}

	@Test
	public void logsUnderTagsCutToTwentyThreeCharactersBeforeSdk26() {
		ShadowLog.setLoggable("TRuntime.Updates", Log.DEBUG);
		// The format arguments are applied: "version %d" with 7 gives "version 7".
		CryptoHelper.logDebug("Updates", "version %d", 7);
		Exception failure = new Exception("boom");
		CryptoHelper.logError("Updates", "download failed", failure);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TRuntime.Updates");
		assertEquals("version 7", logs.get(0).msg);
		assertEquals("download failed", logs.get(1).msg);
		assertSame(failure, logs.get(1).throwable);

		// At the current SDK the tag keeps all 29 characters: 9 of prefix plus 20 given. At SDK 25
		// it is cut to 23, which leaves 14 given letters.
		assertEquals("TRuntime.abcdefghijklmnopqrst", CryptoHelper.makeLogTag("abcdefghijklmnopqrst"));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		assertEquals("TRuntime.abcdefghijklmn", CryptoHelper.makeLogTag("abcdefghijklmnopqrst"));
	}

	/**
	 * "horizontal" reads as 0 and the other three as given. With no attributes, orientation is 1,
	 * span count 1 and both flags false.
	 */
	@Test
	public void styleAttributesAreReadWithTheirDefaults() {
		LayoutProperties set = CryptoHelper.parseStyleAttributes(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.orientation, "horizontal").addAttribute(R.attr.spanCount, "3")
				.addAttribute(R.attr.reverseLayout, "true").addAttribute(R.attr.stackFromEnd, "true").build(), 0, 0);
		assertEquals(List.of(0, 3, true, true), List.of(set.orientation, set.spanCount, set.reverseLayout, set.stackFromEnd));
		LayoutProperties unset = CryptoHelper.parseStyleAttributes(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build(), 0, 0);
		assertEquals(List.of(1, 1, false, false), List.of(unset.orientation, unset.spanCount, unset.reverseLayout, unset.stackFromEnd));
	}

	@Test
	public void smallHelpers() {
		// The list holds one element and can't grow.
		List<Object> list = CryptoHelper.wrapInList("one");
		assertEquals(List.of("one"), list);
		assertThrows(UnsupportedOperationException.class, () -> list.add("two"));
		Object[] items = {"a", "b", "c", "d"};
		// The first call clears indices 1 and 2, since the end is excluded. The empty range from 3
		// to 3 changes nothing.
		CryptoHelper.nullifyRange(items, 1, 3);
		CryptoHelper.nullifyRange(items, 3, 3);
		assertArrayEquals(new Object[]{"a", null, null, "d"}, items);
		// Each state prints as its upper-case name.
		assertEquals("ENABLED DISABLED DESTROYED", LifecycleState.enabled + " " + LifecycleState.disabled + " " + LifecycleState.destroyed);
	}
}
