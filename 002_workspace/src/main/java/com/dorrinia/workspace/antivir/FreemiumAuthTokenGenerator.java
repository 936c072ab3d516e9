/*
 * Produces update authentication tokens for installations without a license. The constructor
 * derives a fixed AES-128 key and IV once from two constants. Each call builds a fresh clear text
 * and returns it encrypted as hex.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@Singleton
public class FreemiumAuthTokenGenerator {

	/**
	 * Password the token encryption key is derived from.
	 */
	static final String UPDATE_TOKEN_PASSWORD = "<UPDATE_TOKEN_PASSWORD>";

	/**
	 * Value the token init vector is derived from.
	 */
	static final String UPDATE_TOKEN_INIT_VECTOR = "<UPDATE_TOKEN_INIT_VECTOR>";

	private final SecretKeySpec secretKeySpec;
	private final IvParameterSpec ivSpec;
	private final String productNamePart;

	/**
	 * DigestUtils.sha yields a 20-byte SHA-1 digest; only the first 16 bytes are kept, the size
	 * AES-128 keys and CBC IVs need.
	 */
	@Inject
	public FreemiumAuthTokenGenerator(ProductVersionInfo productVersionInfo) {
		byte[] hashedSecretPassword = DigestUtils.sha(UPDATE_TOKEN_PASSWORD);
		byte[] secretKey = new byte[16]; // 128bits key for AES
		System.arraycopy(hashedSecretPassword, 0, secretKey, 0, secretKey.length);

		byte[] hashedInitVector = DigestUtils.sha(UPDATE_TOKEN_INIT_VECTOR);
		byte[] trimmedInitVector = new byte[16]; // 128 bits vector
		System.arraycopy(hashedInitVector, 0, trimmedInitVector, 0, trimmedInitVector.length);

		secretKeySpec = new SecretKeySpec(secretKey, "AES");
		ivSpec = new IvParameterSpec(trimmedInitVector);

		productNamePart = "-" + productVersionInfo.getProductName() + "-";
	}

	/**
	 * Clear text is 16 hex characters hashed from a random number, then "-name-", then Unix
	 * seconds. With product name "P" that is 16 + 3 + 10 = 29 bytes, which PKCS5 pads to 32
	 * ciphertext bytes, or 64 hex characters.
	 */
	public String generateFreemiumAuthTokenForUpdates() throws GeneralSecurityException {
		StringBuilder sb = new StringBuilder();
		sb.append(DigestUtils.shaHex(Math.random()+"").substring(0, 16));
		sb.append(productNamePart);
		sb.append(System.currentTimeMillis()/1000L);

		// not encrypted part
		String authTokenClear = sb.toString();
		LogService.antivirDebugLogger().trace("authTokenClear = {}", authTokenClear);

		// encrypted part
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		// getBytes() encodes with the platform default charset.
		String authTokenEnc = Hex.encodeHexString(cipher.doFinal(authTokenClear.getBytes()));

		return authTokenEnc;
	}

}
