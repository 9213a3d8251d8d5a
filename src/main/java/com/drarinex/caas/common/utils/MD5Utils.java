package com.drarinex.caas.common.utils;

/**
 * Text forms of MD5 checksums.
 */
public class MD5Utils {

	/**
	 * @return the checksum held as two longs (hi, lo) as 32 lower-case hex digits.
	 */
	public static String asHex(long hi, long lo) {
		return String.format("%016x%016x", hi, lo);
	}
}
