/** STUB: PNG encoder. */
public final class Utils {
    public static byte[] encodePng(int[] argb, int width, boolean alpha) { return new byte[0]; }
}
