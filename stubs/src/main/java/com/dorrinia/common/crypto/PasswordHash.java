// Stand-in for the maker's common library class com.dorrinia.common.crypto.PasswordHash, which no registry
// serves: a salted PBKDF2 (HMAC-SHA1) password hash from the JDK's crypto, kept as "iterations:salt:hash".
package com.dorrinia.common.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHash {

    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 160;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int iterations;
    private final byte[] salt;
    private final byte[] hash;

    /**
     * Hashes the password with a new random salt.
     */
    public PasswordHash(String password) {
        iterations = ITERATIONS;
        salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        hash = pbkdf2(password, salt, iterations);
    }

    private PasswordHash(int iterations, byte[] salt, byte[] hash) {
        this.iterations = iterations;
        this.salt = salt;
        this.hash = hash;
    }

    /**
     * Parses the form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the string is not such a form
     */
    public static PasswordHash fromString(String hash) {
        String[] parts = hash.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Malformed password hash");
        }
        int iterations = Integer.parseInt(parts[0]);
        if (iterations < 1) {
            throw new IllegalArgumentException("Malformed password hash");
        }
        return new PasswordHash(iterations, Base64.getDecoder().decode(parts[1]), Base64.getDecoder().decode(parts[2]));
    }

    public boolean matches(String password) {
        return MessageDigest.isEqual(hash, pbkdf2(password, salt, iterations));
    }

    @Override
    public String toString() {
        return iterations + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2WithHmacSHA1 is not available", ex);
        }
    }
}
