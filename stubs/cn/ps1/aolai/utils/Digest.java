/*
 * Makes random 8-hex ids, ignoring uuid8's int, and Base62 strings.
 */
package cn.ps1.aolai.utils;

import java.security.SecureRandom;

/**
 * Stand-in for the framework's digest helpers: random 8-hex ids and Base62 numbers.
 */
public class Digest {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String BASE62 =
			"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private Digest() {
	}

	public static String uuid8() {
		return String.format("%08x", RANDOM.nextInt());
	}

	public static String uuid8(int i) {
		return uuid8();
	}

	public static String enBase62(long num) {
		StringBuilder sb = new StringBuilder();
		do {
			sb.insert(0, BASE62.charAt((int) (num % 62)));
			num /= 62;
		} while (num > 0);
		return sb.toString();
	}
}
