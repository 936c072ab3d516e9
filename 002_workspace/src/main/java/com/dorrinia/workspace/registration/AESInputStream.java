/*
 * Decrypts a stream written by AESOutputStream by hashing the password into an AES key, taking the
 * initialization vector from AESOutputStream, and forwarding every InputStream call to a
 * CipherInputStream running AES/CBC/PKCS5Padding. Both sides must build the key and vector the
 * same way, or the bytes read will not decrypt.
 */
package com.dorrinia.workspace.registration;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class AESInputStream extends InputStream {

	private final CipherInputStream cin;

	public AESInputStream(InputStream in, String password) throws IOException {

		SecretKeySpec secretKey;
		// SHA-1 yields 20 bytes, and only the first 16 are kept, which gives a 128-bit AES key.
		byte[] sha = DigestUtils.sha(password);
		byte[] saltedHash = new byte[16];
		System.arraycopy(sha, 0, saltedHash, 0, saltedHash.length);
		secretKey = new SecretKeySpec(saltedHash, "AES");

		IvParameterSpec ivSpec = new IvParameterSpec(AESOutputStream.INIT_VECTOR);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			cin = new CipherInputStream(in, cipher);
		} catch (Exception ex) {
			// A failed cipher lookup or a rejected key or vector reaches callers as an
			// IOException, the only checked exception this constructor declares.
			throw new IOException(ex);
		}
	}

	@Override
	public int available() throws IOException {
		return cin.available();
	}

	@Override
	public void close() throws IOException {
		cin.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		cin.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return cin.markSupported();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return cin.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return cin.read(b, off, len);
	}

	@Override
	public synchronized void reset() throws IOException {
		cin.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return cin.skip(n);
	}

	@Override
	public int read() throws IOException {
		return cin.read();
	}

}
