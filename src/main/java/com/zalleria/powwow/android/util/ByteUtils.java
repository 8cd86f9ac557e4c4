/*
 * Static conversions between ints and four-byte arrays in either byte order, and between byte
 * arrays and hex text; callers must supply arrays and strings of the needed length.
 */
package com.zalleria.powwow.android.util;

/**
 * int <-> 4-byte conversions (big-endian, and "Little" for little-endian) and hex strings.
 */
public class ByteUtils {

	/**
	 * Example: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}, and toBytesLittle gives the same bytes
	 * in reverse order.
	 */
	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] toBytesLittle(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	/**
	 * Needs b.length >= off + 4; the & 0xff masks stop negative bytes from sign-extending, so {0,
	 * 0, 0, (byte) 0xff} gives 255, not -1.
	 */
	public static int toInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static int toIntLittle(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	/**
	 * Two lowercase digits per byte, high nibble first: (byte) 0xA5 gives "a5".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * Reads pairs of hex digits; an odd trailing character is ignored and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] toBytesFromHexString(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
