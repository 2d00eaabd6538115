/*
 * Converts between Java integers and big-endian byte arrays. The readers mask each byte with 0xFF
 * so that a byte's sign bit does not spread into the higher bits. For example, short2byte(300)
 * gives {0x01, 0x2C}, and byte2short reads those two bytes back as 300.
 */
package com.zendavia.smartpillow.util;

/**
 * 字节转换，均为大端(高位在前)
 */
public class ByteUtil {

	public static byte[] short2byte(short val) {
		return new byte[]{(byte) (val >> 8), (byte) val};
	}

	public static byte[] int2byte(int val) {
		return new byte[]{(byte) (val >> 24), (byte) (val >> 16), (byte) (val >> 8), (byte) val};
	}

	public static byte[] long2byte(long val) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (val >> (56 - i * 8));
		}
		return b;
	}

	public static short byte2short(byte[] b, int offset) {
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}

	public static int byte2Int(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}
}
