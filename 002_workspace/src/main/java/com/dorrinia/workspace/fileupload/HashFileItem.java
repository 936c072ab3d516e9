/*
 * Upload item that can carry a content hash, plus helpers to delete an item and to stream data
 * while computing its SHA-1. copyAndComputeHash copies the input to the output in 64 KiB chunks,
 * closes both streams, checks the byte count against the expected length, and returns the digest
 * as lowercase hex.
 */
package com.dorrinia.workspace.fileupload;

import com.dorrinia.workspace.logs.LogService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

public class HashFileItem extends DiskFileItem implements FileItem {
	private String hash;

	public HashFileItem(String fieldName,
		String contentType,
		boolean isFormField,
		String fileName,
		int sizeThreshold, File repository) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Errors from deletion are logged as warnings and are not rethrown.
	 */
	public static void dispose(FileItem item) {
		try {
			item.delete();
		} catch (Exception ex) {
			LogService.mainLogger().warn("Unable to delete uploaded temporary file {}", item.getName(), ex);
		}
	}

	/**
	 * Protected members are visible within the package of the declaring class, so this override
	 * lets other classes in this package call getTempFile.
	 */
	@Override
	protected File getTempFile() {
		return super.getTempFile();
	}

	/**
	 * A negative expectedLenth skips both length checks, and zero requires an empty stream.
	 * Example: with 100 expected, reading 0 bytes throws IOException, reading 60 bytes throws
	 * UploadCanceledException, and reading 100 bytes returns the 40-character hex digest.
	 */
	public static String copyAndComputeHash(InputStream input, OutputStream output, long expectedLenth) throws IOException, UploadCanceledException {
		if (output == null) {
			throw new NullPointerException("Output stream must not be null.");
		}

		OutputStream out = output;
		InputStream in = input;
		final byte[] buffer = new byte[65536];

		long counter = 0;
		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// should not happen, everybody has sha-1
			LogService.mainLogger().error("SHA-1 algorithm not found", e);
		}

		try {
			for (int res; (res = in.read(buffer)) != -1;) {
				counter += res;
				if (res > 0) {
					out.write(buffer, 0, res);
					digest.update(buffer, 0, res);
				}
			}

			// Both streams are closed and set to null before the checks. This way they are closed
			// even when a check throws, and the finally block does not close them a second time.
			out.close();
			out = null;
			in.close();
			in = null;

			if (expectedLenth > 0 && counter == 0) {
				throw new IOException(String.format("Zero bytes uploaded. Expected %d bytes", expectedLenth));
			}

			// check content length
			if (expectedLenth >= 0 && counter != expectedLenth) {
				throw new UploadCanceledException(String.format("Length doesn't match. Expected %d, current %d", expectedLenth, counter));
			}

			byte[] sha1 = digest.digest();

			return new String(Hex.encodeHex(sha1));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
				}
			}
		}
	}
}
