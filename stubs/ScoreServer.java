import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, for runs and tests on this machine. It keeps the
 * reported scores in memory and speaks NetworkClient's protocol (see there) on any path.
 * Run: java -cp target/classes ScoreServer PORT, or ScoreServer.start(port) / stop() in process.
 */
public class ScoreServer implements HttpHandler {
    private static HttpServer server;
    /** Per page (0..4 as the game's pages): player name -> {played, won}. */
    private static List<Map<String, int[]>> scores;

    public static void main(String[] args) throws IOException {
        System.out.println("Score server on port " + start(Integer.parseInt(args[0])));
    }

    /** Starts with no scores on the port (0 picks a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        scores = new ArrayList<Map<String, int[]>>();
        for (int i = 0; i < 5; i++) {
            scores.add(new HashMap<String, int[]>());
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        String[] lines = (new String(bytes.toByteArray(), "UTF-8") + "\n").split("\n", -1);
        byte[] answer = answer(lines[0], lines.length > 1 ? lines[1].trim() : "").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Keeps the report (if any) of name and returns each page's top 11 plus name's own row. */
    private static synchronized String answer(String name, String report) {
        StringBuilder text = new StringBuilder();
        for (int page = 0; page < 5; page++) {
            Map<String, int[]> table = scores.get(page);
            if (report.length() > 0 && name.length() > 0) {
                String[] values = report.split(" ");
                table.put(name, new int[] {Integer.parseInt(values[page * 2]), Integer.parseInt(values[page * 2 + 1])});
            }
            List<String> names = new ArrayList<String>(table.keySet());
            names.sort((a, c) -> {
                int[] x = table.get(a);
                int[] y = table.get(c);
                return x[1] != y[1] ? y[1] - x[1] : x[0] != y[0] ? x[0] - y[0] : a.compareTo(c);
            });
            for (int rank = 1; rank <= names.size(); rank++) {
                String player = names.get(rank - 1);
                if (rank <= 11 || player.equals(name)) {
                    int[] row = table.get(player);
                    text.append(page).append(' ').append(rank).append(' ').append(row[0]).append(' ').append(row[1])
                        .append(player.equals(name) ? " 1 " : " 0 ").append(player).append('\n');
                }
            }
        }
        return text.toString();
    }
}
