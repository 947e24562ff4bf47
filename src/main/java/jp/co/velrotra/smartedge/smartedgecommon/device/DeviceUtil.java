package jp.co.velrotra.smartedge.smartedgecommon.device;

/**
 * Conversions between decimal digit strings and the hex strings of ECHONET Lite values.
 */
public class DeviceUtil {

	/**
	 * Cuts a decimal digit string into two-digit numbers: "1234" gives {12, 34}.
	 */
	public static long[] strSplitAndConvLong(String str) {
		long[] ret = new long[str.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = Long.parseLong(str.substring(i * 2, i * 2 + 2));
		}
		return ret;
	}

	/**
	 * Writes each value as two hex digits: (12, 34) gives "0c22".
	 */
	public static String dec2hexString(long upper, long lower) {
		return String.format("%02x%02x", upper, lower);
	}
}
