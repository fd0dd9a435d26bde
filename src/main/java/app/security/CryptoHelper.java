/*
 * Groups static helpers used around app security. They cover a Poly1305 one-time authenticator
 * over 26-bit limbs, Android log tag building and gated logging, and layout attribute parsing.
 * They also parse and serialize keysets through a shared key registry, and check a downloaded APK
 * against a checksum and the installed package's name, version and signing certificates. The
 * helpers share no state: computePoly1305 relies on readUnsignedIntLE and writeLittleEndianLong
 * for byte order, and both log methods take their tag from makeLogTag. Subclasses supply getKeyId
 * and getKeyset.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import serialization.Identifiers;
import serialization.KeyRegistry;
import serialization.KeySerialization;
import serialization.LegacyKey;
import serialization.ParserIndex;
import serialization.SerializationRegistry;

import com.google.android.gms.internal.play_billing.Helpers;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import proto.KeyProto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import checks.Checks;
import collections.ArraysExt;
import collections.IterablesExt;
import ids.Identifier;
import lang.Equality;
import layout.LayoutProperties;
import styleable.Styleables;
import transforms.Transforms;
import verification.Verification;

import org.fenvenor.app.MainActivity;

public abstract class CryptoHelper {

	public CryptoHelper() {
	}

	/**
	 * Key bytes 0–15 give r and bytes 16–31 give s, and the tag is (the accumulated polynomial mod
	 * 2^130-5) + s, mod 2^128. Any key length other than 32 goes to Checks.fail and returns null.
	 * With an empty message the loop never runs, h stays zero and the tag is simply key bytes
	 * 16–31.
	 */
	public static byte[] computePoly1305(byte[] key, byte[] message) {
		if (key.length != 32) {
			Checks.fail("The key length in bytes must be 32.");
			return null;
		}
		// Clamped r, split into 26-bit limbs
		long r0 = readUnsignedIntLE(key, 0) & 67108863;
		// Each read starts at byte 3k and shifts right by 2k bits, so limb k holds bits 26k to
		// 26k+25 of r.
		long r1 = (readUnsignedIntLE(key, 3) >> 2) & 67108611;
		long r2 = (readUnsignedIntLE(key, 6) >> 4) & 67092735;
		long r3 = (readUnsignedIntLE(key, 9) >> 6) & 66076671;
		long r4 = (readUnsignedIntLE(key, 12) >> 8) & 1048575;
		// Multiplying by 5 folds product terms that would exceed 2^130 back down, since 2^130 is
		// congruent to 5 modulo 2^130-5.
		long s1 = r1 * 5;
		long s2 = r2 * 5;
		long s3 = r3 * 5;
		long s4 = r4 * 5;
		byte[] block = new byte[17];
		long h1 = 0;
		long h2 = 0;
		long h3 = 0;
		long h4 = 0;
		long h0 = 0;
		int offset = 0;
		while (offset < message.length) {
			int min = Math.min(16, message.length - offset);
			System.arraycopy(message, offset, block, 0, min);
			// The 1 byte marks the end of each block. For a full block it lands in block[16],
			// which is bit 128. For a shorter final block, say 5 bytes, it sits at block[5], and
			// the rest is zeroed so stale bytes from the previous block are not read.
			block[min] = 1;
			if (min != 16) {
				Arrays.fill(block, min + 1, 17, (byte) 0);
			}
			long m0 = h0 + (readUnsignedIntLE(block, 0) & 67108863);
			long m1 = h1 + ((readUnsignedIntLE(block, 3) >> 2) & 67108863);
			long m2 = h2 + ((readUnsignedIntLE(block, 6) >> 4) & 67108863);
			long m3 = h3 + ((readUnsignedIntLE(block, 9) >> 6) & 67108863);
			// block[16] << 24 places the full-block pad bit at bit 128, because limb 4 starts at
			// bit 104.
			long m4 = h4 + (((readUnsignedIntLE(block, 12) >> 8) & 67108863) | (block[16] << 24));
			// Multiplies (h + block) by r limb by limb: each d_k sums the products whose limb
			// indices add to k, and wrapped terms use the s values. The bits above 26 in each d
			// carry into the next one.
			long d0 = (m4 * s1) + ((m3 * s2) + ((m2 * s3) + ((m1 * s4) + (m0 * r0))));
			long d1 = (m4 * s2) + ((m3 * s3) + ((m2 * s4) + ((m1 * r0) + (m0 * r1)))) + (d0 >> 26);
			long d2 = (m4 * s3) + ((m3 * s4) + ((m2 * r0) + ((m1 * r1) + (m0 * r2)))) + (d1 >> 26);
			long d3 = (m4 * s4) + ((m3 * r0) + ((m2 * r1) + ((m1 * r2) + (m0 * r3)))) + (d2 >> 26);
			long d4 = (m4 * r0) + ((m3 * r1) + ((m2 * r2) + ((m1 * r3) + (m0 * r4)))) + (d3 >> 26);
			h4 = d4 & 67108863;
			// The carry out of limb 4 stands for multiples of 2^130, so it re-enters limb 0
			// multiplied by 5.
			long carry = ((d4 >> 26) * 5) + (d0 & 67108863);
			offset += 16;
			h2 = d2 & 67108863;
			h3 = d3 & 67108863;
			h0 = carry & 67108863;
			h1 = (d1 & 67108863) + (carry >> 26);
		}
		// Propagates carries once more after the last block, wrapping limb 4's overflow into limb
		// 0 again, so every limb fits in 26 bits before the final reduction.
		long c2 = h2 + (h1 >> 26);
		long f2 = c2 & 67108863;
		long c3 = h3 + (c2 >> 26);
		long f3 = c3 & 67108863;
		long c4 = h4 + (c3 >> 26);
		long f4 = c4 & 67108863;
		long c0 = ((c4 >> 26) * 5) + h0;
		long f0 = c0 & 67108863;
		long f1 = (h1 & 67108863) + (c0 >> 26);
		// Compute h - p and keep it only when it does not underflow
		long g0 = f0 + 5;
		long g1 = f1 + (g0 >> 26);
		long g2 = f2 + (g1 >> 26);
		long g3 = f3 + (g2 >> 26);
		long g4 = f4 + (g3 >> 26) - 67108864L;
		// g4 is negative when h < p, which makes keepMask all ones and selects the f limbs.
		// Otherwise the g limbs, which hold h - p, are chosen, with no branch on the value.
		long keepMask = g4 >> 63;
		long takeMask = ~keepMask;
		long o1 = (f1 & keepMask) | (g1 & 67108863 & takeMask);
		long o2 = (f2 & keepMask) | (g2 & 67108863 & takeMask);
		long o3 = (f3 & keepMask) | (g3 & 67108863 & takeMask);
		// Repacks the five 26-bit limbs into four 32-bit words while adding s word by word with
		// carries. word3 drops its final carry, giving the sum modulo 2^128.
		long word0 = readUnsignedIntLE(key, 16) + (((f0 & keepMask) | (g0 & 67108863 & takeMask) | (o1 << 26)) & 4294967295L);
		long word1 = readUnsignedIntLE(key, 20) + (((o1 >> 6) | (o2 << 20)) & 4294967295L) + (word0 >> 32);
		long word2 = readUnsignedIntLE(key, 24) + (((o2 >> 12) | (o3 << 14)) & 4294967295L) + (word1 >> 32);
		long word3 = (readUnsignedIntLE(key, 28) + (((o3 >> 18) | (((f4 & keepMask) | (g4 & takeMask)) << 8)) & 4294967295L) + (word2 >> 32)) & 4294967295L;
		byte[] tag = new byte[16];
		writeLittleEndianLong(tag, word0 & 4294967295L, 0);
		writeLittleEndianLong(tag, word1 & 4294967295L, 4);
		writeLittleEndianLong(tag, word2 & 4294967295L, 8);
		writeLittleEndianLong(tag, word3, 12);
		return tag;
	}

	/**
	 * The string is formatted only when this tag is enabled.
	 */
	public static void logDebug(String name, String format, Object argument) {
		String tag = makeLogTag(name);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, String.format(format, argument));
		}
	}

	public static void logError(String name, String message, Exception exception) {
		String tag = makeLogTag(name);
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message, exception);
		}
	}

	/**
	 * Reads four values at fixed Styleables.LAYOUT indices. When an attribute is unset it falls
	 * back to orientation 1, span count 1 and false for both flags. recycle releases the
	 * TypedArray once the values are copied out.
	 */
	public static LayoutProperties parseStyleAttributes(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		LayoutProperties properties = new LayoutProperties();
		TypedArray attributes = context.obtainStyledAttributes(attributeSet, Styleables.LAYOUT, defStyleAttr, defStyleRes);
		properties.orientation = attributes.getInt(0, 1);
		properties.spanCount = attributes.getInt(9, 1);
		properties.reverseLayout = attributes.getBoolean(8, false);
		properties.stackFromEnd = attributes.getBoolean(10, false);
		attributes.recycle();
		return properties;
	}

	public static String makeLogTag(String name) {
		// "TRuntime." is 9 characters, so below Android O any name longer than 14 characters is
		// cut to fit 23. From O on, the full tag is kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			String tag = "TRuntime.".concat(name);
			// Older releases limit log tags to 23 characters
			if (tag.length() > 23) {
				return tag.substring(0, 23);
			}
			return tag;
		}
		return "TRuntime.".concat(name);
	}

	public static List wrapInList(Object element) {
		return Collections.singletonList(element);
	}

	/**
	 * Assembles four bytes from offset, least significant first, so offset + 3 must be in bounds.
	 * The final mask keeps the result non-negative when the top byte is 128 or more, because the
	 * int expression would otherwise sign-extend.
	 */
	public static long readUnsignedIntLE(byte[] bytes, int offset) {
		return (((bytes[offset + 3] & 255) << 24) | (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16)) & 4294967295L;
	}

	/**
	 * Parses the bytes as a KeyProto and looks up whether the shared registry has a parser for the
	 * identifier built from the proto's type URL. Without one, the raw serialization is wrapped in
	 * a LegacyKey; otherwise the registry builds the key. Malformed proto bytes surface as
	 * GeneralSecurityException.
	 */
	public static Key parseKeyset(byte[] serialized) throws GeneralSecurityException {
		try {
			KeyProto keyProto = KeyProto.parseFrom(serialized, ExtensionRegistryLite.getEmptyRegistry());
			KeyRegistry registry = KeyRegistry.instance;
			Identifier identifier = Identifiers.toIdentifier(keyProto.getTypeUrl());
			KeySerialization serialization = new KeySerialization(keyProto, 0, identifier);
			SerializationRegistry serializationRegistry = registry.registryRef.get();
			ParserIndex parserIndex = new ParserIndex(KeySerialization.class, identifier);
			if (!serializationRegistry.parsers.containsKey(parserIndex)) {
				return new LegacyKey(serialization);
			}
			return registry.parseKey(serialization);
		} catch (IOException e) {
			throw new GeneralSecurityException("Failed to parse proto", e);
		}
	}

	/**
	 * Runs its checks in order and stops at the first failure reported through Verification.fail.
	 * The file's SHA-256 text must equal expectedChecksum, and the archive must parse and carry
	 * this app's package name. Its version must equal versionCode and be higher than the installed
	 * one, and its signing certificate set must equal the installed set.
	 */
	public static final void verifyApkSignature(File file, MainActivity mainActivity, String expectedChecksum, long versionCode)
			throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		FileInputStream fileInputStream = new FileInputStream(file);
		try {
			// Streams the file in 64 KiB chunks so the whole APK is never held in memory.
			byte[] buffer = new byte[65536];
			while (true) {
				int read = fileInputStream.read(buffer);
				if (read < 0) {
					break;
				}
				messageDigest.update(buffer, 0, read);
			}
		} catch (Throwable error) {
			// Close the stream while keeping the original failure
			try {
				throw error;
			} finally {
				Helpers.closeFinally(fileInputStream, error);
			}
		}
		fileInputStream.close();
		byte[] digest = messageDigest.digest();
		// Digest bytes are joined with no separator through Transforms(5), and the result must
		// match expectedChecksum exactly, character for character.
		String checksum = ArraysExt.joinToString(digest, "", new Transforms(5), 30);
		if (!checksum.equals(expectedChecksum)) {
			Verification.fail("Checksum mismatch");
			return;
		}
		// GET_SIGNATURES fills the signatures compared below.
		PackageInfo packageArchiveInfo = mainActivity.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (packageArchiveInfo == null) {
			Verification.fail("Invalid APK");
			return;
		}
		PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
		if (!Equality.areEqual(packageArchiveInfo.packageName, mainActivity.getPackageName())) {
			Verification.fail("Wrong package");
			return;
		}
		int sdkInt = Build.VERSION.SDK_INT;
		// API 28 and later expose the full long version code; older releases only have the int
		// versionCode.
		long archiveVersion = sdkInt >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode;
		long installedVersion = sdkInt >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
		// With installed 41 and expected and archive both 42, the check passes. If the installed
		// version is also 42, it fails, which blocks reinstalling the same version or a downgrade.
		if (archiveVersion != versionCode || versionCode <= installedVersion) {
			Verification.fail("Wrong version");
			return;
		}
		Signature[] installedSignatures = packageInfo.signatures;
		Set archiveSignatureSet = null;
		Collection installedSignatureSet;
		// Signatures are compared as sets of their char strings, so their order and duplicates do
		// not matter.
		if (installedSignatures != null) {
			ArrayList<String> installedList = new ArrayList<>(installedSignatures.length);
			for (Signature signature : installedSignatures) {
				installedList.add(signature.toCharsString());
			}
			installedSignatureSet = IterablesExt.toSet(installedList);
		} else {
			installedSignatureSet = null;
		}
		// If the installed package reports no signatures, nothing can match and control falls
		// through to the signing-certificate failure. A null archive set likewise fails the
		// equality.
		if (installedSignatureSet != null && !installedSignatureSet.isEmpty()) {
			Signature[] archiveSignatures = packageArchiveInfo.signatures;
			if (archiveSignatures != null) {
				ArrayList<String> archiveList = new ArrayList<>(archiveSignatures.length);
				for (Signature signature : archiveSignatures) {
					archiveList.add(signature.toCharsString());
				}
				archiveSignatureSet = IterablesExt.toSet(archiveList);
			}
			if (Equality.areEqual(archiveSignatureSet, installedSignatureSet)) {
				return;
			}
		}
		Verification.fail("Wrong signing certificate");
	}

	public abstract Integer getKeyId();

	public abstract Key getKeyset();

	/**
	 * Clears slots from from (inclusive) to to (exclusive); nothing happens when from >= to.
	 */
	public static final void nullifyRange(Object[] objects, int from, int to) {
		while (from < to) {
			objects[from] = null;
			from++;
		}
	}

	/**
	 * Reverses parseKeyset: a LegacyKey returns its stored proto directly, and any other key is
	 * serialized through the registry.
	 */
	public static byte[] serializeKeyset(Key key) throws GeneralSecurityException {
		if (key instanceof LegacyKey) {
			return ((LegacyKey) key).serialization.proto.toByteArray();
		}
		return KeyRegistry.instance.serializeKey(key).proto.toByteArray();
	}

	// Writes the low 32 bits of the value in little-endian order
	public static void writeLittleEndianLong(byte[] bytes, long value, int offset) {
		for (int index = 0; index < 4; index++) {
			bytes[offset + index] = (byte) (value & 255);
			value >>= 8;
		}
	}

	public CryptoHelper(int marker) {
	}
}
