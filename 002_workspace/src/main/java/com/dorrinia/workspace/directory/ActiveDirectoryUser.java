package com.dorrinia.workspace.directory;

import java.nio.ByteBuffer;

public class ActiveDirectoryUser extends DirectoryUser {
	private static final int PID_COUNT_BYTES = Integer.BYTES;
	private byte[] objectSid;
	private String primaryGroupID;

	public byte[] getObjectSid() {
		return objectSid;
	}
	public void setObjectSid(byte[] objectSid) {
		this.objectSid = objectSid;
	}
	@Override
	public String getPrimaryGroupID() {
		return primaryGroupID;
	}
	@Override
	public void setPrimaryGroupID(String primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}
	/**
	 * SID with its last 4 bytes replaced by primaryGroupID.
	 * @return SID of the primary group
	 */
	public byte[] countPrimaryGrupSID() {
		// Keeps all but the last 4 bytes of the user SID and writes primaryGroupID little-endian
		// in their place. Example: primaryGroupID "513" writes 01 02 00 00.
		return ByteBuffer.allocate(objectSid.length).put(objectSid, 0, objectSid.length - PID_COUNT_BYTES
			).putInt(Integer.reverseBytes(Integer.parseInt(primaryGroupID))).array();
	}
	/**
	 * Reads the last 4 bytes of the SID.
	 * @return PID
	 */
	public int countPID() {
		// Like ActiveDirectoryGroup.countPID, this reads the bytes little-endian, with byte
		// reversal.
		return Integer.reverseBytes(ByteBuffer.wrap(objectSid).getInt(objectSid.length - PID_COUNT_BYTES));
	}
}
