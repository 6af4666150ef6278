/** STUB: replaced by the high-score client. */
public final class NetworkClient {
    public static boolean enabled;
    public static String urlText;
    public static void connect(String url) { }
    public static void connectDefault(String host) { }
    public static void reportScores() { }
    public static void finish() { }
}
