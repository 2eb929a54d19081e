package com.lanlevio.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in for the platform's encoding helpers.
 */
public class EncryptUtil {

	/** Decodes Base64 to UTF-8 text; throws on input that is not Base64. */
	public String base64Decoder(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/** The MD5 digest of the UTF-8 text, in lower-case hex. */
	public String md5Digest(String value) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

}
