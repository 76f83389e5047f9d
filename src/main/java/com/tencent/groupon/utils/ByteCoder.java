/*
 * Hex-encodes bytes in lowercase, two characters per byte, and parses such text back into bytes.
 */
package com.tencent.groupon.utils;

/**
 * Turns bytes into a hex string and back, so a password signature can be kept as text.
 */
public class ByteCoder {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// For byte 0xA5, held as -91, the masked high nibble 10 gives 'a' and the low nibble 5
			// gives '5'.
			sb.append(HEX[(b >> 4) & 0x0f]);
			sb.append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
