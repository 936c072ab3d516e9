/*
 * Keeps a list of serializable objects in one file, written with Java object streams and encrypted
 * through AESOutputStream and AESInputStream with the given password. Each append and reset
 * rewrites the whole list.
 */
package com.dorrinia.workspace.registration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EncryptedStorage {

	private File source;
	private String password;
	private int maxEntries;

	public EncryptedStorage(File source, String password, int maxEntries) {
		this.source = source;
		this.password = password;
		this.maxEntries = maxEntries;
	}

	public EncryptedStorage(File source, String password) {
		this(source, password, -1);
	}

	public void append(Object... o) throws IOException {
		List list = read();
		list.addAll(Arrays.asList(o));
		// A negative maxEntries, which the two-argument constructor passes as -1, means no limit.
		// Otherwise entries are dropped from the head, oldest first: with 7 entries and a limit of
		// 5, the loop runs for i = 5 and 6 and removes 2.
		if (maxEntries >= 0 && list.size() > maxEntries) {
			int size = list.size();
			for (int i = maxEntries; i < size; i++) {
				list.remove(0);
			}
		}

		save(list);
	}

	public List read() throws IOException {
		ObjectInputStream input = null;
		try {
			// A missing file reads as an empty list, so the first append creates the file.
			if (!source.exists()) {
				return new LinkedList();
			}

			input = new ObjectInputStream(new AESInputStream(new FileInputStream(source), password));
			return (List)input.readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	private void save(Object o) throws IOException {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new AESOutputStream(new FileOutputStream(source, false), password));
			os.writeObject(o);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * An existing file is overwritten with an empty list rather than deleted, and a missing file
	 * is left missing.
	 */
	public void reset() throws IOException {
		if (source.exists()) {
			Object tmp = new LinkedList();
			save(tmp);
		}
	}
}
