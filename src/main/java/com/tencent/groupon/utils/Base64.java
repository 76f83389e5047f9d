/*
 * Encodes a byte array and returns the encoded bytes, not a String.
 */
package com.tencent.groupon.utils;

/**
 * Standard Base64 without line breaks, handed on to Java's own encoder.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
