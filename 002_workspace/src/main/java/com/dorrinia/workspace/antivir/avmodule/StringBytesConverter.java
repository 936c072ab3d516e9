/*
 * Converts between Java strings and fixed-size, zero-padded byte buffers in a named encoding. An
 * instance binds an encoding and a default size and delegates to the static methods. An
 * unsupported encoding surfaces as the unchecked Utf8ConversionException wrapping the original
 * exception.
 */
package com.dorrinia.workspace.antivir.avmodule;

import java.io.UnsupportedEncodingException;

/**
 * Helper class which simplifies conversion between byte arrays and java String.
 * It has a default String- byte[] converter which can be used as instance method.
 */
public class StringBytesConverter {

    private int size;
    private String encoding;

    public StringBytesConverter(String encoding, int size) {
        this.size = size;
        this.encoding = encoding;
    }

    public byte[] toBytes(String str, int size) {
        return StringBytesConverter.toBytes(str, encoding, size);
    }

    public byte[] toBytes(String str) {
        return toBytes(str, size);
    }

    public String toString(byte[] bytes) {
        return StringBytesConverter.toString(bytes, encoding);
    }

    public static byte[] toBytes(String str, String encoding, int size) {
        try {
            // The buffer starts all zero, so size 8 and "abc" in a single-byte encoding give abc
            // followed by five zero bytes; a negative size throws NegativeArraySizeException.
            byte[] array = new byte[size];
            byte[] encoded = str.getBytes(encoding);
            // Longer input is cut at size bytes with no terminating zero: size 4 and "abcdef" give
            // abcd, and a multi-byte character may be split.
            System.arraycopy(encoded, 0, array, 0,
                    Math.min(size, encoded.length));
            return array;
        } catch (UnsupportedEncodingException e) {
            throw new Utf8ConversionException(e);
        }
    }

    public static String toString(byte[] in, String encoding)
    {
        if(in==null)return null;
        try {
            String s=new String(in,encoding);
            // Text from the first zero character on is dropped, so a zero-padded buffer decodes
            // back to its original string.
            int end = s.indexOf('\0');
            // buffer completely filled, no terminating zero
            if (end < 0) {
                return s;
            }
            return s.substring(0, end);
        } catch (UnsupportedEncodingException e) {
            throw new Utf8ConversionException(e);
        }
    }

    public static class Utf8ConversionException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public Utf8ConversionException(UnsupportedEncodingException e) {
            super(e);
        }

    }

}
