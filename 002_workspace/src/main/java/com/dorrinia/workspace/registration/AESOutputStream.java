package com.dorrinia.workspace.registration;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encrypting stream, the writing side of AESInputStream: AES/CBC/PKCS5Padding with the first 16
 * bytes of the password's SHA-1 digest as key and the fixed INIT_VECTOR. The last block is written
 * on close().
 */
public class AESOutputStream extends OutputStream {

	/**
	 * IV of every file; AESInputStream decrypts with the same one.
	 */
	static final byte[] INIT_VECTOR = new byte[16];

	private final CipherOutputStream cout;

	public AESOutputStream(OutputStream out, String password) throws IOException {

		// SHA-1 gives 20 bytes, and the first 16 become an AES-128 key, so the same password
		// always gives the same key.
		byte[] sha = DigestUtils.sha(password);
		byte[] key = new byte[16];
		System.arraycopy(sha, 0, key, 0, key.length);
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

		// Any setup failure, such as an unknown algorithm or a rejected key, is rethrown as
		// IOException.
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(INIT_VECTOR));
			cout = new CipherOutputStream(out, cipher);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public void write(int b) throws IOException {
		cout.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		cout.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		cout.flush();
	}

	/**
	 * Closing writes the final padded block and closes the wrapped stream. Without it the output
	 * is cut short and cannot be decrypted.
	 */
	@Override
	public void close() throws IOException {
		cout.close();
	}
}
