/*
 * Encodes ARGB pixels as an in-memory PNG. encodePng lays the pixels out as scanlines, wraps them
 * in a zlib stream of stored deflate blocks with an Adler-32 trailer, then writes the signature
 * and the IHDR, IDAT and IEND chunks through chunk; toBytes and writeInt give the big-endian
 * integers every part uses.
 */
import java.io.ByteArrayOutputStream;

/** PNG encoder: 8-bit RGBA, zlib with stored (uncompressed) deflate blocks. */
public final class Utils {
    /**
     * argb is width pixels wide; a packed array (one extra element, the width, at the end) works
     * too, since length / width drops the extra element. alpha false writes every pixel opaque.
     */
    public static byte[] encodePng(int[] argb, int width, boolean alpha) {
        int height = argb.length / width;
        // Each scanline is one filter byte plus four bytes per pixel, so width 2 gives 9 bytes.
        int rowLength = width * 4 + 1;
        byte[] raw = new byte[rowLength * height];
        int p = 0;
        for (int i = 0; i < width * height; i++) {
            if (i % width == 0) {
                raw[p++] = 0; // filter type None
            }
            int c = argb[i];
            raw[p++] = (byte) (c >> 16);
            raw[p++] = (byte) (c >> 8);
            raw[p++] = (byte) c;
            raw[p++] = (byte) (alpha ? c >> 24 : 255);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // 0x78 then 1 is the zlib header for deflate with a 32 KB window; 0x7801 is a multiple of
        // 31, as zlib requires of these two bytes.
        z.write(0x78);
        z.write(1);
        int a = 1;
        int b = 0;
        p = 0;
        // A stored block holds at most 65535 bytes. The do loop means even empty data gets one
        // final block of length 0.
        do {
            int n = Math.min(65535, raw.length - p);
            // Header byte 1 sets BFINAL with block type stored. The length and its complement
            // follow, low byte first.
            z.write(p + n == raw.length ? 1 : 0);
            z.write(n);
            z.write(n >> 8);
            z.write(~n);
            z.write(~n >> 8);
            z.write(raw, p, n);
            while (n-- > 0) {
                a = (a + (raw[p++] & 255)) % 65521;
                b = (b + a) % 65521;
            }
        } while (p < raw.length);
        // The Adler-32 trailer goes big-endian, with the running sum b in the high half and a in
        // the low half.
        writeInt(z, b << 16 | a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        writeInt(out, 0x0D0A1A0A);
        byte[] header = new byte[13];
        System.arraycopy(toBytes(width), 0, header, 0, 4);
        System.arraycopy(toBytes(height), 0, header, 4, 4);
        header[8] = 8; // bit depth
        header[9] = 6; // colour type RGBA
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] body = new byte[data.length + 4];
        for (int i = 0; i < 4; i++) {
            body[i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, body, 4, data.length);
        // The length counts only the data, while the checksum covers the type and the data.
        writeInt(out, data.length);
        out.write(body, 0, body.length);
        writeInt(out, MathUtil.checksum(body, 0, body.length));
    }

    private static byte[] toBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(toBytes(v), 0, 4);
    }
}
