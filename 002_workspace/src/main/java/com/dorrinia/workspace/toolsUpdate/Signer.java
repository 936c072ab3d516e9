/*
 * Builds a SHA1withRSA Signature ready for signing, from an RSA private key held as a Base64
 * PKCS#8 constant. A fresh key and Signature are made on each call, so callers do not share one.
 */
package com.dorrinia.workspace.toolsUpdate;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.inject.Singleton;

import org.apache.commons.codec.binary.Base64;

@Singleton
public class Signer {

	private static final String privateKeyString = "PRIVATE_KEY_PLACEHOLDER";
	
	public Signature getSignature() throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		KeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKeyString.getBytes()));

		// Throws InvalidKeySpecException if the decoded bytes are not a valid PKCS#8 RSA key.
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		// get a signature object using SHA-1 and private key
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(privateKey);
		return sig;
	}
}
