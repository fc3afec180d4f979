// Stand-in replacement of the app's server (for tests and the start command): draws captcha images.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Encodes a grey-scale PNG of digits drawn as seven-segment figures (no AWT, no fonts). */
final class Png {

	private Png() {
	}

	// Segments a..g of each digit: a top, b upper right, c lower right, d bottom, e lower left,
	// f upper left, g middle.
	private static final String[] SEGMENTS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg",
			"abc", "abcdefg", "abcdfg" };

	/** An image (30 + 25 per digit) x 44 pixels showing the digits of code. */
	static byte[] digits(String code, Random random) {
		int w = 30 + 25 * code.length(), h = 44;
		byte[][] px = new byte[h][w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y][x] = (byte) (235 + random.nextInt(20));
			}
		}
		// a few light noise lines
		for (int n = 0; n < 3; n++) {
			int y0 = random.nextInt(h), y1 = random.nextInt(h);
			for (int x = 0; x < w; x++) {
				int y = y0 + (y1 - y0) * x / w;
				px[y][x] = (byte) 180;
			}
		}
		for (int i = 0; i < code.length(); i++) {
			int d = code.charAt(i) - '0';
			if (d < 0 || d > 9) {
				continue;
			}
			int x0 = 15 + 25 * i, y0 = 6 + random.nextInt(5), sw = 16, sh = 28, t = 4;
			String seg = SEGMENTS[d];
			int half = y0 + sh / 2 - t / 2;
			if (seg.indexOf('a') >= 0) rect(px, x0, y0, sw, t);
			if (seg.indexOf('g') >= 0) rect(px, x0, half, sw, t);
			if (seg.indexOf('d') >= 0) rect(px, x0, y0 + sh - t, sw, t);
			if (seg.indexOf('f') >= 0) rect(px, x0, y0, t, sh / 2);
			if (seg.indexOf('b') >= 0) rect(px, x0 + sw - t, y0, t, sh / 2);
			if (seg.indexOf('e') >= 0) rect(px, x0, half, t, sh / 2 - t / 2 + t / 2);
			if (seg.indexOf('c') >= 0) rect(px, x0 + sw - t, half, t, sh / 2 - t / 2 + t / 2);
		}
		return encode(px, w, h);
	}

	private static void rect(byte[][] px, int x, int y, int w, int h) {
		for (int j = y; j < y + h && j < px.length; j++) {
			for (int i = x; i < x + w && i < px[0].length; i++) {
				px[j][i] = (byte) 30;
			}
		}
	}

	private static byte[] encode(byte[][] px, int w, int h) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter: none
			raw.write(px[y], 0, w);
		}
		Deflater def = new Deflater();
		def.setInput(raw.toByteArray());
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished()) {
			z.write(buf, 0, def.deflate(buf));
		}
		def.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, w);
			int32(ihdr, h);
			ihdr.write(new byte[] { 8, 0, 0, 0, 0 }); // 8 bit grey, no interlace
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
