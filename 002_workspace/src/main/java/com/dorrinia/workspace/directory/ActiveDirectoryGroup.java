/*
 * Holds a group's binary objectSid and derives the 32-bit value kept little-endian in its last
 * four bytes.
 */
package com.dorrinia.workspace.directory;

import java.nio.ByteBuffer;

public class ActiveDirectoryGroup extends DirectoryGroup {
	private static final int PID_COUNT_BYTES = Integer.BYTES;

	private byte[] objectSid;

	public byte[] getObjectSid() {
		return objectSid;
	}
	public void setObjectSid(byte[] objectSid) {
		this.objectSid = objectSid;
	}
	/**
	 * Count Primary ID of group.
	 * @return PID
	 */
	public int countPID() {
		// If the last four bytes are 01 02 00 00, getInt reads 0x01020000 and reversing gives 513.
		return Integer.reverseBytes(ByteBuffer.wrap(objectSid).getInt(objectSid.length - PID_COUNT_BYTES));
	}
}
