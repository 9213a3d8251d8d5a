package com.drarinex.caas.common.utils;

import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUIDs as Base32 text (RFC 4648 alphabet, upper case, no padding): the 16 bytes of the UUID,
 * most significant half first, give 26 characters.
 */
public class B32 {

	private static final BaseEncoding BASE32 = BaseEncoding.base32().omitPadding();

	public static String encodeUUID(UUID uuid) {
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());
		return BASE32.encode(bytes.array());
	}

	public static UUID decodeUUID(String base32uuid) {
		ByteBuffer bytes = ByteBuffer.wrap(BASE32.decode(base32uuid));
		return new UUID(bytes.getLong(), bytes.getLong());
	}
}
