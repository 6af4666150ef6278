import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online high scores over HTTP, run by GameScreen.loadRemoteData on the loader thread:
 * connect, then reportScores (when sending), then finish.
 * Request: a POST of UTF-8 text, the player's name on the first line and, when reporting, a
 * second line "played won" for each of the five pages in page order (10 numbers, one space apart).
 * Answer (200): one line per row, "page rank played won own name" (own is 1 for the player's
 * row, name runs to the end of the line), up to 11 rows per page plus the player's own row.
 * A failure sets GameScreen.loadState to 1 (drawn as the failure page) and keeps the tables.
 */
public final class NetworkClient {
    public static boolean enabled;
    /** The server address, from the MIDlet property Score-URL. */
    public static String urlText;
    private static HttpConnection connection;
    private static StringBuffer request;

    public static void connect(String url) {
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // The first line is the name from resultText; reportScores may add the second line.
            request = new StringBuffer(SolitaireGame.resultText).append('\n');
        } catch (Exception e) {
            GameScreen.loadState = 1;
        }
    }

    /** The default address on host (a placeholder domain: no run uses it). */
    public static void connectDefault(String host) {
        connect("http://" + host + ".example.com/solitaire/scores");
    }

    public static void reportScores() {
        int page = -1;
        while (++page < 5) {
            // Each page sends the played/won pair of the stats slot that mapPageIndex gives; page
            // 4 ends the line.
            int stat = GameScreen.mapPageIndex(page) * 2;
            request.append(SolitaireGame.stats[stat]).append(' ').append(SolitaireGame.stats[stat + 1]).append(page < 4 ? ' ' : '\n');
        }
    }

    /** Sends the request and fills SolitaireGame's records, recordNames and recordCounts. */
    public static void finish() {
        try {
            // If connect failed, the throw here also ends in the failure path.
            byte[] body = request.toString().getBytes("UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            // A non-200 answer goes through the same failure path as an I/O error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Filled aside, so a broken answer leaves the old tables.
            int[][][] records = new int[5][11][4];
            String[][] names = new String[5][11];
            int[] counts = new int[5];
            int start = 0;
            int end;
            // Only lines ending in '\n' are read; a last line without one is dropped.
            while ((end = text.indexOf('\n', start)) != -1) {
                String line = text.substring(start, end);
                start = end + 1;
                int[] values = new int[5];
                int pos = 0;
                int i = -1;
                // Each of the five numbers must be followed by a space. A short line, or a page
                // outside 0..4, throws and leaves the old tables.
                while (++i < 5) {
                    int space = line.indexOf(' ', pos);
                    values[i] = Integer.parseInt(line.substring(pos, space));
                    pos = space + 1;
                }
                int page = values[0];
                // The own row past a full table takes the last slot (rank 11 is not drawn then).
                int row = counts[page] < 11 ? counts[page]++ : 10;
                System.arraycopy(values, 1, records[page][row], 0, 4);
                names[page][row] = line.substring(pos);
            }
            SolitaireGame.records = records;
            SolitaireGame.recordNames = names;
            SolitaireGame.recordCounts = counts;
        } catch (Exception e) {
            GameScreen.loadState = 1;
        }
        // This runs after success and failure alike; a connection that was never opened throws
        // here and is ignored.
        try {
            connection.close();
        } catch (Exception e) {
            // Already closed or never opened.
        }
        connection = null;
    }
}
