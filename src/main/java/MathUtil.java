/*
 * Gives random numbers from one shared Random and computes the CRC-32 used by PNG chunks, building
 * its 256-entry table lazily on the first checksum call.
 */
import java.util.Random;

/** Random numbers and the CRC-32 of PNG chunks. */
public final class MathUtil {
    public static Random random = new Random();
    public static final byte[] MARKER_BYTES = {'P', 'L', 'T', 'E'};
    private static int[] crcTable;

    public static int nextInt() { return random.nextInt(); }

    /** 0..n-1. */
    public static int nextInt(int n) { return random.nextInt(n); }

    /**
     * The unsigned shift drops the sign bit, so the result is never negative and shuffledDeck's %
     * 6 stays in 0..5.
     */
    public static int nextRandom() { return random.nextInt() >>> 1; }

    /** The CRC-32 of PNG (ISO 3309) over length bytes from offset. */
    public static int checksum(byte[] bytes, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // The register starts as all ones and is inverted on return, as the PNG CRC-32 requires.
        int c = -1;
        while (length-- > 0) {
            c = crcTable[(c ^ bytes[offset++]) & 255] ^ c >>> 8;
        }
        return ~c;
    }
}
