package sheff.rjd.utils;

/**
 * Base64 decoding of the form data that the forms viewer saves.
 */
public class Base64Codec {

	public static byte[] base64Decode(byte[] data) {
		return Base64.decode(data, 0, data.length, 0);
	}
}
