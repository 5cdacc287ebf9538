package sheff.rjd.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 for the forms and their attachments. Option 2 (GZIP) gzips the data before it is
 * encoded; decoding a String ungzips whatever starts with the gzip magic. Line breaks and other
 * characters outside the alphabet are skipped when decoding.
 */
public class Base64 {

	public static final int GZIP = 2;

	public static String encodeBytes(byte[] source, int options) {
		byte[] data = source;
		if ((options & GZIP) != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(source);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			data = out.toByteArray();
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String source) {
		return decode(source, 0);
	}

	public static byte[] decode(String source, int options) {
		byte[] bytes = source.getBytes(StandardCharsets.US_ASCII);
		byte[] decoded = decode(bytes, 0, bytes.length, options);
		if (decoded.length < 2 || decoded[0] != (byte) 0x1f || decoded[1] != (byte) 0x8b) {
			return decoded;
		}
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(decoded))) {
			return gzip.readAllBytes();
		} catch (IOException e) {
			// starts like gzip but is not: the decoded bytes as they are
			return decoded;
		}
	}

	/** Only decodes; the caller ungzips. */
	public static byte[] decode(byte[] source, int off, int len, int options) {
		return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(source, off, off + len));
	}
}
