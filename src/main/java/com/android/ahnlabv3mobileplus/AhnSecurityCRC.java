package com.android.ahnlabv3mobileplus;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * CRC-32 (reflected polynomial 0xEDB88320) run from a given register value, without a final
 * inversion. Both methods return 1 on success and 0 on failure.
 */
public class AhnSecurityCRC {

	private static final long[] CRC_TABLE = new long[256];

	static {
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				c = (0 != (c & 1)) ? (0xEDB88320L ^ (c >>> 1)) : (c >>> 1);
			}
			CRC_TABLE[n] = c;
		}
	}

	/**
	 * CRC of the first len bytes of buf, starting from the register value in crc[0]; the result
	 * goes back to crc[0].
	 */
	public int GetFileCRC(byte[] buf, int len, long[] crc) {
		if (null == buf || null == crc || 0 > len || buf.length < len) {
			return 0;
		}
		long value = crc[0] & 0xFFFFFFFFL;
		for (int i = 0; i < len; i++) {
			value = CRC_TABLE[(int) ((value ^ buf[i]) & 0xFF)] ^ (value >>> 8);
		}
		crc[0] = value;
		return 1;
	}

	/**
	 * CRC of a whole file, from AhnCommon.CRC_INIT_VALUE.
	 */
	public int UIM_GetFileCRC(String path, long[] crc) {
		crc[0] = AhnCommon.CRC_INIT_VALUE;
		byte[] buf = new byte[AhnCommon.FILE_READ_BYTE_COUNT];
		try (FileInputStream fis = new FileInputStream(path)) {
			int read;
			while ((read = fis.read(buf)) != -1) {
				GetFileCRC(buf, read, crc);
			}
		} catch (IOException e) {
			return 0;
		}
		return 1;
	}
}
