package com.dorrinia.workspace.directory;

import java.util.UUID;

/**
 * Turns directory UUID attributes into the usual hyphenated string form.
 */
public class DirectoryServiceToolbox {
	/**
	 * Ensures that UUID is formated as standard UUID string: 6ef9ce9c-e8c1-1031-8a1d-fb1ffc9b4b08
	 * A 16 byte value is converted to a UUID, anything else is converted by toString
	 * @param uuidAttribute property to parse
	 * @return formated UUID String
	 */
	public static String uuidStringFromAttribute(Object uuidAttribute) {
		//AD provides this attribute in binary form
		if (uuidAttribute instanceof byte[]) {
			// Only a 16 byte array is accepted; other lengths throw.
			byte[] uuidBytes = (byte[]) uuidAttribute;
			if (uuidBytes.length != 16) throw new IllegalArgumentException(String.format("UUID must have 16 bytes, got %d", uuidBytes.length));
			long msb = 0;
            long lsb = 0;
            //first eight bytes need to be reordered
            for (int i : new int[]{3, 2, 1, 0, 5, 4, 7, 6}) {
                msb = (msb << 8) | ( uuidBytes[i] & 0xff );
			}

            // The last eight bytes keep their order.
            for (int i = 8; i < 16; i++) {
                lsb = (lsb << 8) | ( uuidBytes[i] & 0xff );
            }

            return new UUID(msb, lsb).toString();
		} else
		//other services provide UUID as string
		return uuidAttribute.toString();
	}

}
