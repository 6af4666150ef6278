import java.util.Random;

/** STUB: random numbers and the CRC of PNG chunks. */
public final class MathUtil {
    public static Random random = new Random();
    public static final byte[] MARKER_BYTES = {'P', 'L', 'T', 'E'};
    public static int nextInt() { return random.nextInt(); }
    public static int nextInt(int n) { return random.nextInt(n); }
    public static int nextRandom() { return random.nextInt() >>> 1; }
    public static int checksum(byte[] bytes, int offset, int length) { return 0; }
}
