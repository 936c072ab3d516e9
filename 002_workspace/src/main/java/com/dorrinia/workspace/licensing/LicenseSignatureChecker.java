package com.dorrinia.workspace.licensing;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A license signature checker.
 */
public class LicenseSignatureChecker {

	/** public key modulus, hex-encoded*/
	private static final String KEY_MODULUS = "cee493ee8c2c19bc767dd37d6540f1d2e0c71a8ace41275fea3ec038d8864717699162504326570b89e5f70b1b3a1c75993c556ea4dae16cd36ead1ee2b21c292a1fcbb91e296c969f7d1c8e03d3eaa1541987f568deaeb5bd25c64858e95596058146f355d69eb0a295b2f841ebeea90a9194e4d62bcbf055286db4fa63b88b";

	/** public key exponent, hex-encoded*/
	private static final String KEY_EXPONENT = "010001";

	/** A signature key. */
	private static PublicKey signatureKey;

	/** Creates rsa public key for signature validation. */
	static {
		// A malformed key becomes ExceptionInInitializerError, leaving the class unusable.
		try {
			BigInteger modulus = new BigInteger(1, Hex.decodeHex(KEY_MODULUS.toCharArray()));
			BigInteger exponent = new BigInteger(1, Hex.decodeHex(KEY_EXPONENT.toCharArray()));
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			signatureKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
		} catch (DecoderException ex) {
			throw new ExceptionInInitializerError(ex);
		} catch (GeneralSecurityException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Verifies the given signature for registered instance.
	 * @param digest MD5 digest
	 * @param signatureChars signature as hex encoded text
	 */
	public static boolean checkSignature(MessageDigest digest, String signatureChars) {
		try {
			// digest() also resets the digest, so it can only be taken once per block.
			byte[] linesDigest = digest.digest();
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, signatureKey);
			byte[] signatureBytes = Hex.decodeHex(signatureChars.toString().toCharArray());
			byte[] decryptedDigest = cipher.doFinal(signatureBytes);
			// The decrypted signature must equal the raw digest bytes exactly.
			return Arrays.equals(linesDigest, decryptedDigest);
		} catch (Exception ex) {
			// Any failure, including bad hex or a wrong-length signature, yields false rather than
			// an exception.
			return false;
		} 
	}

}
