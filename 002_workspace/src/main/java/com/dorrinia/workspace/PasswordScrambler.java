/*
 * Reversibly encrypts passwords for storage and decrypts them again. A fixed key is permuted into
 * scrambleKey once at class load, then expanded with parity bits into a Triple DES key on each
 * call. Encryption prepends 10 random salt bytes, encrypts, hex-encodes the result and adds the
 * D3S: prefix; decryption reverses those steps and drops the salt. Because of the random salt, the
 * same password gives different output on each call.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * Allows to encrypt/decrypt passwords for DB storing.
 * 
 */
public class PasswordScrambler {

    private static final int SCRAMBLE_KEY_SIZE = 24;
    private static final int SALT_LENGTH = 10;
    private static final String ENCODING = "UTF-8";

    /**
     * Holds the permuted key. Only setScrambleKey writes it, from the static block, and both
     * directions read it, so encryption and decryption use the same key.
     */
    private static final byte[] scrambleKey = new byte[SCRAMBLE_KEY_SIZE];
    private static final Random secureRandom = new SecureRandom();

    static {
        try {
            setScrambleKey("<scramble-key>".getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            // unreachable
        }
    }

    private static void setScrambleKey(byte[] key) {
        byte[] paddedKey = new byte[SCRAMBLE_KEY_SIZE];

        Arrays.fill(paddedKey, (byte) 0);

        // Keys shorter than 24 bytes are zero-padded, and longer ones are cut to 24 bytes.
        System.arraycopy(key, 0, paddedKey, 0, key.length > SCRAMBLE_KEY_SIZE ? SCRAMBLE_KEY_SIZE : key.length);

        // scrambling
        scrambleKey[0] = paddedKey[0];
        // Bytes 1 to 5 land in reverse order, as do bytes 9 to 13 and 17 to 21; the other
        // positions are copied straight across, except index 7, which is set to zero.
        scrambleKey[5] = paddedKey[1];
        scrambleKey[4] = paddedKey[2];
        scrambleKey[3] = paddedKey[3];
        scrambleKey[2] = paddedKey[4];
        scrambleKey[1] = paddedKey[5];
        scrambleKey[6] = paddedKey[6];
        scrambleKey[7] = 0;
        scrambleKey[8] = paddedKey[8];
        scrambleKey[13] = paddedKey[9];
        scrambleKey[12] = paddedKey[10];
        scrambleKey[11] = paddedKey[11];
        scrambleKey[10] = paddedKey[12];
        scrambleKey[9] = paddedKey[13];
        scrambleKey[14] = paddedKey[14];
        scrambleKey[15] = paddedKey[15];
        scrambleKey[16] = paddedKey[16];
        scrambleKey[21] = paddedKey[17];
        scrambleKey[20] = paddedKey[18];
        scrambleKey[19] = paddedKey[19];
        scrambleKey[18] = paddedKey[20];
        scrambleKey[17] = paddedKey[21];
        scrambleKey[22] = paddedKey[22];
        scrambleKey[23] = paddedKey[23];
    }

    /**
     * <p>
     * Expand a 24-byte key into an ASCII + parity DES key. The returned array
     * has one extra trailing zero byte.
     * </p>
     *
     * <p>
     * Each byte keeps its lower 7 bits; the highest bit (0x80) holds the parity.
     * A null or empty input gives an all-zero array.
     * </p>
     *
     * @param in key of at least 24 bytes
     * @return ascii + parity DES key
     */
    private static byte[] expand_ascii_key(byte[] in) {
        byte out[] = new byte[SCRAMBLE_KEY_SIZE + 1];

        if (in == null || in.length == 0) {
            Arrays.fill(out, (byte) 0);
            return out;
        }

        // Only the first 24 input bytes are used.
        for (int j = 0; j < SCRAMBLE_KEY_SIZE; j++) {
            // a zero byte gets only the parity bit
            byte c;
            if ((c = in[j]) == 0) {
                out[j] = (byte) 0x80;
                continue;
            }
            byte parity = (byte) 0x80;
            // Each shift moves the next of bits 6 to 0 into the top position and XORs it into
            // parity. The top bit therefore ends up set when the low seven bits hold an even
            // number of ones: 0x03 becomes 0x83, and 0x01 stays 0x01.
            for (byte bit = 0; bit < 7; bit++) {
                c = (byte) (c << 1);
                parity ^= c & (byte) 0x80;
            }
            out[j] = (byte) ((in[j] & (byte) 0x7f) | parity);
        }
        return out;
    }

    private static byte[] salt(byte[] passwdBytes) {
        byte[] salt = new byte[SALT_LENGTH];
        // Fresh random bytes on every call, so the same password encrypts to different hex each
        // time.
        secureRandom.nextBytes(salt);

        byte[] salted = new byte[SALT_LENGTH + passwdBytes.length];
        System.arraycopy(salt, 0, salted, 0, SALT_LENGTH);
        System.arraycopy(passwdBytes, 0, salted, SALT_LENGTH, passwdBytes.length);
        return salted;
    }

    private static byte[] unsalt(byte[] salted) {
        // Assumes at least SALT_LENGTH bytes; shorter input throws NegativeArraySizeException.
        byte[] passwdBytes = new byte[salted.length - SALT_LENGTH];
        System.arraycopy(salted, SALT_LENGTH, passwdBytes, 0, passwdBytes.length);
        return passwdBytes;
    }

    /**
     *  Encrypt password for DB storing.
     *
     *  @param password    user password
     *  @return "D3S:" followed by the encrypted password represented in hex
     */
    public static String scramblePassword(String password) {
        // For a 3-byte password, 10 salt bytes plus 3 make 13, which PKCS5 padding rounds up to
        // 16, giving 32 hex digits after the prefix.
        return "D3S:" + encryptPassword(password);
    }

    /**
     * Decrypt password previously stored in DB.
     *
     * @param scrambledPassword  encrypted + scrambled pass in hex
     * @return decrypted password in utf8
     */
    public static String unscramblePassword(String scrambledPassword) {
        String unscrambledPassword = null;

        if (scrambledPassword != null) {
            // Null input returns null; any decryption exception is logged and also gives null.
            if (scrambledPassword.startsWith("D3S:")) {
                String encryptedPassword = scrambledPassword.substring(4);
                try {
                    unscrambledPassword = decryptPassword(encryptedPassword);
                } catch (Exception e) {
                    LogService.mainLogger().error("Error decrypting password", e);
                }
            } else if (!scrambledPassword.contains(":")) {
                /* a value without cipher prefix is returned as it is */
                return scrambledPassword;
            } else {
                // A value with another prefix before its first colon, such as "XYZ:...", is logged
                // and gives null.
                LogService.mainLogger().error("Error decrypting password, Unsupported cipher algorithm "
                        + scrambledPassword.substring(0, scrambledPassword.indexOf(":")));
            }
        }
        return unscrambledPassword;
    }

    private static String decryptPassword(String encryptedPassword) throws Exception {
        if (encryptedPassword == null) {
            return null;
        }
        // An empty body, as in a bare "D3S:", becomes the empty string without touching the
        // cipher.
        if (encryptedPassword.length() == 0) {
            return "";
        }

        byte[] binaryDe3 = Hex.decode(encryptedPassword);

        byte[] key = expand_ascii_key(scrambleKey);

        // Uses the same key expansion and cipher settings as encryptPassword, so each direction
        // can read what the other wrote.
        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding"); // initiate from spec.
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] saltedDecryptedPassword = cipher.doFinal(binaryDe3);

        // The first 10 decrypted bytes are the random salt added during encryption.
        byte[] decryptedPassword = unsalt(saltedDecryptedPassword);

        return new String(decryptedPassword, ENCODING);
    }

    private static String encryptPassword(String plainPassword) {
        String encryptedPasswordStr = null;
        // Null input, or any exception inside the try, leaves the result null.
        if (plainPassword != null) {
            try {
                byte[] pwd = salt(plainPassword.getBytes(ENCODING));

                byte[] key = expand_ascii_key(scrambleKey);

                DESedeKeySpec keySpec = new DESedeKeySpec(key);
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding"); // initiate from spec.
                SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] encryptedPassword = cipher.doFinal(pwd);
                encryptedPasswordStr = new String(Hex.encode(encryptedPassword));
            } catch (Exception e) {
                // silently ignored
            }
        }
        return encryptedPasswordStr;
    }
}
